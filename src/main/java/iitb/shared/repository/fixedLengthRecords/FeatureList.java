/*
 * Keeps a dataset's features in order as a Vector and answers FeatureInfo queries by index. The
 * positions of the true-label, predicted-label and predicted-score columns, and whether every
 * feature is boolean, are worked out together on the first call that needs them and then kept. The
 * list should therefore be complete before that call. It also holds optional per-class weights
 * parsed from a string.
 */
package iitb.shared.repository.fixedLengthRecords;

import java.util.HashMap;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class FeatureList extends java.util.Vector<Feature> implements FeatureInfo {

	int predLabelIndex[] = null;
	int predScoreIndex[] = null;
	int actualLabelIndex[] = null;
	boolean allBinaryF = false;
	
	public FeatureList() {
		super();
	}
	public FeatureList(int initialCapacity) {
		super(initialCapacity);
	}

	public FeatureList(java.util.Collection<? extends Feature> c) {
		super(c);
	}

	public FeatureList(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}

	public int predictLabelIndex() { 
		if(predLabelIndex == null) setLabelIndices();
		return  (predLabelIndex.length > 0)? predLabelIndex[0] : -1;
	}
	@Override
	public int predictScoreIndex() {
		if(predScoreIndex == null) setLabelIndices();
		return  (predScoreIndex.length > 0)? predScoreIndex[0] : -1;
	}
	/**
	 * Gives each feature at most one role: true label wins over predicted label, which wins over
	 * predicted score. allBinaryF stays true only when every feature is BOOLEAN, so an empty list
	 * counts as all binary. The assertion requires true-label columns to come last: with 10
	 * features and 2 true labels, both must be at 8 or 9.
	 */
	void setLabelIndices() {
		gnu.trove.list.array.TIntArrayList trueLabels = new gnu.trove.list.array.TIntArrayList();
		gnu.trove.list.array.TIntArrayList predLabels = new gnu.trove.list.array.TIntArrayList();
		gnu.trove.list.array.TIntArrayList predScore = new gnu.trove.list.array.TIntArrayList();
		allBinaryF = true;
		for(int i  = 0; i < size(); i++) {
			if (get(i).isTrueLabel())
				trueLabels.add(i);
			else if (get(i).isPredLabel())
				predLabels.add(i);
			else if (get(i).isPredScore())
				predScore.add(i);
			if (get(i).getTypeId() != Feature.BOOLEAN) 
				allBinaryF = false;
		}
		actualLabelIndex = trueLabels.toArray();
		predLabelIndex = predLabels.toArray();
		predScoreIndex = predScore.toArray();
		for(int i = 0; i < actualLabelIndex.length; i++)
			assert(actualLabelIndex[i] >= super.size() - actualLabelIndex.length);
	}
	/**
	 * True-label columns are excluded, so 10 features with 2 true labels report 8.
	 */
	@Override
	public int numFeatures() {
		return size() - numActualLabels();
		
	}
	@Override
	public boolean isNumeric(int i) {
		return get(i).isNumeric();
	}
	@Override
	public int numValues(int i) {
		int numVals = get(i).numValues();
		// A nominal feature with no positive value count throws instead of returning the count.
		if (numVals <= 0 && ! isNumeric(i))
			throw new NotImplementedException();
		else
			return numVals;
	}
	@Override
	public String name(int i) {
		return get(i).getName();
	}
	public int numActualLabels() {
		if(actualLabelIndex == null) setLabelIndices();
		return actualLabelIndex.length;
	}
	@Override
	public int biasIndex() {
		return -1;
	}
	public boolean allBinary() {
		if (predLabelIndex == null) setLabelIndices();
		return allBinaryF;
	}
	@Override
	public float getUBFloatValue(int i) {
		return get(i).getUBFloatValue();
	}
	@Override
	public float getLBFloatValue(int i) {
		return get(i).getLBFloatValue();
	}
	public float calcAccuracy(String predLabel, String trueLabel) {
		if (! predLabel.equals(trueLabel))
			return 0;
		else return 1;
	}
	HashMap<String, Float> classWts;
	/**
	 * Expects alternating class and weight tokens separated by single spaces, e.g. "pos 2 neg
	 * 0.5". Each call replaces the previous map, and an odd token count or a weight that is not a
	 * number throws.
	 */
	public void setClassWeights(String weights) {
		classWts = new HashMap<String, Float>();
		String[] pairs = weights.split(" ");
		for(int i = 0; i < pairs.length; i += 2) {
			String classStr = pairs[i];
			float wt = Float.parseFloat(pairs[i+1]);
			classWts.put(classStr, wt);
		}
	}
	/**
	 * Gives 1 to classes without a weight, and to every class before setClassWeights is called.
	 */
	public float calcWeight(String predLabel) {
		return (classWts == null)? 1 : classWts.getOrDefault(predLabel, 1f);
	}
	public boolean hasWeights() {
		if (null != classWts) return true;
		else return false;
	}
	/**
	 * Returns the first true-label column, or -1 when there is none.
	 */
	public int trueLabelIndex() { 
		if(predLabelIndex == null) setLabelIndices();
		return  (actualLabelIndex.length > 0)? actualLabelIndex[0] : -1;
	}
	/**
	 * Needs a true-label column; the class count is that column's number of values.
	 */
	public int numClasses() {
		return numValues(trueLabelIndex());
	}
}
