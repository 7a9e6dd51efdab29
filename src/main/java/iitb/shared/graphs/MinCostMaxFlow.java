/*
 * Solves minimum-cost maximum flow by successive shortest paths and uses it for minimum cuts and
 * for maximum-weight bipartite assignment, optionally with per-pair marginals. init lists
 * neighbours from capacity in either direction and gives every arc cost 1 when no costs are
 * passed; mcmf3 seeds potentials with Bellman-Ford when a cost is negative, then augments along
 * Dijkstra paths on reduced costs. fnet holds flow on the arcs as given, and a path step against
 * an arc with flow cancels that flow. Fields are reused, so each call replaces the previous
 * result.
 */
package iitb.shared.graphs;

import iitb.shared.ArrayUtils;

import java.util.Arrays;
import java.util.BitSet;

public class MinCostMaxFlow { 
	float [][]cap, cost;
	float [][]fnet; 
	int [][]adj; 
	int []deg; 
	int[] par; 
	float[] d; 
	float[] pi;
	float fcost;
	float flow;
	public void init(float[][] cap, float[][] costs) {
		this.cap = cap;
		this.cost = costs; 
		if (cost == null) {
			cost = new float[cap.length][cap.length];
			for (int i = 0; i < cap.length; i++)
				Arrays.fill(cost[i], 1);
		}
		fnet= new float[cost.length][cost.length];
		adj = new int[cost.length][cost.length]; 
		deg = new int[cost.length]; 
		d=new float[cost.length];
		par  = new int[cost.length]; 
		pi = new float[cost.length];
		int n = cost.length;
		for (int i = 0; i < n; i++) { 
			for (int j = 0; j < n; j++) {
				if (cap[i][j] == 0 && cap[j][i] == 0)
					continue;
				adj[i][deg[i]++] = j;
			}
		}
	}
	
	public void minCostMaxFlow(float [][]cap, float[][] costs, int s, int t) { 
		init(cap, costs);
		mcmf3(cost.length, s, t); 
	}
	public BitSet minCut(float[][] capacity, int s, int t) {
		minCostMaxFlow(capacity, null, s, t);
		BitSet vertices_t = new BitSet(cap.length);
		for (int i = 0; i < cost.length; i++) {
			// Node i joins the set when a residual path from i reaches t; this costs one Dijkstra
			// per node and also shifts the potentials.
			if (dijkstra(cost.length, i, t))
				vertices_t.set(i);
		}
		return vertices_t;
	}

	public BitSet minCut(int numNodes, int[] edgeHeads, int[] edgeTails, float[] edgeCaps, int s, int t) {
		float[][] capacity = new float[numNodes][numNodes];
		for (int i = 0; i < edgeHeads.length; i++) {
			capacity[edgeHeads[i]][edgeTails[i]] += edgeCaps[i];
		}
		return minCut(capacity, s, t);
	}

	public float maxMatching(float[][] matchWts, int[] map) {
		return maxMatching(matchWts, map, null);
	}
	// rightNodeCapacities can be >=1
	public float maxMatching(float[][] matchWts, int[] map, int[] rightNodeCapacities) {
		return maxMatchingWithMarginals(matchWts, map, null, rightNodeCapacities);
	}
	public float maxMatchingWithMarginals(float[][] matchWts, int[] map, float[][] maxMargs, int[] rightNodeCapacities) {
		return maxMatchingWithMarginals(matchWts, map, maxMargs, rightNodeCapacities, maxMargs == null && rightNodeCapacities == null);
	}
	private float maxMatchingWithMarginals(float[][] matchWts, int[] map, float[][] maxMargs, int[] rightNodeCapacities, boolean sparseVersion) {
		if (matchWts.length == 0) return 0;
		int nl = matchWts.length;
		int nr = matchWts[0].length;
		int totalRightCapacity = rightNodeCapacities == null ? nr : ArrayUtils.sum(rightNodeCapacities);
		// A dummy node is added on the smaller side so both sides offer equal capacity; with 3
		// rows and 2 unit columns, nr becomes 3, n is 6, source 6, sink 7, and dummy column 5
		// takes one unit.
		if (nl < totalRightCapacity)
			nl++;
		else
		if (totalRightCapacity < nl)
			nr++;
		int n = nl + nr;
		cap = new float[n+2][n+2];
		cost = new float[n+2][n+2];
		float prec = 1.0e-6f;
		boolean noEdges = true;
		for (int i = 0; i < matchWts.length; i++) {
			boolean connected = false;
			for (int j = 0; j < matchWts[0].length; j++) {
				// In the sparse version near-zero weights are not arcs and rows or columns without
				// arcs get no source or sink arc; otherwise every pair is an arc. Costs are
				// negated weights, so minimum cost means maximum weight.
				if (! sparseVersion || ! (Math.abs(matchWts[i][j]) < prec)) {
					connected = true;
					noEdges = false;
					cap[i][nl + j] = 1;
					cost[i][nl + j] = -matchWts[i][j];
				}
			}
			if (! sparseVersion || connected)
				cap[n][i] = 1;
		}
		if (noEdges && sparseVersion) {
			Arrays.fill(map, -1);
			return 0;
		}
		for (int j = 0; j < matchWts[0].length; j++) {
			boolean connected = false;
			if (sparseVersion) {
				for (int i = 0; i < matchWts.length; i++) {
					if (! sparseVersion || ! (Math.abs(matchWts[i][j]) < prec)) {
						connected = true;
						break;
					}
				}
			}
			if (! sparseVersion || connected)
				cap[j + nl][n + 1] = rightNodeCapacities == null ? 1 : rightNodeCapacities[j];
		}
		if (matchWts.length < totalRightCapacity) {
			// The dummy row, index nl-1, may go to each column up to that column's sink capacity,
			// is fed the shortfall from the source, and its arcs cost 0.
			for (int r = 0; r < nr; r++)
				cap[nl - 1][nl + r] = cap[nl + r][n + 1];
			cap[n][nl - 1] = (float) totalRightCapacity - matchWts.length;
		} else {
			if (matchWts.length > totalRightCapacity) { // extra dummy column
				// The dummy column accepts every row the source feeds and passes the surplus rows
				// to the sink at cost 0.
				for (int l = 0; l < nl; l++) {
					cap[l][nl + nr - 1] = cap[n][l];
				}
				cap[nl + nr - 1][n+1] = (float)matchWts.length - totalRightCapacity;
			}
		}
		init(cap, cost);
		mcmf3(cost.length, n, n+1);
		float matchWt = 0;
		for (int i = 0; i < matchWts.length; i++) {
			int mf = -1;
			for (int j = 0; j < matchWts[0].length; j++) {
				// A row counts as matched only on positive net flow to a column of positive
				// weight; rows sent to the dummy or to non-positive weights get -1.
				if (fnet[i][j + nl] - fnet[j + nl][i] > 0 && matchWts[i][j] > 0) {
					assert (mf == -1);
					mf = j;
				}
			}
			map[i] = mf;
			if (mf >= 0)
				matchWt += matchWts[i][mf];
		}
		if (maxMargs != null) {
			for (int r = 0; r < matchWts[0].length; r++) {
				// Bellman-Ford from column node r leaves in d[i] the cheapest residual cost to row
				// i; adding arc i->r closes a cycle, and its negated cost is stored.
				bellmanFordSP(n, r + nl); // can be made faster
				for (int i = 0; i < matchWts.length; i++) {
					maxMargs[i][r] = -(d[i] + cost[i][r + nl]);
				}
			}
			for (int i = 0; i < matchWts.length; i++) {
				for (int r = 0; r < matchWts[0].length; r++) {
					// Adding matchWt turns that into the total weight when row i is paired with r;
					// pairs already matched just get matchWt.
					if (map[i] == r)
						maxMargs[i][r] = matchWt;
					else
						maxMargs[i][r] = matchWt + maxMargs[i][r];
				}
			}
			assert isCorrect(maxMargs, matchWts, rightNodeCapacities);
		}
		
		return matchWt;
	}
	
	/**
	 * Brute-force check, run only inside an assert: each pair is forced by raising its weight to
	 * 2*(max-min)+10, the matching re-solved, and the bonus subtracted. Each entry of matchWts is
	 * changed and then restored.
	 */
	private boolean isCorrect(float[][] maxMargs,
			float[][] matchWts, int[] rightNodeCapacties) {
		if (matchWts.length == 0) return true;
		float maxVal = Float.NEGATIVE_INFINITY;
		float minVal = Float.POSITIVE_INFINITY;
		int[] map = new int[matchWts.length];
		for (int l = 0; l < matchWts.length; l++) {
			maxVal = Math.max(maxVal, ArrayUtils.max(matchWts[l]));
			minVal = Math.min(minVal, ArrayUtils.min(matchWts[l]));
		}
		for (int l = 0; l < matchWts.length; l++) {
			for (int r = 0; r < matchWts[0].length; r++) {
				float oldWt = matchWts[l][r];
				matchWts[l][r] = (maxVal- minVal) * 2 + 10;
				float directMarg = (new MinCostMaxFlow().maxMatching(matchWts, map, rightNodeCapacties)) - matchWts[l][r] + oldWt;
				assert(map[l] == r);
				matchWts[l][r] = oldWt;
				if (Math.abs(directMarg - maxMargs[l][r]) > 1.0f) {
					return false;
				}
			}
		}
		return true;
	}
	void CLR(int[] a , int x) {Arrays.fill( a, x );}
	void CLR(float[][] a , int x) { for  ( int i = 0; i < a.length; i++ ) Arrays.fill( a[i], x );   }
	static float Inf = 1.7014117E38F;
	float Pot(int u, int v) {
		return d[u] + pi[u] - pi[v];
	}
	boolean dijkstra(int n, int s, int t) { 
		for (int i = 0; i < n; i++) {
			d[i] = Inf;
			par[i] = -1; 
		}
		d[s] = 0; 
		par[s] = -n-1; 
		while (true) {
			int u = -1;
			float bestD = Inf;
			for (int i = 0; i < n; i++) {
				if (par[i] < 0 && d[i] < bestD) {
					u = i;
					bestD = d[i];
				}
			}
			if (bestD == Inf)
				break;
			par[u] = -par[u] - 1;
			for (int i = 0; i < deg[u]; i++) {
				int v = adj[u][i];
				if (par[v] < 0) {
					// An arc v->u that carries flow can be run backwards, earning back its cost.
					if (fnet[v][u] != 0 && d[v] > Pot(u,v) - cost[v][u]) { // incoming edge
						d[v] = Pot(u,v) - cost[v][u];
						par[v] = -u - 1;
					}
					if (fnet[u][v] < cap[u][v] && d[v] > Pot(u,v) + cost[u][v]) { // outgoing edge
						d[v] = Pot(u,v) + cost[u][v];
						par[v] = -u - 1;
					}
				}
			}
		}
		// A negative t makes this a plain distance search that leaves pi alone and reports
		// success.
		if (t >= 0) {
			for (int i = 0; i < n; i++) {
				if (pi[i] < Inf)
					pi[i] += d[i];
			}
		}
		return t >= 0 ? par[t] >= 0 : true;
	}

	
	/**
	 * Relaxes every residual arc n times on raw costs, so negative costs are handled; it seeds the
	 * potentials and computes the marginals.
	 */
	void bellmanFordSP(int n, int s) { 
		for (int i = 0; i < n; i++) {
			d[i] = Inf;
			par[i] = -1; 
		}
		d[s] = 0; 
		par[s] = -n-1; 
		for (int t = 0; t < n; t++)
			for (int u = 0; u < n; u++) {
				for (int i = 0; i < deg[u]; i++) {
					int v = adj[u][i];
					if (par[v] < 0) {
						if (fnet[v][u] != 0 && d[v] > d[u] - cost[v][u]) { // incoming edge
							d[v] = d[u] - cost[v][u];
							par[v] = -u - 1;
						}
						if (fnet[u][v] < cap[u][v] && d[v] > d[u] + cost[u][v]) { // outgoing edge
							d[v] = d[u] + cost[u][v];
							par[v] = -u - 1;
						}
					}
				}
			}
 	}
	
	float mcmf3(int n, int s, int t) { 
		// no negative cycle exists in the original graph
		CLR(fnet,0); 
		Arrays.fill(pi, 0); 
		fcost = 0; 
		flow = 0; 
		boolean initDone = false; 
		// If any cost is negative, one Bellman-Ford from s seeds pi so that reduced costs start
		// non-negative for Dijkstra.
		for(int i = 0 ; i < cost.length; i++) { 
			for (int j = 0; j < cost[i].length; j++) {
				if (! (cost[i][j] < 0))
					continue;
				bellmanFordSP(n, s);
				for (int v = 0; v < d.length; v++) 
					pi[v] = d[v]; 
				initDone = true;
				break;
			}
			if (initDone)
				break;
		}

		int numC = 0;
		while (dijkstra(n, s,t)) { 
			float bot = Inf; 
			for (int v = t, u = par[v]; v != s; v = u, u = par[u]) {
				// A step against an arc with flow can move at most that flow; otherwise the arc's
				// unused capacity limits it.
				float b = Math.abs(fnet[v][u]) > Float.MIN_VALUE ? fnet[v][u] : cap[u][v] - fnet[u][v];
				bot = Math.min(bot, b);
			}
			for (int u = t, v = par[u]; u != s; u = v, v = par[v])  { 
				// Here u is the later node of the step: flow on u->v is cancelled and its cost
				// refunded, otherwise flow is added to v->u.
				if (Math.abs(fnet[u][v]) > Float.MIN_VALUE) {
					fnet[u][v] -= bot; 
					fcost -= bot * cost[u][v];		
				} else {
					fnet[v][u] += bot; 
					fcost += bot * cost[v][u];
				}
			} 
			flow += bot; 
			numC++;
		} 
		return flow;
	}
	public float getMaxFlow() {
		return flow;
	}
	public static void main(String[] args) {
		float[][] wts = new float[100][150];
		int[] map = new int[wts.length];
		float[][] maxMargs = new float[wts.length][wts[0].length];
		// All weights are zero, so the sparse version finds no edges and every row prints -1.
		new MinCostMaxFlow().maxMatchingWithMarginals(wts, map, null, null);
		for (int i = 0; i < map.length; i++) {
			System.out.println(i + " --> " + map[i]);
		}
		float[][] cap = new float[4][4];
		cap[0][1] = 2;
		cap[1][2] = 1;
		cap[0][3] = 10;
		cap[3][2] = 4;
	}

}
