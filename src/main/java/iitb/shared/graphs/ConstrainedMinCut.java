/*
 * Finds an s-t minimum cut whose t side must also satisfy constraints defined by a subclass. It
 * runs a max flow and takes the t-side vertex set, then repeatedly finds vertex groups that break
 * a constraint. For each such group it adds or removes very large capacities on edges from s or
 * into t and pushes more flow, so that the cut moves into a consistent shape. The capacity, flow
 * and adjacency arrays inherited from MaxFlow are changed in place and carried from one repair
 * step to the next. The aViolatingGroup field is shared with remember(), which records augmenting
 * paths only while it is set.
 */
package iitb.shared.graphs;

import cern.colt.Arrays;

import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;

import iitb.shared.ArrayUtils;

import java.util.BitSet;
import java.util.Vector;

public abstract class ConstrainedMinCut extends MaxFlow {
	
	/**
	 * Slack used when testing whether an edge still has residual capacity, as in fnet < cap - eps.
	 */
	float eps = 1e-10f;
	UDGraph constraintsGraph = null; 
	/**
	 * remember() records paths only while this is non-null; the repair methods set it before
	 * pushing flow.
	 */
	BitSet aViolatingGroup = null;  // for remembering path 
	/**
	 * Indexed by the vertex right after s on a path; each list holds whole paths stored from t
	 * back to that vertex, one after another.
	 */
	TIntArrayList[] rememberedPaths;
	/**
	 * One bottleneck flow per path in rememberedPaths, kept in the same order.
	 */
	TFloatArrayList[] rememberedFlows;
	/**
	 * Scratch buffers allocated on first use by getPossibleFlows and reused on later calls.
	 */
	float[] maxFlows;
	float[][] ftest;
    
	public BitSet minCut(float[][] cap, int s, int t, float constant)  {
		// The flow left in fnet by this call is the starting state that every repair strategy
		// below builds on.
		minCostMaxFlow(cap, null, s, t);
		BitSet tvertices = hasAugmentingPathTo(t);
		float origCutVal = cutValue(tvertices) + constant;
		BitSet tvertices1 = (BitSet)tvertices.clone();
		tvertices1.set(1);
		float origCutVal1 = cutValue(tvertices1) + constant;
		
		BitSet consistenTVer;
		// A constraints graph selects the connected-component strategy; otherwise groups are
		// repaired cheapest first.
		if (constraintsGraph != null)
			consistenTVer = checkAndRemoveViolationsGraph(s, t, tvertices);
		else
			consistenTVer = checkAndRemoveViolationsBest(s, t, tvertices);
		float consistentCutVal = cutValue(consistenTVer) + constant;
		
		return consistenTVer;
	}
	
	// remove conflicts in greedy fashion
	private BitSet checkAndRemoveViolationsGreedily(int s, int t, BitSet vertices_t) {
		// Each pass first forces one member of a must-present group onto the t side, then forces
		// all but one member of a violating group off it; the loop ends after a pass where neither
		// search finds anything.
		boolean change = true;
		while(change) {
			change = false;
			int[] grp = findAViolatingMustPresentGroup(vertices_t, null);
			if (grp != null) {
				vertices_t = forceOneFromS2T(grp, s, t, false, null);
				change = true;
			}
			aViolatingGroup = findAViolatingGroup(vertices_t, null);
			// A group with one member is already allowed, since the forcing step always keeps one
			// member.
			if (aViolatingGroup != null && aViolatingGroup.cardinality() >= 2) {
				vertices_t = forceAllButOneFromT2S(aViolatingGroup, s, t, false, null);
				change = true;
			}
		}
		return vertices_t;
	}

	/**
	 * Prices every violating group once up front in test mode, then repairs them in ascending
	 * order of that price, skipping groups that earlier repairs have already resolved.
	 */
	private BitSet checkAndRemoveViolationsOrdered(int s, int t, BitSet vertices_t) {
		Vector<BitSet> allViolators = new Vector<BitSet>();
		findAViolatingGroup(vertices_t, allViolators);
		float[] addFlows = new float[allViolators.size()];
		float[] thisAddFlow = new float[1];
		for (int i = 0; i < addFlows.length; i++) {
			BitSet res = forceAllButOneFromT2S(allViolators.get(i), s, t, true, thisAddFlow);
			addFlows[i] = thisAddFlow[0];
		}
		int[] flowOrder = new int[addFlows.length];
		// flowOrder receives group indices so that the groups can be visited from cheapest to most
		// expensive.
		ArrayUtils.sortPermute(addFlows, flowOrder); // ascending order of additional flow needed
		
		Vector<int[]> allMustViolators = new Vector<int[]>();
		findAViolatingMustPresentGroup(vertices_t, allMustViolators);
		float[] addMustFlows = new float[allMustViolators.size()];
		for (int i = 0; i < addMustFlows.length; i++) {
			BitSet res = forceOneFromS2T(allMustViolators.get(i), s, t, true, thisAddFlow);
			addMustFlows[i] = thisAddFlow[0];
		}	
		int[] flowMustOrder = new int[addMustFlows.length];
		ArrayUtils.sortPermute(addMustFlows, flowMustOrder); // ascending order of additional flow needed
		
		// Both cursors only move forward, so each precomputed group is considered at most once
		// across all passes.
		int currGrp = 0;
		int currMustGrp = 0;
		boolean change = true;
		while(change) {
			change = false;
			int[] grp = null;
			// A must-present group still violates only if none of its vertices is on the t side.
			for (; currMustGrp < flowMustOrder.length; ) {
				int[] g = allMustViolators.get(flowMustOrder[currMustGrp]);
				boolean intersects = false;
				for (int i = 0; i < g.length; i++) {
					if (vertices_t.get(g[i])) {
						intersects = true;
						break;
					}					
				}
				if (!intersects) {
					grp = g;
					System.out.println("Picking must grp " + Arrays.toString(grp) + " " + addMustFlows[currMustGrp] + 
							" worst " + addMustFlows[flowMustOrder.length-1]);
					currMustGrp++;
					break;
				}
				currMustGrp++;
			}
			// Once the precomputed list runs out, fall back to the subclass search on the current
			// set.
			if (grp == null)
				grp = findAViolatingMustPresentGroup(vertices_t, null);
			if (grp != null) {
				vertices_t = forceOneFromS2T(grp, s, t, false, null);
				change = true;
			}
			this.aViolatingGroup = null;
			for (; currGrp < flowOrder.length; ) { // ascending order minimum additional flow
				
				BitSet bs = allViolators.get(flowOrder[currGrp]);
				// This shrinks the stored group to the members that are still on the t side; more
				// than one left means it still violates.
				bs.and(vertices_t);
				if (bs.cardinality() > 1) {
					aViolatingGroup = bs;
					System.out.println("Picking grp " + aViolatingGroup + 
							" " + addFlows[currGrp] + 
							" worst " + addFlows[flowOrder.length-1]);
					currGrp++;
					break;
				}
				currGrp++;
			}
			if (aViolatingGroup == null)
				aViolatingGroup = findAViolatingGroup(vertices_t, null);
			
			if (aViolatingGroup != null && aViolatingGroup.cardinality() >= 2) {
				vertices_t = forceAllButOneFromT2S(aViolatingGroup, s, t, false, null);
				change = true;
			}
		}
		return vertices_t;
	}
	
	/**
	 * In each round it lists every current violator, prices each one in test mode, applies only
	 * the cheapest, and lists the violators again on the next round.
	 */
	private BitSet checkAndRemoveViolationsBest(int s, int t, BitSet vertices_t) {
		float[] thisAddFlow = new float[1];
		int currGrp = 0;
		int currMustGrp = 0;
		boolean change = true;
		while(change) {
			change = false;
			int[] grp = null;
			Vector<int[]> allMustViolators = new Vector<int[]>();
			findAViolatingMustPresentGroup(vertices_t, allMustViolators);
			float minVal = Float.POSITIVE_INFINITY;
			for (int i = 0; i < allMustViolators.size(); i++) {
				BitSet res = forceOneFromS2T(allMustViolators.get(i), s, t, true, thisAddFlow);
				// A strict comparison keeps the first of several equal prices; if every price is
				// +Infinity, no group is chosen.
				if (thisAddFlow[0] < minVal) {
					grp = allMustViolators.get(i);
					minVal = thisAddFlow[0];
				}
			}

			if (grp != null) {
				vertices_t = forceOneFromS2T(grp, s, t, false, null);
				change = true;
			}
			this.aViolatingGroup = null;
			
			Vector<BitSet> allViolators = new Vector<BitSet>();
			findAViolatingGroup(vertices_t, allViolators);
			minVal = Float.POSITIVE_INFINITY;
			for (int i = 0; i < allViolators.size(); i++) {
				BitSet res = forceAllButOneFromT2S(allViolators.get(i), s, t, true, thisAddFlow);
				if (thisAddFlow[0] < minVal) {
					aViolatingGroup = allViolators.get(i);
					minVal = thisAddFlow[0];
				}
			}
			if (aViolatingGroup != null && aViolatingGroup.cardinality() >= 2) {
				vertices_t = forceAllButOneFromT2S(aViolatingGroup, s, t, false, null);
				change = true;
			}
		}
		return vertices_t;
	}
	
	/**
	 * With this default, must-present repair does nothing and the list stays empty unless a
	 * subclass overrides it.
	 */
	protected int[] findAViolatingMustPresentGroup(BitSet vertices_t, Vector<int[]> allMustViolators) {
		return null;
	}
	
	/**
	 * Tries each member i in turn: it gives i->t infinite capacity, pushes flow, records the extra
	 * flow, then removes the capacity again. The member that needed the least extra flow is then
	 * forced for good, unless testMode only reports that amount through addFlow[0], which must
	 * then be non-null. An empty group leaves minIndex at -1 and reports +Infinity.
	 */
	private BitSet forceOneFromS2T(int[] grp, int s, int t, boolean testMode, float[] addFlow) {
		float minFlow = Float.POSITIVE_INFINITY;
		int minIndex = -1;
		BitSet vertices_t;

		for (int i : grp) {
			increaseCapacity(i, t, Inf);
			float flow = pushFlow(fnet, s, t);
			if (flow < minFlow) {
				minFlow = flow;
				minIndex = i;
			}
			cap[i][t] -= Inf;
			// Any flow above the restored capacity on i->t stays in place, covered by extra
			// capacity that revertFlowToT adds.
			revertFlowToT(fnet, i, s, t);
		}
		if (minIndex >= 0 && !testMode) {
			cap[minIndex][t] += Inf;
			pushFlow(fnet, s, t);
		}
		if (testMode) {
			addFlow[0] = minFlow;
			return null;
		}
		else {
			// The t-side set is recomputed because the forced edge moves the cut.
			vertices_t = hasAugmentingPathTo(t);
			return vertices_t;
		}
	}
	
	/**
	 * Gives s->member infinite capacity for the whole group, then releases one member at a time
	 * while keeping a running total in flow. The member whose release gives the lowest total is
	 * released for good, and the others stay tied to s. If no release brings the total below the
	 * flow with all members forced, minIndex stays -1 and every member keeps its infinite edge.
	 */
	private BitSet forceAllButOneFromT2S(BitSet aViolatingGroup, int s, int t, boolean testMode, float[] minAddFlow) {
		for (int i = aViolatingGroup.nextSetBit(0); i != -1; i = aViolatingGroup.nextSetBit(i+1)) {
			increaseCapacity(s, i, Inf);
		}
		float minFlow = pushFlow(fnet, s, t);
		int minIndex = -1;
		int lastSetBit = -1;
		float flow = minFlow;
		int cnt;
		int i = aViolatingGroup.nextSetBit(0);
		for (cnt = 0; i != -1; cnt++) {
			cap[s][i] -= Inf;
			// Flow that goes above the member's restored capacity is taken off the total before
			// the new push adds to it.
			flow -= revertFlow(fnet, i, s, t);
			flow += pushFlow(fnet, s, t);
			cap[s][i] += Inf;
			if (flow < minFlow) {
				minFlow = flow;
				minIndex = i;
			}
			lastSetBit = i;
			i = aViolatingGroup.nextSetBit(i+1);
		}
		if (minIndex >= 0) {
			cap[s][minIndex] -= Inf;
			// The last member's flow was already reverted inside the loop, so only an earlier pick
			// needs reverting again.
			if (minIndex != lastSetBit) {
				flow -= revertFlow(fnet, minIndex, s, t);
			}
		}
		flow += pushFlow(fnet, s, t);
		if (testMode) {
			// Test mode also releases every member other than the pick, so that none of their
			// infinite edges remain.
			for (cnt = 0, i = aViolatingGroup.nextSetBit(0); i != -1; cnt++) {
				if (i != minIndex) {
					cap[s][i] -= Inf;
					revertFlow(fnet, i, s, t);
					pushFlow(fnet, s, t);
				}
				lastSetBit = i;
				i = aViolatingGroup.nextSetBit(i+1);
			}
			minAddFlow[0] = minFlow;
			return null;
		}
		else {
			BitSet vertices_t = hasAugmentingPathTo(t);
			// Only the released member may stay on the t side, and the assert checks this.
			aViolatingGroup.and(vertices_t);
			assert aViolatingGroup.cardinality() <= 1;
			return vertices_t;
		}
	}
	
	/**
	 * A new pair of adjacency entries is added only when the edge has no capacity and is not yet
	 * listed. This assumes adj[s] and adj[i] have room beyond deg, and both directions are added
	 * so that residual searches see the edge.
	 */
	private void increaseCapacity(int s, int i, float val) {
		boolean isNbr = false;
		for (int j = 0; j < deg[s]; j++) {
			if (adj[s][j] == i)
				isNbr = true;
		}
		if (cap[s][i] < Float.MIN_VALUE && !isNbr) {
			adj[s][deg[s]++] = i;  // add an edge
			adj[i][deg[i]++] = s;
		}
		cap[s][i] += val;
	}
	
	private void clearRememberedPaths(int sNbr) {
		// This is a no-op when nothing has been recorded for sNbr.
		if (rememberedPaths == null || rememberedPaths[sNbr] == null || rememberedPaths[sNbr].size() == 0)
			return;
		rememberedFlows[sNbr].clear();
		rememberedPaths[sNbr].clear();
	}
    
	/**
	 * Returns how far the flow on s->sNbr exceeds its capacity. Example: with cap 1 and flow 4,
	 * the excess is 3, so cap[s][sNbr] becomes 4 and sNbr->t gains 3. An excess below
	 * Float.MIN_VALUE, including zero or a negative value, returns 0 and changes nothing.
	 */
	private float revertFlow(float[][] fnet, int sNbr, int s, int t) {
		float flow = fnet[s][sNbr] - cap[s][sNbr];
		if (flow < Float.MIN_VALUE)
			return 0;
		cap[s][sNbr] += flow;   // S --> Nbr
		increaseCapacity(sNbr, t, flow); // Nbr --> T
		return flow;
	}
	
	/**
	 * This mirrors revertFlow for the edge sNbr->t: the excess is covered by raising that edge's
	 * capacity and by adding equal capacity on s->sNbr.
	 */
	private float revertFlowToT(float[][] fnet, int sNbr, int s, int t) {
		float flow = fnet[sNbr][t] - cap[sNbr][t];
		if (flow < Float.MIN_VALUE)
			return 0;
		cap[sNbr][t] += flow;   
		increaseCapacity(s, sNbr, flow);  
		return flow;
	}
	
	private float revertFlowOld(float[][] fnet, int sNbr, int s, int t) {
		if (rememberedPaths == null || rememberedPaths[sNbr] == null || rememberedPaths[sNbr].size() == 0)
			return 0;
		float flow = 0;
		// Paths are popped from the end, so each stored path is walked from its s-neighbor toward
		// t. Each path ends at the t that began it, and every step cancels that path's bottleneck
		// in both directions of fnet.
		for (int p = rememberedFlows[sNbr].size()-1; p >= 0; p--) {
			float f = rememberedFlows[sNbr].removeAt(p);
			System.out.print("flow " + f);
			flow += f;
			for (int i = rememberedPaths[sNbr].size()-1, v, u = s; i >= 0; i--) {
				v = rememberedPaths[sNbr].removeAt(i);
				fnet[u][v] -= f;
				fnet[v][u] += f;
				u = v;
				System.out.print(" .. " + v);
				if (v == t)
					break;
			}
			System.out.println();
		}
		assert rememberedFlows[sNbr].size() == 0;
		assert rememberedPaths[sNbr].size() == 0;
		return flow;
	}
	
	/*
	 * overrides the function in MaxFlow
	 */
	@Override
	protected void remember(int[] parents, float bot, int s, int t) {
		// It walks the par array from t back to s to find the vertex right after s on the path,
		// and records the path and its bottleneck only if that vertex belongs to the current
		// group.
		if (aViolatingGroup == null)
			return;
		if (rememberedPaths == null) {
			rememberedPaths = new TIntArrayList[cap.length];
			rememberedFlows = new TFloatArrayList[cap.length];
		}
		int sNbr = -1;
		for (int v = t, u = par[v]; v != s; v = u, u = par[u]) {
			if (par[v] == s)
				sNbr = v;
		}
		if (sNbr != -1 && aViolatingGroup.get(sNbr)) {
			if (rememberedPaths[sNbr] == null) {
				rememberedPaths[sNbr] = new TIntArrayList();
				rememberedFlows[sNbr] = new TFloatArrayList();
			}
			for (int v = t, u = par[v]; v != s; v = u, u = par[u]) {
				rememberedPaths[sNbr].add(v);
			}
			rememberedFlows[sNbr].add(bot);
		}
	}
	
	/*
	 * reachableVertices is a BitSet with elements reachable from s in the graph
	 * allViolators is a vector of BitSet, where each BitSet is a subset of reachableVertices, such that
	 * each BitSet consists of a set of nodes that cannot all be present for a consistent min-cut 
	 */
	protected abstract BitSet findAViolatingGroup(BitSet reachableVertices, Vector<BitSet> allViolators);
	
	/*
	 * pushes flow until the T set satisfies all constraints, then returns it
	 */
	private BitSet checkAndRemoveViolationsGreedy(int t) {
		// Each round rebuilds the t set by searching backwards from t over residual edges,
		// counting violations with checkConstraints. If any violation is found, it pushes flow
		// from the vertex with the least possible flow per violation, then searches again.
		int n = cap.length;
		BitSet vertices_t = new BitSet(n);
		int[] numViols = new int[n];
		while (true) {
			for (int i = 0; i < cap.length; i++) {
				par[i] = -1;
				numViols[i] = 0;
			}
			// par encodes the search state: -1 means unseen, -u-1 means found from u but not yet
			// expanded, and a popped vertex gets u. For t, -n-1 becomes n, which is not a vertex.
			par[t] = -n-1;
			int u, v;
			int stackPtr = 0;
			vertices_t.clear();
			vertices_t.set(t);
			stack[0] = t;
			int violationsFound = 0;
	        while (stackPtr >= 0) {
				u = stack[stackPtr--];
				par[u] = -par[u]-1;
				for (int i = 0; i < deg[u]; i++) {
					v = adj[u][i];
					if (par[v] < 0) {   
						// Vertices already found are also negative here, so the membership test
						// keeps them from being pushed twice.
						if (!vertices_t.get(v) && fnet[v][u] < cap[v][u] - eps) {
							int violatingVertex = checkConstraints(vertices_t, v, numViols);
							if (violatingVertex >= 0) {
								violationsFound++;
							}
							stack[++stackPtr] = v;
							par[v] = -u-1;
							vertices_t.set(v);
						}
				    }
				}
	        }
	        if (violationsFound == 0)
	        	return vertices_t;
			float[] maxFlow = getPossibleFlows(vertices_t, numViols, t);
			float minRatio = Float.MAX_VALUE;
			int selV = -1;
			for (int i = vertices_t.nextSetBit(0); i >= 0; i = vertices_t.nextSetBit(i+1)) {
				if (numViols[i] >= 1) {
					// Example: a maximum flow of 6 with 3 violations gives 2, which beats a flow
					// of 3 with 1 violation, giving 3.
					float ratio = maxFlow[i] / numViols[i];
					if (ratio < minRatio) {
						minRatio = ratio;
						selV = i;
					}
				}
			}
			assert selV >= 0;
			pushFlow(fnet, selV, t);
		}
	}
	
	private float[] getPossibleFlows(BitSet vertices_t, int[] numViols, int t) {
		if (maxFlows == null) {
			maxFlows = new float[cap.length];
			ftest = new float[fnet.length][fnet.length];
		}
		for (int i = vertices_t.nextSetBit(0); i >= 0; i = vertices_t.nextSetBit(i+1)) {
			if (numViols[i] >= 1) {
				// Each test pushes on a copy, so the real flow in fnet is left unchanged; entries
				// for vertices that do not violate keep stale values, which the caller skips.
				for (int j = 0; j < fnet.length; j++)
					for (int j2 = 0; j2 < fnet[j].length; j2++)
						ftest[j][j2] = fnet[j][j2];
				maxFlows[i] = pushFlow(ftest, i, t);
			}
		}
		return maxFlows;
	}

	/*
	 * pushes flow through violating vertices until the T set satisfies all constraints, then returns it
	 */
	private BitSet checkAndRemoveViolations(int t) {
		
		// The search stops at the first vertex whose addition would break a constraint. Flow is
		// then pushed along both tree paths, from that vertex and from the conflicting one, back
		// toward t, and the search starts over.
		int n = cap.length;
		BitSet vertices_t = new BitSet(n);
		BitSet verticesOnPath = new BitSet(n);
		while (true) {
			int violatingVertex = -1, violatingVertex2 = -1;
			for (int i = 0; i < cap.length; i++)
				par[i] = -1;
			par[t] = -n-1;
			int u, v;
			int stackPtr = 0;
			vertices_t.clear();
			vertices_t.set(t);
			stack[0] = t;
	        while (stackPtr >= 0) {
				u = stack[stackPtr--];
				par[u] = -par[u]-1;
				for (int i = 0; i < deg[u]; i++) {
					v = adj[u][i];
					if (par[v] < 0) {   
						if (!vertices_t.get(v) && fnet[v][u] < cap[v][u] - eps) {
							violatingVertex = checkConstraints(vertices_t, v, null);
							if (violatingVertex < 0) {
								stack[++stackPtr] = v;
								par[v] = -u-1;
								vertices_t.set(v);
							}
							else {
								// checkConstraints returns the conflicting vertex already in the
								// tree; its par is made final so that both paths can be walked to
								// t.
								violatingVertex2 = v;
								if (par[violatingVertex] < 0)
									par[violatingVertex] = -par[violatingVertex]-1;
								par[v] = u;
								// This leaves only the neighbor loop; the check below then leaves
								// the search loop.
								break;
							}
				        }
					}
				}
		        if (violatingVertex >= 0)
		        	break;
	        }

	        if (violatingVertex < 0)
	        	return vertices_t;
	        
	        // This is called when an augmenting path from some s to t is found implicitly passing thru violatingVertex
			//   along with the existing augmenting path to t. It increases capacities over path to violatingVertex and 
			//   then from violatingVertex to t
			// Determine common vertices on these paths
	        for (int iter = 0; iter < 5; iter++) {
				int commonVertex = t;
				verticesOnPath.clear();
				v = violatingVertex;
				for (u = par[v]; v != t; v = u, u = par[u])
					verticesOnPath.set(v);
				v = violatingVertex2;
				for (u = par[v]; v != t; v = u, u = par[u])
					if (verticesOnPath.get(v)) {
						commonVertex = v;
						break;
					}
				// Find bottleneck on the paths
				float bot = Inf;
				for (v = violatingVertex, u = par[v]; v != commonVertex; v = u, u = par[u]) {
					float b = cap[v][u] - fnet[v][u];
					bot = Math.min(bot, b);
				}
				for (v = violatingVertex2, u = par[v]; v != commonVertex; v = u, u = par[u]) {
					float b = cap[v][u] - fnet[v][u];
					bot = Math.min(bot, b);
				}
				// The shared trunk carries both branches, so its residual is halved. Example:
				// branch residuals of 4 and 3 and a trunk residual of 5 give min(4, 3, 2.5) = 2.5.
				for (v = commonVertex, u = par[v]; v != t; v = u, u = par[u]) {
					float b = cap[v][u] - fnet[v][u];
					bot = Math.min(bot, b/2);
				}
				// Increase flow by bottleneck
				float delta = bot;
				for (v = violatingVertex, u = par[v]; v != commonVertex; v = u, u = par[u]) {
					fnet[v][u] += delta;
					fnet[u][v] -= delta;
				}
				for (v = violatingVertex2, u = par[v]; v != commonVertex; v = u, u = par[u]) {
					fnet[v][u] += delta;
					fnet[u][v] -= delta;
				}
				for (v = commonVertex, u = par[v]; v != t; v = u, u = par[u]) {
					// The trunk gets twice the amount, once for each branch that joins into it.
					fnet[v][u] += 2*delta;
					fnet[u][v] -= 2*delta;
				}
				if (findAugmentingPathsFrom(violatingVertex, violatingVertex2, t) == false)
					break;
	        }
		}
	}
	
	/**
	 * Searches backwards from t over residual edges and returns true as soon as both v1 and v2
	 * have been expanded. It leaves par holding fresh paths for the caller to walk.
	 */
	private boolean findAugmentingPathsFrom(int v1, int v2, int t) {
		int n = cap.length;
        int u, v;
        for (int i = 0; i < cap.length; i++) {
        	par[i] = -1;
        	d[i] = Inf;
        }
        d[t] = 0;
        par[t] = -n-1;
        int stackPtr = 0;
        stack[0] = t;
        while (stackPtr >= 0) {
			u = stack[stackPtr--];
			par[u] = -par[u]-1;
			assert u >= 0;
			if (par[v1] >= 0 && par[v2] >= 0)
				return true;
			// find all neighbors of u (including parent)
			for (int i = 0; i < deg[u]; i++) {
				v = adj[u][i];
				// d is set to 0 when a vertex is found, so d[v] < 1 skips vertices that are
				// already on the stack.
				if (par[v] >= 0 || d[v] < 1) { // v is processed (parent or played) or not required to be processed
					continue;
				}
				if (fnet[v][u] < cap[v][u] - eps) {
					stack[++stackPtr] = v;
					par[v] = -u-1;
					d[v] = 0;
				}
			}
        }
		if (par[v1] >= 0 && par[v2] >= 0)
			return true;
		return false;
	}
	
	
	/*
	 * -- if the node v on the tree indicated by reachableVertices and par (indicates cut)
	 *    forms a constraint violation it returns the violating vertex along with par indicating augmenting path passing thru v
	 *    otherwise returns -1
	 * -- also increases the count of violations if numViols is not null
	 */
	protected abstract int checkConstraints(BitSet reachableVertices, int v, int[] numViols);
	
	protected void initializeConstraintsGraph(UDGraphImpl graph) {
		;
	}

	
	/*
	 * Approach: 1) find a connected component under constraintsGraph restricted by vertices_t
	 *           2) add flow from s to all the vertices in this connected component
	 *           3) find lowest cost among allowed min-cut. 
	 */
	private BitSet checkAndRemoveViolationsGraph(int s, int t, BitSet vertices_t) {
		// The group is set before any push so that remember() records paths for its members during
		// the pushes.
		do {
			// find a V1 - connected component
			aViolatingGroup = findAViolatingConnectedComponent(vertices_t);
			if (aViolatingGroup == null || aViolatingGroup.cardinality() < 2)
				return vertices_t;
			// add an edge from s to nodes in aViolatingGroup
			for (int i = aViolatingGroup.nextSetBit(0); i != -1; i = aViolatingGroup.nextSetBit(i+1)) {
				increaseCapacity(s, i, Inf);  // add an edge from s to i;
				// Paths recorded for an earlier group must not mix with those pushed for this one.
				clearRememberedPaths(i);
			}
			// find min-cut in the new graph
			float minFlow = pushFlow(fnet, s, t);
			int minIndex = -1;
			int lastSetBit = -1;
			float flow = minFlow;
			int cnt;
			int i = aViolatingGroup.nextSetBit(0);
			for (cnt = 0; i != -1; cnt++) {
				cap[s][i] -= Inf;
				flow -= revertFlow(fnet, i, s, t);
				flow += pushFlow(fnet, s, t);
				cap[s][i] += Inf;
				if (flow < minFlow) {
					minFlow = flow;
					minIndex = i;
				}
				lastSetBit = i;
				i = aViolatingGroup.nextSetBit(i+1);
			}
			if (minIndex >= 0) {
				cap[s][minIndex] -= Inf;
				if (minIndex != lastSetBit) {
					flow -= revertFlow(fnet, minIndex, s, t);
				}
			}
			flow += pushFlow(fnet, s, t);
			vertices_t = hasAugmentingPathTo(t);
			aViolatingGroup.and(vertices_t);
			assert aViolatingGroup.cardinality() <= 1;  // this is the node that has minimum cost augmenting path
		} while (true);
	}
	
	/**
	 * Returning null or a set with fewer than two members ends the repair loop in
	 * checkAndRemoveViolationsGraph.
	 */
	protected abstract BitSet findAViolatingConnectedComponent(BitSet vertices_t);
}
