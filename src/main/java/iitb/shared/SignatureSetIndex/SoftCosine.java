/*
 * Cosine variant whose token similarity is 1 for equal tokens. Otherwise it is the inner
 * function's score if that exceeds thres, else 0, so near-misses count and weak ones drop out. The
 * default constructor pairs Jaro-Winkler with 0.9.
 */
package iitb.shared.SignatureSetIndex;

import iitb.shared.ArrayAsList;

import java.util.BitSet;

public class SoftCosine<E> extends Cosine<E> {
    float thres;
    
    public SoftCosine(SimilarityFunction<E> inner, float thres) {
        this.inner = inner;
        this.thres = thres;
    }
    public SoftCosine() {
        this(new JaroWinkler(), 0.9f);
    }
    
    public float similarity(E s1, E s2) {
        if (s1.equals(s2)) return 1;
        float f = inner.similarity(s1, s2);
        // With thres 0.9, an inner score of 0.93 is kept and 0.85 becomes 0; a score exactly at
        // thres also becomes 0.
        return f>thres?f:0;
    }

    public static void main(String[] args) {
        SignatureSet<String> s1=new SignatureSetTransform(new ArrayAsList<String>(
                new String("' You only liv twice '").split(" ")));
        SignatureSet<String> s2=new SignatureSetTransform(new ArrayAsList<String>(
                new String("xxxxxx You only live twice (").split(" ")));
        Cosine<String> softCosine = new OrderSensitiveSoftCosine();
        // The scores matrix is m by m, where m is the size of s2, here six tokens.
        float[][] scores = new float[s2.size()][s2.size()];
        softCosine.subSequenceSimilarity(s1, s2, scores, 0.9f, false);
        System.out.println(scores[0][s2.size()-1] + " " + scores[0][s2.size()-2]);
        
        Cosine cosine = new Cosine();
        BitSet unMatched = new BitSet();
        System.out.println("Cosine " + cosine.similarity(s1, s2, unMatched) +  
                " unMatched tokens " + unMatched +
                " soft-cosine " + softCosine.similarity(s1, s2, unMatched) +  
                " unMatched tokens " + unMatched);
    }
}
