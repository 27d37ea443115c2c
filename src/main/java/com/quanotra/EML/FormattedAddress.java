package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted address laid out for display: a title field and detail fields. The receiver
 * must release it.
 */
public final class FormattedAddress implements ReferenceCountable
{
	private FormattedAddress(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	public native String getTitleField();
	/**
	 * The detail fields, without the title, joined into one string.
	 */
	public native String joinDetailFields();
	/**
	 * The title and the detail fields joined into one string.
	 */
	public native String joinAllFields();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
