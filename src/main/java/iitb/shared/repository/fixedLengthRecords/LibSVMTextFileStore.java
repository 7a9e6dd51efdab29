/*
 * Reads LibSVM-style sparse lines into records of boolean features, optionally adding a predicted
 * label from a separate line and a prediction score. The constructor lays out the feature list:
 * PredLabel first when a predictions file is set, then one boolean feature per num-features, then
 * an optional PredScore, then an optional TrueLabel last. makeInstance rewrites each line into
 * fno:value fields in that layout and passes them to readFromSparseStringArray.
 */
package iitb.shared.repository.fixedLengthRecords;

import iitb.shared.XMLConfigs;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class LibSVMTextFileStore extends TextFileFeatureStore {
	int predIndex = -1;
	boolean addTrueLabel = false;
	
	public LibSVMTextFileStore(Element params) throws Exception {
		this(params, (Random)null);
	}
	public LibSVMTextFileStore(Element params, Random rand) throws Exception {
		super(params, rand);
		int numFeatures = XMLConfigs.getElementAttributeInt(params, "num-features");
		// Without a predictions file, a TrueLabel feature is always added.
		if(predictedLabelsFile != null && predictedLabelsFile.length() > 0)
			fnames.add(new Feature(0, "PredLabel", Feature.BOOLEAN, (byte) 0, (byte) 1));
		else
			addTrueLabel = true;
		for(int i = 0; i < numFeatures; i++) {
			fnames.add(new Feature(fnames.size(), i+"", Feature.BOOLEAN));
		}
		if(XMLConfigs.getElementAttributeBoolean(params, "has-scores", false)) {
			predIndex = fnames.size();
			fnames.add(new Feature(fnames.size(), "PredScore", 
					Feature.NUMBER, (byte) 0, (byte) 0, (byte) 1));
		}
		if(addTrueLabel || XMLConfigs.getElementAttributeBoolean(params, "add-true-labels", false)) {
			addTrueLabel = true;
			fnames.add(new Feature(fnames.size(), "TrueLabel", 
					Feature.BOOLEAN, (byte) 1, (byte) 0, (byte) 0));
		}
	}
	protected void makeInstance(String lineFs, String linePred, int lineNumber,
			FeatureValuesImpl fvals) {
		// With scores, linePred holds the label, a space and the score. For example "+1 0.73" with
		// predIndex 101 appends " 101:0.73" to lineFs and cuts linePred to "+1".
		if(predIndex >=0) {
			int pos = linePred.indexOf(' ');
			if(pos < 0 || pos >= linePred.length()) 
				throw new NotImplementedException();
			lineFs += " " + predIndex+":"+linePred.substring(pos+1);
			linePred = linePred.substring(0, pos);
		}
		// A "?" placeholder field is appended so that the last slot can be overwritten with the
		// true label below.
		if(addTrueLabel) 
			lineFs += " "+"?";
		String[] flds = lineFs.split(" +");
		String actualLabel = flds[0];
		if(actualLabel.startsWith("+"))
			actualLabel = actualLabel.substring(1);
		String predLabel = linePred;
		if(predLabel != null && predLabel.startsWith("+"))
			predLabel = predLabel.substring(1);
		// flds[0], which held the actual label, becomes the predicted label as feature 0: a
		// leading "1" gives "0:1", and anything else gives "0:0".
		if(predLabel != null)
			flds[0] = (predLabel.startsWith("1"))?"0:1":"0:0";
		if(addTrueLabel)
			flds[flds.length-1] = (fnames.size()-1)+":"+((actualLabel.startsWith("1"))?"1":"0");
		// With a predicted-label feature, accuracy is 1 when the actual and predicted labels match
		// once a leading '+' is dropped. Otherwise field 0, still the raw label, is skipped and
		// accuracy is 0.
		if(fnames.predictLabelIndex() >= 0) {
			fvals.readFromSparseStringArray(flds, 0, (actualLabel.equals(predLabel))?1:0);
		} else
			fvals.readFromSparseStringArray(flds, 1, 0);
	}
	public LibSVMTextFileStore(Element params, List<Feature> fnames) throws IOException { super(params, fnames); }

}
