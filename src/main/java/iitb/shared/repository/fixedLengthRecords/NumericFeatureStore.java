/*
 * Presents a base feature store as purely numeric features. It can keep only selected attributes,
 * turn each categorical attribute with more than two values into one-hot indicator features, and
 * put a constant bias feature first. The constructor builds three arrays: map (selected attribute
 * to base attribute), offsets (attribute to its first converted feature) and reverseOffsets
 * (converted feature to attribute). The instance wrapper, feature list and iterator translate
 * every index through these arrays. When no conversion is needed, the base store's instances,
 * iterators and feature list pass through unchanged.
 */
package iitb.shared.repository.fixedLengthRecords;

import iitb.shared.Utils;
import iitb.shared.XMLConfigs;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.w3c.dom.Element;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class NumericFeatureStore implements UnifiedFeatureStore {
	protected FeatureStore baseStore;
	FeatureInfo fInfo;
	FeatureInfo baseInfo;
	// offsets[a] is the first converted feature of selected attribute a; a categorical attribute spans numValues features
	int offsets[];
	// converted feature index -> selected attribute index
	int reverseOffsets[];
	// selected attribute index -> base attribute index (-1 for the bias)
	int map[];
	/**
	 * Base attribute to selected attribute, or -1 when not selected; built on first use by
	 * reverseMap(int).
	 */
	int reverseMap[];
	
	/**
	 * Reads a base instance in converted feature indices; makeNumericInstance swaps baseInst, so
	 * one object serves many instances in turn.
	 */
	public class NumericFromCategoricalInstance implements Instance {
		Instance baseInst;
		public NumericFromCategoricalInstance(Instance baseInst) {
			this.baseInst = baseInst;
		}
		public void copy(Object obj)  {
			NumericFromCategoricalInstance inst2 = (NumericFromCategoricalInstance) obj;
			baseInst.copy(inst2.baseInst);
		}
		@Override
		public String getId() {
			return baseInst.getId();
		}
		@Override
		public float accuracy() {
			return baseInst.accuracy();
		}
		@Override
		public float floatValue(int i) {
			if (i == biasIndex) return 1;
			int attrId = baseAttrId(i);
			float val = baseInst.floatValue(attrId);
            int mappedAttrId = reverseOffsets[i];
            // A block of width one returns the base value unchanged; this includes categorical
            // attributes with at most two values.
            if (offsets[mappedAttrId+1]-offsets[mappedAttrId] == 1)
                    return val;
			assert(val < (offsets[mappedAttrId+1]-offsets[mappedAttrId]));
			// one-hot encoding of the categorical value
			return (val == i-offsets[mappedAttrId]) ? 1 : 0;
		}
		@Override
		public String toString(int i) {
			return ""+floatValue(i);
		}
		@Override
		public int numFeatures() {
			return fInfo.numFeatures();
		}
		@Override
		public boolean isNumeric(int i) {
			return true;
		}
		@Override
		public boolean isMissing(int f) {
			if (f == biasIndex) return false;
			return baseInst.isMissing(baseAttrId(f));
		}
		@Override
		public int nextNonEmpty(int pos) {
			int retval = nextNonEmptyInt(pos);
			assert retval < numFeatures();
			return retval;
		}
		
		public int nextNonEmptyInt(int pos) {
			// The bias is always non-empty, so a search starting at it returns it.
			if (pos == biasIndex) return biasIndex;
			if (pos >= numFeatures()) return -1;
			int attrId = baseAttrId(pos);
			int baseAttrId = baseInst.nextNonEmpty(attrId);
			// Walks the base non-empty attributes upward from the one behind pos, skipping
			// unselected ones. A one-hot block yields only the indicator for its stored value, and
			// that indicator is skipped if it lies before pos. Example: pos 6 in a block at offset
			// 4 holding value 1 gives 5, which is below 6, so the scan moves on.
			while (baseAttrId != -1) {
				int mappedAttrId = reverseMap(baseAttrId);
				if (mappedAttrId != -1) {
					if (offsets[mappedAttrId+1]-offsets[mappedAttrId] == 1) {
						return offsets[mappedAttrId];
					}
					int val = (int) baseInst.floatValue(baseAttrId);
					if (pos <= val+offsets[mappedAttrId]) {
						return val+offsets[mappedAttrId];
					}
				}
				baseAttrId = baseInst.nextNonEmpty(baseAttrId+1);
			}
			return -1;
		}
		@Override
		public NumericFromCategoricalInstance clone() throws CloneNotSupportedException {
			return new NumericFromCategoricalInstance((Instance)baseInst.clone());
		}
		
		public Instance baseInstance() {
			return baseInst;
		}
		@Override
		public float instanceWeight() {
			return baseInst.instanceWeight();
		}
		@Override
		public int nonEmptyEntryAt(int nonEmptyPos, float[] val, int prevIndex) {
			// Ignores nonEmptyPos; finds the next non-empty feature after prevIndex, puts its
			// value in val[0] and returns -1 when none is left.
			int id = nextNonEmpty(prevIndex+1);
			if (id >= 0) val[0] = floatValue(id);
			return id;
		}
		@Override
		public int trueClass() {
			return baseInst.trueClass();
		}
	}
	
	class NumericIteratorWithCount implements IteratorWithCount {
		/**
		 * Every next() returns this same wrapper rebound to the next base instance, so a caller
		 * that keeps one must clone it.
		 */
		NumericFromCategoricalInstance tmpInst = new NumericFromCategoricalInstance(null);
		IteratorWithCount baseIter;
		
		public NumericIteratorWithCount(IteratorWithCount baseIter) {
			this.baseIter = baseIter;
		}
		
		@Override
		public boolean hasNext() {
			return baseIter.hasNext();
		}

		@Override
		public Instance next() {
			return makeNumericInstance(baseIter.next(), tmpInst);
		}

		@Override
		public void remove() {
			baseIter.remove();
		}

		@Override
		public int size() {
			return baseIter.size();
		}

		@Override
		public int currentPosition() {
			return baseIter.currentPosition();
		}
			
	}
	boolean conversionNeeded = false;
	NumericFromCategoricalInstance inst;
	private int biasIndex = -1;

	/**
	 * Converted feature to attribute through reverseOffsets, then to base attribute through map;
	 * the bias maps to -1, so callers test biasIndex first.
	 */
	public int baseAttrId(int f) {
		return map[reverseOffsets[f]];
	}

	int reverseMap(int baseAttrId) {
		// Sized by the base feature count; the bias slot is skipped because its map entry is
		// negative.
		if (reverseMap == null) {
			reverseMap = new int[baseInfo.numFeatures()];
			Arrays.fill(reverseMap, -1);
			for(int i = 0; i < map.length; i++)
				if (map[i] >= 0) reverseMap[map[i]] = i;
		}
		return reverseMap[baseAttrId];
	}
	
	public class NumericFromCatFeatureInfo implements FeatureInfo {
		public int numFeatures() {
			// The last offset is the total count of converted features.
			return offsets[offsets.length-1];
		}
		public boolean isNumeric(int i)      { return true; }
		public int numValues(int i)          {
			if (i == biasIndex) return 1;
			int attrId = baseAttrId(i);
			// Numeric attributes keep the base value count; every other feature reports 2.
			return baseInfo.isNumeric(attrId) ? baseInfo.numValues(attrId) : 2;
		}
		public String name(int i)        { 
			if (i == biasIndex) return "Bias";
			int attrId = baseAttrId(i);
			int mappedAttrId = reverseOffsets[i];
			return baseInfo.name(attrId)+
				((offsets[mappedAttrId+1]-offsets[mappedAttrId]> 1) ? (""+(i-offsets[mappedAttrId])) : "");
		}
		public int predictScoreIndex() {
			return (baseInfo.predictScoreIndex() >= 0) ?
				offsets[reverseMap(baseInfo.predictScoreIndex())] : -1;
		}
		public int biasIndex() {
			return biasIndex;
		}
		public float getUBFloatValue(int i) { 
			if (i == biasIndex) return 1;
			int attrId = baseAttrId(i);
			int mappedAttrId = reverseOffsets[i];
			// Indicator features are bounded by 0 and 1; width-one features keep the base bounds.
			return (offsets[mappedAttrId+1]-offsets[mappedAttrId] > 1) ? 1 : baseInfo.getUBFloatValue(attrId);
		}
		public float getLBFloatValue(int i) { 
			if (i == biasIndex) return 1;
			int attrId = baseAttrId(i);
			int mappedAttrId = reverseOffsets[i];
			return (offsets[mappedAttrId+1]-offsets[mappedAttrId] > 1) ? 0 : baseInfo.getLBFloatValue(attrId); 
		}
		public int numClasses()            { return baseInfo.numClasses(); }
	}
	
	public NumericFeatureStore(FeatureStore fStore) {
		this(fStore, null, false);
	}
	
	/**
	 * selectedAttrs may be null or empty (keep all), a count, or names; addBias puts a constant
	 * feature at index 0.
	 */
	public NumericFeatureStore(FeatureStore fStore, String selectedAttrs, boolean addBias) {
		baseStore = fStore;
		HashSet<String> selectedAttrsSet = null;
		FeatureInfo baseInfo = baseStore.getFeatureList();

		if (selectedAttrs != null && selectedAttrs.length() > 0) {
			selectedAttrsSet = new HashSet<String>();
			try {
				// a number selects that many evenly spaced attributes, otherwise a space separated list of names
				int numAttrsToSel = Integer.parseInt(selectedAttrs);
				// Example: 100 base features and "10" give gap 10, selecting the names of features
				// 0, 10, ..., 90.
				int gap = baseInfo.numFeatures()/numAttrsToSel;
				for(int i = 0; i < numAttrsToSel; i++)
					selectedAttrsSet.add(baseInfo.name(i*gap));
				int predScore = baseInfo.predictScoreIndex();
				// Adds the prediction-score attribute so that it stays selected.
				if (predScore != -1 && !selectedAttrs.contains(baseInfo.name(predScore))) {
					selectedAttrsSet.add(baseInfo.name(predScore));
				}
			} catch(NumberFormatException e) {
				// Not a number, so it is read as names split on single spaces.
				selectedAttrsSet.addAll(Arrays.asList(selectedAttrs.split(" ")));
			}
		}
		// Selecting fewer attributes than the base holds changes the indices, so conversion is
		// forced.
		if (selectedAttrsSet != null && selectedAttrsSet.size() < baseInfo.numFeatures()) {
			conversionNeeded = true;
			map = new int[selectedAttrsSet.size()+(addBias?1:0)];
			int numAttr = (addBias?1:0);
			if (addBias) map[0] = -1;
			for(int i = 0; i < baseInfo.numFeatures(); i++) {
				String name = baseInfo.name(i);
				if (selectedAttrsSet.contains(name)) {
					map[numAttr++] = i;
				}
			}
		}
		else {
			map = new int[baseInfo.numFeatures()+(addBias?1:0)];
			// Identity mapping, shifted by one when there is a bias so that map[0] is -1.
			for(int i = 0; i < map.length; i++) map[i] = i-(addBias?1:0);
			for (int i =baseInfo.numFeatures()-1; i >= 0; i--) {
				// Without a selection, conversion is needed only if some categorical attribute has
				// more than two values.
				if (baseInfo.isNumeric(i) || baseInfo.numValues(i) <= 2)
					continue;
				conversionNeeded = true;
				break;
			}
		}
		if (addBias) conversionNeeded = true;
		if (conversionNeeded) {
			// Example: bias, one numeric attribute and one 3-valued attribute give offsets 0, 1,
			// 2, 5; feature 0 is the bias, 1 is numeric and 2 to 4 are indicators.
			offsets = new int[map.length+1];
			if (addBias) {
				offsets[1] = 1;
				biasIndex = offsets[0];
			}
			// Starts after the bias slot, whose width was set just above.
			for (int i = 1+(addBias?1:0); i < offsets.length; i++)
				offsets[i] = offsets[i-1]+((baseInfo.isNumeric(map[i-1]) || baseInfo.numValues(map[i-1]) <= 2)
						? 1 : baseInfo.numValues(map[i-1]));
			// Inverts offsets so that each converted feature finds its attribute in constant time.
			reverseOffsets = new int[offsets[offsets.length-1]];
			for (int i = 0; i < offsets.length-1; i++) {
				for (int k = offsets[i]; k < offsets[i+1]; k++)
					reverseOffsets[k] = i;
			}
			// The field is set only when converting; only the wrapper classes read it.
			this.baseInfo = baseInfo;
			fInfo = new NumericFromCatFeatureInfo();
			inst = new NumericFromCategoricalInstance(null);
		}
		else 
			fInfo = baseInfo;
	}

	public NumericFeatureStore(Element params) throws Exception {
		this(params, null);
	}

	public NumericFeatureStore(Element params, Random rand) throws Exception {
		// Builds the base store from the FeatureStore element and reads the selectedAttributes and
		// addBias attributes; addBias defaults to false.
		this((FeatureStore) Utils.makeClass(params, rand, "FeatureStore"),
				params.getAttribute("selectedAttributes"), XMLConfigs.getElementAttributeBoolean(params, "addBias", false));
	}

	@Override
	public void addFeatures(String id, FeatureValues fvals) {
		throw new NotImplementedException();
	}
	
	@Override
	public void addFeatures(String id, int partsKey, FeatureValues fvals) {
		throw new NotImplementedException();
	}


	@Override
	public Instance getFeaturesGivenId(String id, FeatureValues fvals) {
		// Returns the shared wrapper, which the next call to this method or to instanceAt rebinds.
		return makeNumericInstance(baseStore.getFeaturesGivenId(id,fvals), inst);
	}


	@Override
	public FeatureInfo getFeatureList() {
		return fInfo;
	}


	@Override
	public IteratorWithCount getMatchingInstances(String query) throws Exception {
		return makeNumericIterator( baseStore.getMatchingInstances(query) );
	}

	@Override
	public IteratorWithCount allInstances() throws Exception {
		return makeNumericIterator(baseStore.allInstances());
	}

	@Override
	public Instance instanceAt(int pos) {
		return makeNumericInstance(baseStore.instanceAt(pos), inst);
	}


	@Override
	public void close() throws IOException {
		baseStore.close();
	}

	@Override
	public int size() {
		return baseStore.size();
	}
	
	private Instance makeNumericInstance(Instance baseInst, NumericFromCategoricalInstance inst) {
		// Rebinds the given wrapper rather than allocating one per instance.
		if (!conversionNeeded) return baseInst;
		inst.baseInst = baseInst;
		return inst;
	}
	
	private IteratorWithCount makeNumericIterator(IteratorWithCount baseIter) {
		if (!conversionNeeded) return baseIter;
		return new NumericIteratorWithCount( baseIter);
	}
	@Override
	public IteratorWithCount labeledData(Random random) throws Exception {
		// Returns null when the base store cannot supply labeled data.
		if (!(baseStore instanceof UnifiedFeatureStore)) return null;
		return new NumericIteratorWithCount(((UnifiedFeatureStore)baseStore).labeledData(random));
	}

	@Override
	public IteratorWithCount instancesAt(int[] positions) throws Exception {
		return new NumericIteratorWithCount( baseStore.instancesAt(positions) );
	}
	
	/**
	 * Prints the non-empty converted features of instances 1 and 3 of a store built from the
	 * config file named in args.
	 */
	public static void main(String args[]) throws Exception {
		args = new String[]{"../BEAM/war/weka_config.xml"};
		Element params = XMLConfigs.load(new FileReader(args[0]));
		NumericFeatureStore allData = (NumericFeatureStore) Utils.makeClass(params, "FeatureStore");
		IteratorWithCount iter = allData.instancesAt(new int[]{1,3});
		int i = 0;
		while(iter.hasNext()) {
			NumericFromCategoricalInstance inst = (NumericFromCategoricalInstance) iter.next();
			System.out.println(inst.baseInst);
			for(int j = inst.nextNonEmpty(0); j != -1; j = inst.nextNonEmpty(j+1))
				System.out.println(""+j+":"+inst.floatValue(j));
			i++;
		}
	}

	
}
