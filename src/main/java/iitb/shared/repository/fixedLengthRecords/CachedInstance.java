/*
 * Holds a sparse in-memory copy of an Instance. The field ids and float values of its non-empty
 * fields sit in two parallel arrays, next to its accuracy, weight, sample weight and class. init
 * or copy fill it and reuse the arrays when they are large enough. floatValue then looks up a
 * value by field id, and the nonEmpty accessors walk the entries by position. Methods that need
 * the original record throw NotImplementedException.
 */
package iitb.shared.repository.fixedLengthRecords;

import java.util.Arrays;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class CachedInstance implements Instance {
	// float values
	float[] vals;
	// index k at which value for field with id indices[k] is stored 
	int[] indices;
	float acc;
	float wt;
	// 1 sample drawn from the original dataset, when a dataset is 
	// created by repeated sampling, then 
	// joint sample weight = product of sample weights of an instance
	// in each piece of the dataset
	double sampleWt = 1; 
	int numNE; // =the number of non empty fields.
	int y;
	public CachedInstance() {		
	}
	public CachedInstance(Instance instI) {
		init(instI);
	}
	/**
	 * Divides the copied weight by sampleWt and multiplies the sample weight by it. For example, a
	 * plain instance with weight 2 and sampleWt 4 gives wt 0.5 and sampleWt 4, while a
	 * CachedInstance source carries its own sampleWt into the product.
	 */
	public CachedInstance(Instance inst, double sampleWt) {
		this(inst);
		wt /= sampleWt;
		this.sampleWt *= sampleWt;
	}
	/**
	 * Counts the non-empty fields first so the arrays can be sized, then fills them in the order
	 * nextNonEmpty returns. Because each search starts one past the last id, that order is
	 * ascending, which floatValue's binary search depends on. The sample weight is left unchanged
	 * for sources that are not CachedInstance.
	 */
	public CachedInstance init(Instance source) {
		if(source instanceof CachedInstance) {
			copy(source);
			return this;
		}
		int sz = 0;
		for(int k = source.nextNonEmpty(0); k != -1; k = source.nextNonEmpty(k+1)) 
			sz++;
		// Arrays are reallocated only when they are too small; otherwise they are reused and their
		// indices reset to -1 before refilling.
		if(vals == null || vals.length < sz) {
			vals = new float[sz];
			indices = new int[sz];
		}
		else Arrays.fill(indices, -1);
		numNE = sz;
		
		sz = 0;
		for(int k = source.nextNonEmpty(0); k != -1; k = source.nextNonEmpty(k+1)) {
			indices[sz] = k; 
			vals[sz] =  source.floatValue(k);
			sz++;
		}
		
		this.acc = source.accuracy();
		this.wt = source.instanceWeight();
		this.y = source.trueClass();
		return this;
	}
	/**
	 * Any argument that is not a CachedInstance falls through to init, so it must be an Instance
	 * or the cast fails.
	 */
	public void copy(Object other) {
		if (other instanceof CachedInstance) {
			CachedInstance inst = (CachedInstance) other;
			int sz = inst.numNE;
			if(vals == null || vals.length < sz) {
				vals = new float[sz];
				indices = new int[sz];
			}
			else Arrays.fill(indices, -1);
			numNE = sz;
			for (int i = 0; i < sz; i++) {
				vals[i] = inst.vals[i];
				indices[i] = inst.indices[i];
			}			
			this.acc = inst.acc;
			this.y = inst.y;
			this.wt = inst.wt;
			this.numNE = inst.numNE;
			this.sampleWt = inst.sampleWt;
			return;
		}
		init((Instance) other);
	}
	@Override
	public String getId() {
		throw new NotImplementedException();
	}
	@Override
	public float accuracy() {
		return acc;
	}
	@Override
	public float floatValue(int j) {
		// Searches only the first numNE slots, since reused arrays may be longer than the entry
		// count; ids that are absent read as 0.
		int search = Arrays.binarySearch(indices, 0, numNE, j);
		if (search >= 0)
			return vals[search];
		else
			return 0;
	}
	@Override
	public String toString(int i) {
		throw new NotImplementedException();
	}
	public double sampleWeight() {
		return sampleWt;
	}
	@Override
	public int numFeatures() {
		throw new NotImplementedException();
	}
	@Override
	public boolean isNumeric(int i) {
		throw new NotImplementedException();
	}
	@Override
	public boolean isMissing(int f) {
		throw new NotImplementedException();
	}
	@Override
	public float instanceWeight() {
		return wt;
	}
	@Override
	public int nextNonEmpty(int pos) {
		throw new NotImplementedException();
	}
	@Override
	public CachedInstance clone() {
		return new CachedInstance(this);
	}
	public float nonEmptyValueAt(int k) {
		return vals[k];
	}
	public int nonEmptyIndexAt(int k) {
		return indices[k];
	}
	public int numNonEmpty() {
		return numNE;
	}
	/**
	 * Writes the value into val[0] and returns its field id, or -1 past the array end; prevId is
	 * not read.
	 */
	@Override
	public int nonEmptyEntryAt(int nonEmptyPos, float val[], int prevId) {
		if(nonEmptyPos < vals.length) {
			val[0] = vals[nonEmptyPos];
			return indices[nonEmptyPos];
		}
		else return -1;
	}

	@Override
	public int trueClass(){
		return y;
	}
}
