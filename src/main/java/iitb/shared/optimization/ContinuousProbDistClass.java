package iitb.shared.optimization;

/** Base of probability distributions estimated over a sorted array of values */
public abstract class ContinuousProbDistClass {
	/**
	 * Protected, so subclasses read and may replace the array directly.
	 */
	protected float[] values;
}
