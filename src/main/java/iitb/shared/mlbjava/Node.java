package iitb.shared.mlbjava;

/**
 * Node state for the bucket-based search. The IN_* codes overlap as bits (4 and 5), so compare
 * them with ==.
 */
public class Node
{
  public static final int IN_NONE = 0;
  public static final int IN_HEAP = 1;
  public static final int IN_F = 2;
  public static final int IN_BUCKETS = 4;
  public static final int IN_SCANNED = 5;
  int	     id;      /* node number                                    */
  double     origDist;
  /**
   * Integral distance. SP.initNode resets it to SP.VERY_FAR.
   */
  long	     dist;                /* len of current path from source to current node */
  Node	     parent;       /* parent in the current shortest path tree	   */
  char	     where;	  /* state, one of the IN_* values	 */
  long       tStamp;
  static   class BackInfo {
	Node      next;
	Node      prev;
	Bucket    bucket;
	long	  caliber;

  }
  BackInfo     sBckInfo;

public Node( int id ){
	this.id =  id;
	 sBckInfo = new BackInfo();
}
}
