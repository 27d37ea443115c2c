/*
 * Wraps a native store of address-book items, selected by opMode, which is one of the four Ab
 * constants. Items are added, saved, deleted, looked up by index or id, and filtered with
 * QueryObjects, each through a native call on the object made in the constructor. The two static
 * checks need no instance.
 */
package com.quanotra.EML.Outdoor;

public class AbDataProvider {

	private int mNativeID;
	
	public static final int AbAddrBook	= 0;
	public static final int AbPrevDest	= 1;
	public static final int AbItinerary	= 2;
	public static final int AbLogBook	= 3;

	static
    {
     initIDs();
    }

    private static native void initIDs();
    
    private native void nativeConstructor(int opMode);
    private native void destroy();
	
	public AbDataProvider(int opMode)
	{
		nativeConstructor(opMode);
	}
	
	/**
	 * Runs destroy and then zeroes mNativeID when the collector finalizes the object.
	 */
	protected void finalize()
	{
		destroy();
		mNativeID=0;
	}
	
	public native boolean AddObject(AbItem item);
	public native boolean DeleteObject(AbItem item);
	public native boolean DeleteAll();
	public native boolean SaveObject(AbItem item);
	public native int GetObjId(int idx);
	
	/**
	 * These fill the caller's AbItemInfo or AbItem and return a boolean instead of creating a new
	 * object.
	 */
	public native boolean GetObjInfo(int idx, AbItemInfo info);
	public native boolean GetObjInfoById(int id, AbItemInfo info);
	public native boolean GetObject(int idx, AbItem item);
	public native boolean GetObjectById(int id, AbItem item);
	
	public native int Size();
	
	public native boolean QueryObjects(String query);

	public static native boolean IsItEnoughSpaceForNewObject();
	public static native boolean IsCurrentObjectsCountLessThanMax();
	public native int GetOpMode();

}
