package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

/** Class to define the functions of a persisted device profile */
public final class PersistedDeviceProfile
	implements ReferenceCountable
{
    /**
     * Private, so instances cannot be created from other Java classes. All profile data lives on
     * the native side and is reached through this id. Byte counts such as free space and map sizes
     * are long, so values above 2,147,483,647 bytes (about 2 GiB) fit without overflow.
     * firstFixGPS() is a long as well.
     */
    private PersistedDeviceProfile(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // checkRelease() is called first because it still needs mNativeID to reach the native
        // object.
        checkRelease();
        // Cleared only after the check, so the finalized object no longer carries a usable id.
        mNativeID = 0;
    }
	
	/** 
	 * Serial number of device.
	 * 
     * @return Serial number of device.
	 */
	public native String serialNumber();
	
	/** 
	 * Serial number of device.
	 * 
     * @param serialNumber Serial number of device.
	 */
	public native void setSerialNumber(String serialNumber);
	
	/** 
	 * SoftwareID of device.
	 * 
     * @return SoftwareID of device.
	 */
	public native String softwareId();
	
	/** 
	 * SoftwareID of device.
	 * 
     * @param softwareId SoftwareID of device.
	 */
	public native void setSoftwareId(String softwareId);
	
	/** 
	 * Model name of device.
	 * 
     * @return Model name of device.
	 */
	public native String deviceModelName();
	
	/** 
	 * Free device storage space in bytes.
	 * 
     * @return Free device storage space in bytes.
	 */
	public native long deviceFreeSpace();
	
	/** 
	 * Free device storage space in bytes.
	 * 
     * @param freeSpace Free device storage space in bytes.
	 */
	public native void setDeviceFreeSpace(long freeSpace);
	
	/** 
	 * Space in bytes used by MAPS on device.
	 * 
     * @return Space in bytes used by MAPS on device.
	 */
	public native long deviceMapsSize();
	
	/** 
	 * Space in bytes used by MAPS on device.
	 * 
     * @param mapsSize Space in bytes used by MAPS on device.
	 */
	public native void setDeviceMapsSize(long mapsSize);
	
	/** 
	 * Model name of device.
	 * 
     * @param modelName Model name of device.
	 */
	public native void setDeviceModelName(String modelName);
	
	/** 
	 * Version string of generated MAPS.
	 * 
     * @return Version string of generated MAPS.
	 */
	public native String mapVersion();
	
	/** 
	 * Version string of generated MAPS.
	 * 
     * @param version Version string of generated MAPS.
	 */
	public native void setMapVersion(String version);
	
	/** 
	 * Map safe token of the PND.
	 * 
     * @return Map safe token of the PND.
	 */
	public native String mapSafeTokenPND();
	
	/** 
	 * Map safe token of the PND.
	 * 
     * @param token Map safe token of the PND.
	 */
	public native void setMapSafeTokenPND(String token);
	
	/** 
	 * Version string of phantom alerts.
	 * 
     * @return Version string of phantom alerts.
	 */
	public native String phantomAlertsVersion();
	
	/** 
	 * Version string of phantom alerts.
	 * 
     * @param version Version string of phantom alerts.
	 */
	public native void setPhantomAlertsVersion(String version);
	
	/** 
	 * Version string of premium phantom alerts.
	 * 
     * @return Version string of premium phantom alerts.
	 */
	public native String premiumPhantomAlertsVersion();
	
	/** 
	 * Version string of premium phantom alerts.
	 * 
     * @param version Version string of premium phantom alerts.
	 */
	public native void setPremiumPhantomAlertsVersion(String version);
	
	/** 
	 * States whether device is smart GPS or not.
	 * 
     * @return True if smart GPS.
	 */
	public native boolean isSmartGPS();
	
	/** 
	 * States whether device is smart GPS or not.
	 * 
     * @param smartGPS True if smart GPS.
	 */
	public native void setAsSmartGPS(boolean smartGPS);
	
	/** 
	 * Time of first fix for GPS device.
	 * 
     * @return Time of first fix.
	 */
	public native long firstFixGPS();
	
	/** 
	 * Time of first fix for GPS device.
	 * 
     * @param fixTime Time of first fix.
	 */
	public native void setFirstFixGPS(long fixTime);
	
	/** 
	 * Free space in bytes on SD card.
	 * 
     * @return Free space in bytes on SD card.
	 */
	public native long freeSpaceSD();
	
	/** 
	 * Free space in bytes on SD card.
	 * 
     * @param freeSpace Free space in bytes on SD card.
	 */
	public native void setFreeSpaceSD(long freeSpace);
	
	/** 
	 * Size in bytes of MAPS on SD card.
	 * 
     * @return Size in bytes of MAPS on SD card.
	 */
	public native long mapsSizeSD();
	
	/** 
	 * Size in bytes of MAPS on SD card.
	 * 
     * @param mapsSize Size in bytes of MAPS on SD card.
	 */
	public native void setMapsSizeSD(long mapsSize);
	
	/** 
	 * List of map names.
	 * 
     * @return List of map names.
	 */
	public native List<String> mapList();
	
	/** 
	 * List of map names.
	 * 
     * @param mapList List of map names.
	 */
	public native void setMapList(List<String> mapList);
	
    /**
     * States whether this and @e other device profiles are to be treated as the same.
     * 
     * @param other Device profile to compare with.
     * @return True if same.
     */
    public native boolean isSameAs(PersistedDeviceProfile other);
	
    // From ReferenceCountable
    /**
     * Increments the reference count.
     */
    public native void retain();

    /**
     * Decrements the reference count.
     */
    public native void release();
    
    /**
     * Some useful debug information.
     */
    public native void logRefCount();
    
    /**
     * Native check run when this object is finalized.
     */
    private native void checkRelease();

    /**
     * Invoked once from the static block during class initialization, before any instance exists.
     */
    private static native void initIDs();

    /**
     * The only Java-side state. Every getter and setter above acts on the native object this id
     * refers to. It is 0 after finalize().
     */
    private int mNativeID;

}
