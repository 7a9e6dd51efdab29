package iitb.shared.SignatureSetIndex;

public class IndexImpl {
    /** a signature of a query with its weight and the most times it may repeat */
    public static class RidEntry {
        public float wt;
        /**
         * Occurrences of the signature past this count add no weight, as the tests expect.
         */
        public int maxRepeats;
    }

    /** a signature matched in a document, with its weight and count */
    public static class MatchEntry {
        public float wt;
        public int cnt;
    }
}
