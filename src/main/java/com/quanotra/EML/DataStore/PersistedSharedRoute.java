package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Navigation.RouteUserPreferences;

import java.util.List;

/** Class to define the functions of a persisted shared route */
public final class PersistedSharedRoute
    implements ReferenceCountable
{
    /**
     * Private, so other Java classes cannot construct one. It has the same trip, preset and
     * completed-count accessors as PersistedRoute. It adds a sequence number, an update time held
     * as a long, and one flag per waypoint in getWaypointFlags(). All of these are kept natively
     * behind this id.
     */
    private PersistedSharedRoute(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // checkRelease() runs first because it reaches the native object through mNativeID.
        checkRelease();
        // Zeroed only after the check has run.
        mNativeID = 0;
    }
    
    /** 
     * Trip object set on this route.
     * 
     * @return The trip object set on this route.
     */
    public native PersistedTrip getTrip();
    
    /** 
     * Type of route generated.
     * 
     * @return The type of route generated.
     */
    public native RouteUserPreferences.Preset getRouteOptType();
    
    /** 
     * Number of waypoints completed.
     * 
     * @return The number of waypoints completed.
     */
    public native int getCompletedWaypointCount();
    
    /** 
     * Sequence number of this shared route.
     * 
     * @return The sequence number of this shared route.
     */
    public native int getSequenceNumber();
    
    /** 
     * Last modified date of any content on this shared route.
     * 
     * @return The last modified date of any content on this shared route.
     */
    public native long getUpdateTime();
    
    /**  
     * List of flags of state of each waypoint.
     * 
     * @return The list of flags of state of each waypoint.
     */
    public native List<Integer> getWaypointFlags();
    
    /**
     * Sets the trip object of this shared route.
     * 
     * @param aTrip The trip object to set.
     */
    public native void setTrip(PersistedTrip aTrip);
    
    /**
     * Sets the type of route generated.
     * 
     * @param aRouteOptType The type of route to set.
     */
    public native void setRouteOptType(RouteUserPreferences.Preset aRouteOptType);
    
    /**
     * Sets the number of waypoints completed.
     * 
     * @param aCompletedWaypointCount Total number of waypoints completed to set.
     */
    public native void setCompletedWaypointCount(int aCompletedWaypointCount);
    
    /**
     * Sets the sequence number of this shared route.
     * 
     * @param aSequenceNumber Sequence number of this shared route to set.
     */
    public native void setSequenceNumber(int aSequenceNumber);
    
    /**
     * Sets the last modified date of any content on this shared route.
     * 
     * @param anUpdateTime Last modified date of any content on this shared route to set.
     */
    public native void setUpdateTime(long anUpdateTime);
    
    /**
     * Sets the list of flags of state of each waypoint.
     * 
     * @param waypointFlags List of flags of state of each waypoint to set.
     */
    public native void setWaypointFlags(List<Integer> waypointFlags);
    
    /**
     * Method to tell if two objects are considered to be the same.
     * 
     * @param other Other object to compare with.
     * @return True if the two object are considered to be the same.
     */
    public native boolean isSameAs(PersistedSharedRoute other);
    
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
     * Runs once from the static block during class initialization, ahead of any native call.
     */
    private static native void initIDs();

    /**
     * The only Java-side state of a shared route. It is 0 after finalize().
     */
    private int mNativeID;

}
