/*
 * Computes maximum flow, optionally of minimum cost, on a dense capacity matrix, and builds
 * minimum cuts and bipartite matchings on it. minCostMaxFlow sizes the working arrays, mcmf3 lists
 * as neighbours every pair with capacity in either direction, and pushFlow augments along paths
 * from dijkstra until none is left. fnet is kept skew-symmetric, so the residual of u->v is
 * cap[u][v] - fnet[u][v], reverse arcs included. hasAugmentingPathTo and cutValue read cap, fnet,
 * adj and deg from the last flow run, so one must come first.
 */
package iitb.shared.graphs;

import java.util.Arrays;
import java.util.BitSet;

public class MaxFlow { 
	float [][]cap, cost;
	int [][]adj; 
	int []deg; 
	/**
	 * Search marks: -1 unseen, -u-1 reached from u but not settled, u once settled; the source
	 * starts at -n-1, and path walks stop at s before reading it.
	 */
	int[] par; 
	float[] d;
	public BitSet vertices_s;
	float[][] fnet;
	float flow;
	
	public void minCostMaxFlow(float [][]cap, float [][] cost, int s, int t) { 
		this.cap = cap;
		this.cost = cost;
		fnet= new float[cap.length][cap.length];
		adj = new int[cap.length][cap.length]; 
		deg = new int[cap.length]; 
		d=new float[cap.length];
		par  = new int[cap.length]; 
		pi = new float[cap.length];
		mcmf3(cap.length, s, t); 
	}
	public BitSet minCut(float[][] capacity, int s, int t) {
		minCostMaxFlow(capacity, null, s, t);
		return hasAugmentingPathTo(t);
	}

	/**
	 * Searches backwards from t and returns t plus every node that can still reach t through
	 * residual capacity, the sink side of a minimum cut.
	 */
	protected BitSet hasAugmentingPathTo(int t) {
	    int n = cap.length;
		BitSet vertices_t = new BitSet(cap.length);
		for (int i = 0; i < cap.length; i++)
			par[i] = -1;
		par[t] = -n-1;
		vertices_t.set(t);
		while (true) {
			int u = -1;
			for (int i = 0; i < n; i++) {
				if (par[i] < 0 && vertices_t.get(i)) {
					u = i;
					break;
				}
			}
			if (u == -1) break;
			par[u] = -par[u]-1;
			for (int i = 0; i < deg[u]; i++) {
				int v = adj[u][i];
				// Node v joins only if its arc into u still has residual capacity.
				if (par[v] < 0 && !vertices_t.get(v) && fnet[v][u] < cap[v][u]) {
					vertices_t.set(v);
					par[v] = -u-1;
				}
			}
		}
		return vertices_t;
	}
	
	public BitSet minCut(int numNodes, int[] edgeHeads, int[] edgeTails, float[] edgeCaps, int s, int t) {
		float[][] capacity = new float[numNodes][numNodes];
		for (int i = 0; i < edgeHeads.length; i++) {
			// Parallel edges between the same pair add their capacities.
			capacity[edgeHeads[i]][edgeTails[i]] += edgeCaps[i];
		}
		return minCut(capacity, s, t);
	}
	
	public void maxMatching(float[][] matchWts, int[] map) {
		if (matchWts.length == 0) return;
		int n = matchWts.length + matchWts[0].length;
		cap = new float[n+2][n+2];
		cost = new float[n+2][n+2];
		int nl = matchWts.length;
		// Weights below prec are not edges. Costs become maxVal - w, so all are non-negative and
		// the cheapest maximum flow picks the heaviest matching; with maxVal 9, weight 8 costs 1.
		float prec = 1.0e-6f;
		float maxVal = 1;
		for (int i = 0; i < matchWts.length; i++) {
			for (int j = 0; j < matchWts[0].length; j++) {
				if (! (matchWts[i][j] < prec))
					maxVal = Math.max(maxVal, matchWts[i][j]);
			}
		}
		for (int i = 0; i < matchWts.length; i++) {
			for (int j = 0; j < matchWts[0].length; j++) {
				if (! (matchWts[i][j] < prec)) {
					cap[i][nl + j] = 1;
					cost[i][nl + j] = maxVal - matchWts[i][j];
				}
			}
			// Node n is the source feeding each row node and n+1 the sink fed by each column node
			// nl+j, every arc with capacity 1.
			cap[n][i] = 1;
		}
		for (int j = 0; j < matchWts[0].length; j++) {
			cap[j + nl][n + 1] = 1;
		}
		minCostMaxFlow(cap, cost, n, n+1);
		for (int i = 0; i < matchWts.length; i++) {
			int mf = -1;
			for (int j = 0; j < matchWts[0].length; j++) {
				if (fnet[i][j + nl] > 0) {
					assert (mf == -1);
					mf = j;
				}
			}
			// map[i] is the column carrying flow from row i, or -1 when row i stays unmatched.
			map[i] = mf;
		}
	}
	
	void CLR(int[] a , int x) {Arrays.fill( a, x );}
	void CLR(float[][] a , int x) { for  ( int i = 0; i < a.length; i++ ) Arrays.fill( a[i], x );   }
	/**
	 * Static, so every instance shares it; mcmf3 only raises it, above the largest capacity and n
	 * times the largest cost magnitude.
	 */
	static float Inf = (float) 200.0;
	float Pot(int u, int v) {
		return d[u] + pi[u] - pi[v];
	}
	int[] stack;
	boolean dijkstra(float[][] fnet, int n, int s, int t) { 
		for (int i = 0; i < n; i++) {
			d[i] = Inf;
			par[i] = -1; 
		}
		d[s] = 0; 
		par[s] = -n-1; 
		// Without costs the search is a depth-first stack walk; d only marks nodes as pushed (Inf
		// before, 0 after), hence the d[v] > 1 test.
		if (cost == null) {
			if (stack == null || stack.length < n)
				stack = new int[n];
			int stackPtr = 0;
			stack[0] = s;
			while (stackPtr >= 0) {
				int u = stack[stackPtr--];
				par[u] = -par[u]-1;
				if (u == t) break;
				for (int i = 0; i < deg[u]; i++) {
					int v = adj[u][i];
					if (par[v] < 0 && fnet[u][v] < cap[u][v] && d[v] > 1.0f) { // outgoing edge
						stack[++stackPtr] = v;
						par[v] = -u - 1;
						d[v] = 0;
						if (v == t)
							break;
					}
				}
			}
		} else {
			while (true) {
				int u = -1;
				float bestD = Inf;
				for (int i = 0; i < n; i++) {
					if (par[i] < 0 && d[i] < bestD) {
						u = i;
						bestD = d[i];
						if (bestD == 0)
							break;
					}
				}
				if (bestD == Inf)
					break;
				par[u] = -par[u] - 1;
				for (int i = 0; i < deg[u]; i++) {
					int v = adj[u][i];
					if (par[v] < 0) {
						// A negative fnet[u][v] means flow runs v->u, so taking u->v cancels it
						// and earns back cost[v][u].
						if (fnet[u][v] < cap[u][v] && d[v] > Pot(u,v) + (fnet[u][v] < 0 ? -cost[v][u] : cost[u][v])) { // outgoing edge
							d[v] = Pot(u,v) + (fnet[u][v] < 0 ? -cost[v][u] : cost[u][v]);
							par[v] = -u - 1;
						}
					}
				}
			}
			// Adding the distances to pi keeps reduced costs non-negative for the next search.
			for (int i = 0; i < n; i++) {
				if (pi[i] < Inf)
					pi[i] += d[i];
			}
		}
		if (par[t] >= 0) return true;
		else return false;
	}
	float[] pi;
	float mcmf3(int n, int s, int t){
		CLR(deg,0);
		for (int i = 0; i < n; i++) { 
			for (int j = 0; j < n; j++) {
				if (cap[i][j] == 0 && cap[j][i] == 0)
					continue;
				adj[i][deg[i]++] = j;
				Inf = Math.max(Inf, Math.max(cap[i][j], cost == null ? 0 : n * Math.abs(cost[i][j])) + 100);
				assert (cap[i][j] > -1e-45);
			}
		}
		CLR(fnet,0); 
		Arrays.fill(pi, 0); 
		return pushFlow(fnet, s, t);
	}
	
	float pushFlow(float[][] fnet, int s, int t) {
		int n = cap.length;
		flow = 0;
		while (dijkstra(fnet, n, s,t)) { 
			float bot = Inf; 
			for (int v = t, u = par[v]; v != s; v = u, u = par[u]) {
				float b = cap[u][v] - fnet[u][v];
				bot = Math.min(bot, b);
			}
			assert(bot > Float.MIN_VALUE);
			for (int v = t, u = par[v]; v != s; v = u, u = par[u])  { 
				fnet[v][u] -= bot; 
				fnet[u][v] += bot; 
			} 
			flow += bot; 
		} 
		return flow;
	}
	
	protected void remember(int[] parent, float bot, int s, int t) {		
	}
	
	public float getMaxFlow() {
		return flow;
	}
	public BitSet minCut(float[][] capacity, int s, int t, BitSet sVertices) {
		return null;
	}
	public float cutValue(BitSet tVertices) {
		float cut = 0;
		for (int i = tVertices.nextSetBit(0); i >= 0; i = tVertices.nextSetBit(i+1)) {
			for (int j = 0; j < deg[i]; j++) {
				int u = adj[i][j];
				if (!tVertices.get(u)) {
					// Sums capacity of arcs entering the set from outside; with the set from
					// hasAugmentingPathTo this equals the maximum flow.
					cut += cap[u][i];
				}
			}
		}
		return cut;
	}
		
	public static void main(String[] args) {
		float[][] wts = new float[3][2];
		wts[0][0] = 3;
		wts[1][1] = 1;
		wts[2][0] = 9;
		wts[2][1] = 8;
		int[] map = new int[3];
		// From maxVal 9 the cheapest two-edge matching pairs row 0 with column 0 and row 2 with
		// column 1 (weight 11 beats 10), so row 1 maps to -1.
		new MaxFlow().maxMatching(wts, map);
		int[] map2 = new int[3];
		new MinCostMaxFlow().maxMatching(wts, map2);
		for (int i = 0; i < map.length; i++) {
			System.out.println(i + " --> " + map[i]);
		}
		assert(Arrays.equals(map, map2));
		float[][] cap = new float[4][4];
		cap[0][1] = 2;
		cap[1][2] = 1;
		cap[0][3] = 10;
		cap[3][2] = 4;
		// Flow is 1 through node 1 and 4 through node 3; both arcs into node 2 end saturated, so
		// the printed set is {2}.
		BitSet leftVertices = new MaxFlow().minCut(cap, 0, 2);
		System.out.println(leftVertices);
		BitSet leftVertices2 = new MinCostMaxFlow().minCut(cap, 0, 2);
		assert(leftVertices2.equals(leftVertices));
	}
}
