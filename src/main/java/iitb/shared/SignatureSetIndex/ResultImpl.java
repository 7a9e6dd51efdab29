/*
 * Keeps hits in two parallel Trove lists, docList and scores, so index i holds one hit's document
 * id and score. Every add appends to both, keeping their lengths equal. setHit replaces only the
 * id and leaves its score in place.
 */
package iitb.shared.SignatureSetIndex;

import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;

public class ResultImpl implements Result {
    TIntArrayList docList;
    TFloatArrayList scores;
    public ResultImpl() {
        docList = new TIntArrayList();
        scores = new TFloatArrayList();
    }
    /**
     * maxSz only sets the starting capacity; the lists still grow past it.
     */
    public ResultImpl(int maxSz) {
        docList = new TIntArrayList(maxSz);
        scores = new TFloatArrayList(maxSz);
    }
    /**
     * Stores ptrs itself, not a copy, so later changes to it show up here; every hit gets the same
     * score.
     */
    public ResultImpl(TIntArrayList ptrs, float score) {
        docList = ptrs;
        scores = new TFloatArrayList();
        for(int i = 0; i < ptrs.size(); i ++)
            scores.add(score);
    }
    public void add(int docId, float score, int docIdEnd) {
        docList.add(docId); 
        scores.add(score);
    }
    public int hit(int pos) {
        return docList.get(pos);   
    }
    public float hitMatch(int pos) {
        return scores.get(pos);   
    }
    public int numHits() {
        return docList.size(); 
    }

    public void setHit(int i, int j) {
        docList.set(i, j);
    }
    public void add(int docId, float score) {
        add(docId,score, -1);   
    }
    public void clear(){
        docList.clear();
        scores.clear();
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((docList == null) ? 0 : docList.hashCode());
        result = prime * result + ((scores == null) ? 0 : scores.hashCode());
        return result;
    }
    /**
     * Two results are equal only if both ids and scores match in order, which is consistent with
     * hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ResultImpl other = (ResultImpl) obj;
        if (docList == null) {
            if (other.docList != null)
                return false;
        } else if (!docList.equals(other.docList))
            return false;
        if (scores == null) {
            if (other.scores != null)
                return false;
        } else if (!scores.equals(other.scores))
            return false;
        return true;
    }

}
