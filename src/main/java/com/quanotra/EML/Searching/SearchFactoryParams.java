package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

/**
 * Reference-counted settings for Engine.configureSearchFactory. The public constructor creates a
 * new native object; the creator must release it.
 */
public final class SearchFactoryParams implements ReferenceCountable
{
	/**
	 * mapNames and providerNames are parallel lists: the provider at an index serves the map of
	 * the same index. defaultProvider serves every other map.
	 */
	public SearchFactoryParams(String defaultProvider, List<String> mapNames, List<String> providerNames)
	{
		nativeConstructor(defaultProvider, mapNames, providerNames);
	}
	private SearchFactoryParams(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	// JNI
	private native void nativeConstructor(String defaultProvider, List<String> mapNames, List<String> providerNames);
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
