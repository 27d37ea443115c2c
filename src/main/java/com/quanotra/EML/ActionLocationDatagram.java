package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Searching.ISearchResult;

/**
 * Reference-counted wrapper of a native datagram that carries a location together with the action
 * the receiver should take on it. The public constructor creates an empty native datagram that
 * setFromBuffer fills.
 */
public final class ActionLocationDatagram implements ReferenceCountable
{
	/**
	 * Moving or inserting constants changes their ordinal() values.
	 */
	public static enum Action
	{
		LOCATION_ACTION_DEFAULT,
		LOCATION_ACTION_URL
	};

	public ActionLocationDatagram() { nativeConstructor(); }
	private ActionLocationDatagram(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * Returns false when the buffer does not hold a valid datagram.
	 */
	public native boolean setFromBuffer(byte[] buffer);
	public native Action getAction();
	/**
	 * The caller owns the returned result and must release it.
	 */
	public native ISearchResult getSearchResult(LocationResolver resolver);

	// JNI
	private native void nativeConstructor();
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
