package com.quanotra.EML.DataStore;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;

/** Class to define the functions of a persisted weather location */
public final class PersistedWeatherLocation
	implements ReferenceCountable
{
    /**
     * Private, so no other Java class can construct one. Name, city, default flag and position are
     * all stored natively behind this id.
     */
    private PersistedWeatherLocation(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // The check runs first because it reaches the native object through the id.
        checkRelease();
        // Cleared only after checkRelease(), so the object holds no live id.
        mNativeID = 0;
    }

	/** 
	 * Sets name for this location.
	 * 
     * @param aName Name for this location.
     */
	public native void setName(String aName);
	
	/** 
	 * Sets city for this location.
	 * 
     * @param aCity City for this location.
     */
	public native void setCity(String aCity);
	
	/** 
	 * Sets default flag for this location.
	 * 
     * @param aAsDefault A flag to mark this location as default or not.
     */
	public native void setAsDefault(boolean aAsDefault);
	
	/** 
	 * Sets position for this location.
	 * 
     * @param aPosition Geographic coordinate for this location.
     */
	public native void setPosition(GeographicCoord aPosition);
	
    /** 
     * Name for this location.
     * 
     * @return Name.
     */
	public native String name();
    
    /** 
     * Holds city name.
     * 
     * @return City name.
     */
	public native String city();
    
    /** 
     * States whether or not this location is the default one.
     * 
     * @return True if default.
     */
	public native boolean isDefault();
    
    /** 
     * Position as a GeographicCoord object.
     * 
     * @return Geographic position
     */
    public native GeographicCoord position();
	
    /** 
     * States whether this and @e other locations are to be treated as the same.
     * 
     * @param other Location to compare with.
     * @return True if both locations are the same.
     */
    public native boolean isSameAs(PersistedWeatherLocation other);
	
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
     * Called once from the static block, before any instance exists.
     */
    private static native void initIDs();

    /**
     * Native handle for this weather location. It is 0 once finalized.
     */
    private int mNativeID;

}
