package iitb.shared;

import java.util.Arrays;

public class ArrayUtils {
	/**
	 * Sums in float precision; an empty array gives 0.
	 */
	public static float sum(float[] vals) {
		float sum = 0;
		for (float v : vals) sum += v;
		return sum;
	}
	/**
	 * The int total wraps around silently on overflow.
	 */
	public static int sum(int[] vals) {
		int sum = 0;
		for (int v : vals) sum += v;
		return sum;
	}
	public static double sum(double[] vals) {
		double sum = 0;
		for (double v : vals) sum += v;
		return sum;
	}
	/** true when vals is in non-decreasing order */
	public static boolean isSorted(float[] vals) {
		for (int i = 1; i < vals.length; i++)
			if (vals[i] < vals[i-1]) return false;
		return true;
	}
	public static float max(float[] vals) {
		// An empty array gives negative infinity.
		float max = Float.NEGATIVE_INFINITY;
		for (float v : vals) max = Math.max(max, v);
		return max;
	}
	public static float min(float[] vals) {
		// An empty array gives positive infinity.
		float min = Float.POSITIVE_INFINITY;
		for (float v : vals) min = Math.min(min, v);
		return min;
	}
	/**
	 * Sorts vals in ascending order in place and fills order so that order[k] is
	 * the original index of the k-th smallest value.
	 */
	public static void sortPermute(float[] vals, int[] order) {
		// Boxed indices let a comparator sort them. The object sort is stable, so equal values
		// keep their original order.
		Integer[] idx = new Integer[vals.length];
		for (int i = 0; i < idx.length; i++) idx[i] = i;
		// vals is overwritten below, so the values are read from this copy.
		final float[] orig = vals.clone();
		Arrays.sort(idx, (a, b) -> Float.compare(orig[a], orig[b]));
		for (int k = 0; k < idx.length; k++) {
			order[k] = idx[k];
			vals[k] = orig[idx[k]];
		}
	}
}
