/*
 * Static helpers over Instance that walk only the non-empty features, through nextNonEmpty, to
 * print one instance or to compare two.
 */
package iitb.shared.repository.fixedLengthRecords;

public class InstanceMethods {
	public static String toString(Instance inst) {
		String str = inst.getId()+" ";
		for(int p = inst.nextNonEmpty(0); p != -1; p = inst.nextNonEmpty(p+1)) {
			str += " " + p +":"+inst.toString(p);
		}
		return str;
	}
	
	/**
	 * check feature values of two instances
	 * @param inst1
	 * @param inst2
	 * @return
	 */
	public static boolean equals(Instance inst1, Instance inst2) {
		for(int p = inst1.nextNonEmpty(0); p != -1; p = inst1.nextNonEmpty(p+1)) {
			float val = inst1.floatValue(p);
			float val2 = inst2.floatValue(p);
			// The absolute difference of two floats can never be positive and below the smallest
			// positive double, so only exactly equal values pass, and NaN fails. Both loops are
			// needed because each one only sees its own instance's non-empty features.
			if(!(Math.abs(val-val2) < Double.MIN_VALUE))
				return false;
		}
		for(int p = inst2.nextNonEmpty(0); p != -1; p = inst2.nextNonEmpty(p+1)) {
			float val = inst1.floatValue(p);
			float val2 = inst2.floatValue(p);
			if(!(Math.abs(val-val2) < Double.MIN_VALUE))
				return false;
		}				
		return true;
	}
	

}
