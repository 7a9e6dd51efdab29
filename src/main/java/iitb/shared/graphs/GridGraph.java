/*
 * Represents a square grid graph whose nodes are numbered row by row (node = row * gridsz + col),
 * each joined to its up, down, left and right neighbours inside the grid. Nothing is stored per
 * edge: neighbour counts, neighbour lookup and adjacency are all computed from the node index.
 */
package iitb.shared.graphs;

public class GridGraph extends SpecialGraph  {
	int gridsz;
	public GridGraph(int numNodes) {
		super(numNodes);
		// The node count must be a perfect square; the assert catches others only with assertions
		// enabled.
		gridsz = (int) Math.sqrt(numNodes);
		assert(gridsz*gridsz == numNodes);
	}
	public int getNeighbour(int node, int nbrNum) {
		int rowid = node / gridsz;
		int colid = node % gridsz;
		int nbrrowid = rowid, nbrcolid = colid;
		if (rowid > 0 && rowid < gridsz-1) {
			// Neighbour numbers run from 0 to getNumNeighbours(node)-1; inside the grid 0 and 1
			// are up and down, 2 and 3 left and right. For gridsz 3, node 5 is row 1, col 2, so
			// nbrNum 2 gives node 3 and nbrNum 1 gives node 8.
			nbrrowid = rowid + (nbrNum == 0 ? -1 : (nbrNum == 1 ? 1 : 0));
			if (colid > 0 && colid < gridsz-1)
				nbrcolid = colid + (nbrNum < 2 ? 0 : (nbrNum == 2 ? -1 : 1));
			else
				nbrcolid = colid + (nbrNum < 2 ? 0 : (colid == 0 ? 1 : -1));
		} else {
			if (colid > 0 && colid < gridsz-1) {
				nbrcolid = colid + (nbrNum < 1 ? 0 : (nbrNum == 2 ? -1 : 1));
				nbrrowid = rowid + (nbrNum > 0 ? 0 : (rowid == 0 ? 1 : -1));
			} else {
				if (nbrNum == 0) {
					nbrrowid = rowid + (rowid == 0 ? 1 : -1);
					nbrcolid = colid;
				} else {
					nbrcolid = colid + (colid == 0 ? 1 : -1);
					nbrrowid = rowid;
				}
			}
		}
		return nbrrowid * gridsz + nbrcolid;
	}
	public int getNumEdges() {
		// Each of gridsz rows has gridsz-1 horizontal edges and each column as many vertical ones,
		// so gridsz 3 gives 12.
		return 2*gridsz*(gridsz-1);
	}
	public int getNumNeighbours(int node) {
		int rowid = node / gridsz;
		int colid = node % gridsz;
		if (rowid > 0 && rowid < gridsz-1) {
			if (colid > 0 && colid < gridsz-1)
				return 4;
			else
				return 3;
		} else {
			if (colid > 0 && colid < gridsz-1)
				return 3;
			else
				return 2;
		}
	}
	public boolean isAdj(int node1, int node2) {
		int rowDiff = node1/gridsz - node2/gridsz;
		int colDiff = node1%gridsz - node2%gridsz;
		if ((rowDiff == 0 && (colDiff == -1 || colDiff == 1))
				|| ((colDiff == 0 && (rowDiff == -1 || rowDiff == 1)))) {
			return true;
		}
		return false;
	}
	@Override
	public void removeEdge(int node1, int node2) {
	}
	@Override
	public boolean isTree() {
		return false;
	}

}
