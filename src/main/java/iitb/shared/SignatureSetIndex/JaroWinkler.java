/*
 * Scores two tokens by the Jaro-Winkler similarity of their toString forms, so Cosine's soft
 * matching pairs near-equal spellings.
 */
package iitb.shared.SignatureSetIndex;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;

/** Jaro-Winkler similarity of two tokens' strings */
public class JaroWinkler<E> extends Cosine<E> {
    static final JaroWinklerSimilarity jaroWinkler = new JaroWinklerSimilarity();

    public float similarity(E s1, E s2) {
        return jaroWinkler.apply(s1.toString(), s2.toString()).floatValue();
    }
}
