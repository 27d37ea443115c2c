/*
 * Exposes one waypoint's details from a native object: name, position, time, mnemonic, IDs and
 * bitmaps, plus a distance-and-bearing query against a given point. Native state follows the same
 * initIDs, nativeConstructor and destroy pattern as WaypointDataProvider. Unlike there,
 * construction can be skipped, and destruction happens only when mNativeID is non-zero.
 */
package com.quanotra.EML.Outdoor;

import android.graphics.Point;

import com.quanotra.EML.BitmapSurface;

public class WaypointInfo
{
	protected  int mNativeID;
	
  	private static native void initIDs(); 
  	
  	private native void nativeConstructor();
  
	static
	{
		initIDs();
	}
	
	public  WaypointInfo() 
	{ 
		nativeConstructor();
	}

    /**
     * With pCreate false no native object is made, and mNativeID stays 0 unless set elsewhere, so
     * finalize then skips destroy.
     */
    protected WaypointInfo(boolean pCreate)
	{
        if (pCreate) 
        	nativeConstructor();
	}

	protected void finalize()
	{
		// The check keeps destroy from running for an object whose native side was never created.
		if (mNativeID != 0)
        {
			destroy();
            mNativeID = 0;         		
        }
	}
	
	private native void destroy();
	
	public native boolean HasMediaAttached();
	public native boolean IsPOI();
	public native boolean GetFavoriteStatus();
	public native int GetBrandId();
	public native int GetID();
	public native int GetTripId();
	public native int GetPublicId();
	public native int GetMnemonic();
	public native String GetMnemonicName();
    public native String GetName();
    public native String GetDateTime();
    public native double GetLat();
    public native double GetLon();
    
    public native double[] GetDistAndBearing(double pLat, double pLon);
    
    public native int ReadPublishedData(String key);
    public native boolean RecordPublishedData(String pData);
    
    public native boolean GetBitmap(int pMnem, int pWidth, int pHeight, BitmapSurface pBitmap, boolean pFiltered);
    public native boolean GetBitmap(String pMnem, int pWidth, int pHeight, BitmapSurface pBitmap, boolean pFiltered);
    
    public native Point GetBitmapWidthHeight(int pMnem, int pWidth, int pHeight);
    public native Point GetBitmapWidthHeight(String pMnem, int pWidth, int pHeight);
    
    public native int GetBitmapDimension(int pMnem, int pWidth, int pHeight);
    public native int GetBitmapDimension(String pMnem, int pWidth, int pHeight);
}
