/*
 * The default constructor uses Jaro-Winkler with a 0.9 threshold. The exact check is
 * case-sensitive and goes position by position, so only sets of equal size can reach 1.
 */
package iitb.shared.SignatureSetIndex;

import java.util.BitSet;

// sensitive to order of terms: only an exact in-order match scores 1,
// any other match is scaled to just below its soft-cosine score.

public class OrderSensitiveSoftCosine extends SoftCosine<String> {
    float cosineJaroMix = 0.8f;
    
    public OrderSensitiveSoftCosine(SimilarityFunction<String> inner, float thres) {
        super(inner, thres);
    }
    public OrderSensitiveSoftCosine() {
        super(new JaroWinkler(), 0.9f);
    }
    
    public float similarity(SignatureSet<String> sign1, SignatureSet<String> sign2, BitSet unMatchedInArg2) {
        if (sign1.size() == sign2.size()) {
            boolean allMatch = true;
            for (int i=sign1.size()-1; i>=0; --i) {
                if(!sign1.get(i).equals(sign2.get(i))) {
                    allMatch = false;
                    break;
                }
            }
            // Cleared so that an exact match reports no unmatched tokens in sign2.
            if (unMatchedInArg2!=null) unMatchedInArg2.clear();
            if (allMatch) {
                return 1;
            }
        }
        float cosSim = super.similarity(sign1, sign2, unMatchedInArg2);
        // A reordered but otherwise equal set whose soft cosine is 1 therefore returns 0.99, below
        // the exact in-order match.
        return cosSim*0.99f;
    }
    
    private String concat(SignatureSet<String> signs) {
        if (signs.size() == 0) return "";
        String str = signs.get(0);
        for (int i=1; i<signs.size(); ++i) {
            str += " " + signs.get(i); 
        }
        return str;
    }
}
