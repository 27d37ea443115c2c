package com.quanotra.SmartEco.Util;

/**
 * Holder for device specific runtime data.
 */
public class DeviceProfile
{
    /**
     * Sizes are held as preformatted strings, not numbers.
     */
    public String mDevFreeSpace;
    public String mSDFreeSize;
    public String mDevMapsSize;
    public String mSDMapsSize;
    
    public String mModelName;
    public String mSoftwareID;
    public long   mGPSFirstFix;
    public String mMapVersion;
    public String[] mMaps;
    public String mMapsafePNDToken;
    public String mMapsafeUserToken;
    
    /** Model number of the phone or PND */
    public String mModelNumber;
        
    /** URI of the mapsafe data directory */
    public String mapsafeDataPath;
    
    /** Path of the directory for map data */
    public String mMapDataPath;
    
    
    /** Mapsafe server type that the device will be using */
    public String mMapsafeServerType;
    
    /**
     * The hybrid fields sit alongside the mapsafe ones and are set independently.
     */
    public String mHybridServerType;
    
    public String mHybridDataPath;
    
    // Content Template Version
    public String mContentTemplateVersion;
    
    public String mAppVersionCode;
    public String mAppVersionName;
    
    public String mPhantomAlertVer;
    public String mPhantomAlertPremiumVer;
    
    /** Whether EML is configured for SmartGPS. */
    public String mIsSmartGPS;
    
    /**
     * CM API Key
     */
    public String mCMAPIkey;
    
    /**
     * An unset mModelName or mModelNumber appears as the text "null", e.g. "X null".
     */
    public String getFullModelName()
    {
        return mModelName + " " + mModelNumber;
    };
}
