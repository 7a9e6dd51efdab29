/*
 * Ordered hits, each a document id paired with a match score.
 */
package iitb.shared.SignatureSetIndex;

public interface Result {
    public int numHits();
    public int hit(int i);
    public float hitMatch(int i);
    public void setHit(int i, int docId);
    public void add(int docId, float match);
}
