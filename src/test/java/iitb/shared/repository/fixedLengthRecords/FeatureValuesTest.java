/*
 * Tests the schema and row classes of a fixed-length record store. A Feature is built from a
 * schema line or from a name and type, a FeatureList groups features and picks out the label
 * columns, and FeatureValuesImpl reads one row at a time against that list. Later tests copy rows,
 * convert strings to nominal values and wrap a row in CachedInstance.
 */
package iitb.shared.repository.fixedLengthRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FeatureValuesTest {
	@Test
	public void featureSchemaLines() {
		Feature color = new Feature(0, "color 6 0 0 0 3 red,green,blue,");
		assertFalse(color.isNumeric());
		assertEquals(3, color.numValues());
		assertEquals(1, color.mapValue("green"));
		assertEquals("blue", color.getStringValue(2));
		assertEquals("color 6 0 0 0 3 red,green,blue,", color.toString());

		Feature x = new Feature(1, "x", Feature.NUMBER);
		// Bounds 4 and 8 give a mean of 6 and a spread of 2, which toString writes after the -1
		// together with the upper and lower bound.
		x.setBounds(4);
		x.setBounds(8);
		assertEquals("x 1 0 0 0 -1 6.0 2.0 8.0 4.0", x.toString());
		Feature parsed = new Feature(1, x.toString());
		assertEquals(6, parsed.getMean(), 0);
		assertEquals(2, parsed.getVariance(), 0);
		// Bounds come back scaled by mean and spread: (8-6)/2 = 1 and (4-6)/2 = -1, and
		// transform(10) is (10-6)/2 = 2.
		assertEquals(1, parsed.getUBFloatValue(), 0);
		assertEquals(-1, parsed.getLBFloatValue(), 0);
		assertEquals(2, parsed.transform(10), 0);
		assertEquals(0, new Feature(2, "c 1 0 0 0 -1 3 0 3 3").transform(7), 0); // no spread
	}

	static FeatureList labelled() {
		return new FeatureList(Arrays.asList(new Feature(0, "x", Feature.NUMBER),
				new Feature(1, "color 6 0 0 0 3 red,green,blue,"),
				new Feature(2, "pred 5 0 1 0"), new Feature(3, "truth 6 1 0 0 2 yes,no,")));
	}

	@Test
	public void featureListLabels() {
		FeatureList fl = labelled();
		// Only three of the four columns count as features, and no column holds a prediction
		// score, hence -1.
		assertEquals(3, fl.numFeatures());
		assertEquals(2, fl.predictLabelIndex());
		assertEquals(3, fl.trueLabelIndex());
		assertEquals(2, fl.numClasses());
		assertFalse(fl.allBinary());
		assertEquals(-1, fl.predictScoreIndex());
	}

	@Test
	public void valuesFromDenseAndSparseFields() throws Exception {
		FeatureList fl = labelled();
		FeatureValuesImpl fv = new FeatureValuesImpl(fl);
		// Offset 1 skips the id "r1", so the fields map to x, color, pred and truth in turn; the
		// empty field leaves color missing.
		fv.readFromStringArray(new String[]{"r1", "1.5", "", "yes", "0"}, 1);
		assertEquals(1.5f, fv.floatValue(0), 0);
		assertTrue(fv.isMissing(1));
		assertEquals("", fv.toString(1));
		assertEquals(1, fv.accuracy(), 0); // predicted "yes", true label 0 = "yes"
		assertEquals(0, fv.trueClass());
		assertEquals(0, fv.nextNonEmpty(0));
		assertEquals(-1, fv.nextNonEmpty(1)); // the labels are not features

		// With offset 0 the first field is x; color 0 is red, and a prediction of no against a
		// true yes gives accuracy 0.
		fv.readFromStringArray(new String[]{"2", "0", "no", "0"}, 0);
		assertEquals("red", fv.toString(1));
		assertEquals(1, fv.nextNonEmpty(1)); // a nominal value is non-empty, index 0 too
		assertEquals(0, fv.accuracy(), 0);

		FeatureValuesImpl copy = new FeatureValuesImpl(fl);
		copy.copy(fv);
		assertTrue(InstanceMethods.equals(fv, copy));
		assertEquals("red", copy.toString(1));
		// The sparse fields set index 0 to 3 and color to 2, blue; accuracy then reads 0.5.
		copy.readFromSparseStringArray(new String[]{"0:3", "1:2"}, 0, 0.5f);
		assertEquals("blue", copy.toString(1));
		assertEquals(0.5f, copy.accuracy(), 0);
		assertFalse(InstanceMethods.equals(fv, copy));

		// The weights are looked up through the shared list, so fv reflects them without being
		// read again.
		fl.setClassWeights("yes 2 no 0.5");
		assertEquals(0.5f, fv.instanceWeight(), 0);
	}

	@Test
	public void stringsConvertedToNominalValues() {
		FeatureList strings = new FeatureList(Arrays.asList(new Feature(0, "city", Feature.STRING),
				new Feature(1, "grade", Feature.CHAR)));
		Convert2NominalFeatureStore conv = new Convert2NominalFeatureStore(strings);
		FeatureList nominal = (FeatureList) conv.getFeatureList();
		FeatureValuesImpl source = new FeatureValuesImpl(strings), target = new FeatureValuesImpl(nominal);
		for (String row : new String[]{"Pune B", "Pune A", "Agra A"}) {
			source.readFromStringArray(row.split(" "), 0);
			// With true, each unseen string becomes a new nominal value in the order met: Pune is
			// 0 and Agra 1, so after the last row city reads 1.
			target.copyConvertNominal(source, true);
		}
		assertEquals(1, target.floatValue(0), 0);
		assertEquals("Agra", target.toString(0));
		assertEquals("A", target.toString(1));
		assertEquals("city 6 0 0 0 2 Pune,Agra,", nominal.get(0).toString());
	}

	@Test
	public void cachedAllBooleanRow() {
		FeatureList fl = new FeatureList(Arrays.asList(new Feature(0, "a", Feature.BOOLEAN),
				new Feature(1, "b", Feature.BOOLEAN), new Feature(2, "c", Feature.BOOLEAN),
				new Feature(3, "label", Feature.BOOLEAN, (byte) 1, (byte) 0)));
		FeatureValuesImpl fv = new FeatureValuesImpl(fl);
		fv.readFromStringArray(new String[]{"0", "1", "0", "1"}, 0);
		assertEquals(-1, fv.nextNonEmpty(2)); // the true label is not a feature
		// The cached row keeps only non-empty feature positions, so b alone is listed.
		CachedInstance cached = new CachedInstance(fv);
		assertEquals(1, cached.numNonEmpty());
		assertEquals(1, cached.nonEmptyIndexAt(0));
		assertEquals(1, cached.trueClass());
		assertEquals(0, cached.floatValue(3), 0);
		CachedInstance copy = cached.clone();
		assertEquals(1, copy.floatValue(1), 0);
		// a sample of a sample: the weights of both draws multiply
		CachedInstance resampled = new CachedInstance(new CachedInstance(fv, 2), 4);
		assertEquals(8, resampled.sampleWeight(), 0);
		assertEquals(fv.instanceWeight()/8, resampled.instanceWeight(), 1e-6);
	}
}
