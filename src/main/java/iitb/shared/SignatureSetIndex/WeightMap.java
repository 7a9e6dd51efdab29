/*
 * Maps each token to its weight, as a signature set's weightMap.
 */
package iitb.shared.SignatureSetIndex;

public interface WeightMap<E> {
    public float getWeight(E token);
}
