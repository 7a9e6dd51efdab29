package iitb.shared.SignatureSetIndex;

/** A document of tokens that an index holds */
public interface Document<E> {
}
