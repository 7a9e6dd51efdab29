package iitb.shared;

/** Running count, mean, variance, maximum and minimum of the values added. */
public class SummaryStatistics {
	int count;
	double sum, sumSquares;
	/**
	 * With no values added, max stays negative infinity and min positive infinity.
	 */
	double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;

	/** name: a label for the values; nothing here reads it */
	public SummaryStatistics(String name) {
	}
	public void add(double val) {
		count++;
		sum += val;
		sumSquares += val*val;
		max = Math.max(max, val);
		min = Math.min(min, val);
	}
	public double getAvg() {
		return count == 0 ? 0 : sum/count;
	}
	public double getVariance() {
		// Clamped at 0, since rounding can make the difference of the running sums slightly
		// negative.
		return count == 0 ? 0 : Math.max(0, sumSquares/count - getAvg()*getAvg());
	}
	public double getMax() {
		return max;
	}
	public double getMin() {
		return min;
	}
}
