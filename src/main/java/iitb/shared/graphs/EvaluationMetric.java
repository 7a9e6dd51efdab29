package iitb.shared.graphs;

public abstract interface EvaluationMetric {
	/*
	 * given a node id in a graph, and a mask that tells which nodes are already removed
	 * from the graph, compute the cost of this node
	 */
	public abstract double cost(int nodeNumber, UDGraph non_removed, boolean[] removed);
}
