package iitb.shared.repository.fixedLengthRecords;

import iitb.shared.CopyClone;

public interface Instance  extends CopyClone {

	/**
	 * Instance id
	 * @return
	 */
	public abstract String getId();

	/**
	 * Preset accuracy score stored with the instance
	 * @return
	 */
	public abstract float accuracy();

	/**
	 * Value of i'th feature as a float
	 */
	public abstract float floatValue(int i);

	/**
	 * string value for i'th feature
	 * @param i
	 * @return
	 */
	public abstract String toString(int i);

	/**
	 * number of features
	 * @return
	 */
	public abstract int numFeatures();
	
	/**
	 * Checks if the feature is numeric
	 * @param i
	 * @return
	 */
	public abstract boolean isNumeric(int i);

	/**
	 * checks if the feature value is missing
	 * @param f
	 * @return
	 */
	public abstract boolean isMissing(int f);

	/**
	 * instance weight
	 * @return
	 */
	public abstract float instanceWeight();
	
	/**
	 * First non-empty feature index at or after nonEmptyNum, or -1 when none remain.
	 */
	public abstract int nextNonEmpty(int nonEmptyNum);
	
	/**
	 * Next non-empty feature after f, or -1. Its value is written to val[0].
	 */
	public abstract int nonEmptyEntryAt(int nonEmpty, float[] val, int f);

	public abstract int trueClass();

}
