/*
 * Indexed tokens, each with a weight at its position.
 */
package iitb.shared.SignatureSetIndex;

public interface SignatureSet<E> {
    public int size();
    public E get(int i);
    public float weight(int i);
    public boolean hasWeights();
}
