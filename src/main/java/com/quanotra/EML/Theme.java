package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted map colour scheme. The creator must release it.
 */
public final class Theme implements ReferenceCountable
{
	private Theme(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * Loads the named scheme from themesPath in its day or night variant.
	 */
	public static native Theme create(String themesPath, String themeName, boolean dayMode);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
