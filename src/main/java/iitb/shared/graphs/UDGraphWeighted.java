/*
 * An undirected graph that also reports a weight on each edge.
 */
package iitb.shared.graphs;

public interface UDGraphWeighted extends UDGraph {
	double getEdgeWeight(int a, int b);
}
