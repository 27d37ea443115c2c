package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted set of the signposts ahead (see ActiveGuidanceManager.GuidanceInfo). isSameAs,
 * not equals, compares native objects. The receiver must release it.
 */
public final class SignsInfo implements ReferenceCountable
{
	private SignsInfo(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	public native short getNumSigns();
	/**
	 * Index of the sign for the lane the route takes.
	 */
	public native short getActiveSignIdx();
	/**
	 * The caller must release the returned sign.
	 */
	public native Sign getSign(short index);
	/**
	 * False when other is null.
	 */
	public native boolean isSameAs(SignsInfo other);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
