package iitb.shared.mlbjava;

import iitb.shared.graphs.UDGraphWeighted;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Java implementation of Multi-Level Bucket based priority-queue
 */
public class SmartQ {

	/**
	 * Only used to seed the caliber, so a node with no incoming arc keeps MAXLONG and is never
	 * pushed onto F early.
	 */
	public static final long MAXLONG = Long.MAX_VALUE; 
	public static final int SP_DIK_SMARTQ = 0x00000400; 
	public static final int DIK_BUCKETS_DEFAULT = 2;
	/**
	 * Static, so it switches every instance at once; the caliber and F paths run only when it is
	 * false.
	 */
	public static boolean MLB = true;
	
	/** The state vector */
	Level 	 rgLevels[];
	
	/** Index to top level */
	int	topLevel;	//!< Number of the top level(currently)
	
	/** Last level which was non-empty at scan time */
	int minLevel;	//!< Last level which was non-empty at scan time 
	 
	/** Number of bits per digit in representation of distance from mu*/
	int   delta;
	long logDelta;

	/** Number of bit of topmost digit */
	int  topDelta;
	long logTopDelta;




	/**
	 * This is an initial portion which is common to all levels, i.e.,
	 * the part that is independent of user.
	 */
	long	logBottom;

	/**
	 * This is the part which is significant at some level
	 */
	long 	relBitMask;

	/** 
	 * Information counters 
	 */
	long  statEmpty;	//!< Number of empty buckets  
	long  statExpandedNodes; //!< Number of expanded nodes
	long  statExpandedBuckets; //!< Number of expanded buckets 
	long  statInsert;   //!< Number of bucket insertions
	long  statPosEval;  //!< Number of position evaluations

	/**
	 * Stays empty when MLB is true; nodes only pass through it on the caliber path.
	 */
	Stack F; // basicall a stack to push nodes that directly need to be considered

	/**
	 * The current potential (mu), i.e. min of open queue
	 */
	long mu;


	Node [] nodes; // all nodes in the graph. indexed by id.
	UDGraphWeighted graph; // the graph
	long lengthScale;
	double[][] edgeLens; // edge lengths used instead of the graph's weights, if given
	SP sp = new SP();


	/**
	 * Must be set before initLevels, because longLength divides by it.
	 */
	private double minPossibleLen = 1; // lengths are divided by it; shortestPath sets it

	/**
	 * Re-init all the structures
	 */	
	public void Init() {
		 if( F!=null ) F.clear();
		 
		 for( int pL=0; pL<=topLevel; pL++)
		 {
			Level pLevel=rgLevels[pL]; 
			
			pLevel.cNodes = 0;		///!< Number of nodes in this level  
			pLevel.pBucket = 0;	
			if( pL!=topLevel )
			 for( int iBucket=0; iBucket< delta; iBucket++) {
				 pLevel.rgBin[iBucket].pNode=null;
			
			 }
			 else
				 for( int iBucket=0; iBucket< topDelta; iBucket++) {
					 pLevel.rgBin[iBucket].pNode=null;
				 }
		 }
		// With every bucket emptied, the scan for the minimum restarts from the top level.
		minLevel  = topLevel;
		statEmpty = 0;
		statExpandedNodes = 0;
		statExpandedBuckets = 0;
		statInsert = 0;
		statPosEval = 0;
	}
	
	
	


	/**
	 * F is created once and reused across runs; initLevels also calls Init.
	 */
	public SmartQ( double minLen, double maxLen, long lengthScale, int cLevels, long logD, Node [] nodes, UDGraphWeighted graph)
	{
		this.graph = graph;
		this.nodes = nodes; 
		
		if( F==null )
			F = new Stack(nodes.length);
		
		initLevels(minLen, maxLen, lengthScale, cLevels, logD);
	}

	public void initLevels(double minLen,
			double maxLen,
			long	lengthScale,	  // this scaling is needed since the lengths are <1. We create integer lengths out of the doubles 
			int		cLevels,		  //!< Number of levels (computed)
			long 	logD	){

		this.lengthScale = lengthScale;

		long maxArcLen;
		long minArcLen;
		int i;
		int li;


		// integer versions of the min/max edge weights
		maxArcLen = longLength(maxLen);
		minArcLen = longLength(minLen);

		logDelta = logD;

		// Treat caliber information, if any
		if( !MLB )
		{
			for( Node currentNode : this.nodes)
				currentNode.sBckInfo.caliber = MAXLONG;
			
			for( int nodeIndex = 0 ; nodeIndex < nodes.length; nodeIndex++ ) {
				// update the caliber of all neighbors
				for( int k= graph.getNumNeighbours(nodeIndex)-1; k>=0; k--) {
					int nbr = graph.getNeighbour(nodeIndex,k);
					long len = longLength(nodeIndex, nbr);
					if( this.nodes[nbr].sBckInfo.caliber> len )
						this.nodes[nbr].sBckInfo.caliber = len;
				}
			}

		}
		 // Determine shifts
		logBottom = 0;
		// Gives logBottom = floor(log2(minArcLen)), e.g. minArcLen 12 stops at 4 and the check
		// below brings it back to 3.
		while( (1L<<logBottom) < minArcLen )
			logBottom += 1;

		if( (1L<<logBottom)>minArcLen	) {
			logBottom-=1;
			minArcLen = (1L<<logBottom);
		}

		// Smallest logMax with 2^logMax > maxArcLen, and never below 1; e.g. maxArcLen 100 gives
		// 7.
		int logMax = 0;
		do
			logMax++;
		while ( (1L<<logMax)<=maxArcLen );


		if( cLevels>0 ) {
			// If the number of levels is known then we need a greater digit size,
			// for that we have to adjust the number of bits per digit
			logDelta=1;
			while( logDelta*cLevels+logBottom<logMax)
				logDelta++;
		}
		else if( logDelta>0 ) {
			// If the digit size is known then we need to adjust number of levels
			while( logDelta*cLevels+logBottom<logMax )
				cLevels++;

		}
		else {
			// If neither is known, then we can use a default value for logD, and
			// compute cLevels, as above
			int rho=4;

			if( (logMax-logBottom)>rho )
			{
				logDelta	= rho;
				cLevels		= 1<<(logDelta-rho);
				
				while( logDelta*cLevels+logBottom<logMax )
				{
					logDelta++;
					cLevels = 1<<(logDelta-rho);
				}
				
				while( logDelta*cLevels+logBottom>=logMax )
					cLevels--;
				
				cLevels++;

				while( logDelta*cLevels+logBottom>=logMax )
					logDelta--;
				logDelta++;
			}
			else
			{
				cLevels=1;
				logDelta=logMax-logBottom;
				assert( logDelta>0 );
			}
		}

		// The top level gets one (or two) extra bits, so it has 2x (or 4x) the buckets and is
		// scanned with wrap-around.
		if( !MLB )
			logTopDelta = logDelta + 2;
		else
			logTopDelta = logDelta + 1;

		// Reflect the new decisions in the relBitMask
		i=1;
		relBitMask = 0;
		// Sets one bit per significant position above logBottom; e.g. cLevels 2, logDelta 3,
		// logTopDelta 4 gives 10 bits, 1023.
		while( i<=(cLevels-1)*logDelta+logTopDelta ) {
			relBitMask = 1+(relBitMask<<1);
			i++;
		}

		// Determine number of bins needed at lower levels
		delta =1<<logDelta;
		topDelta=1<<logTopDelta;


		// Only levels 0..cLevels-1 get delta bins; the extra last level is the top level.
		rgLevels = new Level[cLevels+1];

		assert( rgLevels!=null );
		topLevel= rgLevels.length-1;

		for(li = 0; li<rgLevels.length; li++) {
			rgLevels[li] = new Level();
		}

		for(li = 0; li<rgLevels.length-1; li++) {
			Level pLevel = rgLevels[li];
			pLevel.rgBin =  new Bucket[delta];
			for( i=0;i<delta; i++) {
				pLevel.rgBin[i] = new Bucket ();
				pLevel.rgBin[i].pLevel= li;
			}

			// Each of the rgLevels is for logDelta bits
			pLevel.digShift= logBottom+logDelta*(li);

			// Calculate the mask
			pLevel.digMask = 0;
			for( i=0;i<logDelta; i++)
				pLevel.digMask = 1+(pLevel.digMask<<1);
		}


		// Create new level with larger nubmer of bins
		Level topLevel = rgLevels[rgLevels.length-1];

		topLevel.rgBin =  new Bucket[topDelta];
		for( i=0;i<topDelta; i++){
			topLevel.rgBin[i] = new Bucket ();
			topLevel.rgBin[i].pLevel= rgLevels.length-1;
		}


		topLevel.digShift = logBottom+logDelta*(rgLevels.length-1);
		topLevel.digMask  = 0;
		for( i=0;i<logTopDelta; i++)
			topLevel.digMask = 1+(topLevel.digMask<<1);

		this.Init();
	}
	
	private double origLength(int nodeA, int nodeB) {
		return edgeLens == null ? graph.getEdgeWeight(nodeA,nodeB) : edgeLens[nodeA][nodeB];
	}

	private long longLength(int nodeA, int nodeB) {
		return longLength(origLength(nodeA,nodeB));
	}


	private long longLength(double edgeWeight) {
		return (long)Math.ceil(edgeWeight / minPossibleLen *  lengthScale);
	}

	
	/**
	 * Return the level-id corresponding to some distance
	 */
	
	public int DistToLevelId( long pDist) {
		// Bits below logBottom are dropped, so distances that differ only there fall on the same
		// level.
		long	tDist = (pDist>>(int)logBottom) & relBitMask;
		long 	tMu   = (mu  >>(int)logBottom) & relBitMask;

		int lev;
		// Picks the lowest level above which dist and mu share every digit. With logBottom 0,
		// logDelta 2 and mu 5, dist 7 gives level 0 and dist 9 gives level 1. If none match, the
		// top level is returned.
		for( lev = 0; lev< rgLevels.length-1; lev++ ) {

			tDist=tDist>>(int)logDelta;
			tMu  =tMu>>(int)logDelta;

			if( tDist == tMu ) {
				break;
			}
		}
		return lev;
	}

	/**
	 * return the level corresponding to some distance
	 */	
	public Level DistToLevel( long pDist) {
		return rgLevels[DistToLevelId(pDist)];
	}
	
	/**
	 * return the bucket-id at some level, where a distance should go
	 */	
	public int DistToBucket(long pDist, Level lev) {
		// E.g. digShift 2 and digMask 3 put dist 9 into bucket 2.
		long val = (pDist>>(int)lev.digShift);
		int  bid  = (int)(val & lev.digMask);
		return bid;
	}

	private Bucket DistToBucketB(long pDist, Level lev) {
		// the bucket itself rather than its id
		return lev.rgBin[DistToBucket(pDist, lev)];
	}


	public Node insert( Node node, Bucket bckNew )
	{
		node.sBckInfo.bucket = bckNew;

		// Add to doubly linked list of nodes in that bucket
		// This copes with empty and non-empty
		if( bckNew.pNode==null )
		{
			// insert new doubly linked list
			node.sBckInfo.prev = node;
			node.sBckInfo.next = node;
			bckNew.pNode = node;
		}
		else
		{
			// insert before the head
			node.sBckInfo.prev = bckNew.pNode.sBckInfo.prev;
			node.sBckInfo.next = bckNew.pNode;
			bckNew.pNode.sBckInfo.prev.sBckInfo.next = node;
			bckNew.pNode.sBckInfo.prev = node;
		}
		node.where = Node.IN_BUCKETS;
		rgLevels[bckNew.pLevel].cNodes++;
		// A level that was empty restarts its bucket scan at mu's digit.
		if(rgLevels[bckNew.pLevel].cNodes==1 )
			rgLevels[bckNew.pLevel].pBucket = DistToBucket(mu,rgLevels[bckNew.pLevel]);

		if( minLevel > bckNew.pLevel )
			minLevel = bckNew.pLevel;

		return node;

	}

	/**
	 * Delete a node from a bucket (inverse of insert)
	 */
	
	public Node Delete( Node node, Bucket bckOld ) {
		assert node.sBckInfo.bucket == bckOld;

		// Delink from list
		if( node.sBckInfo.next==node ) {
			// removing the last one
			bckOld.pNode=null;
		}
		else {
			node.sBckInfo.prev.sBckInfo.next = node.sBckInfo.next;
			node.sBckInfo.next.sBckInfo.prev = node.sBckInfo.prev;
			bckOld.pNode = node.sBckInfo.next;
		}
		assert rgLevels[bckOld.pLevel].cNodes >0; // Check if empty

		rgLevels[bckOld.pLevel].cNodes--;
		node.where = Node.IN_NONE;
		return node;
	}

	
	public Node SortBucket(Level pLevel ) {

		// Find the minimum in the current bucket of this level
		Node pNode = pLevel.rgBin[pLevel.pBucket].pNode;		/* Current node */
		Node nextNode;			/* Nxt node */
		Node ans;				/* Node with minimum label */
		long dMin;			/* Min label */

		// The bucket is not empty
		assert pNode!= null;
		
		// Convert to a linear list
		pNode.sBckInfo.prev.sBckInfo.next = null;

		ans = pNode;
		dMin = pNode.dist;
		pNode = pNode.sBckInfo.next;

		// Scan this bucket for minimum
		while( pNode!=null ) {
			nextNode = pNode.sBckInfo.next;
			
			if( pNode.dist < dMin ){
				dMin= pNode.dist;
				ans = pNode;
			}
			pNode=nextNode;
		}

		// Set the new mu
		assert mu<=ans.dist;
		// mu is rounded down to a multiple of 2^logBottom, matching the bits DistToLevelId
		// ignores.
		mu   = (ans.dist >>(int)logBottom)<<(int)logBottom;

		// Reinsert lower nodes, delete min, delete everything above min
		pNode = pLevel.rgBin[pLevel.pBucket].pNode;
		pLevel.rgBin[pLevel.pBucket].pNode = null;
		while(pNode!=null) {
			// Read before insert, which overwrites the links.
			nextNode = pNode.sBckInfo.next;
			pLevel.cNodes--;
			if( pNode==ans ) {
				pNode=nextNode;
				continue;
			}

			if( !MLB && pNode.dist<=mu+pNode.sBckInfo.caliber )
			{
				// Insert directly into queue
				pNode.where = Node.IN_F;
				F.Push(pNode);
			}
			else
			{
				// Insert into its new bucket
				Level level = DistToLevel(pNode.dist);
				int bckNew  = DistToBucket(pNode.dist, level);
				insert(pNode, level.rgBin[bckNew]);
			}

			pNode=nextNode;
		}

		
		assert ans!=null;
		return ans;

	}
	
	/**
	 * Remove minimum priority element
	 */
	
	public Node RemoveMin() {
		Node pNode;
		int pLevelId;
		Level pLevel;

		// Skip all the empty levels
		while( minLevel <= topLevel && rgLevels[minLevel].cNodes==0 )
			minLevel++;

		// All levels are empty, so null signals that the queue is exhausted.
		if( minLevel>topLevel ){
			minLevel=topLevel;
			return null;
		}

		pLevelId = minLevel;
		pLevel = rgLevels[minLevel];
		assert pLevel.cNodes!=0;

		// Find the next non-empty bucket
		if( pLevel.rgBin[pLevel.pBucket].pNode==null )
		{
			if( pLevelId<topLevel )
			{
				assert DistToBucket(mu,pLevel)==pLevel.pBucket;

				// On lower levels every remaining node lies at or after mu's digit, so the scan
				// only moves forward.
				do
					pLevel.pBucket++;
				while(pLevel.pBucket<pLevel.rgBin.length && pLevel.rgBin[pLevel.pBucket].pNode==null);
				assert pLevel.pBucket<delta;
			}
			else // the top level wraps around
			{
				do
				{
					if( pLevel.pBucket<topDelta-1 )
					pLevel.pBucket++;
				else
					pLevel.pBucket=0;
				}
				while( pLevel.rgBin[pLevel.pBucket].pNode==null );
			}
		}


		
		
		// Take the first node in a bucket
		// and if the level is the bottom level, for once, we have found the minimum
		if( pLevel==rgLevels[0] ) {
			pNode = Delete(pLevel.rgBin[pLevel.pBucket].pNode, pLevel.rgBin[pLevel.pBucket]);
			assert mu<=pNode.dist;
			mu   = (pNode.dist >>(int)logBottom)<<(int)logBottom;
		}
		else {
			pNode = SortBucket(pLevel);
		}
		
		
		return pNode;
	}



	public void PrintStats() {
		System.out.printf("c Empty Buckets: %18d       \n", statEmpty);
		System.out.printf("c Expanded Nodes: %17d       Expanded Buckets: %13d\n", statExpandedNodes,statExpandedBuckets);
		System.out.printf("c Bucket inserts:  %16d       Position evals: %15d\n", statInsert,statPosEval);
	}


	public boolean dijkstra(Node source, Node sink, SP sp) {

		// Get current stamps for current grap 
		int tmStamp=0;

		// Target was not reached yet
		boolean reached = false;

		// Set the source
		source.dist = 0;
		source.origDist = 0d;
		source.parent = null;

		// Reset the stamps
		reached =  false;
		// The time stamp marks nodes touched in this run, so older nodes are reset lazily rather
		// than all at once.
		sp.curTime++;
		tmStamp=sp.curTime;
		source.tStamp = tmStamp;

		// Returns before Init, so the queue is left as it was.
		if (source==sink)
			return true;

		Init();

		// Reset mu
		mu = 0;

		if( !MLB ) {

			source.where=Node.IN_F;
			F.Push( source );
		}
		else {
			int bckNew = DistToBucket(source.dist,DistToLevel(source.dist) );
			insert( source,DistToLevel(source.dist).rgBin[bckNew] );
		}


		// Now it is basically Dijkstra
		while(true) {

			Node currentNode;
			if( F.IsEmpty() )
			{
				currentNode = RemoveMin();
				if( currentNode==null )
				{
					assert( F.IsEmpty()==true );
					break;
				}

				if( sink!=null && currentNode==sink ) {
					reached=true;
					break;
				}
			}
			else
			{
				currentNode = (Node)F.Pop();
				if( sink!=null )
				{
					if( currentNode==sink ) {
						reached=true;
						break;
					}
					// Once the sink has a label from this run, nodes at least that far away cannot
					// improve it.
					if( sink!=null && sink.tStamp==source.tStamp  && currentNode.dist>=sink.dist )
						continue;
				}
			}

			sp.cScans++;
			currentNode.where = Node.IN_SCANNED;

			// ok, now we look at its neigbours.
			for( int k= graph.getNumNeighbours(currentNode.id)-1; k>=0; k--) {
				int nbr = graph.getNeighbour(currentNode.id,k);
				Node newNode = nodes[nbr];
				long len = longLength(currentNode.id, nbr);

				// Check, if node has been visited in this DijSP
				if( newNode.tStamp != tmStamp )   
					sp.initNode(newNode, tmStamp); // reset all information in the node;

				if( (len+currentNode.dist) < newNode.dist) {

					// Decrease priority
					assert( newNode.where!=Node.IN_F );
					assert( newNode.where!=Node.IN_SCANNED  );

					Bucket bckOld = newNode.sBckInfo.bucket; // the old bucket to be removed from

					newNode.dist = currentNode.dist+len; // compute the new distance as current node's distance plus distance to that neighbour
					// The unscaled sum is kept alongside the integer label, which has been rounded
					// up by ceil.
					newNode.origDist = currentNode.origDist + origLength(currentNode.id,nbr);
					newNode.parent = currentNode;

					// Insert into bucket or queue
					if( !MLB && newNode.dist<=mu+newNode.sBckInfo.caliber)
					{
						if( InBucket(newNode) )
							Delete(newNode, bckOld);

						if( sink!=null ) {
							if( newNode==sink ) {
								reached=true;
								break;
							}
							else if( sink!=null && sink.tStamp==source.tStamp && newNode.dist>=sink.dist)
								continue;
						}

						// the node goes directly to the queue; any bucket it was in has been left above
						newNode.where = Node.IN_F;
						F.Push( newNode );
					}
					else {
						// insert into some bucket
						Bucket bckNew = DistToBucketB(newNode.dist,DistToLevel(newNode.dist) );
						// Staying in the same bucket needs no relinking.
						if( bckOld!= bckNew )
						{
							if( InBucket(newNode) )
								Delete(newNode, bckOld);

							insert( newNode,bckNew ) ;

							sp.cUpdates++;
						}

					}
				}	                
			}
		}

		return reached;
	}
		
	private boolean InBucket(Node node) {
		return node.where==Node.IN_BUCKETS;
	}


	public SmartQ(UDGraphWeighted graph) {
		nodes = new Node[graph.getNumNodes()];
		for(int i = 0 ; i< nodes.length; i++)
				nodes[i] = new Node(i);
		this.graph = graph;
		F = new Stack(nodes.length);
	}


	public double shortestPath(int s, int t, double[] dists, int[] pars, double[][] lengths, double lengthScaleD, double minPossibleLen) {
		double minLen = Double.POSITIVE_INFINITY;
		double maxLen = Double.NEGATIVE_INFINITY;
		edgeLens = lengths;
		for(int i = 0 ; i< nodes.length; i++) {
			for( int k= graph.getNumNeighbours(i)-1; k>=0; k--) {
				int nbr = graph.getNeighbour(i,k);
				// Each undirected edge is listed from both ends.
				if (nbr < i) // take only one copy of the undirected edge
					continue;
				double wt = edgeLens==null ? graph.getEdgeWeight(i,nbr) : edgeLens[i][nbr];
				assert( wt / minPossibleLen*lengthScaleD+1 < MAXLONG );
				minLen = Math.min(minLen, wt);
				maxLen = Math.max(maxLen, wt);
			}
		}
		// Zero or negative lengths are rejected, since Double.MIN_VALUE is the smallest positive
		// double.
		if( minLen < Double.MIN_VALUE )
			throw new NotImplementedException();
		long lengthScale = (long)Math.ceil(lengthScaleD);
		this.minPossibleLen = minPossibleLen; 	
		if( lengthScale > MAXLONG )
			throw new NotImplementedException();
		initLevels(minLen, maxLen, lengthScale, 0, 3);
		// A t outside the node range means no sink, so the search runs to exhaustion.
		boolean reached = dijkstra(nodes[s],t < nodes.length ? nodes[t] : null,sp);
		for(int i = 0 ; i< nodes.length; i++) {
			// Nodes not stamped in this run are unreached: their parent is -1 and their distance
			// is infinity.
			pars[nodes[i].id] = nodes[i].parent != null && nodes[i].tStamp == sp.curTime ?  nodes[i].parent.id : -1;
			if( dists != null )
			 dists[i] = nodes[i].tStamp == sp.curTime ? nodes[i].origDist : Double.POSITIVE_INFINITY; // not reached
		}
		double dist = 0;
		if( t < nodes.length && !reached )
			return Double.POSITIVE_INFINITY;
		if( t < nodes.length && t != s )  {
			Node node = t < nodes.length ? nodes[t] : null;
			// The path length is summed from the original weights along the parent chain, not from
			// the scaled labels.
			do {
				dist += edgeLens==null ? graph.getEdgeWeight(node.id, node.parent.id) : edgeLens[node.id][node.parent.id];
				node = node.parent;
			}
			while(node != nodes[s]);
		}
		return dist;
	}

}
