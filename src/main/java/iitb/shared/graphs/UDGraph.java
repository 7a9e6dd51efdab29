package iitb.shared.graphs;

/** An undirected graph over the nodes 0..getNumNodes()-1 */
public interface UDGraph {
	int getNumNodes();
	int getNumNeighbours(int node);
	/**
	 * nbrNum runs from 0 to getNumNeighbours(node) - 1.
	 */
	int getNeighbour(int node, int nbrNum);
	boolean isAdj(int a, int b);
	void addEdge(int a, int b);
	void removeEdge(int a, int b);
	int getNumEdges();
	boolean isTree();
}
