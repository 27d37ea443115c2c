/*
 * Native store of tracks. Instance methods save, delete, list and query Track objects and fill
 * caller-supplied Track or TrackInfo instances by index, while static methods reach the active
 * track and look objects up by ID or UUID. Each instance owns one native object, created in the
 * constructor and destroyed in finalize.
 */
package com.quanotra.EML.Outdoor;

public class TrackDataProvider {
	private int mNativeID; // used by C++

	/**
	 * Distinct bit flags that combine with |; ShowNone has no bit set and ShowAll is 1|2|4|8 = 15.
	 */
	public static final int ShowNone = 0;
	public static final int ShowPrivate = 1;
	public static final int ShowPublic = 2;
	public static final int ShowVerified = 4;
	public static final int ShowRoute = 8;
	public static final int ShowAll = (ShowPrivate | ShowPublic | ShowVerified | ShowRoute);

	private static native void initIDs();

	static {
		initIDs();
	}

	public TrackDataProvider() {
		nativeConstructor();
	}

	private native void nativeConstructor();

	private native void destroy();

	@Override
	protected void finalize() {
		destroy();
		mNativeID = 0;
	}

	public static native String GetDefName(String szTrackBasePath);

	public static native String GetBasePath();

	public native boolean SaveObject(Track trackObj);

	public native boolean DeleteObject(Track trackObj);

	public native boolean DeleteAll();

	/**
	 * Index-based reads such as GetObject and GetObjInfo fill the object passed in instead of
	 * allocating one.
	 */
	public native boolean GetObject(int index, Track trackObj);

	public native boolean GetObjInfo(int index, TrackInfo trackInfo);

	public native int GetObjId(int index);

	public native int Size();

	public native boolean QueryObjects(String szQuery);

	public static native boolean GetActiveTrack(Track trackObj);

	public static native boolean GetActiveTrackInfo(TrackInfo trackInfo);

	public static native int GetObjIdByUUID(String szUUID);

	public static native boolean SetVisibility(int Visibility);

	public static native boolean GetObjectById(int ObjId, Track trackObj);

	public static native boolean GetObjInfoById(int ObjId, TrackInfo trackInfo);

	public static native boolean ClearActiveTrack();

	public static native boolean HasActiveTrack();

	public static native boolean SaveActiveTrack(String srcBasePath, Track trackObj);

	public static native boolean IsCurrentObjectsCountLessThanMax();

	public static native boolean IsItEnoughSpaceForNewObject();

	public static native int GetActiveTrackLength(double lat, double lon);

}
