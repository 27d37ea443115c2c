package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted source of traffic data for the TrafficManager (see
 * IPTrafficProviderFactory). The receiver must release it.
 */
public final class TrafficProvider implements ReferenceCountable
{
	private TrafficProvider(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * Sets a named setting of the provider, such as "url" or "provider".
	 */
	public native void setProperty(String name, String value);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
