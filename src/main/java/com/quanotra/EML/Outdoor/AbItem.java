/*
 * Extends the read-only item view with native setters and address editing. AbItem creates its own
 * native object and inherits the getters and mNativeID from AbItemInfo. It adds add, delete, swap
 * and clear calls for the addresses that AbItemInfo reads back by index or type. Each call goes
 * through native code on the object created in the constructor.
 */
package com.quanotra.EML.Outdoor;

public class AbItem extends AbItemInfo {
	
	static
    {
     initIDs();
    }
	
	private static native void initIDs();
    
    private native void nativeConstructor();
    private native void destroy();
	
	public AbItem() 
	{
		// Passing false stops AbItemInfo from running its own nativeConstructor, so only AbItem's
		// native constructor on the next line creates the native object for this item.
		super(false);
		nativeConstructor();
	}

	/**
	 * Overrides the base finalize without calling it. Because mNativeID is reset to 0 here, the
	 * base destroy would be skipped anyway, so the native object is released once, by AbItem's
	 * destroy.
	 */
	@Override
	protected void finalize() 
	{
		if(mNativeID!=0)
		{
			destroy();
			mNativeID=0;
		}
	}
	
	/**
	 * AddAddress and DeleteAddressByType take an int type, while DeleteAddressByIndex and
	 * SwapAddresses take positions; each returns a boolean from native code.
	 */
	public native boolean AddAddress(int type, AbAddress addr);
	public native boolean DeleteAddressByType(int type);
	public native boolean DeleteAddressByIndex(int idx);
	public native boolean SwapAddresses(int idx1, int idx2);
	public native boolean ClearAddresses();
	
	//ASSIGNMENT
	
	public native void SetName(String val);
	public native void SetCompanyName(String val);
	public native void SetHomePhone(String val);
	public native void SetWorkPhone(String val);
	public native void SetMobilePhone(String val);
	
	public native void SetKey(String val);
	public native boolean SetSym(String val);
	public native void SetDescription(String val);
	public native void SetTime(String val);
	public native void SetFromMessageFlag(boolean val);
	public native void SetType(int val);
	public native void SetActive(boolean val);
	public native void SetLength(double val);

	/**
	 * The mnemonic setters take either a number or a name and return a boolean, unlike the void
	 * setters above.
	 */
	public native boolean SetMnemonic(int val);
	public native boolean SetMnemonic(String name);
	public native boolean SetPoiMnemonic(int val, int distanceMm);
	public native boolean SetPoiMnemonic(String name, int distanceMm);
	
	public native void SetTourInfo(int id, int imageid);

	public native void SetCycle(int val);
	public native void SetUsedToday(int val);
	public native void SetAvailableTomorrow(int val);
	public native void SetStartingAvailable(int val);
	public native void SetStillRemaining(int val);
	public native void SetStartLocation(String val);

	public native void SetRouteMethod(int val);
	public native void SetDestination(String val);
	public native void SetCarrier(String val);
	public native void SetHomeTimeZone(int val);
	public native void SetOdometerAtStart(int val);
	public native void SetCategory(String val);
	public native void SetVehicleNumber(String val);
	public native void SetCodriver(String val);
	public native void SetDriverSignature(String val);
	public native void SetHomeTerminalAddress(String val);
	public native void SetCarrierAddress(String val);
	public native void SetShippingInfo(String val);	
	public native void SetParkingType(String val);	
	public native void SetOpenHours(String val);
	public native void SetCapacity(String val);
	public native void SetPayment(String val);
}
