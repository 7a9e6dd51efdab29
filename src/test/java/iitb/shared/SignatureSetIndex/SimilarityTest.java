/*
 * Checks the token-set similarity measures and index helpers against small worked examples, each
 * set built by splitting a string on single spaces, which keeps repeats and order. Exact, soft,
 * order-sensitive, name and min-hash scores are compared with hand-traced values.
 */
package iitb.shared.SignatureSetIndex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.BitSet;

import org.junit.Test;

public class SimilarityTest {
    static SignatureSetImpl<String> set(String tokens) {
        return new SignatureSetImpl<String>(Arrays.asList(tokens.split(" ")));
    }

    @Test
    public void overlapAndJaccard() {
        Overlap<String> overlap = new Overlap<String>();
        // One shared token a: overlap 1, and Jaccard divides it by the sizes less the overlap, 2 +
        // 3 - 1 = 4.
        assertEquals(1, overlap.similarity(set("a b"), set("a a c")), 1e-6);
        assertEquals(1f/(2+3-1), overlap.jaccard(set("a b"), set("a a c"), true), 1e-6);
        // a single token of sign1 counts once, as in the general branch
        assertEquals(0.5, overlap.jaccard(set("a"), set("a a"), true), 1e-6);
        assertEquals(1f/3, overlap.jaccard(set("a"), set("a a b"), true), 1e-6);
        assertEquals(0, overlap.jaccard(set("a"), set("b c"), true), 1e-6);
    }

    @Test
    public void cosineWithUnmatchedTokens() {
        BitSet unMatched = new BitSet();
        // Set beforehand to show that the unmatched positions replace what the set held.
        unMatched.set(7);
        float sim = new Cosine<String>().similarity(set("a b c"), set("b d a e"), unMatched);
        // Each token of a b c and of b d a e weighs 1, so the squared norms are 3 and 4; b and a
        // match, numer = 2, score 2/sqrt(12), and d, e at positions 1 and 3 stay unmatched.
        assertEquals(2/Math.sqrt(3*4), sim, 1e-6);
        assertEquals("{1, 3}", unMatched.toString());
        // score() gives 0 whenever either sum of squared weights is 0.
        assertEquals(0, new Cosine<String>().similarity(set("a"), new SignatureSetImpl<String>(null)), 0);
    }

    @Test
    public void softCosineMatchesAMisspeltToken() {
        BitSet unMatched = new BitSet();
        // Plain Cosine counts only equal tokens, so john and jon stay apart: smith alone gives
        // 1/sqrt(2*2) = 0.5, and position 0 is unmatched.
        assertEquals(0.5, new Cosine<String>().similarity(set("john smith"), set("jon smith"), unMatched), 1e-6);
        assertEquals("{0}", unMatched.toString());
        float jw = new JaroWinkler<String>().similarity("john", "jon");
        assertTrue(jw > 0.9f);
        SoftCosine<String> soft = new SoftCosine<String>();
        // With jw as the match similarity of jon to john, numer is jw + 1 over sqrt(2*2) = 2.
        assertEquals((1 + jw)/2, soft.similarity(set("john smith"), set("jon smith"), unMatched), 1e-6);
        assertTrue(unMatched.isEmpty());
        // below the threshold a token stays unmatched
        assertEquals(0.5, soft.similarity(set("john smith"), set("mary smith"), unMatched), 1e-6);
    }

    @Test
    public void orderSensitiveSoftCosine() {
        OrderSensitiveSoftCosine ordered = new OrderSensitiveSoftCosine();
        assertEquals(1, ordered.similarity(set("john smith"), set("john smith")), 0);
        float soft = new SoftCosine<String>().similarity(set("john smith"), set("smith jon"));
        assertEquals(0.99f*soft, ordered.similarity(set("john smith"), set("smith jon")), 1e-6);
    }

    @Test
    public void subSequenceScoresEverySpan() {
        float[][] scores = new float[3][3];
        // s1 has squared norm 2. From start 0: x matches nothing (0), a gives 1/sqrt(2*2), b gives
        // 2/sqrt(2*3), about 0.82, below 0.9. From start 1: a gives 1/sqrt(2*1), and a b gives
        // 2/sqrt(2*2) = 1, the only span reaching 0.9.
        float best = new Cosine<String>().subSequenceSimilarity(set("a b"), set("x a b"), scores, 0.9f, false);
        assertEquals(1, best, 1e-6);
        assertEquals(0, scores[0][0], 1e-6);
        assertEquals(1/Math.sqrt(2*2), scores[0][1], 1e-6);
        assertEquals(2/Math.sqrt(2*3), scores[0][2], 1e-6);
        assertEquals(1/Math.sqrt(2), scores[1][1], 1e-6);
        assertEquals(1, scores[1][2], 1e-6);
        // x and y equal neither token and plain Cosine scores unequal tokens 0, so best stays at
        // 0.
        assertEquals(0, new Cosine<String>().subSequenceSimilarity(set("a b"), set("x y"), scores, 0.5f, false), 0);
        // unnormalised: the accumulated match weight
        assertEquals(2, new Cosine<String>().subSequenceSimilarity(set("a b"), set("x a b"), scores, 0.9f, true), 1e-6);
        // Unnormalised, each entry is numer: spans 0..2 and 1..2 reach 2, span 0..1 only 1 for a.
        assertEquals(1, scores[0][1], 1e-6);
    }

    @Test
    public void nameSimilarity() {
        NameSimilarity<String> names = new NameSimilarity<String>();
        assertEquals(0.5f + (1.95f/(4 - 1.95f))/2, names.similarity(set("A Einstein"), set("Albert Einstein")), 1e-5);
        assertEquals(0, names.similarity(set("Albert Einstein"), set("Isaac Newton")), 0);
        // punctuation weighs little
        assertEquals(0.5f + (2/2.1f)/2, names.similarity(set("Einstein , A ."), set("A Einstein")), 1e-5);
    }

    @Test
    public void nameSubSequencesDoNotCarryEarlierCounts() {
        float[][] scores = new float[2][2];
        NameSimilarity<String> names = new NameSimilarity<String>();
        // Each start resets the accumulator, so scores[1][1], the span of A alone, must not keep
        // what Einstein added from start 0.
        float best = names.subSequenceSimilarity(set("Albert Einstein"), set("Einstein A"), scores, 0.5f, false);
        assertEquals(0.75, scores[0][0], 1e-5);
        assertEquals(0.5f + (1.95f/(4 - 1.95f))/2, scores[0][1], 1e-5);
        assertEquals(best, scores[0][1], 0);
        assertEquals(0.4f*0.95f/(2 + 1 - 0.95f), scores[1][1], 1e-5);
    }

    @Test
    public void minHash() {
        MinHashSimilarity<Long> minHash = new MinHashSimilarity<Long>();
        SignatureSet<Long> s1 = new StringHashSetImpl(Arrays.asList("USA", "India", "UK"));
        SignatureSet<Long> s2 = new StringHashSetImpl(Arrays.asList("UK", "USA", "India"));
        // The same three tokens in another order give the same hashes, so min-hash scores 1,
        // prepared or not.
        assertEquals(1, minHash.similarity(s1, s2), 0);
        assertEquals(1, minHash.similarity(s1, s2, minHash.prepare(s1), minHash.prepare(s2)), 0);
        assertTrue(minHash.similarity(s1, new StringHashSetImpl(Arrays.asList("China", "Peru", "Chad"))) < 0.1);
    }

    @Test
    public void signatureSetsAndResults() {
        SignatureSetImpl<String> ss = set("ab c");
        assertFalse(ss.hasWeights());
        ss.weightMap = new WeightMap<String>() {
            public float getWeight(String token) { return token.length(); }
        };
        assertTrue(ss.hasWeights());
        assertEquals(2, ss.weight(0), 0);
        // Weights come from token lengths, ab 2 and c 1, and norm2Wts is their sum of squares, 4 +
        // 1 = 5.
        assertEquals(5, ss.norm2Wts(), 0);
        assertEquals("ab", new SignatureSetTransform(Arrays.asList("AB", "c")).get(0));
        assertEquals("x", new SignatureSetSingle<String>("x").get(3));

        ResultImpl r = new ResultImpl(), r2 = new ResultImpl();
        r.add(4, 0.5f);
        r.add(7, 0.25f);
        assertEquals(2, r.numHits());
        assertEquals(7, r.hit(1));
        assertEquals(0.25f, r.hitMatch(1), 0);
        // Replaces the hit at position 1, keeping its score: r now holds (4, 0.5) and (9, 0.25),
        // which r2 equals only once it holds both.
        r.setHit(1, 9);
        assertEquals(9, r.hit(1));
        r2.add(4, 0.5f);
        assertNotEquals(r, r2);
        r2.add(9, 0.25f);
        assertEquals(r, r2);
    }

    @Test
    public void matchWeightOverPositions() {
        NearQueryProc proc = new NearQueryProc();
        proc.newDoc(2);
        proc.add(0, 0);
        proc.add(1, 1);
        proc.add(2, 0);
        proc.add(3, 0);
        IndexImpl.RidEntry[] rids = {new IndexImpl.RidEntry(), new IndexImpl.RidEntry()};
        rids[0].wt = 2; rids[0].maxRepeats = 2;
        rids[1].wt = 3; rids[1].maxRepeats = 1;
        // Read as signature 0 at positions 0, 2 and 3 and signature 1 at 1: signature 0 capped at
        // maxRepeats 2 gives 2*2, signature 1 gives 3; over 2..3 only 2*2 remains.
        assertEquals(2*2 + 3, proc.getMatchWt(rids, 0, 3), 0);
        assertEquals(2*2, proc.getMatchWt(rids, 2, 3), 0);
        IndexImpl.MatchEntry m0 = new IndexImpl.MatchEntry(), m1 = new IndexImpl.MatchEntry();
        m0.wt = 2; m0.cnt = 1;
        m1.wt = 3; m1.cnt = 1;
        assertEquals(2 + 3, proc.getMatchWt(Arrays.asList(m0, m1), 1, 3), 0);
    }
}
