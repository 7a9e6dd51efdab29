/*
 * A FeatureStore that also iterates labeled data, given a Random.
 */
package iitb.shared.repository.fixedLengthRecords;

import java.util.Random;

public interface UnifiedFeatureStore extends FeatureStore {
	IteratorWithCount labeledData(Random rand) throws Exception;
}
