/*
 * Native-backed registry of drivers. It adds and removes drivers, looks one up by id, logs drivers
 * in and out, lists logged-in and available drivers, and holds the team and the active driver.
 * Add, remove, login and set-active calls each report through their own result enum, for example
 * SETACTIVE_NOT_LOGGED_IN or LOGIN_WRONG_AUTHENTICATION. setDriverTeam returns only a boolean and
 * logoutDriver returns nothing.
 */
package com.quanotra.EML.LogbookHOS;

import java.util.List;

public final class DriversManager {

	public native boolean isSameAs(DriversManager driversManager);

    public native List<Driver> getDriverTeam();
    public native List<Driver> getDriverTeam(Driver activeDriver);
    public native boolean setDriverTeam(List<Driver> team);

	public native SetActiveDriverResult setActiveDriver();
	public native SetActiveDriverResult setActiveDriver(Driver driver);

    public native Driver getActiveDriver();

	/**
	 * The second loginDriver overload takes the driver id without a password.
	 */
	public native LoginDriverResult loginDriver(String driverId, String password);
	public native LoginDriverResult loginDriver(String driverId);
    public native boolean isDriverLoggedIn(Driver driver);
	public native void logoutDriver(String driverId);
	public native List<Driver> getLoggedInDrivers();

	public native Driver getDriverById(String driverId);

	public native AddDriverResult addDriver(Driver driver);
	public native RemoveDriverResult removeDriver(Driver driver);
	public native List<Driver> getAvailableDrivers();
	
	public static enum SetActiveDriverResult {
		SETACTIVE_SUCCESS,
		SETACTIVE_INTERNAL_ERROR,
        SETACTIVE_NOT_LOGGED_IN
	}
	
	public static enum RemoveDriverResult {
		REMOVE_SUCCESS,
		REMOVE_INTERNAL_ERROR,
		REMOVE_DOES_NOT_EXIST,
	}
	
	public static enum LoginDriverResult {
		LOGIN_SUCCESS,
		LOGIN_INTERNAL_ERROR,
        LOGIN_DOES_NOT_EXIST,
        LOGIN_WRONG_AUTHENTICATION
	}
	
	public static enum AddDriverResult {
		ADD_SUCCESS,
		ADD_INTERNAL_ERROR,
		ADD_ALREADY_EXISTS,
	}
	
	private static native void initIDs();
	
	static
	{
		initIDs();
	}

    private DriversManager(int nativeID)
    {
        mNativeID = nativeID;
    }

	private int mNativeID;
}
