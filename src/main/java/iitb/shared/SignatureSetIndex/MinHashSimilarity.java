/*
 * Estimates how alike two signature sets are with MinHash. prepare turns a set into a MinHashes
 * object that holds, for each of numHashFunctions seeded hash functions, the smallest hash of any
 * element's hashCode. similarity then reports the fraction of positions where two such arrays
 * agree. Seeds are drawn once per instance from an unseeded Random, so prepared sets are
 * comparable only when the same instance made them, and scores vary from run to run.
 */
package iitb.shared.SignatureSetIndex;

import java.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class MinHashSimilarity <E>  implements SimilarityFunction<E> {
	/**
	 * Must stay the same between constructing an instance and preparing sets, because the seed
	 * arrays and each minHash array are sized from it at different times.
	 */
	public static int numHashFunctions = 100;
	private static long universeSize = Long.MAX_VALUE;
	
	private long[] seedA = null;
	private long[] seedB = null;
	private long[] seedC = null;
	
	public class MinHashes<E> implements SimilarityFunction.PreparedSignatureSet<E>{
		public long[] minHash = new long[numHashFunctions];
		
		public MinHashes(SignatureSet<E> sign){
			// Starting at Long.MAX_VALUE lets the first hash win. An empty set keeps every slot at
			// that value, so two empty sets score 1.
			Arrays.fill(minHash, Long.MAX_VALUE);
			for(int i=0; i < sign.size(); i++){
				for(int j=0; j < numHashFunctions; j++){
					long keyVal = sign.get(i).hashCode();
					minHash[j] = Math.min(minHash[j], hashFunction(keyVal, j));
				}
			}
		}

		private long hashFunction(long key, int functionId) {
			long a = seedA[functionId];
			long b = seedB[functionId];
			long c = seedC[functionId];

			// The arithmetic wraps on overflow, and masking with Long.MAX_VALUE clears the sign
			// bit so the hash is non-negative.
			long hashValue = ((a*(key>>4))+(b*key)+c)& universeSize;
			return Math.abs(hashValue);
		}
	}
	
	public MinHashSimilarity(){
		Random random = new Random();
		seedA = new long[numHashFunctions];
		seedB = new long[numHashFunctions];
		seedC = new long[numHashFunctions];
		for(int i=0; i< numHashFunctions; i++){
			seedA[i] = Math.abs(random.nextLong());
			seedB[i] = Math.abs(random.nextLong());
			seedC[i] = Math.abs(random.nextLong());
		}
	}
	
	public MinHashSimilarity(Properties properties) {
		this();
	}

	@Override
	public PreparedSignatureSet<E> prepare(SignatureSet<E> s1) {
		return new MinHashes<E>(s1);
	}

	@Override
	public float similarity(SignatureSet<E> sign1, SignatureSet<E> sign2,
			PreparedSignatureSet<E> s1, PreparedSignatureSet<E> s2) {
		return similarity(s1, s2);
	}
	
	public float similarity(PreparedSignatureSet<E> s1, PreparedSignatureSet<E> s2) {
		long[] minHash1 = ((MinHashes<E>) s1).minHash;
		long[] minHash2 = ((MinHashes<E>) s2).minHash;
		int n = 0;
		for(int i=0; i < minHash1.length; i++)
			if(minHash1[i] == minHash2[i])
				n++;
		// With 100 functions and 37 equal minima the score is 0.37; both arrays are assumed to
		// have the same length.
		return (float)n/minHash1.length;
	}
	
	@Override
	public void setDebugLvl(int i) {
		
	}

	@Override
	public float similarity(SignatureSet<E> s1, SignatureSet<E> s2) {
		PreparedSignatureSet<E> sign1 = prepare(s1);
		MinHashes<E> sign2 = (MinHashes<E>) prepare(s2);
		return similarity(sign1, sign2);
	}

	@Override
	public float similarity(E s1, E s2) {
		throw new NotImplementedException();
	}

	@Override
	public float subSequenceSimilarity(
			SignatureSet<E> s1,
			SignatureSet<E> s2,
			float[][] scores,
			float thres,
			boolean unnormalize) {
		throw new NotImplementedException();
	}

	/**
	 * The two lists share two of four distinct tokens, and the printed value changes per run
	 * because the seeds are random.
	 */
	public static void main(String[] args){
		List<String> tokens1 = new ArrayList<String>();
		tokens1.add("USA");
		tokens1.add("India");
		tokens1.add("UK");
		SignatureSet<Long> ss1 = new StringHashSetImpl(tokens1); 
		
		List<String> tokens2 = new ArrayList<String>();
		tokens2.add("India");
		tokens2.add("USA");
		tokens2.add("China");
		SignatureSet<Long> ss2 = new StringHashSetImpl(tokens2); 

		MinHashSimilarity<Long> minHash = new MinHashSimilarity<Long>();
		float simScore = minHash.similarity(ss1, ss2);
		System.out.println(simScore);

	}
}
