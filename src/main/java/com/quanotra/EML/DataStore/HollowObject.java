/*
 * Wraps one native item by its int handle; it is the element type delivered by
 * IDataStoreListCallback.onList and the argument that DataStore's typed lookups take. Apart from
 * the handle bookkeeping and erase's adapter unwrapping, every method is native. getType names one
 * of six kinds, and the typed getters return the matching persisted object.
 */
package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class HollowObject implements ReferenceCountable {
    @Override
    public native void retain();
    
    @Override
    public native void release();
    
    @Override
    public native void logRefCount();
    
    /**
     * Same teardown as DataStore: checkRelease first, then the handle is zeroed.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }
    
    public native boolean isSameAs( HollowObject obj );
    
    public native String description();
    
    public native String name();
    
    public static enum ObjectType {
        LOCATION, REMINDER, WEATHERLOCATION, SEARCH, TRIP, CONTACT
    }
    
    public native ObjectType getType();
    
    public native List<Integer> poiTypeIdList();
    
    public native PersistedLocation getLocation();
    
    public native PersistedLocationReminder getLocationReminder();
    
    public native PersistedKeywordSearch getSearch();
    
    public native PersistedTrip getTrip();
    
    public native PersistedWeatherLocation getWeatherLocation();
    
    public native PersistedContact getContact();
    
    /**
     * A null callback throws NullPointerException before any native code runs.
     */
    public void erase( IDataStoreActionCallback callback ) { erase( callback.getNativeAdapter() ); }
    
    //private implementation
    
    /**
     * Constructor
     */
    private HollowObject( int nativeID ) { mNativeID = nativeID; }
    
    private native void checkRelease();
    private native void erase( IDataStoreActionCallback.NativeAdapter callback );
    
    private static native void initIDs();
    static {
        initIDs();
    }
    
    private int mNativeID;
}
