package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Navigation.RouteUserPreferences;

/** Class to define the functions of a persisted route */
public final class PersistedRoute
    implements ReferenceCountable
{
    /**
     * Private, so other Java classes cannot create a route. The trip, route preset and
     * completed-waypoint count are stored natively behind this id.
     */
    private PersistedRoute(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // The id must still be set while the native check runs.
        checkRelease();
        // Cleared after checkRelease(), so the object keeps no usable id.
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
     * Sets the trip object of this route.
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
     * Method to tell if two objects are considered to be the same.
     * 
     * @param other Other object to compare with.
     * @return True if the two object are considered to be the same.
     */
    public native boolean isSameAs(PersistedRoute other);
    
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
     * Invoked once from the static block, before any instance is created.
     */
    private static native void initIDs();

    /**
     * Handle to the native route. It is 0 after finalization.
     */
    private int mNativeID;

}
