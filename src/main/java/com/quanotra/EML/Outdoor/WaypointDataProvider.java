/*
 * Wraps a native waypoint store behind a Java object. The static block calls initIDs once when the
 * class loads, before any constructor runs. Each constructor call then runs nativeConstructor, and
 * finalize runs destroy and clears mNativeID, which Java code otherwise never writes. Instance
 * methods act on one store's set of waypoints and fill caller-supplied Waypoint or WaypointInfo
 * objects rather than returning new ones. Static methods look objects up by ID, UUID or data and
 * fetch mnemonic bitmaps, and three overloads near the end supply brand ID 0 to the native
 * int-brand versions.
 */
package com.quanotra.EML.Outdoor;

import android.graphics.Point;

import com.quanotra.EML.BitmapSurface;

public class WaypointDataProvider
{
  	/**
  	 * Handle to the native counterpart; no Java line here sets it except to 0 in finalize.
  	 */
  	private int mNativeID;
  	
  	private static native void initIDs(); 
  	
  	private native void nativeConstructor();
  	
  	/**
  	 * Runs initIDs once per class load, so it comes before every native call made through this
  	 * class, static or instance.
  	 */
  	static
  	{
  		initIDs();
  	}
	
	public WaypointDataProvider() 
	{ 
		nativeConstructor();
	}
	
	protected void finalize()
	{
		destroy();
		// Cleared after destroy so the finalized object keeps no handle to the destroyed native
		// object.
		mNativeID = 0; 
	}
	
	private native void destroy();
    
    public native boolean DeleteAll();
    public native int Size();
    public native boolean DeleteObject(Waypoint pObj);
	/**
	 * The waypoint reaches the caller through pObj; the boolean is the only status returned.
	 */
	public native boolean GetObject(int pID, Waypoint pObj);
	public native boolean GetObjectByIdEx( int pID, Waypoint pObj);
    public native boolean SaveObject(Waypoint pObj);
    public native boolean AddObject(Waypoint pObj);
    public native boolean AddToTrip(Waypoint pObj, int tripID);
    public native boolean AddToNamedTrip(Waypoint pObj, String tripName);	
    /**
     * Takes a position index, whereas GetObject, GetObjInfo and DeleteObject work by ID or by
     * object.
     */
    public native int GetObjId(int pIdx);
    public native boolean GetObjInfo(int pID, WaypointInfo pInfo);
    public native boolean QueryObjects(String pName);
    public native boolean SearchByTrack(int pTripId);
   
    static public native int GetObjIdByUUID(String pUUID);
    static public native int GetObjIdByData(String pName, String pTimestamp,
                                            int pMnemonic, double pLat,
                                            double pLon);
    static public native boolean GetObjInfoById(int pID, WaypointInfo pInfo);
    static public native boolean GetObjectById(int pID, Waypoint pObj);
    static public native boolean SetActiveTrackPtId(Waypoint pObj);
    static public native boolean SetTrackPtId(int pID, Waypoint pObj);
    static public native boolean SetTrackPtIdByTime(int pTimeFromStart, Waypoint pObj);
    static public native boolean SetVisibility(int pType);
    static public native boolean IsItEnoughSpaceForNewObject();
    static public native boolean IsCurrentObjectsCountLessThanMax();
    
    public native int GetMnemCount();
    public native int GetMnemIdByIdx(int pIdx);
    public native String GetMnemNameByIdx(int pIdx);
    static public native int GetMnemIdByName(String pName, boolean pPOI);
    static public native String GetMnemNameById(int pID, boolean pPOI);
    
    static public native int GetDefaultMnemonic();
    static public native boolean SetDefaultMnemonic(int pID);
    static public native boolean SetDefaultMnemonic(String pName);
    
    static public native String GetDefName(String pName);
    static public native String GetBasePath();
    
    static public native Point GetBitmapWidthHeight(int pBrandId, int pMnem, int pWidth, int pHeight, boolean pPOI);
    static public native Point GetBitmapWidthHeight(String pBase, int pMnem, int pWidth, int pHeight, boolean pPOI);
    static public native Point GetBitmapWidthHeight(String pBase, String pMnem, int pWidth, int pHeight, boolean pPOI);
    
    static public native int GetBitmapDimension(int pBrandId, int pMnem, int pWidth, int pHeight, boolean pPOI);
    static public native int GetBitmapDimension(String pBase, int pMnem, int pWidth, int pHeight, boolean pPOI);
    static public native int GetBitmapDimension(String pBase, String pMnem, int pWidth, int pHeight, boolean pPOI);
    
    static public native boolean GetMnemBitmap(int pBrandId, int pMnem, int pWidth, int pHeight, BitmapSurface pBitmap, boolean pFiltered, boolean pPOI);
    static public native boolean GetMnemBitmap(String pBase, int pMnem, int pWidth, int pHeight, BitmapSurface pBitmap, boolean pFiltered, boolean pPOI);
    static public native boolean GetMnemBitmap(String pBase, String pMnem, int pWidth, int pHeight, BitmapSurface pBitmap, boolean pFiltered, boolean pPOI);
    
    /**
     * Fixes brand ID at 0 and delegates. With an int first argument Java picks the int-brand
     * native overload, so GetMnemBitmap(5, 32, 32, bmp, true, false) becomes GetMnemBitmap(0, 5,
     * 32, 32, bmp, true, false).
     */
    static public boolean GetMnemBitmap(int pMnem, int pWidth, int pHeight, BitmapSurface pBitmap, boolean pFiltered, boolean pPOI)
    { return GetMnemBitmap(0, pMnem, pWidth, pHeight, pBitmap, pFiltered, pPOI); }
    
    /**
     * Same brand-0 delegation as GetMnemBitmap, here to the int-brand GetBitmapDimension.
     */
    static public int GetBitmapDimension(int pMnem, int pWidth, int pHeight, boolean pPOI)
    { return GetBitmapDimension(0, pMnem, pWidth, pHeight, pPOI); }
    
    /**
     * Same brand-0 delegation, here to the int-brand GetBitmapWidthHeight.
     */
    static public Point GetBitmapWidthHeight(int pMnem, int pWidth, int pHeight, boolean pPOI)
    { return GetBitmapWidthHeight(0, pMnem, pWidth, pHeight, pPOI); }
    
    
    // visibility flags
    public final static int ShowNone 		= 0;
    /**
     * Each flag is a distinct power of two, so flags combine with | into one mask without overlap;
     * ShowPrivate | ShowRoute gives 17.
     */
    public final static int ShowPrivate 	= 1;
    public final static int ShowPublic 		= 2;
    public final static int ShowVerified 	= 4;
    public final static int ShowStandalone 	= 8;
    public final static int ShowRoute 		= 16;
    /**
     * 1 | 2 | 4 | 8 | 16 = 31, with every flag bit set.
     */
    public final static int ShowAll 		= ShowPrivate | ShowPublic | ShowVerified | ShowStandalone | ShowRoute;
    
}
