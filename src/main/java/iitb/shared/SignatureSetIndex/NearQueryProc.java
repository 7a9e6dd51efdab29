package iitb.shared.SignatureSetIndex;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.List;

/**
 * Records which signature sits at each document position and sums matched weight over a window of
 * positions.
 */
public class NearQueryProc {
    TIntArrayList posSignIds = new TIntArrayList();
    int cnts[];
    int thisCnts[];
    
    /**
     * Must run before add; sz bounds the signature ids used.
     */
    void newDoc(int sz) {
        posSignIds.clear();
        cnts = new int[sz];
        thisCnts = new int[sz];
    }
    void add(int docPos, int signId) {
        // Only the low 16 bits are a position: 0x10005 maps to 5.
        int p = (docPos&0xffff);
        if (posSignIds.size() < p+1) {
            for (int i=posSignIds.size(); i<=p; ++i) posSignIds.add(0);
        }
        // Stored as id+1 so 0 marks an empty position; a later add to the same position replaces
        // it.
        posSignIds.set(p, signId+1);
        ++cnts[signId];
    }
    
    /**
    * @param rids signatures with their weights and maximum repeats
    * @param endP: largest position inclusive
    * @return total weight of signatures matched in positions minP to endP
    */ 
    public float getMatchWt(IndexImpl.RidEntry[] rids, int minP, int endP) {
        float resultWt = 0;
        Arrays.fill(thisCnts, 0);
        // endP must be below the number of positions recorded.
        for (int j=endP; j>=minP; --j) {
            int signId = posSignIds.get(j)-1;
            if (signId >= 0) ++thisCnts[signId];
        }
        for (int i=0; i<rids.length; ++i) {
            // rids[i] must describe signature id i; each count is capped at its maxRepeats.
            resultWt += rids[i].wt*Math.min(rids[i].maxRepeats, thisCnts[i]);
        }
        return resultWt;
    }
    /**
     * @param matchedDocList is a list of matches to signature set positions
     * @param endP: largest position inclusive
     * @return total weight of signatures matched in positions minP to endP
     */ 
    public float getMatchWt(List<IndexImpl.MatchEntry> matchedDocList, int minP, int endP) {
        float resultWt = 0;
        Arrays.fill(thisCnts, 0);
        for (int j=endP; j>=minP; --j) {
            int signId = posSignIds.get(j)-1;
            if (signId >= 0) ++thisCnts[signId];
        }
        for (int i=0; i<matchedDocList.size(); ++i) {
            // Entry i must describe signature id i; each count is capped at its cnt.
            resultWt += matchedDocList.get(i).wt*Math.min(matchedDocList.get(i).cnt, thisCnts[i]);
        }
        return resultWt;
    }
    
}
