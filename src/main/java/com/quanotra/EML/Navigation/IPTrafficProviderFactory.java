package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

/**
 * Reference-counted factory of the IP traffic provider. The public constructor creates a new
 * native factory; the creator must release it.
 */
public final class IPTrafficProviderFactory implements ReferenceCountable
{
	/**
	 * skuPackageName and skuVersionName identify the application to the traffic server.
	 */
	public IPTrafficProviderFactory(Engine engine, String skuPackageName, String skuVersionName)
	{
		nativeConstructor(engine, skuPackageName, skuVersionName);
	}
	private IPTrafficProviderFactory(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * The caller must release the returned provider.
	 */
	public native TrafficProvider getTrafficProvider();

	// JNI
	private native void nativeConstructor(Engine engine, String skuPackageName, String skuVersionName);
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
