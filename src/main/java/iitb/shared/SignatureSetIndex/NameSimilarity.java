/*
 * Scores how well two names match, first token against token and then over whole token sequences.
 * The token score is 1 for identical tokens, 0.95 when one is a prefix or one-letter abbreviation
 * of the other, 0 when first letters differ, and otherwise the SoftCosine score from its default
 * Jaro-Winkler inner function. The set score first matches tokens exactly, then pairs each
 * leftover token greedily with its best unused partner. calcScore turns the weighted overlap into
 * a value of at least 0.5 or at most 0.4.
 */
package iitb.shared.SignatureSetIndex;

import gnu.trove.map.hash.TObjectIntHashMap;

import iitb.shared.ArrayUtils;

import java.util.Arrays;
import java.util.BitSet;

public class NameSimilarity<E>  extends SoftCosine<E> {
    
    static float MatchThreshold = 0.9f;
    
    static float AbbrMatchScore = 0.95f; // match of abbreviation vs. full name
    
    public NameSimilarity() {
    }
    
    public float similarity(E s1, E s2) {
        String str1 = ((String)s1).trim();
        String str2 = ((String)s2).trim();
        // Both strings must be non-empty after trimming, since charAt(0) is read in either branch.
        if(str1.length() > 1 && str2.length() > 1) { // if both are not abbreviations
            if(str1.charAt(0) != str2.charAt(0)) return 0;
            if(str1.equals(str2)) return 1; // the same name, not an abbreviation of it
            int commPrefix = commonPrefix(str1, str2);
            // if abbreviated names match
            if (commPrefix >= Math.min(str1.length(), str2.length())) return AbbrMatchScore;
            return super.similarity(s1, s2);
        }
        else { // at least one of them is an abbreviation
            // "J" against "John" gives 0.95, and so does "J" against "J", because this branch
            // never returns 1.
            if(str1.charAt(0) == str2.charAt(0))
                return AbbrMatchScore;
            else return 0;
        }
    }
    
    /**
     * Tokens not starting with a letter, such as "2" or "-", weigh 0.05, so they barely move the
     * score.
     */
    protected float weight(SignatureSet<E> ss, int i) {
        String sign = ((String) ss.get(i));
        sign = sign.trim();
        if (!Character.isLetter(sign.charAt(0))) 
            return 0.05f;
        return 1;
    }
    
    private int commonPrefix(String s1, String s2)
    {
        int i = 0;
        for (
             int minLength = Math.min(s1.length(), s2.length());
             i < minLength && s1.charAt(i) == s2.charAt(i); 
             i++
             )
        {
            ;
        }
        return i;
    }
    
    protected boolean pruned(E s) {
        if(s.equals(".") || s.equals(",")) return true;
        else return false;
    }
    
    public float similarity(SignatureSet<E> sign1, SignatureSet<E> sign2) {
        if (sign1.size() == 0 || sign2.size() == 0) return 0;
        
        // Two single-token names get no abbreviation or fuzzy credit here: only exact equality
        // scores 1.
        if(sign1.size() == 1 && sign2.size() == 1)
            return sign1.get(0).equals(sign2.get(0)) ? 1 : 0;

        // calculate normalization sums..
        float norm12 = 0;
        float s1=0, s2=0, n12 = 0;
        float numW1=0, numW2=0, numW12 = 0;
        
        // find normterms for sign1
        TObjectIntHashMap map = new TObjectIntHashMap();
        for (int i=0; i<sign1.size(); ++i) {                    
            E sign = sign1.get(i);
            if (map.containsKey(sign))
                map.adjustValue(sign, 1);
            else
                map.put(sign, 1);
            s1 += weight(sign1, i);
            // numW counts whole words, meaning tokens longer than one character; abbreviations are
            // left out.
            if(sign.toString().length() > 1)    numW1++;
        }
        BitSet remaining = new BitSet();
        // sum weights of sign2 and match its terms exactly against sign1
        for (int i=0; i<sign2.size(); ++i) {                    
            E sign = sign2.get(i);
            float wt = weight(sign2, i);
            s2 += wt;
            if(sign.toString().length() > 1)    numW2++;
            
            // Each exact match uses up one copy of the sign1 token, so a token repeated in sign2
            // matches only as many times as it occurs in sign1.
            if (map.containsKey(sign) && map.get(sign) > 0) {
                norm12 += wt*wt;
                map.adjustValue(sign, -1);
                n12 += wt;
                if(sign.toString().length() > 1)
                    numW12++;
            } else
                remaining.set(i);
        }
        
        // find best score for all unmatched sign2  
        for (int i=0; i<sign2.size(); ++i) {                    
            if (!remaining.get(i)) continue;
            E sign = sign2.get(i);
            E match = null;
            float maxSim = 0;
            for (int j=0; j<sign1.size(); ++j) {      
                E s = sign1.get(j);
                // Tokens already used up are skipped. Every sign1 token was put in the map above,
                // so no lookup misses.
                if (map.get(s) <= 0) continue;
                float sim = similarity(s, sign);
                if (sim > maxSim) {
                    maxSim = sim;
                    match = s;
                }
            }
            // On ties the first best candidate is kept, since only a strictly larger score
            // replaces it.
            if (match != null) {
                map.adjustValue(match, -1);
                n12 += maxSim*weight(sign2, i);
                if(sign.toString().length() > 1 && match.toString().length() > 1)
                    numW12 += maxSim;
            }
        }
        
        // Tracing main, "Albert I" against "Albert II": Albert matches exactly (n12 1, numW12 1),
        // then "II" pairs with "I" at 0.95. That gives n12 1.95 and s1 = s2 = 2. Since 1.95 ≥ 1.8
        // and 1 ≥ 0.9, the result is 0.5 + (1.95/2.05)/2 ≈ 0.976.
        return calcScore(n12, s1, s2, numW12, numW1 + numW2 > 0);
    } 
    
    // scores above 0.5 when the overlap passes the match threshold, below 0.4 otherwise
    float calcScore(float n12, float s1, float s2, float numW12, boolean wordsPresent) {
        // Either side with no weight scores 0; otherwise n12/(s1 + s2 - n12) is a weighted Jaccard
        // ratio.
        if(s1 < Float.MIN_VALUE || s2 < Float.MIN_VALUE)  return 0;
        if(n12 < MatchThreshold*Math.min(s1, s2) || (wordsPresent && numW12 < MatchThreshold))    
            return 0.4f*n12/(s1 + s2 - n12);
        else
            return 0.5f + (n12/(s1 + s2 - n12))/2;
    }
    
    public static void main(String args[]) {
        SignatureSetImpl<String> sign1 = new SignatureSetImpl(Arrays.asList(new String("Albert I").split(" ")));
        SignatureSetImpl<String> sign2 = new SignatureSetImpl(Arrays.asList(new String("Albert II").split(" ")));
        NameSimilarity<String> sim = new NameSimilarity<String>();
        System.out.println(sim.similarity(sign1, sign2) + " " + sim.similarity(sign2, sign2));
    }

    class NSScoreAccum extends Cosine<E>.ScoreAccum {
        float numW12 = 0;
        boolean wordsPresent = true;            // first string assumed not null
        
        /**Calculate value of denom1 given array of weights*/
        void calcDenom1(float[] wts1) {
            denom1 = ArrayUtils.sum(wts1);
        }
        void initDenom2() {
            // Resets the accumulators for the next s2, while denom1 and wordsPresent are kept.
            denom2 = numer = numW12 = 0;
        }
        void addDenom2(E s, float wt) {
            denom2 += wt;
            if(((String)s).length() > 1)
                wordsPresent = true;
        }
        void addMatch(E s1, E s2, float sim, float wt, float wt1) {
            numer += sim * wt;
            // only matches between two words (not abbreviations) count here
            if(((String)s1).length() > 1 && ((String)s2).length() > 1)
                numW12 += sim;
        }
        
        /**calculate similarity score.*/
        public float score() {
            return calcScore(numer, denom1, denom2, numW12, wordsPresent);
        }
    }
    
    public float subSequenceSimilarity(SignatureSet<E> s1, SignatureSet<E> s2, float[][] scores, float thres, boolean unnormalize) {
        // Passes an NSScoreAccum so subsequence scores come from calcScore, with the same
        // abbreviation and whole-word rules as the set score.
        return subSequenceSimilarity(s1, s2, scores, thres, new NSScoreAccum());
    }
}
