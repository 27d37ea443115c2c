package com.quanotra.EML.PersistentStorage;

/**
 * Java handle to one safe of a MapsafeWrapper: a named collection of items. Instances come from
 * create (for MapsafeWrapper.createSafe) or from the wrapper's queries.
 */
public final class MapsafeWrapperSafe
{
	private MapsafeWrapperSafe(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	/**
	 * A new safe, not yet stored; the wrapper gives it its ID when it is created there.
	 */
	public static native MapsafeWrapperSafe create(String name);

	public native String getId();
	public native String getName();
	/**
	 * Changes only this object; MapsafeWrapper.updateSafe stores the change.
	 */
	public native void setName(String name);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
