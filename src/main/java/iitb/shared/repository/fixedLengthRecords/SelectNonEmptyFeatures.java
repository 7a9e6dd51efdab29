/*
 * Limits an unlabeled feature store to the features that are non-empty in at least one instance of
 * a labeled collection. The constructor scans the labeled instances once to build map (new index
 * to base index, in rising base order) and reverseMap (base index to new index, or -1). The
 * instance, iterator and feature-list wrappers translate every index through these arrays.
 * getFeaturesGivenId and instanceAt return one shared wrapper rebound on each call; each iterator
 * reuses its own wrapper.
 */
package iitb.shared.repository.fixedLengthRecords;

import java.io.IOException;
import java.util.Iterator;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class SelectNonEmptyFeatures implements FeatureStore {
	// selected feature index -> base feature index
	int map[];
	// base feature index -> selected feature index, or -1 if not selected
	int reverseMap[];
	FeatureInfo baseInfo;
	FeatureInfo fInfo;
	FeatureStore baseStore;
	SelectedAttrInstance tmpInst;

	/**
	 * Reads a base instance through map; init rebinds it so that one object can be reused.
	 */
	public class SelectedAttrInstance implements Instance {
		Instance baseInst;
		public SelectedAttrInstance(Instance inst) {
			baseInst = inst;
		}
		public SelectedAttrInstance init(Instance inst) {
			baseInst = inst;
			return this;
		}
		public void copy(Object obj)  {
			SelectedAttrInstance inst = (SelectedAttrInstance) obj;
			baseInst.copy(inst.baseInst);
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
			return baseInst.floatValue(map[i]);
		}
		@Override
		public String toString(int i) {
			return baseInst.toString(map[i]);
		}
		@Override
		public int numFeatures() {
			return map.length;
		}
		@Override
		public boolean isNumeric(int i) {
			return baseInst.isNumeric(map[i]);
		}
		@Override
		public boolean isMissing(int f) {
			return baseInst.isMissing(map[f]);
		}
		@Override
		public int nextNonEmpty(int pos) {
			if (pos >= map.length) return -1;
			// Starts at the base index behind pos and skips base features outside the selection.
			// Because map rises with base order, results rise too. Example: map of 2, 5, 9 and pos
			// 1 start at base 5; a non-empty base 7 is skipped, and base 9 returns 2.
			int k = baseInst.nextNonEmpty(map[pos]);
			// skip base features that were not selected
			while(k != -1 && reverseMap[k] < 0) k = baseInst.nextNonEmpty(k+1);
			if (k == -1)  return -1;
			assert(reverseMap[k] < this.numFeatures());
			return reverseMap[k];
		}
		@Override
		public SelectedAttrInstance clone() throws CloneNotSupportedException {
			return new SelectedAttrInstance((Instance)baseInst.clone());
		}
		@Override
		public float instanceWeight() {
			return baseInst.instanceWeight();
		}
		@Override
		public int nonEmptyEntryAt(int nonEmptyPos, float[] val, int prevIndex) {
			// Ignores nonEmptyPos; searches after prevIndex and writes the value found into
			// val[0].
			int id = nextNonEmpty(prevIndex+1);
			if (id >= 0) val[0] = floatValue(id);
			return id;
		}
		@Override
		public int trueClass() {
			return baseInst.trueClass();
		}
	}
	
	public class SelectedIterator implements IteratorWithCount {
		IteratorWithCount baseIter;
		/**
		 * Returned by every next(), so an instance is valid only until the following call.
		 */
		SelectedAttrInstance inst;

		public SelectedIterator(IteratorWithCount baseIter) {
			this.baseIter = baseIter;
			this.inst = new SelectedAttrInstance(null);
		}
		@Override
		public boolean hasNext() {
			return baseIter.hasNext();
		}

		@Override
		public Instance next() {
			return inst.init(baseIter.next());
		}

		@Override
		public void remove() {}

		@Override
		public int size() {
			return baseIter.size();
		}

		@Override
		public int currentPosition() {
			return baseIter.currentPosition();
		}
		
	}
	
	public class SelectedFeatureList implements FeatureInfo {
		@Override
		public int numFeatures() {
			return map.length;
		}

		@Override
		public boolean isNumeric(int i) {
			return baseInfo.isNumeric(map[i]);
		}

		@Override
		public int numValues(int i) {
			return baseInfo.numValues(map[i]);
		}

		@Override
		public String name(int i) {
			return baseInfo.name(map[i]);
		}

		@Override
		public int predictScoreIndex() {
			// Gives -1 when the base has no prediction score or the score feature was not
			// selected.
			return (baseInfo.predictScoreIndex() >= 0) ?
				reverseMap[baseInfo.predictScoreIndex()] : -1;
		}

		@Override
		public int biasIndex() {
			// Same mapping as the prediction score: -1 when the base bias is absent or was not
			// selected.
			return (baseInfo.biasIndex() >= 0) ? reverseMap[baseInfo.biasIndex()] : -1;
		}

		@Override
		public float getUBFloatValue(int i) {
			return baseInfo.getUBFloatValue(map[i]);
		}

		@Override
		public float getLBFloatValue(int i) {
			return baseInfo.getLBFloatValue(map[i]);
		}

		@Override
		public int numClasses() {
			return baseInfo.numClasses();
		}
	}
	
	public SelectNonEmptyFeatures(FeatureStore unlabeled, Iterator<Instance> labeledStore) throws Exception {
		// Used first as a seen flag (default 0) and later rewritten into the final mapping;
		// labeled indices must be below the unlabeled store's feature count.
		reverseMap = new int[unlabeled.getFeatureList().numFeatures()];
		int nonEmptyCnt = 0;
		// mark every feature that is non-empty in some labeled instance
		for(Iterator<Instance> iter = labeledStore; iter.hasNext(); ) {
			Instance inst = iter.next();
			for(int k = inst.nextNonEmpty(0); k != -1; k = inst.nextNonEmpty(k+1)) {
				if (reverseMap[k] == 0) {
					reverseMap[k] = 1;
					nonEmptyCnt++;
				}
			}
		}
		map = new int[nonEmptyCnt];
		// Example: features 0, 3 and 4 seen give map 0, 3, 4 and reverseMap[3] of 1; every other
		// entry becomes -1.
		int fid = 0;
		for(int i = 0; i < reverseMap.length; i++) {
			if (reverseMap[i] > 0) {
				map[fid] = i; reverseMap[i] = fid++;
			} else
				reverseMap[i] = -1;
		}
		fInfo = new SelectedFeatureList();
		baseStore = unlabeled;
		tmpInst = new SelectedAttrInstance(null);
		baseInfo = baseStore.getFeatureList();
	}
	
	/**
	 * Allocates a fresh wrapper, unlike instanceAt and getFeaturesGivenId.
	 */
	public Instance transform(Instance inst) {
		return new SelectedAttrInstance(inst);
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
		return tmpInst.init(baseStore.getFeaturesGivenId(id,fvals));
	}


	@Override
	public FeatureInfo getFeatureList() {
		return fInfo;
	}


	@Override
	public IteratorWithCount getMatchingInstances(String query) throws Exception {
		return new SelectedIterator( baseStore.getMatchingInstances(query) );
	}

	@Override
	public IteratorWithCount allInstances() throws Exception {
		return new SelectedIterator( baseStore.allInstances() );
	}

	@Override
	public Instance instanceAt(int pos) {
		return tmpInst.init(baseStore.instanceAt(pos));
	}


	@Override
	public void close() throws IOException {
		baseStore.close();
	}

	@Override
	public int size() {
		return baseStore.size();
	}

	@Override
	public IteratorWithCount instancesAt(int[] positions) throws Exception {
		return new SelectedIterator( baseStore.instancesAt(positions) );
	}
}
