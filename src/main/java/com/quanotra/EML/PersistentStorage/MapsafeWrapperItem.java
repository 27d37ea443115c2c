package com.quanotra.EML.PersistentStorage;

/**
 * Java handle to one item of a MapsafeWrapper: a named object of an object type, with attributes
 * (MapsafeWrapperAttribute). Instances come from create (for MapsafeWrapper.createItem) or from the
 * wrapper's queries.
 */
public final class MapsafeWrapperItem
{
	private MapsafeWrapperItem(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	/**
	 * A new item, not yet stored; the wrapper gives it its ID when it is created there.
	 */
	public static native MapsafeWrapperItem create(String name, String objectType);

	public native String getId();
	public native String getName();
	/**
	 * Changes only this object; MapsafeWrapper.updateItem stores the change.
	 */
	public native void setName(String name);
	public native String getObjectType();
	/**
	 * Expiry time of a subscription item (see MapsafeWrapper.getHybridSubscriptions).
	 */
	public native long getExpiresAt();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
