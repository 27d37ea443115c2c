package com.quanotra.EML.DataStore;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;

/** Class to define the functions of a persisted location */
public final class PersistedLocation
	implements ReferenceCountable
{
    /**
     * Private, so other Java classes cannot create one. Name, position and the recents and
     * wishlist times are all stored natively behind this id. getLocation() needs a resolver to
     * build the full Location.
     */
    private PersistedLocation(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // The check comes first because it needs the id still set.
        checkRelease();
        // Cleared after checkRelease(), so the object keeps no live id.
        mNativeID = 0;
    }
    
    /** 
     * Set a location.
     * 
     * @param aLocation Location value to set.
     */
    public native void set(Location aLocation);
    
    /** 
     * Set name.
     * 
     * @param aName Location name.
     */
    public native void setName(String aName);

    /** 
     * Set recents time.
     * 
     * @param aRecentsTime Location recents time.
     */
    public native void setRecentsTime(long aRecentsTime);
    
    /** 
     * Set wish list time.
     * 
     * @param aWishListTime Location wish list time.
     */
    public native void setWishlistTime(long aWishListTime);
    
    /** 
     * Position as a GeographicCoord object.
     * 
     * @return Geographic position
     */
    public native GeographicCoord position();
    
    /** 
     * Time when this Location was added to the recents list.
     * 
     * @return Recents time.
     */
    public native long recentsTime();
    
    /** 
     * Time when this Location was added to the wishlist.
     * 
     * @return Wishlist time.
     */
    public native long wishlistTime();
    
    /** 
     * Details of a location
     * 
     * @param aResolver Resolver used to build the location.
     * @return Location with all address.
     */
    public native Location getLocation(LocationResolver aResolver);
    
    /** 
     * Any name associated with this location.
     * 
     * @return Name for this location.
     */
    public native String name();

    /** 
     * States whether this and @e other locations are to be treated as the same.
     * 
     * @param other Location to compare with.
     * @return True if both locations are the same.
     */
    public native boolean isSameAs(PersistedLocation other);
	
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
     * Runs once from the static block, before any instance or native call.
     */
    private static native void initIDs();

    /**
     * Handle to the native location. It is 0 after finalize().
     */
    private int mNativeID;

}
