/*
 * Describes one column of a fixed-length record: a type code, three flags for true label,
 * predicted label and predicted score, a dictionary of nominal values, and normalization
 * parameters. toString writes a space-separated line that the (int, String) constructor parses
 * back. transform rescales numeric values with the stored mean and variance. The dictionary grows
 * through addAttributeValue, and setBounds gathers statistics that toString appends.
 */
package iitb.shared.repository.fixedLengthRecords;

import iitb.shared.SummaryStatistics;

import java.util.ArrayList;

public class Feature {
	private String name;
	byte type;
	/**
	 * Role flags are stored as bytes; any value above zero marks the role.
	 */
	byte isTrueLabel, isPredLabel, isPredScore;
	/**
	 * -1 stands for an unknown count, and is the value for NUMBER and BYTE features.
	 */
	int numValues = -1;
	double mean = 0, variance = 1;
	gnu.trove.map.hash.TObjectIntHashMap<String> stringToId = null;
	private ArrayList<String> idToString;
	private float ubValue = Float.MAX_VALUE, lbValue = -Float.MAX_VALUE; 

	public static final byte STRING = 5;
	public static final byte CHAR = 4;
	public static final byte BYTE = 3;
	public static final byte BOOLEAN = 2;
	public static final byte NUMBER = 1;
	public static final byte NOMINAL = 6;
	private static final int LIMIT = 500;
	/**
	 * Indexed by type code, so slot 0 is never used by a defined type and NOMINAL maps to integer.
	 */
	public static String[] sqltypes = {"", "real", "bit", "bytea",  "character(1)", "character varying", "integer"};
	
	public Feature(int id, String name, byte type, byte trueLabelIndex, byte predLabelIndex, byte predScoreIndex) {
		this(id, name, type,  trueLabelIndex,  predLabelIndex,  predScoreIndex, -1);
	}
	
	/**
	 * BOOLEAN is tested first because isNumeric also accepts it. Booleans get 2 values, NUMBER and
	 * BYTE get -1, and other types keep numVals.
	 */
	public Feature(int id, String name, byte type, byte trueLabelIndex, byte predLabelIndex, byte predScoreIndex, int numVals) {
		setName (name);
		this.type = type;
		this.isTrueLabel = trueLabelIndex;
		this.isPredLabel = predLabelIndex;
		this.isPredScore = predScoreIndex;
		numValues = (type == BOOLEAN)? 2 : (isNumeric()? -1 : numVals);
	}

	public Feature(int id, String name, byte type,  byte trueLabelIndex, byte predLabelIndex) {
		this(id, name, type, trueLabelIndex, predLabelIndex, (byte)0);
	}
		
	public Feature(int id, String name, byte type) {
		this(id, name, type, (byte)0, (byte)0);
	}
	
	/**
	 * Parses the name, type, three role flags and value count. It then reads either a
	 * comma-separated value list (non-numeric) or mean, variance, upper and lower bound (numeric),
	 * and passes the bounds through transform with the mean and variance just read. Splitting on
	 * single spaces means a name or value holding a space shifts every later field.
	 */
	public Feature(int id, String fromString) {
		String flds[] = fromString.split(" ");
		this.name = flds[0];
		type = byteAt(flds, 1);
		isTrueLabel = byteAt(flds, 2);
		isPredLabel = byteAt(flds, 3);
		isPredScore = byteAt(flds, 4);
		numValues  = (flds.length> 5)? Integer.parseInt(flds[5]) : -1;
		if (flds.length> 6 && ! isNumeric()) {
			String attrVals[] = flds[6].split(",");
			stringToId = new gnu.trove.map.hash.TObjectIntHashMap<String>();
			idToString = new ArrayList<String>(attrVals.length);
			for(int i = 0; i < attrVals.length; i++) {
				stringToId.put(attrVals[i], i);
				idToString.add(attrVals[i]);
				
			}
		}
		if (flds.length> 6 && isNumeric()) {
			mean = Double.parseDouble(flds[6]);
			variance = Double.parseDouble(flds[7]);
			ubValue = transform((float)Double.parseDouble(flds[8]));
			lbValue = transform((float)Double.parseDouble(flds[9]));
		}
	}
	/**
	 * With mean 10 and variance 2, a value of 14 gives (14-10)/2 = 2. A numeric feature with
	 * variance at or below Double.MIN_VALUE maps every value to 0, and non-numeric values pass
	 * through unchanged.
	 */
	public float transform(float val) {
		if (isNumeric() && (variance > Double.MIN_VALUE)) {
			return (float)((val-mean)/variance);
		}
		else if (isNumeric())
			return 0;
		else
			return val;
	}
	private byte byteAt(String flds[], int index) {
		if (flds.length > index)
			return Byte.parseByte(flds[index]);
		else
			return 0;
	}
	public String toString() {
		String result = name + " " + type + " " + isTrueLabel + " " + isPredLabel + " " + isPredScore +  " " + numValues();
		// Values are listed only when the dictionary has between 1 and 499 entries. They are
		// placed by id, so parsing reassigns the same ids, and split drops the trailing comma when
		// the line is read back.
		if (stringToId != null && stringToId.size() > 0 && stringToId.size() < LIMIT) {
			String values[] = new String[stringToId.size()];
			for(gnu.trove.iterator.TObjectIntIterator<String> iter = stringToId.iterator(); 
			iter.hasNext(); ) {
				iter.advance();
				values[iter.value()] = iter.key();
			}
			result += " ";
			for(int  i = 0; i < values.length; i++) {
				result += values[i] + ",";
			}
		}
		// Statistics appear only after setBounds has run at least once, and they come from the
		// values as passed to setBounds.
		if(isNumeric() && stats != null) {
			result += " " + stats.getAvg() + " " + Math.sqrt(stats.getVariance())  + " " + stats.getMax() + " " + stats.getMin();
		}
		return result;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public String getType() {
		return type + "";
	}
	public byte getTypeId() {
		return this.type;
	}
	public String getTypeSql() {
		return sqltypes[type];
	}

	public boolean isNumeric() {
		return (type == NUMBER || type == BOOLEAN || type == BYTE);
	}
	public boolean isTrueLabel() {
		return (isTrueLabel > 0);
	}
	public boolean isPredLabel() {
		return (isPredLabel > 0);
	}
	public boolean isPredScore() {
		return (isPredScore > 0);
	}
	/**
	 * A non-numeric feature with a dictionary reports the dictionary size and ignores the stored
	 * count.
	 */
	public int numValues() {
		return (stringToId != null && ! isNumeric()) ? stringToId.size() : numValues;
	}	
	public int mapValue(String str) {
		return (stringToId != null && stringToId.containsKey(str))? stringToId.get(str) : -1; 		
	}
	/**
	 * Gives an unseen string the next id and returns the existing id for a repeat, so adding a, b,
	 * a yields 0, 1, 0. Numeric features get -1 and no dictionary.
	 */
	public int addAttributeValue(String str) {
		if (isNumeric())
			return -1;
		if(stringToId == null) {
			stringToId = new gnu.trove.map.hash.TObjectIntHashMap<String>();
			idToString = new ArrayList<String>();
		}
		if (! stringToId.containsKey(str)){
			stringToId.put(str, stringToId.size());
			idToString.add(str);
			return stringToId.size()-1;
		}
		else 
			return stringToId.get(str);
	}
	/**
	 * Without a dictionary the id itself is returned as text.
	 */
	public String getStringValue(int i) {
		return (idToString != null)? idToString.get(i) : (i + "");
	}
	/**
	 * Raises the count so it covers id i: from -1, id 3 makes it 4, and smaller ids leave it
	 * unchanged.
	 */
	public void addNominalAttributeValue(int i) {
		numValues = Math.max(numValues, (i + 1));
	}
	public double getMean() {
		return mean;
	}
	public double getVariance() {
		return variance;
	}
	/**
	 * BOOLEAN bounds are fixed at 1 and 0, and non-numeric features report -1.
	 */
	public float getUBFloatValue() {
		return (type == BOOLEAN)? 1 : ((!isNumeric()) ? -1 : ubValue);
	}	
	public float getLBFloatValue() {
		return (type == BOOLEAN)? 0 : ((!isNumeric()) ? -1 : lbValue);
	}
	
	SummaryStatistics stats; 
	/**
	 * Creates the statistics object on first use; only toString reads what it collects.
	 */
	public void setBounds(float val) {
		if (stats == null) stats = new SummaryStatistics(null);
		stats.add(val);
	}
}
