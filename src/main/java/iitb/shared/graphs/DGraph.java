/*
 * A weighted graph with directed access to a vertex's parents and children.
 */
package iitb.shared.graphs;

import gnu.trove.iterator.TIntIterator;

public interface DGraph extends UDGraphWeighted {
	TIntIterator getParents(int from);
	TIntIterator getChildren(int i);
}
