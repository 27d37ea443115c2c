package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;

/** Class to define the functions of a persisted subscription */
public final class PersistedSubscription
	implements ReferenceCountable
{
    /**
     * Private, so no other Java class can create a subscription. Only getters are declared here.
     * Dates are long values, and valid() takes a date of the same type.
     */
    private PersistedSubscription(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // The native check needs the id, so it runs before the id is cleared.
        checkRelease();
        // Cleared after checkRelease() so no live id remains.
        mNativeID = 0;
    }
	
	/** 
	 * Name of subscription.
	 * 
     * @return Name of subscription.
	 */
	public native String name();
	
	/** 
	 * Name of provider.
	 * 
     * @return Name of provider.
	 */
	public native String provider();
	
	/** 
	 * Start date of subscription.
	 * 
     * @return Start date of subscription.
	 */
	public native long startDate();
	
	/** 
	 * End date of subscription.
	 * 
     * @return End date of subscription.
	 */
	public native long endDate();
	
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
     * Method to tell if two subscription have the same values.
     * 
     * @param other The other object to be compared with.
     * @return True if the two object has the same value.
     */
    public native boolean isSameAs(PersistedSubscription other);
    
    /**
     * Method to tell if the subscription is still valid on a given date.
     * 
     * @param date Date to check.
     * @return True if the subscription is valid on the date specified.
     */
    public native boolean valid(long date);
    
    /**
     * Native check run when this object is finalized.
     */
    private native void checkRelease();

    /**
     * Called once by the static block, before any instance exists.
     */
    private static native void initIDs();

    /**
     * Native handle for this subscription. It is 0 once finalized.
     */
    private int mNativeID;

}
