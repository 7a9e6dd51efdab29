/*
 * Measures overlap as the summed sign2 weight of tokens also found in sign1. Each sign1 token
 * counts once with weight 1 and can match only one sign2 token. similarity returns this raw sum,
 * while jaccard with normalize divides it by s1 + s2 - f.
 */
package iitb.shared.SignatureSetIndex;

import gnu.trove.map.hash.TObjectIntHashMap;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class Overlap<E> implements SimilarityFunction<E> {
    int debugLvl=0;
    @Override
    public void setDebugLvl(int i) {
        debugLvl=i;
    }
    
    public float similarity(SignatureSet<E> s1, SignatureSet<E> s2) {
        return jaccard(s1, s2, false);
    }
    
    public float jaccard(SignatureSet<E> sign1, SignatureSet<E> sign2, boolean normalize) {
        if (sign1.size() == 0 || sign2.size() == 0) return 0;
        float f =0;
        float s1=0, s2=0;
        // optimization - if sign1 is singular
        if(sign1.size()  == 1){
            s1 = 1;
            boolean matched = false; // the one token of sign1 is counted once, as below
            for (int i = 0; i < sign2.size(); ++i) {
                E sign = sign2.get(i);
                s2 += sign2.weight(i);
                if (!matched && (matched = sign1.get(0).equals(sign))) f += sign2.weight(i);
            }
        }else{
            TObjectIntHashMap map = new TObjectIntHashMap();
            for(int i = 0; i < sign1.size(); ++i)
            {                    
                E sign = sign1.get(i);
                if (map.containsKey(sign))
                    map.adjustValue(sign, 1);
                else
                    map.put(sign, 1);
                s1 += 1;
            }
            // sum weights of sign2 and of its terms also present in sign1
            for (int i = 0; i < sign2.size(); ++i) {                    
                E sign = sign2.get(i);
                s2 += sign2.weight(i);
                // A token absent from sign1 reads as 0 from the Trove map, its default missing
                // value, so it is skipped like a used-up one.
                if(map.get(sign) > 0) { 
                    f += sign2.weight(i);
                    map.adjustValue(sign, -1);
                }
            }
        }
        // For sign1 {a, b} and sign2 {a, a, c}, all weight 1: f is 1 and s2 is 3, so the raw score
        // is 1 and the normalized one is 1/(2+3-1) = 0.25.
        return normalize?f/(s1 + s2 - f):f;
    }
    
    public float similarity(E s1, E s2) {
        return (s1.equals(s2)? 1 : 0);
    }
    public float subSequenceSimilarity(SignatureSet<E> s1, SignatureSet<E> s2,
                float[][] scores, float thres, boolean unnormalize) {
        throw new NotImplementedException();
    }
    @Override
    public PreparedSignatureSet<E> prepare(SignatureSet<E> s1) {
        return null;
    }
    @Override
    public float similarity(SignatureSet<E> sign1, SignatureSet<E> sign2,
            PreparedSignatureSet<E> prepared1, PreparedSignatureSet<E> prepared2) {
        return 0;
    }
}
