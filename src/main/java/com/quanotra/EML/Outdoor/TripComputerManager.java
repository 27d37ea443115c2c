/*
 * Exposes a native trip computer that keeps a current trip and a cumulative trip, with all of its
 * work done in native methods. Whole trips move between Java and native code in TripComputerData
 * objects, and selected values are reset through TripComputerResetData. Single values can also be
 * read or written one at a time. Each instance is tied to a native object by the integer handle
 * given to the constructor.
 */
package com.quanotra.EML.Outdoor;

public class TripComputerManager {
	static {
		initIDs();
	}

	/**
	 * Protected, so only subclasses or classes in this package can create an instance, and each
	 * must supply the native handle.
	 */
	protected TripComputerManager(int nativeID) {
		this.mNativeID = nativeID;
	}
	
	
	private int mNativeID;

	private static native void initIDs();
	public native void initialize(String storePath);
	
	/**
	 * Load and save come in pairs, one for the current trip and one for the cumulative trip. Each
	 * call takes no arguments and returns nothing, so success or failure is not reported to Java.
	 */
	public native void loadTripComputer();
	public native void loadCumulativeTripComputer();
	public native void saveTripcomputer();
	public native void saveCumulativeTripcomputer();
	
	public native void resetCurrentTripData();
	public native void resetCumulativeTripData();
	
	public native void resetCurrentTripField(TripComputerResetData resetData);
	public native void resetCumulativeTripField(TripComputerResetData resetData);
	
	/**
	 * These take a TripComputerData created by the caller and return nothing, so any data they
	 * hand back arrives through that object's fields.
	 */
	public native void getCurrentTrip(TripComputerData data);
	public native void getCumulativeTrip(TripComputerData data);
	
	
	public native void setTripContext(TripComputerData data);
	
	public native void setCurrentTripTrails(int value);
	public native int  getCurrentTripTrails();
	public native void addTrails();
	
	public native void setCurrentTripMagellanOffroad(int value);
	public native int  getCurrentTripMagellanOffroad();
	public native void addMagellanOffroad();
	
	public native void setCurrentTripDirtMiles(double value);
	public native double getCurrentTripDirtMiles();
	
	public native void setCumulativeTripTrails(int value);
	public native int  getCumulativeTripTrails();
         
	public native void setCumulativeTripMagellanOffroad(int value);
	public native int  getCumulativeTripMagellanOffroad();
	
	
	public native void setCumulativeTripDirtMiles(double value);
	public native double getCumulativeTripDirtMiles();
	
	public native double getCurrentTripStartTime();
	public native double getCurrentTripEndTime();
	public native double getCurrentTripTime();
	public native double getCurrentTripMovingTime();
	public native double getCurrentTripStoppedTime();

	public native double getCurrentTripDistance();
	public native double getCurrentTripMaxSpeed();
	public native double getCurrentTripAverageSpeed();
	public native double getCurrentTripOverallAverageSpeed();

	public native double getCurrentTripElevation();
	public native double getCurrentTripElevationUp();
	public native double getCurrentTripElevationDown();
	public native double getCurrentTripCumulativeElevation();

	public native double getCurrentTripAccentTime();
	public native double getCurrentTripAccentDistance();
	public native double getCurrentTripDecentTime();
	public native double getCurrentTripDecentDistance();
	public native double getCurrentTripAverageAccSpeed();
	public native double getCurrentTripAverageDecSpeed();
	public native double getCurrentTripMaxAccSpeed();
	public native double getCurrentTripMaxDecSpeed();

	public native void tripElementSetToDefault(TripComputerData data);
	public native void setCurrentTripPauseBit(boolean value);
	public native void setCumulativeTripPauseBit(boolean value);
	public native void setCurrentTripBarometricElevation(boolean value);
}
