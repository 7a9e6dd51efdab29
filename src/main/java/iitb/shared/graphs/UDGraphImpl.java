package iitb.shared.graphs;

import gnu.trove.list.array.TIntArrayList;

/** Undirected graph stored as adjacency lists */
public class UDGraphImpl implements UDGraph {
	TIntArrayList[] nbrs;
	int numEdges = 0;

	public UDGraphImpl(int numNodes) {
		nbrs = new TIntArrayList[numNodes];
		for (int i = 0; i < numNodes; i++)
			nbrs[i] = new TIntArrayList();
	}
	public int getNumNodes() {
		return nbrs.length;
	}
	/**
	 * Returns the live list, so changes made through it bypass numEdges.
	 */
	public TIntArrayList getNeighbours(int node) {
		return nbrs[node];
	}
	public int getNumNeighbours(int node) {
		return nbrs[node].size();
	}
	public int getNeighbour(int node, int nbrNum) {
		return nbrs[node].get(nbrNum);
	}
	public boolean isAdj(int a, int b) {
		return nbrs[a].contains(b);
	}
	/** adds the edge a-b unless it is already there */
	public void addEdge(int a, int b) {
		if (isAdj(a, b)) return;
		nbrs[a].add(b);
		// A self-loop is listed once, in its own node's list, and counts as one edge.
		if (a != b) nbrs[b].add(a);
		numEdges++;
	}
	/** removes the edge a-b, if it is there */
	public void removeEdge(int a, int b) {
		if (!isAdj(a, b)) return;
		// Trove's remove(int) drops a value, not a position; for a self-loop the second call finds
		// nothing.
		nbrs[a].remove(b);
		nbrs[b].remove(a);
		numEdges--;
	}
	public int getNumEdges() {
		return numEdges;
	}
	/** true for a connected graph with numNodes-1 edges */
	public boolean isTree() {
		int n = getNumNodes();
		// With exactly n-1 edges, reaching every node from 0 rules out any cycle.
		if (n == 0 || numEdges != n-1) return false;
		boolean[] seen = new boolean[n];
		TIntArrayList stack = new TIntArrayList();
		stack.add(0);
		seen[0] = true;
		int numSeen = 1;
		while (stack.size() > 0) {
			int u = stack.removeAt(stack.size()-1);
			for (int i = 0; i < nbrs[u].size(); i++) {
				int v = nbrs[u].get(i);
				if (!seen[v]) {
					seen[v] = true;
					numSeen++;
					stack.add(v);
				}
			}
		}
		return numSeen == n;
	}
}
