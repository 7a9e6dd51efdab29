/*
 * Checks the graph algorithms on small graphs with hand-traced answers: max flow and min cut,
 * max-weight and min-cost matchings with marginals, min cuts under caller-defined group
 * constraints, Dijkstra variants and their cuts, a grid's implicit edges, a reused bucket queue,
 * and adjacency-list edge counting and tree tests.
 */
package iitb.shared.graphs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.trove.list.array.TIntArrayList;

import iitb.shared.mlbjava.Node;
import iitb.shared.mlbjava.SP;
import iitb.shared.mlbjava.SmartQ;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

import org.junit.Test;

public class GraphsTest {
	// a capacity matrix from {from, to, capacity} edges
	static float[][] capacities(int n, int[][] edges) {
		float[][] cap = new float[n][n];
		for (int[] e : edges) cap[e[0]][e[1]] = e[2];
		return cap;
	}
	static float[][] mainCapacities() {
		// From 0 to 2 the paths 0-1-2 and 0-3-2 carry at most 1 and 4, so the max flow is 5 and
		// the cheapest cut takes the two edges into 2, 1 + 4.
		return capacities(4, new int[][]{{0, 1, 2}, {1, 2, 1}, {0, 3, 10}, {3, 2, 4}});
	}

	@Test
	public void maxFlowMinCutAndMatching() {
		MaxFlow maxFlow = new MaxFlow();
		BitSet tSide = maxFlow.minCut(mainCapacities(), 0, 2);
		assertEquals("{2}", tSide.toString());
		assertEquals(5, maxFlow.getMaxFlow(), 1e-6);
		assertEquals(5, maxFlow.cutValue(tSide), 1e-6);
		BitSet fromEdges = new MaxFlow().minCut(4, new int[]{0, 1, 0, 3}, new int[]{1, 2, 3, 2},
				new float[]{2, 1, 10, 4}, 0, 2);
		assertEquals(tSide, fromEdges);
		assertEquals(tSide, new MinCostMaxFlow().minCut(mainCapacities(), 0, 2));

		float[][] wts = {{7, 0, 9}, {2, 0, 7}, {0, 8, 0}};
		int[] map = new int[3];
		new MaxFlow().maxMatching(wts, map);
		// Left 0 to right 0 (7), 1 to 2 (7) and 2 to 1 (8) total 22, beating 9 + 2 + 8 = 19 with
		// left 0 on right 2.
		assertArrayEquals(new int[]{0, 2, 1}, map);
		map = new int[2];
		new MaxFlow().maxMatching(new float[][]{{300, 0}, {0, 500}}, map); // paths costlier than the initial Inf
		assertArrayEquals(new int[]{0, 1}, map);
	}

	@Test
	public void minCostMatching() {
		float[][] wts = {{3, 0}, {0, 1}, {9, 8}};
		int[] map = new int[3];
		// Unit capacities: 3 + 8 = 11 beats 9 + 1 = 10, and left 1 is left unmatched at -1.
		assertEquals(11, new MinCostMaxFlow().maxMatching(wts, map), 1e-6);
		assertArrayEquals(new int[]{0, -1, 1}, map);
		// Letting right node 0 take two left nodes gives 3 + 1 + 9 = 13.
		assertEquals(13, new MinCostMaxFlow().maxMatching(wts, map, new int[]{2, 1}), 1e-6);
		assertArrayEquals(new int[]{0, 1, 0}, map);

		float[][] wts2 = {{3, 1}, {2, 5}};
		float[][] maxMargs = new float[2][2];
		int[] map2 = new int[2];
		assertEquals(8, new MinCostMaxFlow().maxMatchingWithMarginals(wts2, map2, maxMargs, null), 1e-6);
		assertArrayEquals(new int[]{0, 1}, map2);
		// best total weight with left node i matched to right node r
		assertArrayEquals(new float[]{8, 3}, maxMargs[0], 1e-5f);
		// Forcing left 0 onto right 1 gives 1 + 2 = 3, as does left 1 onto right 0; the free
		// choices give 3 + 5 = 8.
		assertArrayEquals(new float[]{3, 8}, maxMargs[1], 1e-5f);
	}

	// the caller's constraints: the nodes of notAllOnT may not all be on the t side, those of notAllOnS not all on the s side
	static class Constraints extends ConstrainedMinCut {
		int[] notAllOnT = {}, notAllOnS = {};
		static BitSet set(int[] nodes) {
			BitSet group = new BitSet();
			for (int v : nodes) group.set(v);
			return group;
		}
		protected BitSet findAViolatingGroup(BitSet reachable, Vector<BitSet> allViolators) {
			// notAllOnT counts as violated only when every one of its nodes is set in reachable;
			// the group is also recorded when allViolators is given.
			if (notAllOnT.length == 0 || set(notAllOnT).stream().anyMatch(v -> !reachable.get(v))) return null;
			if (allViolators != null) allViolators.add(set(notAllOnT));
			return set(notAllOnT);
		}
		protected int[] findAViolatingMustPresentGroup(BitSet vertices_t, Vector<int[]> allMustViolators) {
			// notAllOnS counts as violated only when none of its nodes is in vertices_t.
			if (notAllOnS.length == 0 || set(notAllOnS).intersects(vertices_t)) return null;
			if (allMustViolators != null) allMustViolators.add(notAllOnS);
			return notAllOnS;
		}
		protected int checkConstraints(BitSet reachable, int v, int[] numViols) {
			return -1;
		}
		protected BitSet findAViolatingConnectedComponent(BitSet vertices_t) {
			BitSet component = set(notAllOnT);
			component.and(vertices_t);
			return component;
		}
	}

	@Test(timeout = 10000)
	public void constrainedMinCut() {
		float[][] cap = capacities(6, new int[][]{{0, 1, 1}, {0, 2, 2}, {1, 3, 10}, {2, 4, 10}, {3, 5, 10}, {4, 5, 10}});
		// Unconstrained, cutting both source edges costs 1 + 2 = 3 and leaves every other node on
		// the t side.
		assertEquals("{1, 2, 3, 4, 5}", new MaxFlow().minCut(copy(cap), 0, 5).toString());
		Constraints cut = new Constraints();
		// Both 3 and 4 on the t side is forbidden; moving 2 and 4 costs 1 + 10 = 11 in all, moving
		// 1 and 3 costs 2 + 10 = 12.
		cut.notAllOnT = new int[]{3, 4};
		// moving 2 and 4 to the s side costs 8 more, moving 1 and 3 costs 9
		assertEquals("{1, 3, 5}", cut.minCut(copy(cap), 0, 5, 0).toString());
		// the same constraint met through connected components of a constraints graph
		cut = new Constraints();
		cut.notAllOnT = new int[]{3, 4};
		cut.constraintsGraph = new UDGraphImpl(6);
		assertEquals("{1, 3, 5}", cut.minCut(copy(cap), 0, 5, 0).toString());
		// a group of one node is no violation: the cut stays as it is
		cut = new Constraints();
		cut.notAllOnT = new int[]{3};
		assertEquals("{1, 2, 3, 4, 5}", cut.minCut(copy(cap), 0, 5, 0).toString());
	}

	@Test
	public void constraintThatPullsANodeToTheTSide() {
		float[][] cap = capacities(6, new int[][]{{0, 1, 1}, {0, 4, 1}, {0, 5, 1}, {1, 5, 1}, {4, 2, 1}, {4, 3, 2}, {4, 5, 3}});
		// Unconstrained: t side {4, 5}, cut by 0-4, 0-5 and 1-5, each 1, total 3.
		assertEquals("{4, 5}", new MaxFlow().minCut(copy(cap), 0, 5).toString());
		Constraints cut = new Constraints();
		cut.notAllOnS = new int[]{2, 3};
		// 2 and 3 are fed only from 4, already on the t side, so moving either there adds no cut
		// edge and the value stays 3.
		BitSet tSide = cut.minCut(copy(cap), 0, 5, 0);
		assertTrue(tSide.get(2) || tSide.get(3));
		assertEquals(3, cut.cutValue(tSide), 0);
	}

	static float[][] copy(float[][] a) {
		float[][] c = new float[a.length][];
		for (int i = 0; i < a.length; i++) c[i] = a[i].clone();
		return c;
	}

	static WeightedGraph graph(int n, int[][] edges) {
		WeightedGraph g = new WeightedGraph(n);
		for (int[] e : edges) {
			g.setEdgeWeight(e[0], e[1], e[2]);
			g.setLength(e[0], e[1], e[2]);
		}
		return g;
	}
	static final int[][] EDGES = {{0, 1, 4}, {0, 2, 1}, {2, 1, 2}, {1, 3, 5}, {2, 3, 8}, {3, 4, 3}};

	@Test
	public void shortestPathsOfAWeightedGraph() throws Exception {
		WeightedGraph g = graph(5, EDGES);
		double[] d = new double[5], d2 = new double[5];
		int[] par = new int[5], par2 = new int[5];
		// The route 0-2-1-3-4 costs 1 + 2 + 5 + 3 = 11, against 4 + 5 + 3 = 12 by the direct edge
		// 0-1.
		assertEquals(11, g.dijkstra(0, 4, d, par), 0);
		assertEquals(11, g.QdijkstraLocal(0, 4, d2, par2), 0);
		assertArrayEquals(d, d2, 0);
		assertArrayEquals(new int[]{5, 2, 0, 1, 3}, par); // the source's parent is the node count
		assertArrayEquals(par, par2);

		WeightedGraph clone = g.cloneGraph();
		assertEquals(6, clone.getNumEdges());
		assertEquals(8, clone.getEdgeWeight(3, 2), 0);
		assertFalse(clone.isAdj(0, 3));
		File dot = File.createTempFile("graph", ".dot");
		g.dumpDottyGraph(dot.getPath());
		assertEquals(6, Files.readAllLines(dot.toPath()).stream().filter(l -> l.contains(" -- ")).count());
		dot.delete();
	}

	@Test
	public void cutsMetByDijkstra() {
		WeightedGraph square = graph(4, new int[][]{{0, 1, 1}, {0, 2, 1}, {1, 3, 1}, {2, 3, 1}});
		square.filledgeInfo();
		Vector<TIntArrayList> cuts = new Vector<TIntArrayList>(), terminals = new Vector<TIntArrayList>();
		Vector<Double> cutValues = new Vector<Double>();
		double[] best = new double[4];
		// In the unit square the distance from 0 to 3 is 2; read as edge numbers in insertion
		// order, the cuts begin with both edges at node 0 and end with both at node 3, each cut
		// weighing 2.
		assertEquals(2, square.Qdijkstra(0, 3, new double[4], new int[4], best, cuts, cutValues, terminals,
				new int[]{3, 2, 1, 0}, true), 0);
		assertEquals(3, cuts.size());
		assertEquals(new TIntArrayList(new int[]{0, 1}), cuts.get(0));
		int[] last = cuts.get(2).toArray();
		Arrays.sort(last);
		assertArrayEquals(new int[]{2, 3}, last); // the edges 1-3 and 2-3
		assertEquals(2, cutValues.get(2), 0);
		assertEquals(2, best[0], 0);
	}

	@Test
	public void gridNeighbours() {
		GridGraph grid = new GridGraph(9);
		// A 3 by 3 grid has 2*3 horizontal and 2*3 vertical edges; the centre has 4 neighbours, a
		// side node 3, a corner 2.
		assertEquals(12, grid.getNumEdges());
		assertEquals(4, grid.getNumNeighbours(4));
		assertEquals(3, grid.getNumNeighbours(1));
		assertEquals(2, grid.getNumNeighbours(8));
		int degrees = 0;
		for (int u = 0; u < 9; u++) {
			BitSet nbrs = new BitSet();
			for (int k = 0; k < grid.getNumNeighbours(u); k++) nbrs.set(grid.getNeighbour(u, k));
			for (int v = 0; v < 9; v++) assertEquals(nbrs.get(v), grid.isAdj(u, v));
			degrees += nbrs.cardinality();
		}
		assertEquals(2*grid.getNumEdges(), degrees);
		assertFalse(grid.isAdj(2, 3)); // rows do not wrap
		grid.addEdge(0, 8);
		assertFalse(grid.isAdj(0, 8));
	}

	@Test(timeout = 10000)
	public void bucketQueueShortestPath() {
		WeightedGraph g = graph(5, EDGES);
		SmartQ q = new SmartQ(g);
		double[] d = new double[5];
		int[] par = new int[5], pars = new int[5];
		for (int[] st : new int[][]{{0, 4}, {4, 0}}) {
			g.dijkstra(st[0], st[1], d, par);
			// Both directions must match dijkstra's distance, the source must have no parent (-1),
			// and the parent chain's lengths must sum to that distance.
			assertEquals(d[st[1]], q.shortestPath(st[0], st[1], null, pars, null, 1, 1), 1e-9);
			assertEquals(-1, pars[st[0]]);
			double len = 0;
			for (int v = st[1]; v != st[0]; v = pars[v]) len += g.getLength(v, pars[v]);
			assertEquals(d[st[1]], len, 1e-9);
		}
		assertEquals(0, q.shortestPath(1, 1, null, pars, null, 1, 1), 0);
		assertArrayEquals(new int[]{-1, -1, -1, -1, -1}, pars);
		// one queue for several searches: nodes that a search does not reach have no parent
		SmartQ reused = new SmartQ(graph(5, new int[][]{{0, 1, 3}, {1, 2, 4}, {3, 4, 2}}));
		// Two components, {0, 1, 2} and {3, 4}: 3 + 4 = 7 along 0-1-2.
		assertEquals(7, reused.shortestPath(0, 2, null, pars, null, 1, 1), 1e-9);
		assertArrayEquals(new int[]{-1, 0, 1, -1, -1}, pars);
		// The second search must clear the first one's parents, leaving only 3 with parent 4.
		reused.shortestPath(4, 3, null, pars, null, 1, 1);
		assertArrayEquals(new int[]{-1, -1, -1, 4, -1}, pars);
		reused.shortestPath(0, 2, null, pars, null, 1, 1);
		assertArrayEquals(new int[]{-1, 0, 1, -1, -1}, pars);
		assertEquals(Double.POSITIVE_INFINITY, reused.shortestPath(0, 4, null, pars, null, 1, 1), 0); // not reachable
		// a queue built for a range of lengths
		Node[] nodes = new Node[5];
		for (int i = 0; i < 5; i++) nodes[i] = new Node(i);
		assertTrue(new SmartQ(1, 8, 1, 0, 3, nodes, g).dijkstra(nodes[0], nodes[4], new SP()));
	}

	@Test
	public void adjacencyGraph() {
		UDGraphImpl g = new UDGraphImpl(4);
		g.addEdge(0, 1);
		// Repeating the edge 0-1 as 1-0 adds nothing, so 2 edges, too few for a tree on 4 nodes.
		g.addEdge(1, 0);
		g.addEdge(1, 2);
		assertEquals(2, g.getNumEdges());
		assertFalse(g.isTree());
		g.addEdge(2, 3);
		assertTrue(g.isTree());
		g.removeEdge(3, 2);
		g.removeEdge(3, 2);
		assertEquals(2, g.getNumEdges());
		assertFalse(g.isAdj(2, 3));
		// isTree's search from 0 reaches only 0, 1 and 2, so 3 of 4 nodes are seen.
		g.addEdge(0, 2);
		assertFalse(g.isTree()); // 3 edges, but a cycle and 3 cut off
	}
}
