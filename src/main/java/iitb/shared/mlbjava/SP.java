/*
 * Holds distance sentinels and scan counters; initNode resets a node to IN_NONE, VERY_FAR
 * distance, no bucket and the given timestamp.
 */
package iitb.shared.mlbjava;

public class SP
  {
    public static long VERY_FAR = Long.MAX_VALUE;
    public static long FAR = Integer.MAX_VALUE;
    public int curTime;
    public int cScans =0,cUpdates=0;
	public void initNode( Node currentNode,int ts){
		currentNode.where = Node.IN_NONE;
		currentNode.dist = VERY_FAR;
		currentNode.sBckInfo.bucket =null;
		currentNode.tStamp = ts;
	}
  }
