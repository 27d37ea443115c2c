package com.quanotra.EML.Searching;

/**
 * Java handle to a native merger of search results, as made by SearchFactory.
 */
public final class SearchResultsMerger
{
	private SearchResultsMerger(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
