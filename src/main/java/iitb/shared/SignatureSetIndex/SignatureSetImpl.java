/*
 * Signature set backed by a list. Weights come from the optional public weightMap, or are 1 when
 * it is null. A null list reads as size 0, as in EmptySignatureSet.
 */
package iitb.shared.SignatureSetIndex;

import java.util.List;

public class SignatureSetImpl<E> implements SignatureSet<E>, Document<E> {
	public static final SignatureSet EmptySignatureSet = new SignatureSetImpl(null);
    List<E> tokens;
    
    public SignatureSetImpl(List<E> tokens) {
        this.tokens = tokens;
    }
    
    @Override
    public E get(int i) {
        return tokens.get(i);
    }

    @Override
    public float weight(int i) {
        return weightMap==null?1:weightMap.getWeight(get(i));
    }

    @Override
    public boolean hasWeights() {
        if (weightMap!=null) return true;
        return false;
    }

    @Override
    public int size() {
        return tokens==null?0:tokens.size();
    }

    /**
     * Rebinds this same object to a new list and returns it, so one instance can be reused.
     */
    public SignatureSetImpl<E> toSignSet(List<E> tokens) {
        this.tokens = tokens;
        return this;
    }

    public WeightMap<E> weightMap;
    
    @Override
    public String toString() {
        return "SignatureSetImpl [tokens=" + tokens + "]";
    }
    
    /**
     * Sum of squared weights; three unweighted tokens give 3.
     */
    public float norm2Wts() {
        float totalTokens1Wt = 0;
        for (int t=size()-1; t>=0; --t) { 
            totalTokens1Wt += weight(t)*weight(t);
        }
       return totalTokens1Wt;
    }
}
