package iitb.shared.repository.fixedLengthRecords;

import java.io.IOException;
import java.util.Iterator;

/**
 * Holds instances added under string ids and described by a single feature schema.
 */
public interface FeatureStore {
	/** add features with their id **/
	public void addFeatures(String id, FeatureValues fvals);
	public void addFeatures(String id, int partsKey, FeatureValues fvals);
	public Instance getFeaturesGivenId(String id, FeatureValues fvals);
	/** get the list of features */
	public FeatureInfo getFeatureList();
	/** get an iterator over all matching instances **/
	public IteratorWithCount getMatchingInstances(String query) throws Exception;
	public IteratorWithCount allInstances() throws Exception;
	// get the instance at the given position
	public Instance instanceAt(int pos);
	// close the feature store
	public void close() throws IOException;
	public int size();
	/**
	 * Returns an iterator over all instances specified by the positions specified in the int array 'positions'
	 */
	public IteratorWithCount instancesAt(int[] positions) throws Exception;
	
	/**
	 * Iterator that also reports how many instances it covers and where it currently is.
	 */
	public interface IteratorWithCount extends Iterator<Instance>  {
		public int size();
		public int currentPosition();
	}
}
