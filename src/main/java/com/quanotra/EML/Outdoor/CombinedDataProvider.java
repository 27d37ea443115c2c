/*
 * Wraps a native query over objects whose kinds are the Ugds codes 0 to 4. QueryObjects takes
 * several query strings and a useAnd flag, and SetCurrentPosition passes a position to the same
 * native object. Results are read by index through Size, GetObjId and GetObjType.
 */
package com.quanotra.EML.Outdoor;

public class CombinedDataProvider {

	private int mNativeID;
	
	public static final int UgdsUnknown		= 0;
	public static final int UgdsWaypoint	= 1;
	public static final int UgdsTrack		= 2;
	public static final int UgdsRoute		= 3;
	public static final int UgdsTrip		= 4;
	
	static
    {
     initIDs();
    }

    private static native void initIDs();
    
    private native void nativeConstructor();
    private native void destroy();
	
	public CombinedDataProvider()
	{
		nativeConstructor();
	}
	
	protected void finalize()
	{
		destroy();
		mNativeID=0;
	}
	
	public native void SetCurrentPosition(double lat, double lon);
	
	public native int Size();
	
	public native boolean QueryObjects(String[] query, boolean useAnd);
	
	public native int GetObjId(int idx);
	
	/**
	 * Static, so it needs no instance even though it takes an index.
	 */
	public static native int GetObjType(int idx);
}
