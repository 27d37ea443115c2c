/*
 * Reference-counted native record of one logbook day. It holds the CalendarDay, custom-mode flag,
 * cycle type, the duty states offered that day, its LogbookEntry list, the driver and co-drivers,
 * carrier, office, vehicle, odometer, shipment and location details, driver and vehicle distances,
 * and remaining-time stats. sign takes a BitmapSurface and returns a boolean, and isSigned reports
 * the signed state. The private id constructor only stores the native id, and finalize runs
 * checkRelease before clearing it.
 */
package com.quanotra.EML.LogbookHOS;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.BitmapSurface;

import java.util.List;

public final class LogbookDay implements ReferenceCountable {
	
	public native boolean isSameAs(LogbookDay logbookDay);

    public native CalendarDay getDay();
	public native boolean isCustomModeDay();
	public native LogbookEntry.CycleType getCycleType();
	public native void setCycleType(LogbookEntry.CycleType cycleType);
	public native List<DriverStatus> getAvailableStates();
	/**
	 * removeAvailableState returns a boolean, while addAvailableState returns nothing.
	 */
	public native void addAvailableState(DriverStatus driverStatus);
	public native boolean removeAvailableState(DriverStatus driverStatus);
	
	public native boolean isSigned();
	public native boolean sign(BitmapSurface signature);
	/**
	 * getSignature returns nothing; the caller supplies the BitmapSurface it works on.
	 */
	public native void getSignature(BitmapSurface bitmapSurface);
	
	public native List<LogbookEntry> getLogbookEntries();
	
	public native Driver getDriver();
	public native List<Driver> getCoDrivers();
    public native void setCoDrivers(List<Driver> coDrivers);

	public native String getShipmentInfo();
    public native void setShipmentInfo(String carrierInfo);

	/**
	 * Driver and vehicle totals are set together in one call but read through separate getters.
	 */
	public native void setTotalDistance(double setDriverDistance, double setVehicleDistance);
	public native double getDriverTotalDistance();
	public native double getVehicleTotalDistance();
	
	public native String getCarrierName();
    public native void setCarrierName(String carrierName);
	public native String getCarrierAddress();
    public native void setCarrierAddress(String carrierAddress);
	public native String getOfficeAddress();
    public native void setOfficeAddress(String officeAddress);
	public native String getVehicleNumber();
    public native void setVehicleNumber(String vehicleNumber);
	/**
	 * The odometer start is an int, while both total distances are doubles.
	 */
	public native int getOdometerStart();
    public native void setOdometerStart(int odometerStart);

	public native String getStartLocation();
    public native void setStartLocation(String startLocation);
	public native String getEndLocation();
    public native void setEndLocation(String endLocation);
	
	/**
	 * Uses DriverStatistics.TimeRemainingStats, the same four-field value type built through
	 * native constructors.
	 */
	public native DriverStatistics.TimeRemainingStats getRemainingTimeStats();
    public native void setRemainingTimeStats(DriverStatistics.TimeRemainingStats remainingStats);

    @Override public native void retain();
    @Override public native void release();
    @Override public native void logRefCount();
	
	@Override protected void finalize()
	{
        checkRelease();
		mNativeID = 0;
	}
	
	static
	{
		initIDs();
	}

    static private native void initIDs();
	private native void checkRelease();
	
	private LogbookDay(int nativeID)
	{
		mNativeID = nativeID;
	}
	
	private int mNativeID;
}
