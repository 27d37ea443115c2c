package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted search session, made by SearchFactory: the centre and settings shared by the
 * searches created with it.
 */
public final class SearchSession implements ReferenceCountable
{
	private SearchSession(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * When set, searches of this session only return results in the country of the centre.
	 */
	public native void setIsRestrictedToCountryOfOrigin(boolean restricted);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
