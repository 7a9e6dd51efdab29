package iitb.shared.repository.fixedLengthRecords;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Wraps another store and converts every non-numeric feature to nominal before passing instances
 * on.
 */
public class Convert2NominalFeatureStore implements FeatureStore {

	// the underlying store that receives the converted features
	FeatureStore nominalStore;
	// the list of features for this dataset
	List<Feature> fnames;
	// the list of features for the nominal feature store
	FeatureList nominalFeatures;
	// a flag to indicate if actual conversion is needed 
	boolean conversionNeeded;
	// a temporary features values object
	FeatureValuesImpl tmpFVals;
	
	/**
	 * The constructor sets conversionNeeded as a side effect of building the nominal list, before
	 * any addFeatures call.
	 */
	public Convert2NominalFeatureStore(List<Feature> names) {
		this.fnames = names;
		nominalFeatures = new FeatureList(nominalFeatureList(fnames));
		tmpFVals = new FeatureValuesImpl(nominalFeatures);
	}
	/**
	 * Must be called before addFeatures, close or size, which all use nominalStore.
	 */
	public void init(FeatureStore baseStore) {
		this.nominalStore = baseStore;		
	}
	/**
	 * Creates a feature list in which every non-numeric feature is converted to nominal.
	 * If all features in the given list are numeric then a reference to
	 * the given list is returned. If not then a new feature list is created
	 * with the non-numeric features converted to nominal and returned.
	 */
	public List<Feature> nominalFeatureList(List<Feature> fnames) {
		conversionNeeded = false;
		for(Feature f : fnames) {
			if (! f.isNumeric()) {
				conversionNeeded = true;
				break;
			}
		}
		if (!conversionNeeded) 
			return fnames;

		Vector<Feature> nominalFeatures = new  Vector<Feature>(fnames.size());
			for(Feature f : fnames) {
				if (! f.isNumeric())
					nominalFeatures.add( new Feature(nominalFeatures.size(), f.getName(), 
						Feature.NOMINAL, f.isTrueLabel, f.isPredLabel, f.isPredScore));
				else 
					nominalFeatures.add( f );
			}
		return nominalFeatures;
	}
	@Override
	public void addFeatures(String id, FeatureValues fvals) {
		nominalStore.addFeatures(id, convertToNominal(fvals));
	}
	/**
	 * Every call returns the same tmpFVals object, overwritten by the next call. The receiving
	 * store must use it before then.
	 */
	private FeatureValues convertToNominal(FeatureValues fvals) {
		if (! conversionNeeded)
			return fvals;
		tmpFVals.copyConvertNominal(fvals, true);
		return tmpFVals;
	}
	@Override
	public void addFeatures(String id, int partsKey, FeatureValues fvals) {
		nominalStore.addFeatures(id, partsKey, convertToNominal(fvals));
		
	}
	@Override
	public Instance getFeaturesGivenId(String id, FeatureValues fvals) {
		return null;
	}
	@Override
	public FeatureInfo getFeatureList() {
		return nominalFeatures;
	}
	@Override
	public IteratorWithCount getMatchingInstances(String query)
			throws Exception {
		return null;
	}
	@Override
	public IteratorWithCount allInstances() throws Exception {
		return null;
	}
	@Override
	public Instance instanceAt(int pos) {
		return null;
	}
	@Override
	public void close() throws IOException {
		nominalStore.close();
	}
	@Override
	public int size() {
		return nominalStore.size();
	}
	@Override
	public IteratorWithCount instancesAt(int[] positions) throws Exception {
		return null;
	}
}
