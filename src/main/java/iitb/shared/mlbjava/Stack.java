/*
 * Fixed-capacity array stack of Objects: Push and Pop work at index top, while Iterate walks
 * entries from the bottom with its own cursor.
 */
package iitb.shared.mlbjava;

/**
 * A simple stack interface. Self explanatory
 */
public class Stack {

		public static final int 	NOT_IN_STACK=0x00000000; 
		public static final int 	IN_STACK=0x00000001; 
		
		Object[] data;
		int maxSize;
		int top = 0;
		int curr = 0;
		
		public Stack(int size) {
			maxSize = size;
			data = new Object[maxSize];
		}
		public Object Push( Object elt) {
			assert( top+1<=maxSize );
			data[top++] = elt;
			return elt;
		}
		
		public boolean IsEmpty() {
			if( top==0 )
				return true;
			else
				return false;
		}
		
		public Object Pop() {
			assert( top>0 );
			return data[--top];
		}
		
		/**
		 * Returns entries bottom to top, then null once, rewinding curr to 0.
		 */
		Object Iterate() {
			if( curr>=top ) {
				curr=0;		
				return null;
			}
			else 
				return data[curr++];
		}
		
		/**
		 * Only top resets; curr and stored references stay.
		 */
		public void clear() {
			top=0;
		}
		
}
