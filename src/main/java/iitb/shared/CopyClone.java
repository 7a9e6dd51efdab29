package iitb.shared;

/** An object whose contents can be copied from another of its kind, and cloned. */
public interface CopyClone {
	void copy(Object other);
	/**
	 * Redeclared so clone can be called through the interface, since Object.clone is protected.
	 */
	Object clone() throws CloneNotSupportedException;
}
