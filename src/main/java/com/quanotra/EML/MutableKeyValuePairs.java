package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted native key/value store that can be written from Java. Instances come from
 * create(); the creator must release them.
 */
public final class MutableKeyValuePairs implements IKeyValuePairs, ReferenceCountable
{
	private MutableKeyValuePairs(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * Creates an empty store.
	 */
	public static native MutableKeyValuePairs create();

	/**
	 * Note the argument order: the value comes first, then its key. A key can be given several
	 * values; each call appends one.
	 */
	public native void addValueForKey(String value, String key);
	/**
	 * Compares the native objects, not their contents.
	 */
	public native boolean isSameAs(MutableKeyValuePairs other);

	// IKeyValuePairs
	@Override public native long numberOfKeys();
	@Override public native String keyForIndex(long index);
	@Override public native boolean doesKeyExist(String key);
	@Override public native long numberOfValuesForKey(String key);
	@Override public native String valueForKeyAtIndex(String key, long index);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
