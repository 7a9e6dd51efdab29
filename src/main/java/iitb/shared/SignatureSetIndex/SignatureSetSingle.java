/*
 * Holds one token: size is 1, weight is 1, and get returns that token for any index.
 */
package iitb.shared.SignatureSetIndex;

public class SignatureSetSingle<T> implements SignatureSet<T> {
    T str;
    
    public SignatureSetSingle(T str) {
        this.str = str;
    }

    public T get(int i) {
        return str;
    }

    public boolean hasWeights() {
        return false;
    }

    public int size() {
        return 1;
    }

    public float weight(int i) {
        return 1;
    }

}
