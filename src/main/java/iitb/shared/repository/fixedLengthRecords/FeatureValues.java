package iitb.shared.repository.fixedLengthRecords;

import java.io.PrintStream;

/**
 * Mutable instance whose values are written by feature index through the set overloads and read
 * back through Instance.
 */
public interface FeatureValues extends Instance {
	public String getId();
	public void setId(String id);
	/* set the value of feature given by index to the given value */
	public void set(int index, boolean val);
	public void set(int index, int val);
	public void set(int index, byte val);
	public void set(int index, char val);
	public void set(int index, float val);
	public void set(int index, String val);
	/** print the feature values to the out PrintStream **/
	public void print(int index, PrintStream out);
	/** reads the feature values from a string array */
	public void readFromStringArray(String values[], int offset);
}
