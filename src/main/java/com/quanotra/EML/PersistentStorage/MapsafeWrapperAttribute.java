package com.quanotra.EML.PersistentStorage;

/**
 * Java handle to one key/value attribute of a MapsafeWrapper item. Instances come from create (for
 * MapsafeWrapper.createAttribute) or from MapsafeWrapper.getItemAttributes.
 */
public final class MapsafeWrapperAttribute
{
	private MapsafeWrapperAttribute(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	/**
	 * A new attribute of the item itemId, not yet stored.
	 */
	public static native MapsafeWrapperAttribute create(String itemId, String key, String value);

	public native String getId();
	public native String getKey();
	public native String getValue();
	/**
	 * Changes only this object; MapsafeWrapper.updateAttribute stores the change.
	 */
	public native void setValue(String value);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
