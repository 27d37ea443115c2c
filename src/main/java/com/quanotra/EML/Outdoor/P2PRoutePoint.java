/*
 * Mutable route point backed by a native object. It adds setters and extra fields to the read-only
 * accessors of P2PRoutePointInfo, and every value lives on the native side behind the inherited
 * mNativeID handle.
 */
package com.quanotra.EML.Outdoor;

public class P2PRoutePoint extends P2PRoutePointInfo {
	public P2PRoutePoint() {
		// False makes the base class skip its own native constructor, so the call below creates
		// the only native object this instance owns.
		super(false);
		nativeConstructor();
	}

	@Override
	protected void finalize() {
		if (mNativeID != 0) {
			destroy();
			mNativeID = 0;
		}
	}

	private static native void initIDs();

	static {
		initIDs();
	}

	private native void nativeConstructor();

	private native void destroy();

	public native void SetName(String name);

	public native void SetDescription(String description);

	public native void SetLat(double lat);

	public native void SetLon(double lon);

	public native void SetElev(double elev);

	public native boolean SetMnemonic(int mnemLvl, String mnemName);

	public native boolean SetMnemonic(int mnemLvl, int mnemID);

	public native void SetDestType(int destType);

	public native String GetDescription();

	public native String GetHouseNumber();

	public native void SetHouseNumber(String houseNumber);

	public native String GetComments();

	public native void SetComments(String comments);

	public native int GetDestType();

	public native String GetDateAndTime();

	public native void SetDateAndTime(String str);
}
