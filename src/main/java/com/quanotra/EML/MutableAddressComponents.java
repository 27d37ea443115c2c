package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted native set of address components that can be filled from Java. The public
 * constructor creates a new, empty native object.
 */
public final class MutableAddressComponents implements IAddressComponents, ReferenceCountable
{
	public MutableAddressComponents() { nativeConstructor(); }
	private MutableAddressComponents(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * Sets the component of the given type, replacing any earlier value.
	 */
	public native void addComponent(INameAndAddress.AddressComponentType type, String value);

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
