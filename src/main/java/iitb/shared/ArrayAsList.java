package iitb.shared;

import java.util.AbstractList;

/** A fixed-size list view of an array. */
public class ArrayAsList<E> extends AbstractList<E> {
	E[] array;

	/**
	 * Wraps the array without copying it, so later writes to the array show through the list.
	 */
	public ArrayAsList(E[] array) {
		this.array = array;
	}
	public E get(int i) {
		return array[i];
	}
	public int size() {
		return array.length;
	}
}
