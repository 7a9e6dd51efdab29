/*
 * Holds one fixed-length record of typed feature values described by a FeatureList, and keeps each
 * type in its own storage. NUMBER and NOMINAL values go into floats, with NOMINAL stored as a
 * value index. BOOLEAN values go into a BitSet, and BYTE, CHAR and STRING values go into their own
 * arrays. map turns a feature number into a slot in the storage for that feature's type, so each
 * accessor reads the type from fset and the slot from map. Missing values are kept in a BitSet
 * keyed by feature number that is created on first use; both string readers call clear first
 * because setFromString only ever sets missing bits.
 */
package iitb.shared.repository.fixedLengthRecords;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class FeatureValuesImpl implements FeatureValues {
	FeatureList fset;
	String id;
	float []floatvals;
	byte []bytevals;
	char []charvals;
	String []strvals;
	BitSet bits;
	int map[];
	float accuracy;
	/**
	 * Indexed by feature number, not by slot, and null until the first value is marked missing.
	 */
	private BitSet isMissing;
	
	public FeatureValuesImpl(FeatureList fset) {
		this.fset = fset;
		int numF = 0, numBytes=0, numChars= 0, numStr = 0, numBools = 0;
		// Slots are counted per type, so the types NUMBER, BOOLEAN, NUMBER, STRING give map
		// [0,0,1,0], a float array of length 2 and a string array of length 1.
		map = new int[fset.size()];
		for(int i = 0; i < map.length; i++) {
			byte type = fset.get(i).type;
			switch(type) {
			case Feature.NUMBER:
			case Feature.NOMINAL: map[i] = numF++;   break;
			case Feature.BOOLEAN: map[i] = numBools++; break;
			case Feature.BYTE: map[i] = numBytes++; break;
			case Feature.CHAR: map[i] = numChars++; break;
			case Feature.STRING: map[i] = numStr++; break;
			}			
		}
		if(numF > 0) floatvals = new float[numF];
		if(numBytes > 0) bytevals = new byte[numBytes];
		if(numChars > 0) charvals = new char[numChars];
		if(numBools > 0) bits = (numBools < 10)?new BitSet(numBools):new BitSet();
		if(numStr > 0) strvals = new String[numStr];
	}

	/**
	 * The value arrays and bit sets are cloned, so the two records can change independently; the
	 * feature list is shared.
	 */
	public FeatureValuesImpl(FeatureValuesImpl fvals) {
		fset = fvals.fset;
		id = fvals.id;
		accuracy = fvals.accuracy;
		if(fvals.floatvals != null) floatvals = fvals.floatvals.clone();
		if(fvals.charvals != null) charvals = fvals.charvals.clone();
		if(fvals.strvals != null) strvals = fvals.strvals.clone();
		if(fvals.bytevals != null) bytevals = fvals.bytevals.clone();
		if(fvals.map != null) map = fvals.map; // shared with the source
		if(fvals.bits!=null) bits = (BitSet)fvals.bits.clone();
		if(fvals.isMissing != null) isMissing = (BitSet)fvals.isMissing.clone();
	}

	public FeatureValuesImpl(List<Feature> fnames) {
		this(new FeatureList(fnames));
	}

	/**
	 * Builds a feature list of NUMBER features named "0", "1" and so on, so values[i] lands in
	 * floatvals[i].
	 */
	public FeatureValuesImpl(float[] values, float acc) {
		this(makeDefaultFeatureList(values.length));
		for(int i = 0; i < values.length; i++)
			set(i, values[i]);
		accuracy = acc;		
	}
	
	private static FeatureList makeDefaultFeatureList(int length) {
		FeatureList fset = new FeatureList();
		for(int i = 0; i < length; i++) {
			fset.add(new Feature(i, i+"", Feature.NUMBER));
		}
		return fset;
	}

	/**
	 * Only valid for BOOLEAN features, since bits stays null when the list has none.
	 */
	public void set(int fno, boolean bool) {
		if(bool) bits.set(map[fno]);
		else	 bits.clear(map[fno]);
	}

	/**
	 * Used for NUMBER and NOMINAL features; an int such as a nominal value index is stored as a
	 * float.
	 */
	public void set(int fno, int val) {
		floatvals[map[fno]] = val;		
	}

	public void set(int fno, byte val) {
		bytevals[map[fno]] = val;
	}

	public void set(int fno, char val) {
		charvals[map[fno]] = val;
	}

	public void set(int fno, float val) {
		floatvals[map[fno]] = val;
	}

	public void set(int fno, String val) {
		strvals[map[fno]] = val;
	}

	public void print(int i, PrintStream out) {
		out.print(toString(i));
	}	
	
	/**
	 * Missing features print as an empty string, and a NOMINAL feature prints the name of its
	 * stored value index rather than the number.
	 */
	public String toString(int i) {
		byte type = fset.get(i).type;
		if(isMissing != null && isMissing.get(i))
			return "";
		switch(type) {
		case Feature.NUMBER: return floatvals[map[i]]+"";
		case Feature.NOMINAL:return fset.get(i).getStringValue((int)floatvals[map[i]]);
		case Feature.BOOLEAN: return bits.get(map[i])?"1":"0";
		case Feature.BYTE: return bytevals[map[i]]+"";
		case Feature.CHAR: return charvals[map[i]]+"";
		case Feature.STRING: return strvals[map[i]];
		default: return "";
		}
	}

	/**
	 * CHAR and STRING have no numeric slot, so their string form is mapped through the feature's
	 * mapValue; an unknown type gives -1.
	 */
	public float value(int i) {
		byte type = fset.get(i).type;
		switch(type) {
		case Feature.NUMBER: 
		case Feature.NOMINAL: return floatvals[map[i]];
		case Feature.BOOLEAN: return bits.get(map[i])?1:0;
		case Feature.BYTE: return bytevals[map[i]];
		case Feature.CHAR: return fset.get(i).mapValue(toString(i));
		case Feature.STRING: return fset.get(i).mapValue(toString(i));
		default: return -1;
		}
	}

	public String getId() { return id; }
	
	public void setId(String id) { this.id = id; }
	
	public int numFeatures() { return fset.numFeatures(); }
	
	public void readFromStringArray(String []flds, int offset) {
		clear();
		// Fields are read from last to first, capped by both the feature count and the fields left
		// after offset. For example, with 5 features, 4 fields and offset 1, features 2..0 come
		// from flds[3..1] and features 3 and 4 keep their cleared values.
		for(int fno = Math.min(fset.size(), (flds.length - offset))-1; fno >= 0; fno--) {
			setFromString(fno, flds[offset + fno]);
		}
		initAccuracy();
	}

	/**
	 * convert from string fields of the form fno:value
	 * 
	 * @param flds
	 * @param offset
	 * @param acc
	 */
	public void readFromSparseStringArray(String[] flds, int offset, float acc) {
		// clear resets only the float, boolean and missing state, so byte, char and string slots
		// of features not listed keep their earlier values.
		clear();
		for(int i = offset; i < flds.length; i++) {
			// A field without ':' gives pos -1, and substring then throws.
			int pos = flds[i].indexOf(":");			
			int fno = Integer.parseInt(flds[i].substring(0, pos));
			setFromString(fno, flds[i].substring(pos+1));
		}
		setAccuracy(acc);
	}

	private void setFromString(int i, String string) {
		byte type = fset.get(i).type;
		// An empty string marks the feature missing and leaves its slot untouched.
		if(string.length() == 0) {
			if(isMissing == null)
				isMissing = new BitSet();
			isMissing.set(i);
			return;
		}
		switch(type) {
		case Feature.NUMBER: 
			{
				float val = Float.parseFloat(string);
				// The parsed number is stored after the feature's own transform, not as raw text.
				floatvals[map[i]] = fset.get(i).transform(val);
				assert(!Float.isNaN(floatvals[map[i]]));
			}
			break;
		case Feature.NOMINAL:
			floatvals[map[i]] = Float.parseFloat(string);
			break;
		case Feature.BOOLEAN: 
			// Only a leading '1' counts as true, so "1.0" is true and "true" is false.
			if(string.charAt(0) == '1') bits.set(map[i]);
			else bits.clear(map[i]);
			break;
		case Feature.BYTE: 
			bytevals[map[i]] = Byte.parseByte(string);
			break;
		case Feature.CHAR: 
			charvals[map[i]] = string.charAt(0);
			break;
		case Feature.STRING: 
			strvals[map[i]] = string;
			break;
		default: break;
		}
	}

	public void copy(Object obj) {
		// The source must share this record's feature list, so each array already has the matching
		// length and is overwritten in place.
		FeatureValuesImpl fvals = (FeatureValuesImpl)obj;
		assert(fvals.fset == fset);
		id = fvals.id;
		accuracy = fvals.accuracy;
		if(fvals.floatvals != null)
			for(int i = 0; i < floatvals.length; i++)
				floatvals[i] = fvals.floatvals[i];
		if(fvals.charvals != null)
			for(int i = 0; i < charvals.length; i++)
				charvals[i] = fvals.charvals[i];
		if(fvals.strvals != null)
			for(int i = 0; i < strvals.length; i++)
				strvals[i] = fvals.strvals[i];
		if(fvals.bytevals != null)
			for(int i = 0; i < bytevals.length; i++)
				bytevals[i] = fvals.bytevals[i];
		if(fvals.map != null)
			for(int i = 0; i < map.length; i++)
				map[i] = fvals.map[i];
		if(fvals.bits!=null) {
			bits.clear();
			bits.or(fvals.bits);
		}
		// Missing bits are reset first so that this record ends with exactly the source's missing
		// set.
		if(isMissing != null)
			isMissing.clear();
		if(fvals.isMissing != null && fvals.isMissing.cardinality() > 0) {
			if(isMissing == null)
				isMissing = (BitSet)fvals.isMissing.clone();
			else
				isMissing.or(fvals.isMissing);
		}
	}
	
	/**
	 * The source may have a different feature list. Each value is read using the source's type and
	 * slot and then stored in this record's slot for the same feature number.
	 */
	public void copyConvertNominal(Object obj, boolean updateCounts) {
		FeatureValuesImpl fvals = (FeatureValuesImpl)obj;
		id = fvals.id;
		accuracy = fvals.accuracy;
		for(int i = 0; i < map.length; i++) {
			byte type = fvals.fset.get(i).type;
			switch(type) {
			case Feature.NUMBER:  set(i, fvals.floatvals[fvals.map[i]]); break;
			case Feature.NOMINAL: set(i, fvals.floatvals[fvals.map[i]]);
				if (updateCounts)
				fset.get(i).addNominalAttributeValue((int)fvals.floatvals[fvals.map[i]]);
				break;
			case Feature.BOOLEAN: set(i, fvals.bits.get(fvals.map[i])); break;
			case Feature.BYTE: set(i, fvals.bytevals[fvals.map[i]]); break;
			// CHAR and STRING values are replaced by whatever this record's feature returns from
			// addAttributeValue.
			case Feature.CHAR: 
				set(i, fset.get(i).addAttributeValue(fvals.charvals[fvals.map[i]]+"")); break;
			case Feature.STRING: 
				set(i, fset.get(i).addAttributeValue(fvals.strvals[fvals.map[i]])); break;
			}
		}
		if(isMissing != null)
			isMissing.clear();
		if(fvals.isMissing != null && fvals.isMissing.cardinality() > 0) {
			if(isMissing == null)
				isMissing = (BitSet)fvals.isMissing.clone();
			else
				isMissing.or(fvals.isMissing);
		}		
	}
	
	public FeatureValuesImpl clone() throws CloneNotSupportedException {
		return new FeatureValuesImpl(this);
	}

	public boolean isNumeric(int i) {return fset.get(i).isNumeric();}

	public float accuracy() { return accuracy;}

	public void setAccuracy(float acc) {
		this.accuracy = acc;		
	}

	/**
	 * Update accuracy score (called from readFromStringArray)
	 *   subclass should override for additional functionality 
	 * @return the accuracy, or 0 if there is no predicted label
	 */
	public float initAccuracy() {
		// With no predicted-label feature this returns 0 and leaves the accuracy field unchanged.
		if(fset.predictLabelIndex() < 0)
			return 0; // dont know
		assert(!isMissing(fset.predictLabelIndex()) && !isMissing(fset.trueLabelIndex()));
		return accuracy = fset.calcAccuracy(toString(fset.predictLabelIndex()), 
									toString(fset.trueLabelIndex()));
}

	/**
	 * floatValue for f'th feature, assuming it is numeric
	 * @param f
	 * @return
	 */
	public float floatValue(int f) {
		return value(f);
	}

	public boolean isMissing(int f) {
		return (isMissing == null)?false:isMissing.get(f);
	}

	/**
	 * toString method for debugging
	 */
	public String toString() {
		// Produces "[v0 v1 ... ] accuracy", with an empty entry for each missing value.
		String str = "[";
		for(int i = 0; i < numFeatures(); i++) {
			str += toString(i) + " ";
		}
		str += "] " + accuracy;
		return str;
	}

	/**
	 * Byte, char and string arrays are not reset here.
	 */
	public void clear() {
		if(isMissing != null)
			isMissing.clear();
		if(bits != null)
			bits.clear();
		if(floatvals != null)
			Arrays.fill(floatvals, 0);
	}

	public void setIsMissing(int i) {
		if(isMissing == null)
			isMissing = new BitSet();
		isMissing.set(i);		
	}

	public int nextNonEmpty(int nonEmptyNum) {
		if(fset.allBinary()) {
			// Bit positions are used as feature numbers here; nextSetBit gives -1 when no bit is
			// left, and that passes the bound check unchanged.
			return ((nonEmptyNum = bits.nextSetBit(nonEmptyNum)) < numFeatures()) ? nonEmptyNum : -1;
		}
		else {
			// TODO: add other special cases for efficiency, also check bits and floatvalues for null
			for(; nonEmptyNum < numFeatures(); nonEmptyNum++) {
				if(isMissing != null)
					nonEmptyNum = isMissing.nextClearBit(nonEmptyNum);
				if(nonEmptyNum == -1) return -1;
				// Missing features are skipped, a NOMINAL feature counts as non-empty even at
				// value 0, a numeric feature counts only when nonzero, and other types are never
				// returned.
				if(nonEmptyNum < numFeatures() && (fset.get(nonEmptyNum).type == Feature.NOMINAL || isNumeric(nonEmptyNum) && floatValue(nonEmptyNum) != 0))
					return nonEmptyNum;
			}
		}
		return -1;
	}

	public float instanceWeight() {
		// The weight is 1 when the feature list has no weights; otherwise it comes from the
		// predicted label's string form.
		return (fset.hasWeights())?fset.calcWeight(toString(fset.predictLabelIndex())):1;
	}

	public int nonEmptyEntryAt(int nonEmptyPos, float[] val, int prevIndex) {
		// nonEmptyPos is not used; the search starts just after prevIndex, so -1 starts at feature
		// 0, and val[0] is written only when a feature is found.
		int id = nextNonEmpty(prevIndex+1); 
		if(id >= 0)
			val[0] = floatValue(id);
		return id;
	}

	/**
	 * The true label's float value is cut to an int.
	 */
	public int trueClass() { return (int)floatValue(fset.trueLabelIndex());}

}
