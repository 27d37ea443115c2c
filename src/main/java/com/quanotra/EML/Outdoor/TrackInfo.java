/*
 * Read-only native track summary in which every accessor except GetBoundingBox is a native call on
 * the object held by mNativeID. The accessors cover geometry, timing, elevation, per-point
 * coordinates and a rendered bitmap. The public constructor creates the native object, the
 * protected one lets Track skip it and create its own, and finalize destroys a nonzero handle
 * once.
 */
package com.quanotra.EML.Outdoor;

import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.BitmapSurface;

public class TrackInfo {
	protected int mNativeID;

	public TrackInfo() {
		nativeConstructor();
	}

	/**
	 * Track passes false and then calls its own nativeConstructor, so only one native object backs
	 * it.
	 */
	protected TrackInfo(boolean bCreateNativeObject) {
		if (bCreateNativeObject) {
			nativeConstructor();
		}
	}

	private static native void initIDs();

	static {
		initIDs();
	}

	private native void nativeConstructor();

	private native void destroy();

	@Override
	protected void finalize() {
		if (mNativeID != 0) {
			destroy();
			mNativeID = 0;
		}
	}

	public native String GetName();

	public native double GetLength();

	public native double GetPerimeter();

	public native double GetArea();

	public native int GetID();

	public native boolean IsVisible();

	public native double GetMinLon();

	public native double GetMinLat();

	public native double GetMaxLon();

	public native double GetMaxLat();

	public native String GetDateTime();

	public native String GetStartTime();

	public native String GetEndTime();

	public native int GetMinAlt();

	public native int GetMaxAlt();

	public native int GetPublicId();

	public native boolean IsReversed();

	public native int GetRecTime();

	public native int GetMnemonic();

	public native double GetElevationChange();

	public native int CalcTotalTime();

	public native int GetPointsCount();

	public native int[] GetPointsCountOnSegments();

	public native double GetPointLat(int index);

	public native double GetPointLon(int index);

	public native double GetPointAlt(int index);

	/**
	 * Returns a bare array rather than a pair object, so its length and element order are set by
	 * native code.
	 */
	public native double[] GetDistAndBearing(double lat, double lon);

	public native int GetTripId();

	public native int ReadPublishedData(String key);

	public native boolean RecordPublishedData(String key);

	public native boolean HasMediaAttached();

	public native boolean GetFavoriteStatus();

	public native boolean IsActiveTrack();

	public native boolean GetBitmap(BitmapSurface bitmap, boolean bigDest);

	public native int GetBitmapDimension();

	/**
	 * Builds the rectangle from four separate native calls, passing longitude before latitude for
	 * both the minimum and the maximum corner.
	 */
	public GeographicRect GetBoundingBox() {
		return new GeographicRect(GetMinLon(), GetMinLat(), GetMaxLon(), GetMaxLat());
	}

	public native double[] GetPoints();

	public native double[] RTE_CreateRouteFromTrack(int transMode, int routeType, boolean bShortTrack, int startIdx,
			int endIdx);

}
