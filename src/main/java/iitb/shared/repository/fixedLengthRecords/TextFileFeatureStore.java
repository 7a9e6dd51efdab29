package iitb.shared.repository.fixedLengthRecords;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;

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
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void readParams(Element params) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	
	public TextFileFeatureStore(Element params) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe import it cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n");
	}

	public TextFileFeatureStore(Element params, Random rand) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe import it cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n");
	}
	
	private String fileName(String fName) {
		throw new Error("Unresolved compilation problem: \n");
	}
  
	public TextFileFeatureStore(Element params, List<Feature> flist) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe import it cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n");
	}
	
	protected void printFeatureTypes() throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	protected void printHeader() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void addFeatures(String id, FeatureValues fvals) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Instance getFeaturesGivenId(String id, FeatureValues fvals) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public IteratorWithCount getMatchingInstances(String query) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public FeatureInfo getFeatureList() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void close() throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public IteratorWithCount allInstances() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Instance instanceAt(int i) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int size() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void addFeatures(String id, int labelID, FeatureValues fvals) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public IteratorWithCount labeledData(Random rand) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public IteratorWithCount instancesAt(int[] ids) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public class FileIterator implements IteratorWithCount {
		BufferedReader cin;
		BufferedReader labelsIn;
		String line, lineLabels;
		int numSent, atFileNum;
		FeatureValuesImpl fvals;
		long currentFilePos;
		int currentLabelFilePos;
		boolean makeIndex;		
		private TLongArrayList linePositionInFile;
		private TIntArrayList labelLinePositionInFile;
		public FileIterator() throws IOException {
			throw new Error("Unresolved compilation problems: \n\tThe import it cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n");
		}

		public FileIterator(boolean makeIndex) throws IOException {
			throw new Error("Unresolved compilation problems: \n\tThe import it cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n");
		}
		
		public boolean hasNext() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public FeatureValues next() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		protected String readLine() throws IOException {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		private long getSize(String fileName) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public void remove() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public int size() {
			throw new Error("Unresolved compilation problem: \n");
		}
	
		protected void close() throws IOException {
			throw new Error("Unresolved compilation problem: \n");
		}

		public int currentPosition() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
	}
	
	public class FixedIdsIterator implements IteratorWithCount {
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
			throw new Error("Unresolved compilation problems: \n\tThe import it cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n");
		}
		private InputStream newFile(String fileName) throws FileNotFoundException {
			throw new Error("Unresolved compilation problem: \n");
		}

		public boolean hasNext() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public FeatureValues next() {
			throw new Error("Unresolved compilation problem: \n");
		}

		protected void close() throws IOException {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		private void skipTo(int line) throws IOException {
			throw new Error("Unresolved compilation problem: \n");
		}
		private long skip(InputStream is, long s, long line) throws IOException {
			throw new Error("Unresolved compilation problem: \n");
		}
		private String readLineFromByteStream(InputStream is, int charsToRead, long line) throws IOException {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public void remove() {
			throw new Error("Unresolved compilation problem: \n");
		}

		public int size() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public int currentPosition() {
			throw new Error("Unresolved compilation problem: \n");
		}		
	}

	public class FixedIdsIteratorDbg extends FileIterator implements IteratorWithCount {
		FixedIdsIteratorSeq iterSeq;
		FixedIdsIterator iterIndexed;
		public FixedIdsIteratorDbg(int linesToRead[]) throws IOException {
			throw new Error("Unresolved compilation problems: \n\tThe import it cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n");
		}
		public boolean hasNext() {
			throw new Error("Unresolved compilation problem: \n");
		}
		public FeatureValues next() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public int currentPosition() {
			throw new Error("Unresolved compilation problem: \n");
		}
	}

	public class FixedIdsIteratorSeq extends FileIterator implements IteratorWithCount {
		int[] linesToRead;
		int[] sortOrder;
		int currentLine;
		boolean useSeqScan;
		int timerId;
		
		public FixedIdsIteratorSeq(int[] linesToRead) throws IOException {
			throw new Error("Unresolved compilation problems: \n\tThe import it cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n\tBinIO cannot be resolved\n");
		}
		
		public boolean hasNext() {
			throw new Error("Unresolved compilation problem: \n");
		}
	
		public FeatureValues next() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		private void skipTo(int line) throws IOException {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public void remove() {
			throw new Error("Unresolved compilation problem: \n");
		}
		public int size() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public int currentPosition() {
			throw new Error("Unresolved compilation problem: \n");
		}			
	}
}
