package iitb.shared.repository.fixedLengthRecords;

/**
 * Read-only view of a feature schema in which every feature is addressed by its position i.
 */
public interface FeatureInfo {
	// number of features
	int numFeatures();
	// test whether a given feature is numeric
	boolean isNumeric(int i);
	// get the number of values of a given nominal feature
	int numValues(int i);
	// get the name of the ith feature
	String name(int i);	
	// get the index of the predicted score
	int predictScoreIndex();
	// get bias index of feature
	int biasIndex();
	// get the maximum and minimum values of features, if they are numeric
	float getUBFloatValue(int i);
	float getLBFloatValue(int i);
	// number of values that a class can have
	int numClasses();
}
