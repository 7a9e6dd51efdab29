/*
 * A weighted edge between integer endpoints that sorts by descending weight.
 */
package iitb.shared.graphs;

import java.io.PrintStream;

// Edge with weights
public class Edge implements Comparable<Edge> {
	public int u, v;      
	float wt;
	public Edge(int uu, int vv, float wtt) {
		u = uu; 
		v = vv; 
		wt = wtt;
	}
    public void print(PrintStream out) {            
            out.println("Edge: " + u + " " + v + " " + wt);
	}

    @Override
    public int compareTo(Edge o) {    // sort in descending order of weights
            // Example: weights 5 and 2 return -1, so the 5-edge sorts first.
            return wt - o.wt < 0 ? 1 : wt - o.wt > 0 ? -1 : 0;
    }
}
