/*
 * Tests stores layered over text files in a temporary folder. LibSVMTextFileStore reads sparse
 * LibSVM lines, optionally with predicted labels and scores. NumericFeatureStore is built from an
 * XML config around a TextFileFeatureStore, Convert2NominalFeatureStore turns strings into nominal
 * values as it writes, and SelectNonEmptyFeatures keeps only the features that chosen rows use.
 */
package iitb.shared.repository.fixedLengthRecords;

import static iitb.shared.repository.fixedLengthRecords.TextFileFeatureStoreTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import iitb.shared.Utils;
import iitb.shared.repository.fixedLengthRecords.FeatureStore.IteratorWithCount;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoresTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	void write(String name, String... lines) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), Arrays.asList(lines));
	}
	String dir() {
		return " root-dir='" + tmp.getRoot() + "'";
	}
	static String nonEmpty(Instance inst) {
		String s = "";
		// Walks the non-empty positions, asking for the next one from k+1 until -1 comes back.
		for (int k = inst.nextNonEmpty(0); k != -1; k = inst.nextNonEmpty(k+1)) s += " " + k + ":" + inst.floatValue(k);
		return s.trim();
	}
	LibSVMTextFileStore libSVM(String attrs) throws Exception {
		write("svm.txt", "+1 1:1 3:1", "-1 2:1 ", "1 1:1 2:1");
		// Each line holds a predicted label and its score for the row at the same position in
		// svm.txt.
		write("pred.txt", "1 0.9", "1 0.2", "-1 0.4");
		return new LibSVMTextFileStore(xml("<FeatureStore file='svm.txt' num-features='4'" + attrs + dir() + "/>"));
	}

	@Test
	public void libSVMRows() throws Exception {
		IteratorWithCount iter = libSVM("").allInstances();
		Instance row = iter.next();
		assertEquals(4, row.numFeatures());
		assertEquals("1:1.0 3:1.0", nonEmpty(row)); // the true label is not listed
		assertEquals(1, row.trueClass());
		assertEquals(0, iter.next().trueClass());

		LibSVMTextFileStore withPred = libSVM(" predicted-labels='pred.txt' has-scores='true' add-true-labels='true'");
		FeatureList names = (FeatureList) withPred.getFeatureList();
		assertEquals(0, names.predictLabelIndex());
		assertEquals(5, names.predictScoreIndex());
		iter = withPred.allInstances();
		// Predicted 1 with true 1 gives accuracy 1, predicted 1 with true 0 gives 0, and predicted
		// -1, read as class 0, with true 1 gives 0.
		float[] accuracy = {1, 0, 0}, predicted = {1, 1, 0}, score = {0.9f, 0.2f, 0.4f};
		int[] truth = {1, 0, 1};
		for (int i = 0; i < 3; i++) {
			row = iter.next();
			assertEquals(accuracy[i], row.accuracy(), 0);
			assertEquals(predicted[i], row.floatValue(0), 0);
			assertEquals(score[i], row.floatValue(5), 1e-6);
			assertEquals(truth[i], row.trueClass());
		}
		// The predicted class 0 at index 0 is empty and so not listed, while the score at index 5
		// is.
		assertEquals("1:1.0 2:1.0 5:0.4", nonEmpty(withPred.instanceAt(2)));
	}

	void textStore() throws Exception {
		write("d.txt", "r1\t2\t1\t1\t1", "r2\t0\t0\t0\t0", "r3\t5\t0\t2\t1");
		write("d.schema", "x 1 0 0 0", "ok 2 0 0 0", "color 6 0 0 0 3 red,green,blue,", "label 2 1 0 0");
	}
	NumericFeatureStore numeric(String selected) throws Exception {
		// Utils.makeClass builds the class named in the FeatureStore element, which wraps the
		// nested text store element.
		return (NumericFeatureStore) Utils.makeClass(xml("<config><FeatureStore class='" + NumericFeatureStore.class.getName()
				+ "' addBias='true' selectedAttributes='" + selected + "'><FeatureStore class='"
				+ TextFileFeatureStore.class.getName() + "' file='d.txt' schema='d.schema'" + dir() + "/></FeatureStore></config>"),
				"FeatureStore");
	}

	@Test
	public void numericViewFromAConfig() throws Exception {
		textStore();
		NumericFeatureStore store = numeric("");
		FeatureInfo info = store.getFeatureList();
		// The bias, x, ok and one column per color value make six; the label is not counted.
		assertEquals(6, info.numFeatures());
		assertEquals("Bias x ok color0 color1 color2", String.join(" ", info.name(0), info.name(1), info.name(2),
				info.name(3), info.name(4), info.name(5)));
		assertEquals(0, info.biasIndex());
		IteratorWithCount iter = store.allInstances();
		// Row r1 has x 2, ok 1 and color 1, green, which lands on color1 at index 4.
		assertEquals("0:1.0 1:2.0 2:1.0 4:1.0", nonEmpty(iter.next()));
		Instance red = iter.next();
		assertEquals("0:1.0 3:1.0", nonEmpty(red));
		assertEquals(1, new CachedInstance(red).floatValue(3), 0);
		assertEquals("0:1.0 1:5.0 5:1.0", nonEmpty(store.instanceAt(2)));

		// Naming x and color keeps Bias, x and the three color columns, five in all.
		info = numeric("x color").getFeatureList();
		assertEquals(5, info.numFeatures());
		assertEquals("color2", info.name(4));
		info = numeric("2").getFeatureList();
		assertEquals(3, info.numFeatures());
		assertEquals("ok", info.name(2));
	}

	@Test
	public void stringsWrittenAsNominalValues() throws Exception {
		List<Feature> features = Arrays.asList(new Feature(0, "city", Feature.STRING), new Feature(1, "grade", Feature.CHAR),
				new Feature(2, "score", Feature.NUMBER));
		Convert2NominalFeatureStore conv = new Convert2NominalFeatureStore(features);
		String config = "<FeatureStore file='n.txt' schema='n.schema'" + dir() + "/>";
		// The text store gets the converted feature list, so the schema it writes has nominal city
		// and grade columns.
		conv.init(new TextFileFeatureStore(xml(config), (FeatureList) conv.getFeatureList()));
		FeatureValuesImpl fv = new FeatureValuesImpl(features);
		String[] rows = {"Pune B 3", "Agra A 4", "Pune A 5"};
		for (String r : rows) {
			fv.readFromStringArray(r.split(" "), 0);
			conv.addFeatures(r, fv);
		}
		conv.close();
		assertEquals("city 6 0 0 0 2 Pune,Agra,", Files.readAllLines(new File(tmp.getRoot(), "n.schema").toPath()).get(0));
		IteratorWithCount iter = new TextFileFeatureStore(xml(config)).allInstances();
		for (String r : rows) {
			Instance inst = iter.next();
			assertEquals(r, inst.getId());
			assertEquals(r.substring(0, 6), inst.toString(0) + " " + inst.toString(1));
			assertFalse(inst.isNumeric(0));
		}
	}

	@Test
	public void keepOnlyFeaturesOfLabeledRows() throws Exception {
		LibSVMTextFileStore store = libSVM("");
		// Rows 0 and 1 decide which features stay: row 0 uses 1 and 3 and row 1 uses 2, so three
		// remain, renumbered 0 to 2.
		SelectNonEmptyFeatures selected = new SelectNonEmptyFeatures(store, store.instancesAt(new int[]{0, 1}));
		FeatureInfo info = selected.getFeatureList();
		assertEquals(3, info.numFeatures()); // feature 0 is used by no labeled row
		assertEquals("1", info.name(0));
		IteratorWithCount iter = selected.allInstances();
		Instance row = iter.next();
		assertEquals("0:1.0 2:1.0", nonEmpty(row));
		assertEquals(1, row.trueClass());
		assertEquals("1:1.0", nonEmpty(iter.next()));
	}
}
