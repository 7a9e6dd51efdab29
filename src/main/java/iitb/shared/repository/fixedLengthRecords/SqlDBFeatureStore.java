/*
 * Reads feature records from a SQL table over JDBC and, when writing, prints that table's create
 * statement. getMatchingInstances runs a select and wraps its ResultSet in ResultSetIterator,
 * whose next advances the cursor and refills one shared SQLFvals from the current row. hasNext
 * closes the result set once no rows remain, which also closes its statement.
 */
package iitb.shared.repository.fixedLengthRecords;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class SqlDBFeatureStore extends TextFileFeatureStore {
	Connection conn;
	String tabname;
	
	/**
	 * Walks a ResultSet whose first column is the id and whose later columns are the features in
	 * fnames order; next returns the same vals object every call, so a caller keeping a row must
	 * copy it before calling next again.
	 */
	public class ResultSetIterator implements IteratorWithCount {
		ResultSet res;
		int cnt;
		SQLFvals vals = new SQLFvals();
		class SQLFvals implements FeatureValues {
			FeatureValuesImpl row; // the current row, read from its columns as the text store reads a line
			/**
			 * Feature f comes from column f+2 (feature 0 from column 2); row is created on the
			 * first call and reused for every later row.
			 */
			void read() throws SQLException {
				String[] flds = new String[fnames.size()];
				for (int f = 0; f < flds.length; f++) {
					flds[f] = res.getString(f+2);
					if (flds[f] == null) flds[f] = ""; // a NULL is a missing value
				}
				if (row == null) row = new FeatureValuesImpl(fnames);
				row.readFromStringArray(flds, 0);
			}
			public String getId() {
				try {
					return res.getString(1);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return "";
			}
			
			public int numFeatures() {
				return fnames.size();
			}
			public void print(int f, PrintStream out) {
				throw new NotImplementedException();				
			}
			public void readFromStringArray(String[] flds, int k) {
				throw new NotImplementedException();				
			}
			public void set(int i, boolean b) {
				throw new NotImplementedException();				
			}
			public void set(int i, int v) {
				throw new NotImplementedException();				
			}
			public void set(int fno, byte v) {
				throw new NotImplementedException();				
			}
			public void set(int i, char c) {
				throw new NotImplementedException();				
			}
			public void set(int i, float f) {
				throw new NotImplementedException();				
			}
			public void set(int i, String d) {
				throw new NotImplementedException();				
			}
			public void setId(String id) {
				throw new NotImplementedException();				
			}
			/**
			 * Reads the raw column text instead of the parsed row, so a SQL NULL comes back as
			 * null here, not as a missing value.
			 */
			public String toString(int f) {
				try {
					return res.getString(f+2);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return "";
			}
			public float accuracy() {
				throw new NotImplementedException();
			}
			public boolean isNumeric(int i) {
				throw new NotImplementedException();				
			}
			public float value(int f) {
				throw new NotImplementedException();				
			}
			public void copy(Object src) {
				throw new NotImplementedException();				
			}
			public Object clone() throws CloneNotSupportedException {
				throw new NotImplementedException();				
			}
			/**
			 * These delegate to row, so they reflect the row read by the latest next and need next
			 * to have been called at least once.
			 */
			public float floatValue(int i) {
				return row.floatValue(i);
			}
			public boolean isMissing(int f) {
				return row.isMissing(f);
			}
			public float instanceWeight() {
				return row.instanceWeight();
			}
			public int nextNonEmpty(int f) {
				return row.nextNonEmpty(f);
			}
			public int nonEmptyEntryAt(int nonEmptyPos, float[] val,
					int featureNumm) {
				return row.nonEmptyEntryAt(nonEmptyPos, val, featureNumm);
			}
			public int trueClass() {
				return row.trueClass();
			}			
		}
		public ResultSetIterator(ResultSet result) {
			res = result;
		}
		@Override
		public boolean hasNext() {
			try {
				boolean more = !res.isClosed() && res.isLast() == false && (res.isBeforeFirst() || res.getRow() > 0); // an empty result is never last
				if (!more) res.close(); // and with it its statement
				return more;
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		public FeatureValues next() {
			try {
				// A cursor with no further row raises NoSuchElementException; SQL failures are
				// rethrown unchecked because next cannot declare them.
				if (!res.next()) throw new NoSuchElementException();
				vals.read();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			return vals;
		}
		@Override
		public void remove() {
			throw new NotImplementedException();
		}
		@Override
		public int size() {
			return 0;
		}
		@Override
		public int currentPosition() {
			return 0;
		}
	}
	public SqlDBFeatureStore(Element params) throws Exception {
		super(params);
		// Only this reading constructor opens a connection and reads the table name; the other
		// leaves conn null, which close allows for.
		conn = getConn(params.getAttribute("db-url"), params.getAttribute("user"), 
				params.getAttribute("password"));
		tabname = params.getAttribute("table-name");
	}
	
	public SqlDBFeatureStore(Element params, List<Feature> fnames) throws IOException {
		super(params, fnames);
	}
	
	@Override
	protected void printHeader() {
		// Prints to standard output an id key column, then one column per feature in fnames order,
		// the order read expects from column 2 on.
		System.out.println("create table " + params.getAttribute("table-name") + "(id varchar(200) primary key");
		for(int i = 0; i < fnames.size(); i++) {
			System.out.println(", " + fnames.get(i).getName() + " " + fnames.get(i).getTypeSql());
		}
		System.out.println(");");
	}
	
	public Instance getFeaturesGivenId(String id, FeatureValues fvals) {
		throw new NotImplementedException();		
	}

	public IteratorWithCount getMatchingInstances(String query) throws Exception {
		Statement select = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// The statement closes itself once its result set is closed, which hasNext does after the
		// last row.
		select.closeOnCompletion();
		// A non-null query becomes the where clause, e.g. "x > 3" gives select * from T where x >
		// 3; null selects every row.
		ResultSet result = select.executeQuery("select * from " + tabname + (query==null? "" : " where " + query));
		return new ResultSetIterator(result);
	}

	public static Connection getConn(String url, String user, String pass) throws Exception {
		String driverStr = "org.postgresql.Driver";
		Class.forName(driverStr).newInstance();
		return DriverManager.getConnection(url, user, pass);
	}

	public static void main(String[] args) throws Exception {
		getConn("", "demo_user", "PASSWORD_PLACEHOLDER");
	}
	@Override
	public void close() {
		if(conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		try {
			super.close(); // a writing store writes its schema and closes its data file
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
