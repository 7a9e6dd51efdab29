/*
 * Loads rows written by SqlDBFeatureStore into a PostgreSQL table and reads them back. The writer
 * prints the table's DDL to standard output and writes the rows to data.txt in the temp folder;
 * the test then creates the table and loads the file with COPY. A second store built from the same
 * config queries the table, and a TextFileFeatureStore over the file serves as a reference.
 */
package iitb.shared.repository.fixedLengthRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import iitb.shared.XMLConfigs;
import iitb.shared.repository.fixedLengthRecords.FeatureStore.IteratorWithCount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.w3c.dom.Element;

public class SqlDBFeatureStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Drains the iterator, joining each row as id:v0,v1,v2,v3 with spaces between rows.
	 */
	static String rows(IteratorWithCount iter) {
		String s = "";
		while (iter.hasNext()) {
			Instance inst = iter.next();
			s += inst.getId() + ":" + inst.toString(0) + "," + inst.toString(1) + "," + inst.toString(2) + "," + inst.toString(3) + " ";
		}
		return s.trim();
	}

	@Test
	public void rowsOfATable() throws Exception {
		Element params = XMLConfigs.load(new InputStreamReader(getClass().getResourceAsStream("/sqlstore.xml")));
		params.setAttribute("root-dir", tmp.getRoot().getPath());
		List<Feature> features = Arrays.asList(new Feature(0, "x", Feature.NUMBER), new Feature(1, "ok", Feature.BOOLEAN),
				new Feature(2, "city", Feature.STRING), new Feature(3, "color 6 0 0 0 3 red,green,blue,"));
		// The writer's constructor prints the DDL; stdout is captured and restored in finally, so
		// a failing constructor leaves System.out as it was.
		PrintStream stdout = System.out;
		ByteArrayOutputStream ddl = new ByteArrayOutputStream();
		System.setOut(new PrintStream(ddl));
		SqlDBFeatureStore writer;
		try {
			writer = new SqlDBFeatureStore(params, features);
		} finally {
			System.setOut(stdout);
		}
		FeatureValuesImpl fv = new FeatureValuesImpl(features);
		for (String r : new String[]{"r1 2 1 Pune 1", "r2 4 0 Agra 0", "r3 6 1 Goa 2"}) {
			String[] flds = r.split(" ");
			fv.readFromStringArray(flds, 1);
			writer.addFeatures(flds[0], fv);
		}
		writer.close();

		try (Connection conn = SqlDBFeatureStore.getConn(params.getAttribute("db-url"), params.getAttribute("user"),
				params.getAttribute("password"))) {
			// Dropping the table first lets the test run again against the same database.
			conn.createStatement().execute("drop table if exists iitb_features");
			conn.createStatement().execute(ddl.toString());
			new CopyManager((BaseConnection) conn).copyIn("copy iitb_features from stdin",
					new FileReader(new File(tmp.getRoot(), "data.txt")));
		}

		// The text store is opened while the config still names the file; removing that attribute
		// makes the next store read from the table.
		TextFileFeatureStore text = new TextFileFeatureStore(params);
		params.removeAttribute("file");
		SqlDBFeatureStore store = new SqlDBFeatureStore(params);
		assertEquals(4, store.getFeatureList().numFeatures());
		assertEquals("r1:2,1,Pune,1 r2:4,0,Agra,0 r3:6,1,Goa,2", rows(store.getMatchingInstances(null)));
		// The argument is a SQL condition that can carry its own ordering: x > 3 keeps r2 and r3,
		// and desc puts r3 first.
		assertEquals("r3:6,1,Goa,2 r2:4,0,Agra,0", rows(store.getMatchingInstances("x > 3 order by x desc")));
		IteratorWithCount fromTable = store.getMatchingInstances(null);
		for (int i = 0; i < 3; i++)
			assertEquals(text.instanceAt(i).floatValue(0), fromTable.next().floatValue(0), 0);
		// the features of a row as the text store lists them, each printed as the column's text
		assertEquals("r3  0:1.2247449 1:1 3:blue", InstanceMethods.toString(text.instanceAt(2)));
		// Here x prints as the raw 6, while the text store prints 1.2247449 for the same row.
		assertEquals("r3  0:6 1:1 3:2", InstanceMethods.toString(store.getMatchingInstances("id = 'r3'").next()));
		IteratorWithCount none = store.getMatchingInstances("city = 'Delhi'");
		// Calling hasNext twice on an empty result must stay false.
		assertFalse(none.hasNext());
		assertFalse(none.hasNext());
		store.close();
	}
}
