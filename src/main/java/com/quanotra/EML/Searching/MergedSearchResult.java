/*
 * Java side of a native merged search result: all methods except the constructor and finalize are
 * native, working on the object that mNativeID holds, and both getResultItem forms narrow
 * ISearchResult to SearchResult.
 */
package com.quanotra.EML.Searching;

import java.util.Set;

/**
 * Reference-counted native merged search result.
 */
public final class MergedSearchResult implements IMergedSearchResult
{
	private MergedSearchResult(int nativeID) { mNativeID = nativeID; }
	/**
	 * checkRelease runs while mNativeID still holds the native ID; the field is zeroed only
	 * afterwards.
	 */
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	// IMergedSearchResult
	@Override public native int getResultCount();
	@Override public native SearchResult getResultItem();
	@Override public native SearchResult getResultItem(int index);
	@Override public native Set<String> getProviders();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
