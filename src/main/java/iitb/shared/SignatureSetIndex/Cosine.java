package iitb.shared.SignatureSetIndex;

import java.util.BitSet;

/**
 * Weighted soft cosine of two token sets: equal tokens are matched first, then each remaining
 * token of the second set takes the unused token of the first with the highest similarity(E, E).
 */
public class Cosine<E> implements SimilarityFunction<E> {
    SimilarityFunction<E> inner;
    int debugLvl = 0;

    public Cosine() {
    }

    public void setDebugLvl(int l) {
        debugLvl = l;
    }

    /**
     * This is exact equality only, so the second matching pass finds nothing and the score is
     * plain weighted cosine.
     */
    public float similarity(E s1, E s2) {
        return s1.equals(s2) ? 1 : 0;
    }

    protected float weight(SignatureSet<E> ss, int i) {
        return ss.weight(i);
    }

    /** a pruned token takes no part in a score */
    protected boolean pruned(E token) {
        return false;
    }

    public float similarity(SignatureSet<E> s1, SignatureSet<E> s2) {
        return similarity(s1, s2, null);
    }

    /** When unMatchedInArg2 is not null it is set to the positions of s2 left unmatched. */
    public float similarity(SignatureSet<E> s1, SignatureSet<E> s2, BitSet unMatchedInArg2) {
        // Cleared first, so bits the caller set beforehand do not survive.
        if (unMatchedInArg2 != null) unMatchedInArg2.clear();
        ScoreAccum accum = new ScoreAccum();
        // Every unpruned token of s1 counts in its norm, whether matched or not.
        accum.calcDenom1(weights(s1));
        accum.initDenom2();
        BitSet used = new BitSet();
        int[] match = new int[s2.size()];
        // Equal pairs are fixed before any similar pair, so a similar token earlier in s2 cannot
        // take an s1 token that an equal one needs.
        for (int pass = 0; pass < 2; ++pass) { // equal tokens first, then the most similar ones
            for (int j = 0; j < s2.size(); ++j) {
                if (pass == 0) match[j] = -1;
                if (match[j] >= 0 || pruned(s2.get(j))) continue;
                match[j] = bestMatch(s1, s2.get(j), used, pass == 0);
                // Each token of s1 serves at most one token of s2.
                if (match[j] >= 0) used.set(match[j]);
            }
        }
        // Unmatched tokens of s2 still add to its norm. For example, "a b c" against "b d a e"
        // scores 2/sqrt(3*4).
        for (int j = 0; j < s2.size(); ++j) {
            if (pruned(s2.get(j))) continue;
            accum.addDenom2(s2.get(j), weight(s2, j));
            if (match[j] >= 0)
                accum.addMatch(s1.get(match[j]), s2.get(j), matchSim(s1.get(match[j]), s2.get(j)),
                        weight(s2, j), weight(s1, match[j]));
            else if (unMatchedInArg2 != null)
                unMatchedInArg2.set(j);
        }
        return accum.score();
    }

    /** the unused token of s1 equal to token, else (unless equalOnly) the most similar one above 0; -1 if none */
    int bestMatch(SignatureSet<E> s1, E token, BitSet used, boolean equalOnly) {
        int best = -1;
        // Starting at 0 means a similarity of 0 or less never makes a match.
        float bestSim = 0;
        for (int i = 0; i < s1.size(); ++i) {
            if (used.get(i) || pruned(s1.get(i))) continue;
            if (s1.get(i).equals(token)) return i;
            float sim = equalOnly ? 0 : similarity(s1.get(i), token);
            // The strict comparison keeps the earliest token among equal similarities.
            if (sim > bestSim) {
                bestSim = sim;
                best = i;
            }
        }
        return best;
    }

    /** an equal token is an exact match, whatever similarity(E, E) gives it */
    float matchSim(E s1, E s2) {
        return s1.equals(s2) ? 1 : similarity(s1, s2);
    }

    float[] weights(SignatureSet<E> s1) {
        float[] wts1 = new float[s1.size()];
        for (int i = 0; i < wts1.length; ++i)
            wts1[i] = pruned(s1.get(i)) ? 0 : weight(s1, i);
        return wts1;
    }

    class ScoreAccum {
        float denom1, denom2, numer;

        void calcDenom1(float[] wts1) {
            denom1 = 0;
            for (float wt : wts1) denom1 += wt*wt;
        }
        void initDenom2() {
            denom2 = numer = 0;
        }
        void addDenom2(E s, float wt) {
            denom2 += wt*wt;
        }
        /** wt is the weight of the token s2, wt1 that of its match s1 */
        void addMatch(E s1, E s2, float sim, float wt, float wt1) {
            numer += sim*wt*wt1;
        }
        public float score() {
            // Gives 0 when either side has no weight, avoiding a division by zero.
            return (denom1 <= 0 || denom2 <= 0) ? 0 : (float) (numer/Math.sqrt(denom1*denom2));
        }
    }

    /**
     * Fills scores[i][j] with the score of the span i..j of s2 against s1 and returns the best score
     * among the spans that reach thres (0 when none does). With unnormalize the entries and the
     * result are the accumulated match weight instead of the normalised score.
     */
    public float subSequenceSimilarity(SignatureSet<E> s1, SignatureSet<E> s2, float[][] scores, float thres,
            final boolean unnormalize) {
        return subSequenceSimilarity(s1, s2, scores, thres, new ScoreAccum() {
            public float score() {
                // With unnormalize the result is the sum of sim*wt*wt1, for example 2 for "a b"
                // inside "x a b".
                return unnormalize ? numer : super.score();
            }
        });
    }

    /** As above, with one accumulator serving every span; tokens of a span are matched as it grows. */
    float subSequenceSimilarity(SignatureSet<E> s1, SignatureSet<E> s2, float[][] scores, float thres,
            ScoreAccum accum) {
        // The norm of s1 is taken once, over all of s1, and serves every span.
        float[] wts1 = weights(s1);
        accum.calcDenom1(wts1);
        float best = 0;
        BitSet used = new BitSet();
        for (int i = 0; i < s2.size(); ++i) {
            accum.initDenom2();
            used.clear();
            for (int j = i; j < s2.size(); ++j) {
                E token = s2.get(j);
                if (!pruned(token)) {
                    float wt = weight(s2, j);
                    accum.addDenom2(token, wt);
                    // Tokens are matched in s2 order in one pass, without the equal-first pass of
                    // the full score.
                    int m = bestMatch(s1, token, used, false);
                    if (m >= 0) {
                        used.set(m);
                        accum.addMatch(s1.get(m), token, matchSim(s1.get(m), token), wt, wts1[m]);
                    }
                }
                // scores must be at least s2.size() square; only entries with i <= j are written.
                scores[i][j] = accum.score();
                // A span under thres keeps its entry in scores but cannot be the result.
                if (scores[i][j] >= thres) best = Math.max(best, scores[i][j]);
            }
        }
        return best;
    }

    public PreparedSignatureSet<E> prepare(SignatureSet<E> s1) {
        return null;
    }

    /**
     * The prepared sets go unused, so the score equals the two-set form.
     */
    public float similarity(SignatureSet<E> s1, SignatureSet<E> s2,
            PreparedSignatureSet<E> s1Prepared, PreparedSignatureSet<E> s2Prepared) {
        return similarity(s1, s2);
    }
}
