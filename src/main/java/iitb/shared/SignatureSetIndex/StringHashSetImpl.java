/*
 * Turns each string token into a 64-bit hash and serves the hashes as a signature set in token
 * order, where every position weighs 1 and hasWeights reports false.
 */
package iitb.shared.SignatureSetIndex;

import java.util.List;

/** Signature set of the 64-bit hashes of string tokens */
public class StringHashSetImpl implements SignatureSet<Long> {
    long[] hashes;

    public StringHashSetImpl(List<String> tokens) {
        hashes = new long[tokens.size()];
        for (int i = 0; i < hashes.length; ++i) {
            long h = 1125899906842597L;
            String token = tokens.get(i);
            for (int c = 0; c < token.length(); ++c)
                h = 31*h + token.charAt(c);
            hashes[i] = h;
        }
    }

    public int size() {
        return hashes.length;
    }

    public Long get(int i) {
        return hashes[i];
    }

    public float weight(int i) {
        return 1;
    }

    public boolean hasWeights() {
        return false;
    }
}
