package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

/** Class to define the functions of a persisted trip */
public final class PersistedTrip
    implements ReferenceCountable
{
    /**
     * Private, so other Java classes cannot create a trip. The name, location list, recents time
     * and trip type are all held natively behind this id.
     */
    private PersistedTrip(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // Must run while mNativeID still holds the id the native check relies on.
        checkRelease();
        // Zeroed after the check, never before.
        mNativeID = 0;
    }
    
    /** 
     * The user-composed name of this trip.
     * 
     * @return The user-composed name of this trip.
     */
    public native String name();
    
    /** 
     * List of the location within this trip.
     * 
     * @return The list of the location within this trip.
     */
    public native List<PersistedLocation> locations();
    
    /** 
     * Time when this trip was added to the recents list.
     * 
     * @return The time of recents list.
     */
    public native long recentsTime();
    
    /**
     * The user-composed name of this trip.
     * 
     * @param aName The name to be set to this trip.
     */
    public native void setName(String aName);
    
    /**
     * The list of locations of this trip.
     * 
     * @param aLocation The list of locations to be set.
     */
    public native void setLocations(List<PersistedLocation> aLocation);
    
    /**
     * The time when the trip was added to the recents list.
     * 
     * @param aRecentsTime The time to set.
     */
    public native void setRecentsTime(long aRecentsTime);
    
    /**
     * Method to tell if two objects are considered to be the same.
     * 
     * @param other Other object to compare with.
     * @return True if the two object are considered to be the same.
     */
    public native boolean isSameAs(PersistedTrip other);
    
    /**
     * Kind of this trip.
     * 
     * @return The trip type.
     */
    public native TripType tripType();
    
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
     * Kind of trip returned by tripType(). This class declares no setter for it.
     */
    public enum TripType
    {
        NORMAL,
        RECENT
    }
    
    /**
     * Native check run when this object is finalized.
     */
    private native void checkRelease();

    /**
     * Runs once from the static block, before any native method call.
     */
    private static native void initIDs();

    /**
     * Handle to the native trip. It is 0 after finalize().
     */
    private int mNativeID;

}
