/*
 * Keeps an undirected graph with symmetric n-by-n matrices of edge weight, length and flow, and
 * finds shortest paths over the lengths. Adjacency comes from setEdgeWeight, while the searches
 * read costs only from length. The searches encode node state in par: -1 is unreached, -(p+1) is
 * tentative parent p, and p is settled, with the source settling to num_nodes. The cut-tracking
 * Qdijkstra reads edge ids from edgeInfo, so filledgeInfo must run after the edge set is final.
 */
package iitb.shared.graphs;

import gnu.trove.list.array.TIntArrayList;

import iitb.shared.mlbjava.SmartQ;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Vector;

public class WeightedGraph extends UDGraphImpl implements UDGraphWeighted {
	double constant = 0;
	public double[][] edge_weights;  // you should only assign weights to edges that exist
	public int[][] edgeInfo;      // index of each edge, filled by filledgeInfo()
	public double[][] length;
	double[][] flow;
	double beta;
	/**
	 * Heap entry ordered by distance, so PriorityQueue polls the nearest node first; one node can
	 * hold several entries, and the older ones become stale.
	 */
	public class graphNode implements Comparable<graphNode>{
		int nodeVal;
		double distance;
		graphNode(int Val, double InitialDist) {
			nodeVal = Val;
			distance = InitialDist;
		}
		public int compareTo(graphNode g) {
			return Double.compare(distance, g.distance);
		}
	}
	public static double Inf = Double.MAX_VALUE/10;;
	SmartQ smartQ;
	public double precision, delta;
	
	public WeightedGraph(int num_nodes) {
		super(num_nodes);
		edge_weights = new double[num_nodes][num_nodes];
		length = new double[num_nodes][num_nodes];
		flow = new double[num_nodes][num_nodes];
	}

	/**
	 * Copies each undirected edge once via nbr > i, with its weight; lengths and flows stay zero,
	 * and zero-weight edges are dropped because setEdgeWeight removes them.
	 */
	public WeightedGraph cloneGraph(){
		WeightedGraph clonedGraph = new WeightedGraph(getNumNodes());
		for (int i =0; i < this.getNumNodes(); i++) {
			int num_nbrs = this.getNumNeighbors(i);
			int nbr;
			for (int j=0; j < num_nbrs; j++)
				if ((nbr = this.getNeighbour(i,j)) > i) {
					clonedGraph.addEdge(i, nbr);
					clonedGraph.setEdgeWeight(i, nbr, this.getEdgeWeight(i, nbr));
				}
			}
		return clonedGraph;
	}
	public void setEdgeWeight(int node_a, int node_b, double edgeweight) {
		if(edgeweight < 0)
			System.out.println(edgeweight);
		// Zero means no edge: the pair leaves adjacency, so the searches and filledgeInfo skip it.
		if(edgeweight == 0) {
			this.removeEdge(node_a, node_b);
		} else {
			this.addEdge(node_a, node_b);
		}
		edge_weights[node_a][node_b] = edge_weights[node_b][node_a] = edgeweight;
	}
	
	
	public void setFlow(int node_a,int node_b,double fl){
		flow[node_a][node_b] = flow[node_b][node_a] = fl;
	}
	
	public double getFlow(int node_a,int node_b){
		return flow[node_a][node_b];
	}
	
	public double getConstant(){
		return constant;
	}
	

	public void  setConstant(double constVal){
		constant = constVal;
	}
	
	public double getEdgeWeight(int node_a, int node_b) {
		return edge_weights[node_a][node_b];
	}

	public void setLength(int node_a,int node_b,double len){
		length[node_a][node_b] = length[node_b][node_a] = len;
		
		
	}
	public double getLength(int node_a,int node_b){
		return length[node_a][node_b];
	}


	public int getNumNeighbors(int j) {
		return getNeighbours(j).size();
	}
	/**
	 * Each round scans every node for the smallest unsettled d, so it costs O(n^2) and needs
	 * nonnegative lengths. Returns d[t], 0 when s == t, or -1 if the reachable nodes run out
	 * before t.
	 */
	public double dijkstra(int s, int t,  double[] d, int[] par) {
		int num_nodes = this.getNumNodes();
		for (int i = 0; i < num_nodes; i++) {
			d[i] = Inf;
			par[i] = -1;
		}
		d[s] = 0;
		par[s] = -num_nodes-1;
		double bestD;
		while(true) {
			int u = -1;
			bestD = Inf;
			for (int i = 0; i < num_nodes; i++) {
				if (par[i] < 0 && d[i] < bestD) {
					u = i;
					bestD = d[i];
				}
			}
			if (bestD == Inf)
				break;
			// Decodes -(p+1) back to p to mark u settled; tentative parent 3 is stored as -4 and
			// becomes 3.
			par[u] = -par[u]-1; 
			if (u == t)
				break;
			int v;
			for (int i = getNumNeighbors(u)-1; i >= 0 ; i--) {
				v = getNeighbour(u,i);
				if (par[v] < 0 && d[v] > d[u]+length[u][v]) {
					d[v] = d[u] + length[u][v];
					par[v] = -u-1;}
			}

		}
		if(bestD == Inf) 
			return -1;
		return d[t];
	}

	/**
	 * Checks each edge once (nbr >= i, self-loops included); with assertions enabled it fails on
	 * any weight not above 1e-10.
	 */
	public void  assertMinMaxRatio() {
	   	double minLen = Double.POSITIVE_INFINITY;
	   	double maxLen = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < this.getNumNodes(); i++) {
			int nbr;
		for (int k = this.getNumNeighbours(i)-1; k >= 0; k--)
			if ((nbr = this.getNeighbour(i,k)) >= i) {
				double wt = this.getEdgeWeight(i, nbr);
				minLen = Math.min(minLen, wt);
				maxLen = Math.max(maxLen, wt);
				assert(minLen > 1.0e-10);
			}
		}
}
	
	public double Qdijkstra(int s, int t,  double[] d, int[] par) {
		if(smartQ == null)smartQ = new SmartQ(this);
		assert((precision > 0));
		return QdijkstraLocal(s,t,d,par);
	}

	
	/**
	 * Heap Dijkstra that follows the cut between settled and open nodes. After each settle it
	 * appends copies of the cut's edge ids, the open terminal pairs and the cut weight, and it
	 * stores the smallest cut in commcutVal[s]. Example: on path a-b-c with weights 2 and 3, s=a
	 * and t=c, settling a gives cut 2 and b gives 3, then c stops the loop, so commcutVal[a]=2. An
	 * unreachable t returns Inf.
	 */
	public double Qdijkstra(int s, int t,  double[] d, int[] par, double commcutVal[],Vector<TIntArrayList> commcuts,Vector<Double> valCuts,Vector<TIntArrayList> terminals,int[] STpairs,boolean calcedges) {
	if(!calcedges)return Qdijkstra(s,t,d,par);
		int num_nodes = this.getNumNodes();
		TIntArrayList edges= new TIntArrayList(),terminal = new TIntArrayList();
		PriorityQueue<graphNode> Q = new PriorityQueue<graphNode> (num_nodes);
		int edge = 0;
		double cutValue = 0;
		int nst = 0 ,tolerance = 1;
		double bestcut = Inf; //Best cut value after the entire dijisktra
		for (int i =0; i < num_nodes;i++) {
			d[i] = Inf;
			par[i] = -1;
		}
		graphNode n = new graphNode(s,0);
		d[s] = 0;
		par[s] =  -num_nodes - 1;
		Q.add(n);
		while(true) {
			int u = -1;
			double bestD = Inf;
			n = Q.poll();
			if(n == null)
				break;
			bestD = n.distance;
			u = n.nodeVal;
		
			// Stale entry: this node settled earlier from a nearer entry.
			if (par[u] >= 0) 
				continue;
			par[u] = -par[u]-1; 
			
			if( bestD == Inf || u == t) 
				break;
			// A pair, keyed by its smaller node, stays in terminal while exactly one end is
			// settled; nst counts such pairs.
			if(par[STpairs[u]] < 0 ){
				nst++;
				terminal.add(Math.min(u,STpairs[u]));
			}
			else {  
				nst--;
				int terminalRemove = Math.min(STpairs[u],u);
				int index = -1;
				// both ends of the pair are now settled, so the pair leaves the terminal set
				if ((index = terminal.indexOf(terminalRemove)) != -1)
					terminal.removeAt(index);
			}
		
			int num_nbrs = this.getNumNeighbours(u);
			int nbr;
			for (int j=0; j < num_nbrs; j++){
				if (par[(nbr = this.getNeighbour(u,j))] < 0) {// edge to an unsettled neighbour enters the cut
					edges.add(edgeInfo[u][nbr]);
					cutValue += this.getEdgeWeight(u,nbr);
				}
				else
				{
					int index = -1;
					// edge to a settled neighbour leaves the cut
					if ((index = edges.indexOf(edgeInfo[u][nbr])) != -1)
					edges.removeAt(index);
					// This weight was added when nbr settled while u was still open, so the two
					// updates cancel.
					cutValue -= this.getEdgeWeight(u,nbr);
				}	
			}

			if(bestcut > cutValue)
				bestcut = cutValue;	

			if(calcedges) {
				commcuts.add(new TIntArrayList(edges));
				terminals.add(new TIntArrayList(terminal));
				valCuts.add(cutValue);
			}
			for (int i = 0; i < getNumNeighbors(u) ; i++) {
				int v = getNeighbour(u,i);
				if (par[v] < 0 && d[v] > d[u] + length[u][v]) {
					d[v] = d[u] + length[u][v];
					par[v] = -u -1;
					n = new graphNode(v,d[v]);
					Q.add(n);
				}

			}
		}
		commcutVal[s] = bestcut;
		return d[t];
	}

	/**
	 * Same lazy-deletion heap search without the cut bookkeeping; an unreachable t gives Inf, and
	 * a t outside d settles every reachable node and returns 0.0.
	 */
	public double QdijkstraLocal(int s, int t,  double[] d, int[] par) { 
		int num_nodes = this.getNumNodes();
		Vector<Integer> bigdeltaValues = new Vector<Integer>(),M = new Vector<Integer>();
		PriorityQueue<graphNode> Q = new PriorityQueue<graphNode> (num_nodes);
		for (int i =0; i < num_nodes;i++) {
			d[i] = Inf;
			par[i] = -1;
		}
		graphNode n = new graphNode(s,0);
		d[s] = 0;
		par[s] =  -num_nodes - 1;
		Q.add(n);
		while(true) {
			int u = -1;
			double bestD = Inf;
			n = Q.poll();
			if(n == null)
				break;
			bestD = n.distance;
			u = n.nodeVal;
		
			if (par[u] >= 0) 
				continue;
			par[u] = -par[u]-1; 
			
			if( bestD == Inf || u == t) 
				break;
			for (int i = 0; i < getNumNeighbors(u) ; i++) {
				int v = getNeighbour(u,i);
				if (par[v] < 0 && d[v] > d[u] + length[u][v]) {
					d[v] = d[u] + length[u][v];
					par[v] = -u -1;
					n = new graphNode(v,d[v]);
					Q.add(n);
				}

			}
		}
		return (t < d.length ? d[t] : 0.0); 
	}
	
	
	/**
	 * Numbers edges by lower endpoint, then by neighbour order, storing each id in both
	 * directions; self-loops get none. Edges 0-1, 0-2 and 1-2 get ids 0, 1 and 2 if neighbours are
	 * listed in ascending order.
	 */
	public void filledgeInfo() {
		edgeInfo = new int[this.getNumNodes()][this.getNumNodes()];
		int edge = 0;
		for (int i =0; i < this.getNumNodes(); i++) {
			int num_nbrs = this.getNumNeighbors(i);
			int nbr;
			for (int j=0; j < num_nbrs; j++)
				if ((nbr = this.getNeighbour(i,j)) > i) {
					edgeInfo[i][nbr] = edgeInfo[nbr][i] = edge;
					edge++;
				}
			
		}
		
	}
	
	/**
	 * Scans the full matrix, so each edge prints once per direction.
	 */
	public void printGraph() {
		for (int i =0; i < this.getNumNodes();i++) {
			for (int j =0; j < this.getNumNodes(); j++) {
				if(edge_weights[i][j] != 0)
				System.out.println("Nodes:"+i+" "+j+" "+edge_weights[i][j]);
			}
		}
	}
	
	/**
	 * Writes Graphviz DOT with unlabelled small red nodes and one line per adjacent pair of
	 * positive weight; taking m > n keeps each edge to a single line.
	 */
	public void dumpDottyGraph(String file) throws IOException {
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));

		bw.write("graph G {\n");
		bw.write("graph [size=\"20,20\"]\n");
		bw.write("node [\nlabel=\"\"\nheight=\"0.1\"\nwidth=\"0.1\"\ncolor=\"red\"\nsize=\"true\"\n]\n");
		int treeId = 0, nodeId = 0;
		for (int n = 0; n < this.getNumNodes(); n++) {
			for (int m = n+1; m < this.getNumNodes(); m++) {
				 if (this.isAdj(n, m) && this.getEdgeWeight(n, m) > 0) {
					bw.write("\"N_"+n+"\" -- \"N_"+m+"\";\n");
				}
			}
			
			}
		bw.write("}");
		bw.close();
		return;}
}
