package iitb.shared.graphs;

/** A graph whose edges follow from its shape: edges cannot be added or removed. */
public abstract class SpecialGraph implements UDGraph {
	int numNodes;

	public SpecialGraph(int numNodes) {
		this.numNodes = numNodes;
	}
	public int getNumNodes() {
		return numNodes;
	}
	/**
	 * Ignored, because edges follow from the shape; isAdj stays unchanged.
	 */
	public void addEdge(int node1, int node2) {
	}
}
