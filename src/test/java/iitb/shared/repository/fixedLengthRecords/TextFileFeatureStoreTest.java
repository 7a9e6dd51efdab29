/*
 * Writes tab-separated data and schema files through TextFileFeatureStore and reads them back with
 * the same class. The tests check the schema statistics the store derives, lookup by position and
 * by id, the command-line entry point, rows spread over several files, and the training-row
 * settings. The helpers print a row as its id followed by each feature's text, with the iterator's
 * position appended.
 */
package iitb.shared.repository.fixedLengthRecords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iitb.shared.XMLConfigs;
import iitb.shared.repository.fixedLengthRecords.FeatureStore.IteratorWithCount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class TextFileFeatureStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Element xml(String text) throws Exception {
		return XMLConfigs.load(new StringReader(text));
	}
	File write(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}
	static String row(Instance inst) {
		String s = inst.getId();
		for (int i = 0; i < inst.numFeatures(); i++) s += "|" + inst.toString(i);
		return s;
	}
	static List<String> rows(IteratorWithCount iter) {
		List<String> rows = new ArrayList<String>();
		while (iter.hasNext()) {
			String r = row(iter.next());
			// currentPosition is read after next, so it gives the position of the row just
			// returned.
			rows.add(r + "@" + iter.currentPosition());
		}
		return rows;
	}

	@Test
	public void writeAndReadBack() throws Exception {
		List<Feature> features = Arrays.asList(new Feature(0, "len", Feature.NUMBER), new Feature(1, "ok", Feature.BOOLEAN),
				new Feature(2, "color 6 0 0 0 3 red,green,blue,"), new Feature(3, "name", Feature.STRING));
		String config = "<FeatureStore file='data.txt' schema='data.schema' root-dir='" + tmp.getRoot() + "'/>";
		TextFileFeatureStore out = new TextFileFeatureStore(xml(config), features);
		FeatureValuesImpl fv = new FeatureValuesImpl(features);
		for (String r : new String[]{"r1 2 1 1 ann", "r2 4 0 0 ", "r3 6 1 2 bo"}) {
			// The limit -1 keeps the trailing empty field, so r2 gets an empty name.
			String[] flds = r.split(" ", -1);
			fv.readFromStringArray(flds, 1);
			out.addFeatures(flds[0], fv);
		}
		out.close();
		assertEquals("r2\t4.0\t0\t0\t", Files.readAllLines(new File(tmp.getRoot(), "data.txt").toPath()).get(1));

		TextFileFeatureStore in = new TextFileFeatureStore(xml(config));
		FeatureList schema = (FeatureList) in.getFeatureList();
		// The len values are 2, 4 and 6: the mean is 4, the squared deviations sum to 8, the
		// spread is sqrt(8/3), about 1.633, and the upper bound is (6-4)/1.633 = 1.2247.
		assertEquals(4, schema.get(0).getMean(), 1e-6);
		assertEquals(Math.sqrt(8/3.0), schema.get(0).getVariance(), 1e-6);
		assertEquals(2/Math.sqrt(8/3.0), schema.getUBFloatValue(0), 1e-6);
		assertEquals("red,green,blue", String.join(",", schema.get(2).getStringValue(0), schema.get(2).getStringValue(1),
				schema.get(2).getStringValue(2)));
		assertEquals(3, in.size());
		IteratorWithCount iter = in.allInstances();
		// Rows come back with len scaled by that mean and spread, so 2 reads -1.2247449 and 4
		// reads 0.0.
		assertEquals("r1|-1.2247449|1|green|ann", row(iter.next()));
		Instance r2 = iter.next();
		assertEquals("r2|0.0|0|red|", row(r2));
		assertTrue(r2.isMissing(3));
		assertFalse(r2.isMissing(2));
		assertEquals("r3|1.2247449|1|blue|bo", row(iter.next()));
		assertFalse(iter.hasNext());
		assertEquals("r2|0.0|0|red|", row(in.getFeaturesGivenId("r2", null)));
		assertNull(in.getFeaturesGivenId("r9", null));

		// Wraps the config in a config element with a class attribute, so main can build the store
		// from a file path.
		File main = write("main.xml", "<config>" + config.replace("FeatureStore ", "FeatureStore class='"
				+ TextFileFeatureStore.class.getName() + "' ") + "</config>");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed));
		try {
			TextFileFeatureStore.main(new String[]{main.getPath()});
		} finally {
			System.setOut(stdout);
		}
		// Only the nominal color is printed for r2, since the scaled len and ok are 0 and the name
		// is missing.
		assertEquals("r2  2:red", printed.toString().split("\n")[1]);
	}

	@Test
	public void rowsAtPositionsAcrossFiles() throws Exception {
		// a.txt ends its lines with CRLF and b.txt with LF, and the predicted labels differ in
		// length; rows and labels must still pair up by position.
		Files.write(new File(tmp.getRoot(), "a.txt").toPath(), "a0\t1\r\na1\t2\r\na2\t3\r\n".getBytes()); // CRLF line ends
		write("b.txt", "b0\t4", "b1\t5");
		Files.write(new File(tmp.getRoot(), "pred.txt").toPath(), "L0\r\nLxx1\r\nL2\r\nLxxxx3\r\nL4\r\n".getBytes());
		write("s.schema", "x 1 0 0 0", "p 5 0 0 0");
		TextFileFeatureStore store = new TextFileFeatureStore(xml("<FeatureStore file='a.txt, b.txt' schema='s.schema' "
				+ "predicted-labels='pred.txt' root-dir='" + tmp.getRoot() + "'/>"));
		assertEquals(5, store.size());
		List<String> all = rows(store.allInstances());
		assertEquals("[a0|1.0|L0@0, a1|2.0|Lxx1@1, a2|3.0|L2@2, b0|4.0|Lxxxx3@3, b1|5.0|L4@4]", all.toString());
		int[] wanted = {4, 1, 3, 1};
		List<String> expected = Arrays.asList(all.get(1), all.get(1), all.get(3), all.get(4));
		// Positions come back in ascending order with duplicates kept, so {4,1,3,1} yields rows 1,
		// 1, 3, 4.
		assertEquals(expected, rows(store.instancesAt(wanted)));
		assertEquals(expected, rows(store.new FixedIdsIteratorDbg(wanted)));
		assertEquals(Arrays.asList(all.get(1), all.get(3), all.get(4)), rows(store.new FixedIdsIteratorSeq(new int[]{3, 1, 4})));
		assertEquals("b0|4.0|Lxxxx3", row(store.instanceAt(3)));
		assertEquals(all, rows(store.getMatchingInstances(null)));
		// A condition string must throw NotImplementedException; assertTrue(false) fails the test
		// if the call returns.
		try {
			store.getMatchingInstances("x > 1");
			assertTrue(false);
		} catch (NotImplementedException e) {
		}
	}

	@Test
	public void labeledRowsAndSettings() throws Exception {
		write("d.txt", "1", "2", "3", "4", "5", "6");
		write("s.schema", "x 1 0 0 0");
		String config = "<FeatureStore file='d.txt' schema='s.schema' first-column-is-id='false' num-training='3' root-dir='"
				+ tmp.getRoot() + "'/>";
		// Without an id column, each row's id is its line number counted from 0, and num-training
		// marks three rows as labeled.
		TextFileFeatureStore store = new TextFileFeatureStore(xml(config), new Random(7));
		List<String> labeled = rows(store.labeledData(new Random(1)));
		assertEquals(3, labeled.size());
		// A second store seeded with 7 yields the same rows, though labeledData gets null here and
		// Random(1) above.
		assertEquals(labeled, rows(new TextFileFeatureStore(xml(config), new Random(7)).labeledData(null)));
		for (String r : labeled) { // the id is the line number, and the value its line's
			String[] idAndValue = r.split("@")[0].split("\\|");
			assertEquals(Integer.parseInt(idAndValue[0]) + 1, Float.parseFloat(idAndValue[1]), 0);
		}
		// Built without a Random, the same config labels all six rows.
		assertEquals(6, rows(new TextFileFeatureStore(xml(config)).labeledData(null)).size());
		TextFileFeatureStore firstFour = new TextFileFeatureStore(xml(config.replace("num-training", "max-tuples")));
		assertEquals(3, firstFour.size());
		assertArrayEquals(new int[]{0, 1, 2}, firstFour.idsForTraining);
	}
}
