/*
 * Wraps a native list of search results. Each query is a native call on mNativeID, and the private
 * constructor means instances are made from native code through JNI.
 */
package com.quanotra.EML.Searching;

import java.util.Map;

/**
 * Reference-counted native list of search results.
 */
public final class SearchResultList implements ISearchResultList
{
	private SearchResultList(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	// ISearchResultList
	@Override public native int getResultCount();
	@Override public native SearchResult getResultItem(int index);
	@Override public native MergedSearchResult getMergedResults(int index);
	/**
	 * Groups the results into one list per provider name, and each map value is itself a
	 * reference-counted SearchResultList.
	 */
	@Override public native Map<String, SearchResultList> getResultsSegregatedByProviderName();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
