/*
 * Read-only view of a native route point that holds only the handle mNativeID and passes every
 * getter, including bitmap rendering, to native code. The public constructor creates the native
 * object, while subclasses pass false to the protected one and create their own. finalize destroys
 * a nonzero handle and then zeroes it.
 */
package com.quanotra.EML.Outdoor;

import android.graphics.Point;

import com.quanotra.EML.BitmapSurface;

public class P2PRoutePointInfo {
	// Destination types
	public static final int Geopoint = 0;
	public static final int Point = 1;
	public static final int POI = 2;
	public static final int Waypoint = 3;
	public static final int Geocache = 4;

	// Destination attached positions
	public static final int PositionOffRoad = 0;
	public static final int PositionSegment = 1;
	public static final int PositionNode = 2;

	/**
	 * Native handle; finalize calls destroy only while this is nonzero and then sets it to 0.
	 */
	protected int mNativeID;

	public P2PRoutePointInfo() {
		nativeConstructor();
	}

	protected P2PRoutePointInfo(boolean bCreateNativeObject) {
		if (bCreateNativeObject) {
			nativeConstructor();
		}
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

	public native String GetName();

	public native double GetLat();

	public native double GetLon();

	public native double GetElev();

	public native int GetType();

	public native int GetMnemonic();

	public native String GetMnemonicName();

	public native boolean GetBitmap(String mnemName, int width, int height, BitmapSurface pSurface, boolean bThreadSafe);

	public native boolean GetBitmap(int mnemID, int width, int height, BitmapSurface pSurface, boolean bThreadSafe);

	/**
	 * In a return-type position Java reads Point as the imported android.graphics.Point class, not
	 * as the int constant of the same name.
	 */
	public native Point GetBitmapWidthHeight(String mnemName, int width, int height);

	public native Point GetBitmapWidthHeight(int mnemID, int width, int height);
}
