/*
 * Wraps a native address record. The class-load block registers native IDs, the constructor
 * creates the native object whose handle is kept in mNativeID, and every getter and setter reads
 * or writes that object through a native call. finalize releases the object at most once, treating
 * 0 in mNativeID as no native object attached.
 */
package com.quanotra.EML.Outdoor;

public class AbAddress {
	/**
	 * Protected, so subclasses and same-package code can see the handle; 0 means nothing is
	 * attached.
	 */
	protected int mNativeID;
	
	/**
	 * Type codes 0 to 2; GetTypeString takes an int type and returns its text from native code.
	 */
	public static final int HomeAddress   = 0;
    public static final int WorkAddress   = 1;
	public static final int UnknownAddress	= 2;
	
	public static native String GetTypeString(int type);
	
	static
    {
     initIDs();
    }

    private static native void initIDs();
    
    private native void nativeConstructor();
    private native void destroy();
	
	public AbAddress()
	{
		nativeConstructor();
	}
	
	@Override
	protected void finalize()
	{
		// The guard, together with zeroing the handle, keeps destroy from running twice or on a
		// handle that was never set.
		if(mNativeID!=0)
		{
			destroy();
			mNativeID=0;
		}
	}
	
	
	//ACCESS
	
	public native String GetName();
	public native String GetCountry();
	public native String GetState();
	public native String GetCity();
	public native String GetStreet();
	public native String GetStreetNumber();
	public native String GetZipCode();
	public native String GetSettlement();
	public native String GetDriverName();
	public native String GetPhone();
	public native String GetKey();
	public native String GetSym();
	public native double GetLon();
	public native double GetLat();
	public native double GetDistance();	
	public native int GetType();
	public native int GetAttribs();
	public native int GetBrandId();

	public native int GetMnemonic();
	public native String GetMnemonicName();
	
	public native String GetTime();
	
	public native String GetRemark();
  	
	/**
	 * Position kinds 0 to 2, used as int values with SetPosType and GetPosType.
	 */
	public static final int PositionOffRoad = 0;
	public static final int PositionSegment = 1;
	public static final int PositionNode = 2;
	public native int GetPosType();
	
	public native String GetEntryPoints(); 
	
	public native boolean isPOI();
	
	
	//ASSIGNMENT
	
	public native void SetName(String val);
	public native void SetCountry(String val);
	public native void SetState(String val);
	public native void SetCity(String val);
	public native void SetStreet(String val);
	public native void SetStreetNumber(String val);
	public native void SetZipCode(String val);
	public native void SetSettlement(String val);
	public native void SetDriverName(String val);
	public native void SetPhone(String val);
	public native void SetKey(String val);

	public native void SetLon(double val);
	public native void SetLat(double val);
	public native void SetDistance(double val);
	public native void SetType(int val);
	public native void SetAttribs(int val);
	
	/**
	 * Unlike the void setters, these return a boolean from native code, and they accept the value
	 * either as a number or as a name.
	 */
	public native boolean SetMnemonic(int val);
	public native boolean SetMnemonic(String name);
	public native boolean SetSym(String name);
	
	/**
	 * distanceMm is passed to native code as an int alongside the mnemonic.
	 */
	public native boolean SetPoiMnemonic(int val, int distanceMm);
	public native boolean SetPoiMnemonic(String name, int distanceMm);
	
	public native void SetTime(String val);
	public native void SetRemark(String val);
	public native void SetPosType(int val);
    public native void SetEntryPoints(String val);

}
