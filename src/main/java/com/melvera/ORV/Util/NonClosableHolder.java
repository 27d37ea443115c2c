/*
 * Holds one nullable reference that callers can replace or read, with isValid reporting whether it
 * is currently non-null.
 */
package com.melvera.ORV.Util;

public class NonClosableHolder<T> {
	private T objRef = null;

	public NonClosableHolder() {
	}

	public NonClosableHolder(T ref) {
		set(ref);
	}

	public final T get() {
		return objRef;
	}

	public void set(T ref) throws NullPointerException {
		clear();
		objRef = ref;
	}

	private void clear() {
		if (objRef!= null)
			objRef = null;
	}

	public boolean isValid() {
		return (objRef != null);
	}

}
