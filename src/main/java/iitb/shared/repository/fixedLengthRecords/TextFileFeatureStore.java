package iitb.shared.repository.fixedLengthRecords;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;

import iitb.shared.Utils;
import iitb.shared.XMLConfigs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

import org.w3c.dom.Element;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Tab-separated lines across one or more files, numbered as one sequence; an optional labels file
 * holds one line per data line across all files.
 */
public class TextFileFeatureStore implements UnifiedFeatureStore {
	protected PrintStream out;
	protected FeatureList fnames; // TODO: Make this final
	protected Element params; // TODO: Make this final	
	String[] fileNames;
	String schemaFile;
	String predictedLabelsFile;
	int maxTuplesToRead;
	int fileSize;
	int[] idsForTraining;
	boolean firstColumnIsId;
	int[] numLinesPerFile;
	long[] linePositionInFileArr;
	int[] labelLinePositionInFileArr;
	private String rootDir;
	

	protected void makeInstance(String name, String desc, int type, FeatureValuesImpl fvals) {
		// tab-separated fields: the id (when the first column is one), then one field per feature
		String flds[] = (desc == null ? name : name + "\t" + desc).split("\t", -1);
		if (firstColumnIsId) fvals.setId(flds[0]);
		fvals.readFromStringArray(flds, firstColumnIsId ? 1 : 0);
	}
	
	private void readParams(Element params) {
		this.params = params;
		String files = params.getAttribute("file").trim();
		// A blank "file" attribute gives no files; names are separated by whitespace or commas.
		fileNames = (files.length() == 0) ? new String[0] : files.split("[\\s,]+");
		schemaFile = params.getAttribute("schema");
		rootDir = params.getAttribute("root-dir");
		predictedLabelsFile = params.getAttribute("predicted-labels");
		String maxTuples = params.getAttribute("max-tuples");
		// Without max-tuples there is no limit on the lines read.
		maxTuplesToRead = (maxTuples.length() == 0) ? Integer.MAX_VALUE : Integer.parseInt(maxTuples);
		firstColumnIsId = XMLConfigs.getElementAttributeBoolean(params, "first-column-is-id", true);
	}
	
	
	public TextFileFeatureStore(Element params) throws Exception {
		this(params, (Random) null);
	}

	public TextFileFeatureStore(Element params, Random rand) throws Exception {
		readParams(params);
		fnames = new FeatureList();
		if (schemaFile.length() > 0) {
			BufferedReader in = new BufferedReader(new FileReader(fileName(schemaFile)));
			for (String line; (line = in.readLine()) != null; )
				if (line.trim().length() > 0) fnames.add(new Feature(fnames.size(), line.trim()));
			in.close();
		}
		// one pass over the lines, recording where each starts; no instance is made
		FileIterator iter = new FileIterator(true);
		while (iter.readLine() != null);
		iter.close();
		// The line count stops at max-tuples.
		fileSize = iter.numSent;
		linePositionInFileArr = iter.linePositionInFile.toArray();
		labelLinePositionInFileArr = iter.labelLinePositionInFile.toArray();
		idsForTraining = new int[fileSize];
		for (int i = 0; i < fileSize; i++) idsForTraining[i] = i;
		String numTraining = params.getAttribute("num-training");
		// Without a Random or num-training, every line is used for training, in file order.
		if (rand != null && numTraining.length() > 0) {
			int n = Math.min(Integer.parseInt(numTraining), fileSize);
			for (int i = 0; i < n; i++) { // the first n of a random permutation of the lines
				// j is drawn from [i, fileSize), a partial Fisher-Yates shuffle; with fileSize 5
				// and n 2 it picks two distinct lines.
				int j = i + rand.nextInt(fileSize - i), tmp = idsForTraining[i];
				idsForTraining[i] = idsForTraining[j];
				idsForTraining[j] = tmp;
			}
			idsForTraining = Arrays.copyOf(idsForTraining, n);
		}
	}
	
	private String fileName(String fName) {
		// Relative names resolve under root-dir; absolute names are used as given.
		return (rootDir.length() == 0 || new File(fName).isAbsolute()) ? fName : new File(rootDir, fName).getPath();
	}
  
	/**
	 * Writes to the first file named, so at least one is needed; no index is built and size()
	 * stays 0.
	 */
	public TextFileFeatureStore(Element params, List<Feature> flist) throws IOException {
		readParams(params);
		fnames = new FeatureList(flist);
		out = new PrintStream(new FileOutputStream(fileName(fileNames[0])));
		printHeader();
	}
	
	protected void printFeatureTypes() throws IOException {
		PrintStream schema = new PrintStream(new FileOutputStream(fileName(schemaFile)));
		for (Feature f : fnames) schema.println(f);
		schema.close();
	}
	
	protected void printHeader() {
		// the text format has no header line
	}

	public void addFeatures(String id, FeatureValues fvals) {
		if (firstColumnIsId) out.print(id);
		for (int i = 0; i < fnames.size(); i++) {
			// The tab is written before a missing value is skipped, so later columns keep their
			// place.
			if (firstColumnIsId || i > 0) out.print("\t");
			Feature f = fnames.get(i);
			if (fvals.isMissing(i)) continue;
			// Each written value widens the feature's bounds, and the schema is written only at
			// close.
			if (f.isNumeric()) f.setBounds(fvals.floatValue(i));
			if (f.getTypeId() == Feature.NOMINAL) out.print((int) fvals.floatValue(i));
			else fvals.print(i, out);
		}
		out.println();
	}

	/**
	 * Scans from the first line and returns null when no line has the id; a FeatureValuesImpl
	 * argument is refilled and returned.
	 */
	public Instance getFeaturesGivenId(String id, FeatureValues fvals) {
		try {
			FileIterator iter = new FileIterator();
			if (fvals instanceof FeatureValuesImpl) iter.fvals = (FeatureValuesImpl) fvals;
			Instance found = null;
			while (found == null && iter.hasNext()) {
				FeatureValues row = iter.next();
				if (id.equals(row.getId())) found = row;
			}
			iter.close();
			return found;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public IteratorWithCount getMatchingInstances(String query) throws Exception {
		if (query == null) return allInstances();
		throw new NotImplementedException(); // a text file has no query language
	}

	public FeatureInfo getFeatureList() {
		return fnames;
	}

	public void close() throws IOException {
		if (out == null) return; // reading holds nothing open
		if (schemaFile.length() > 0) printFeatureTypes();
		out.close();
	}

	public IteratorWithCount allInstances() throws Exception {
		return new FileIterator();
	}

	public Instance instanceAt(int i) {
		try {
			FixedIdsIterator iter = new FixedIdsIterator(new int[]{i});
			Instance inst = iter.next();
			iter.close();
			return inst;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int size() {
		return fileSize;
	}

	public void addFeatures(String id, int labelID, FeatureValues fvals) {
		addFeatures(id, fvals);
	}

	/**
	 * rand is unused; the training sample was fixed when the store was built.
	 */
	public IteratorWithCount labeledData(Random rand) throws Exception {
		return instancesAt(idsForTraining);
	}

	public IteratorWithCount instancesAt(int[] ids) throws Exception {
		return new FixedIdsIterator(ids);
	}

	public static void main(String[] args) throws Exception {
		FeatureStore store = (FeatureStore) Utils.makeClass(XMLConfigs.load(new FileReader(args[0])), "FeatureStore");
		for (IteratorWithCount iter = store.allInstances(); iter.hasNext(); )
			System.out.println(InstanceMethods.toString(iter.next()));
	}
	
	// fills fvals (made on first use, when a subclass's features are there) from a line; the id is the line number unless the line gives one
	private FeatureValuesImpl instance(FeatureValuesImpl fvals, String line, String lineLabels, int lineNumber) {
		if (fvals == null) fvals = new FeatureValuesImpl(fnames);
		// This line number stands as the id unless the first column replaces it.
		fvals.setId(String.valueOf(lineNumber));
		makeInstance(line, lineLabels, lineNumber, fvals);
		return fvals;
	}

	// the bytes that end a line of the file: 2 where its first line ends in \r\n, else 1
	private int lineEndBytes(String fName) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(fileName(fName)));
		int prev = -1;
		for (int b; (b = is.read()) != -1 && b != '\n'; prev = b);
		is.close();
		return prev == '\r' ? 2 : 1;
	}

	// the file holding line number line
	private int fileOf(int line) {
		int f = 0;
		for (int end = numLinesPerFile[0]; line >= end; end += numLinesPerFile[++f]);
		return f;
	}

	/**
	 * Reads all files as one stream. With makeIndex it records each line's byte offset and refills
	 * the store's numLinesPerFile.
	 */
	public class FileIterator implements IteratorWithCount {
		BufferedReader cin;
		BufferedReader labelsIn;
		String line, lineLabels;
		int numSent, atFileNum;
		FeatureValuesImpl fvals;
		long currentFilePos;
		int currentLabelFilePos;
		int lineEnd, labelLineEnd; // the bytes that end a line of the data file and of the labels file
		boolean makeIndex;		
		private TLongArrayList linePositionInFile;
		private TIntArrayList labelLinePositionInFile;
		public FileIterator() throws IOException {
			this(false);
		}

		public FileIterator(boolean makeIndex) throws IOException {
			this.makeIndex = makeIndex;
			atFileNum = -1;
			if (makeIndex) {
				linePositionInFile = new TLongArrayList();
				labelLinePositionInFile = new TIntArrayList();
				numLinesPerFile = new int[fileNames.length];
			}
		}
		
		public boolean hasNext() {
			try {
				// Reads one line ahead and holds it, so repeated hasNext() calls do not skip
				// lines.
				if (line == null) line = readLine();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return line != null;
		}

		public FeatureValues next() {
			if (line == null && !hasNext()) throw new NoSuchElementException();
			// numSent already counts the held line, so its number is numSent-1.
			fvals = instance(fvals, line, lineLabels, numSent-1);
			line = null;
			return fvals;
		}
		
		// reads the next line of the data files, and its line in the labels file
		protected String readLine() throws IOException {
			String l = null;
			// Opens the next file while the current one is used up, stopping at max-tuples. The
			// labels file opens once, with the first data file, and runs across all of them.
			while (numSent < maxTuplesToRead && (cin == null || (l = cin.readLine()) == null) && atFileNum+1 < fileNames.length) {
				if (cin != null) cin.close();
				cin = new BufferedReader(new FileReader(fileName(fileNames[++atFileNum])));
				currentFilePos = 0;
				if (makeIndex) lineEnd = lineEndBytes(fileNames[atFileNum]); // only the index uses the offsets
				if (atFileNum == 0 && predictedLabelsFile.length() > 0) {
					labelsIn = new BufferedReader(new FileReader(fileName(predictedLabelsFile)));
					if (makeIndex) labelLineEnd = lineEndBytes(predictedLabelsFile);
				}
			}
			if (l == null) {
				close(); // the last line, or the last of max-tuples, is read
				return null;
			}
			lineLabels = (labelsIn == null) ? null : labelsIn.readLine();
			if (makeIndex) {
				// Data offsets restart at 0 in each file, while label offsets keep running through
				// the single labels file.
				linePositionInFile.add(currentFilePos);
				labelLinePositionInFile.add(currentLabelFilePos);
				numLinesPerFile[atFileNum]++;
			}
			// The byte length uses the default charset, the one FileReader decodes with, plus the
			// line end: "ab\tc" ending in \r\n advances by 6.
			currentFilePos += l.getBytes().length + lineEnd;
			if (lineLabels != null) currentLabelFilePos += lineLabels.getBytes().length + labelLineEnd;
			numSent++;
			return l;
		}
		
		private long getSize(String fileName) {
			return new File(fileName(fileName)).length();
		}
		
		public void remove() {
			throw new NotImplementedException();
		}

		public int size() {
			return fileSize;
		}
	
		protected void close() throws IOException {
			if (cin != null) cin.close();
			if (labelsIn != null) labelsIn.close();
			cin = labelsIn = null;
		}

		public int currentPosition() {
			// The number of the last line returned, not counting a line held by hasNext().
			return numSent - 1 - (line != null ? 1 : 0);
		}
		
	}
	
	/**
	 * Seeks to the requested lines through the byte index. Lines come back in ascending order, not
	 * the order asked, and a repeated line is read again.
	 */
	public class FixedIdsIterator implements IteratorWithCount {
		/**
		 * A line longer than this many bytes fails with an IOException.
		 */
		private static final int MaxLineLength = 5000;
		InputStream cinIS;
		InputStream labelsInIS;
		int[] linesToRead;
		int[] sortOrder;
		int currentLine;
		boolean useSeqScan;
		int timerId;
		String line, lineLabels;
		int numSent, atFileNum;
		FeatureValuesImpl fvals;
		
		public FixedIdsIterator(int[] linesToRead) throws IOException {
			this.linesToRead = linesToRead;
			sortOrder = linesToRead.clone(); // the lines are read in ascending order
			Arrays.sort(sortOrder);
			atFileNum = -1;
			if (predictedLabelsFile.length() > 0) labelsInIS = newFile(predictedLabelsFile);
		}
		private InputStream newFile(String fileName) throws FileNotFoundException {
			return new BufferedInputStream(new FileInputStream(fileName(fileName)));
		}

		public boolean hasNext() {
			return numSent < sortOrder.length;
		}

		public FeatureValues next() {
			if (!hasNext()) throw new NoSuchElementException();
			int l = sortOrder[numSent++];
			try {
				skipTo(l);
				line = readLineFromByteStream(cinIS, MaxLineLength, l);
				lineLabels = (labelsInIS == null) ? null : readLineFromByteStream(labelsInIS, MaxLineLength, l);
				if (!hasNext()) close(); // the last line is read
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			currentLine = l+1;
			return fvals = instance(fvals, line, lineLabels, l);
		}

		protected void close() throws IOException {
			if (cinIS != null) cinIS.close();
			if (labelsInIS != null) labelsInIS.close();
		}
		
		// positions the streams at the start of the given line; currentLine is the line they are at
		private void skipTo(int line) throws IOException {
			if (line < 0 || line >= fileSize) throw new IOException("No line " + line + " in " + fileSize + " lines");
			int file = fileOf(line);
			// A change of file or a backward move, including a repeated line, reopens the file; a
			// forward move in the same file skips the difference in offsets.
			if (file != atFileNum || line < currentLine) {
				if (cinIS != null) cinIS.close();
				cinIS = newFile(fileNames[file]);
				atFileNum = file;
				// Offsets are counted from the start of their own file, so a fresh stream skips
				// the whole offset.
				skip(cinIS, linePositionInFileArr[line], line);
			} else
				skip(cinIS, linePositionInFileArr[line] - linePositionInFileArr[currentLine], line);
			if (labelsInIS != null) {
				// There is one labels file with running offsets, so only a backward move reopens
				// it.
				if (line < currentLine) {
					labelsInIS.close();
					labelsInIS = newFile(predictedLabelsFile);
					skip(labelsInIS, labelLinePositionInFileArr[line], line);
				} else
					skip(labelsInIS, labelLinePositionInFileArr[line] - labelLinePositionInFileArr[currentLine], line);
			}
			currentLine = line;
		}
		/**
		 * InputStream.skip may skip fewer bytes than asked, so it is repeated; a skip of 0 means
		 * the end came first.
		 */
		private long skip(InputStream is, long s, long line) throws IOException {
			for (long left = s; left > 0; ) {
				long n = is.skip(left);
				if (n <= 0) throw new IOException("Cannot skip to line " + line);
				left -= n;
			}
			return s;
		}
		private String readLineFromByteStream(InputStream is, int charsToRead, long line) throws IOException {
			byte[] buf = new byte[charsToRead];
			int n = 0;
			for (int b; (b = is.read()) != -1 && b != '\n'; ) {
				if (n == charsToRead) throw new IOException("Line " + line + " is longer than " + charsToRead + " bytes");
				buf[n++] = (byte) b;
			}
			return new String(buf, 0, n > 0 && buf[n-1] == '\r' ? n-1 : n); // a \r\n line end
		}
		
		public void remove() {
			throw new NotImplementedException();
		}

		public int size() {
			return linesToRead.length;
		}
		
		public int currentPosition() {
			return sortOrder[numSent-1];
		}		
	}

	/**
	 * Reads each line both through the index and in sequence, and throws when the line number or
	 * the values differ.
	 */
	public class FixedIdsIteratorDbg extends FileIterator implements IteratorWithCount {
		FixedIdsIteratorSeq iterSeq;
		FixedIdsIterator iterIndexed;
		public FixedIdsIteratorDbg(int linesToRead[]) throws IOException {
			iterSeq = new FixedIdsIteratorSeq(linesToRead);
			iterIndexed = new FixedIdsIterator(linesToRead);
		}
		public boolean hasNext() {
			return iterIndexed.hasNext();
		}
		public FeatureValues next() {
			FeatureValues seq = iterSeq.next(), indexed = iterIndexed.next();
			if (iterSeq.currentPosition() != iterIndexed.currentPosition() || !InstanceMethods.equals(seq, indexed))
				throw new IllegalStateException("Line " + iterIndexed.currentPosition() + " read through the index: "
						+ indexed + ", read in sequence: " + seq);
			return indexed;
		}
		
		public int currentPosition() {
			return iterIndexed.currentPosition();
		}
	}

	/**
	 * Reaches the requested lines by reading forward through every line, with no index.
	 */
	public class FixedIdsIteratorSeq extends FileIterator implements IteratorWithCount {
		int[] linesToRead;
		int[] sortOrder;
		int currentLine;
		boolean useSeqScan;
		int timerId;
		
		public FixedIdsIteratorSeq(int[] linesToRead) throws IOException {
			this.linesToRead = linesToRead;
			sortOrder = linesToRead.clone(); // the lines are read in ascending order
			Arrays.sort(sortOrder);
		}
		
		public boolean hasNext() {
			return currentLine < sortOrder.length;
		}
	
		public FeatureValues next() {
			if (!hasNext()) throw new NoSuchElementException();
			// A repeated line is returned from the values already read, with no read.
			if (currentLine > 0 && sortOrder[currentLine] == sortOrder[currentLine-1]) { // a line asked for again
				currentLine++;
				return fvals;
			}
			try {
				skipTo(sortOrder[currentLine++]);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// skipTo leaves the wanted line held, and super.next() numbers it numSent-1, which is
			// that line.
			return super.next();
		}
		
		/**
		 * Reads until the wanted line is the last one read.
		 */
		private void skipTo(int line) throws IOException {
			while (numSent <= line && (this.line = readLine()) != null);
		}
		
		public void remove() {
			throw new NotImplementedException();
		}
		public int size() {
			return linesToRead.length;
		}
		
		public int currentPosition() {
			return sortOrder[currentLine-1];
		}			
	}
}
