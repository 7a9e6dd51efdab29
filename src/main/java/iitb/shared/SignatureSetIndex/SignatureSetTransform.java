package iitb.shared.SignatureSetIndex;

import java.util.List;

/** Signature set of strings whose tokens are returned in lower case.*/
public class SignatureSetTransform extends SignatureSetImpl<String> {
    public SignatureSetTransform(List<String> tokens) {
        super(tokens);
    }
    
    /**
     * Lowercased on every call with the default locale; the stored list is unchanged.
     */
    public String get(int i) {
        return tokens.get(i).toLowerCase();
    }
}
