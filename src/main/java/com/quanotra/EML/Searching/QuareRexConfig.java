package com.quanotra.EML.Searching;

/**
 * Settings of the QuareRex services (device, hybrid data and Mapsafe). A plain value holder:
 * the application fills the fields, and native code reads them (see Engine.initEventRecorder).
 */
public class QuareRexConfig
{
	public String mApiKey;
	public String mDeviceID;
	/**
	 * "Online" runs without hybrid data; any other value names the hybrid server type.
	 */
	public String mHybridServerType;
	public String mHybridDir;
	public String mCacheSizeMb;
	public String mMapsafeServerType;
	public String mMapsafeDir;
	public String mMapsafeUserId;
	public String mMapsafeServer;
	public String mAuthenticationServer;
	/**
	 * True selects the legacy Mapsafe back end instead of the MapsafeWrapper.
	 */
	public boolean mUseLegacyMapsafeApi;
	public String mSmartDataDataLocation;
}
