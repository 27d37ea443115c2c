/*
 * Static-only bridge to native mnemonic bitmaps: every member is static, so there is no instance
 * state, and each call is keyed by a destination type. Callers can enumerate mnemonics with
 * GetMnemCount and the ByIdx lookups, convert between names and IDs, render or size a bitmap, and
 * read or set a type's default mnemonic.
 */
package com.quanotra.EML.Outdoor;

import android.graphics.Point;

import com.quanotra.EML.BitmapSurface;

public class SkinManagerProxy {
	/**
	 * These have the same values, 0 to 4, as the destination types in P2PRoutePointInfo; one of
	 * them is passed as typeOfDest.
	 */
	public static final int Geopoint = 0;
	public static final int Point = 1;
	public static final int POI = 2;
	public static final int Waypoint = 3;
	public static final int Geocache = 4;

	public static native boolean GetMnemBitmap(int typeOfDest, String mnemName, int mnemID, int width,
			int height, BitmapSurface pSurface, boolean bThreadSafe);

	public static native boolean GetMnemBitmap(int typeOfDest, String mnemName1, String mnemName2, int width,
			int height, BitmapSurface pSurface, boolean bThreadSafe);

	public static native Point GetBitmapWidthHeight(int typeOfDest, String mnemName, int mnemID, int width,
			int height);

	public static native Point GetBitmapWidthHeight(int typeOfDest, String mnemName1, String mnemName2,
			int width, int height);

	public static native int GetMnemCount(int typeOfDest);

	public static native String GetMnemNameByIdx(int typeOfDest, int index);

	public static native int GetMnemIdByIdx(int typeOfDest, int index);

	public static native int GetMnemIdByName(int typeOfDest, String mnemName);

	public static native String GetMnemNameById(int typeOfDest, int mnemID);

	public static native boolean SetDefaultMnemonic(int typeOfDest, String mnemName);

	public static native boolean SetDefaultMnemonic(int typeOfDest, int mnemID);

	public static native int GetDefaultMnemonic(int typeOfDest);
}
