/*
 * Gives read access to a native address-book item: its fields, its addresses and its type, which
 * is one of the AbItemType constants. The public constructor creates a native object, while the
 * protected one lets a subclass skip that step and create its own. finalize releases whatever
 * mNativeID refers to, at most once. Addresses are read, by index or by type, into an AbAddress
 * that the caller supplies.
 */
package com.quanotra.EML.Outdoor;

public class AbItemInfo {
	/**
	 * 0 means no native object is attached; subclasses share this field.
	 */
	protected int mNativeID;

	public static final int AbItemTypeContact				= 0;
	public static final int AbItemTypePoi					= 1;
	public static final int AbItemTypeHome					= 2;
	public static final int AbItemTypeVacationHome			= 3;
	public static final int AbItemTypeMdl					= 4;
	public static final int AbItemTypeGuidedTour			= 5;
	public static final int AbItemTypeCar					= 6;
	public static final int AbItemTypeMultiStopTrip			= 7;
	public static final int AbItemTypeDailyTrip				= 8;
	public static final int AbItemTypeCapturedLocation		= 9;
	public static final int AbItemTypeCapturedJourney		= 10;
	public static final int AbItemTypeLog					= 11;
	public static final int AbItemTypeAddress				= 12;
	public static final int AbItemTypeUnknown				= 13;
	/**
	 * Counts the item types above it, codes 0 through 13, which gives 14.
	 */
	public static final int AbItemsCount					= 14;
	
	static
    {
     initIDs();
    }

    private static native void initIDs();
    
    private native void nativeConstructor();
    private native void destroy();
	
	public AbItemInfo() 
	{
		nativeConstructor();
	}
	
	/**
	 * With false, mNativeID keeps its default of 0 until a subclass creates a native object, and
	 * until then finalize has nothing to destroy.
	 */
	protected AbItemInfo(boolean bCreateNativeObject) 
	{
		if(bCreateNativeObject)
			nativeConstructor();
	}
	
	@Override
	protected void finalize()
	{
		// The check and the reset keep destroy from running twice or on an object that was never
		// created.
		if(mNativeID!=0)
		{
			destroy();
			mNativeID=0;
		}
	}
	
	/**
	 * These fill addr and return a boolean rather than a new AbAddress, so the caller creates and
	 * keeps the AbAddress instance.
	 */
	public native boolean GetAddressByIndex(int idx, AbAddress addr);
	public native boolean GetAddressByType(int type, AbAddress addr);
	public native int GetAddressCount();
	public native int GetAddressIndexByType(int type);
	
	//ACCESS
	
	public native String GetName();
	public native String GetCompanyName();
	public native String GetHomePhone();
	public native String GetWorkPhone();
	public native String GetMobilePhone();
	
	public native String GetKey();
	public native String GetSym();
	public native String GetDescription();
	public native String GetTime();
	public native boolean GetFromMessageFlag();
	public native int GetType();
	public native boolean GetActive();
	public native double GetLength();
	public native int GetID();
	
	public native int GetMnemonic();
	public native String GetMnemonicName();
	
	public native int GetTourId();
	public native int GetTourImageId();
	
	public native boolean isPOI();
	
	public native int GetCycle();
	public native int GetUsedToday();
	public native int GetAvailableTomorrow();
	public native int GetStartingAvailable();
	public native int GetStillRemaining();
	public native String GetStartLocation();
	
	public native int GetRouteMethod();
	public native String GetDestination();
	public native String GetCarrier();
	public native int GetHomeTimeZone();
	public native int GetOdometerAtStart();
	public native String GetCategory();
	public native String GetVehicleNumber();
	public native String GetCodriver();
	public native String GetDriverSignature();
	public native String GetHomeTerminalAddress();
	public native String GetCarrierAddress();
	public native String GetShippingInfo();
	
	public native int GetBrandId();
	public native String GetParkingType();
	public native String GetOpenHours();
	public native String GetCapacity();
	public native String GetPayment();
	
	
}
