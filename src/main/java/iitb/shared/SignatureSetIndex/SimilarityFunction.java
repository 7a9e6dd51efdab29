package iitb.shared.SignatureSetIndex;

public interface SimilarityFunction<E> {
    public void setDebugLvl(int l);
    public float similarity(SignatureSet<E> s1, SignatureSet<E> s2);
    public float similarity(E s1, E s2);
    /** Fills scores, an m by m matrix where m is the size of s2. */
    public float subSequenceSimilarity(SignatureSet<E> s1, SignatureSet<E> s2, float scores[][], float thres, boolean unnormalize);
    
    /**
     * Marker type; each implementation casts it to its own class.
     */
    public interface PreparedSignatureSet<E> {}
    
    /**
     * Per-set precomputation, so one set can be compared many times without redoing it.
     */
    PreparedSignatureSet<E> prepare(SignatureSet<E> s1);
    
    /**
     * Both prepared forms must come from this same function's prepare.
     */
    float similarity(SignatureSet<E> s1, SignatureSet<E> s2,
            PreparedSignatureSet<E> s1Prepared, PreparedSignatureSet<E> s2Prepared);
}
