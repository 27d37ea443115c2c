/*
 * Java entry point to a native store whose items (contacts, locations, trips, searches, weather
 * locations, reminders, routes, device profiles, content templates) are reached through the int
 * handle mNativeID. Each public method that takes a Java callback or listener calls its
 * getNativeAdapter() and forwards to a private native overload of the same name. Results therefore
 * reach callers through the adapter's callback methods instead of return values. sync, isSameAs,
 * retain, release and the create or convert factories are native methods that return directly.
 * retain and release come from ReferenceCountable, and finalize runs checkRelease before clearing
 * the handle.
 */
package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;

/**
 * The only constructor is private and nothing in this class calls it, so instances can only come
 * from native code or reflection; being final, the class cannot be subclassed to change that.
 */
public final class DataStore implements ReferenceCountable {
    @Override
    public native void retain();
    
    @Override
    public native void release();
    
    @Override
    public native void logRefCount();
    
    /**
     * Runs checkRelease while mNativeID still holds the handle, then clears it to 0. This runs on
     * the JVM finalizer thread, not the thread that used the store.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }
    
    /**
     * equals and hashCode are not overridden, so two DataStore wrappers compare by Java reference
     * only; comparing the underlying stores is left to this native call.
     */
    public native boolean isSameAs( DataStore other );
    
    /**
     * Passed as the enum object itself to the native create, list and count calls; Java does no
     * mapping between a group and the kind of item, so createTrip(WISHLIST) reaches native code
     * exactly as given.
     */
    public static enum GroupType {
        NO_GROUP, SHARED_ROUTE, LOCATION_REMINDER, ADDRESSBOOK, WISHLIST, RECENTS, ONETOUCH, CONTACTS
    }
    
    /**
     * Takes no callback and returns nothing, unlike the request methods below, so whatever it does
     * happens within this native call.
     */
    public native void sync();
    
    /**
     * These factories return the new persisted object directly, not through a callback, tagged
     * with the group passed in; any argument checking happens natively.
     */
    public native PersistedContact createContact( GroupType groupType );
    public native PersistedLocation createLocation( GroupType groupType );
    /**
     * Builds a PersistedLocation from an engine Location in the chosen group.
     */
    public native PersistedLocation convertFromEngineLocation( Location location, GroupType groupType );
    public native PersistedKeywordSearch createSearch( GroupType groupType );
    public native PersistedTrip createTrip( GroupType groupType );
    public native PersistedWeatherLocation createWeatherLocation( GroupType groupType );

    /**
     * Unlike createContact through createWeatherLocation, these factories take no GroupType.
     */
    public native PersistedRoute createActiveRoute();
    public native PersistedSharedRoute createSharedRoute();
    public native PersistedLocationReminder createReminder();
    public native PersistedDeviceProfile createDeviceProfile();
    /**
     * eventTag and serial are the same two parameters that getContentTemplate takes.
     */
    public native PersistedContentTemplate createContentTemplate( String eventTag, String serial );
    
    /**
     * The adapter registered is whatever listener.getNativeAdapter() returns at this moment; a
     * null listener throws NullPointerException before any native call.
     */
    public void addListener( IDataStoreListener listener ) {
        addListener( listener.getNativeAdapter() );
    }
    
    /**
     * Obtains the adapter again through getNativeAdapter(); native code receives that adapter, not
     * the listener object.
     */
    public void removeListener( IDataStoreListener listener ) {
        removeListener( listener.getNativeAdapter() );
    }
    
    /**
     * Each cancel overload pairs the adapter of the request to stop with an
     * IDataStoreActionCallback adapter for onCancelFinished. Java overload resolution on the
     * callback's static type picks the matching private native cancel. Both callbacks are
     * dereferenced, so either being null throws NullPointerException.
     */
    public void cancel( IDataStoreActionCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IDataStoreCountCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IDataStoreListCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetSubscriptionListCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetDeviceProfileCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetContentTemplateCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetSharedRouteCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetContactCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetLocationCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetTripCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetSearchCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetWeatherLocationCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    public void cancel( IGetLocationReminderCallback callbackToCancel, IDataStoreActionCallback onCancelFinished ) {
        cancel( callbackToCancel.getNativeAdapter(), onCancelFinished.getNativeAdapter() );
    }
    
    /**
     * item is a HollowObject such as those delivered in IDataStoreListCallback.onList; these typed
     * lookups pass it together with the adapter and report the full object through that callback.
     */
    public void getContact( HollowObject item, IGetContactCallback callback ) {
        getContact( item, callback.getNativeAdapter() );
    }
    
    public void getLocation( HollowObject item, IGetLocationCallback callback ) {
        getLocation( item, callback.getNativeAdapter() );
    }
    
    public void getTrip( HollowObject item, IGetTripCallback callback ) {
        getTrip( item, callback.getNativeAdapter() );
    }
    
    public void getSearch( HollowObject item, IGetSearchCallback callback ) {
        getSearch( item, callback.getNativeAdapter() );
    }
    
    public void getWeatherLocation( HollowObject item, IGetWeatherLocationCallback callback ) {
        getWeatherLocation( item, callback.getNativeAdapter() );
    }
    
    public void getLocationReminder( HollowObject item, IGetLocationReminderCallback callback ) {
        getLocationReminder( item, callback.getNativeAdapter() );
    }
    
    /**
     * Unlike the item lookups, these requests take no HollowObject: the subscription list and the
     * active and shared routes need only a callback, while the content template and the device
     * profile are keyed by two strings.
     */
    public void getSubscriptionList( IGetSubscriptionListCallback callback ) {
        getSubscriptionList( callback.getNativeAdapter() );
    }
    
    public void getContentTemplate( String eventTag, String serial, IGetContentTemplateCallback callback ) {
        getContentTemplate( eventTag, serial, callback.getNativeAdapter() );
    }
    
    public void getDeviceProfile( String productTag, String serial, IGetDeviceProfileCallback callback ) {
        getDeviceProfile( productTag, serial, callback.getNativeAdapter() );
    }
    
    public void getActiveRoute( IGetActiveRouteCallback callback ) {
        getActiveRoute( callback.getNativeAdapter() );
    }
    
    public void getSharedRoute( IGetSharedRouteCallback callback ) {
        getSharedRoute( callback.getNativeAdapter() );
    }
    
    /**
     * Paged form: range_location and range_length go to native code unchanged, so
     * getGroupItemList(RECENTS, 40, 20, cb) hands native code exactly 40 and 20; Java checks
     * neither value for negatives or overflow.
     */
    public void getGroupItemList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback callback ) {
        getGroupItemList( groupType, range_location, range_length, callback.getNativeAdapter() );
    }
    
    /**
     * Unpaged overload. Every list request here comes as a paged and unpaged pair, except
     * getOneTouchItemList, which has only the paged form.
     */
    public void getGroupItemList( GroupType groupType, IDataStoreListCallback callback ) {
        getGroupItemList( groupType, callback.getNativeAdapter() );
    }
    
    /**
     * Count requests report through IDataStoreCountCallback (onCount or onError) rather than
     * returning an int.
     */
    public void getContactCount( GroupType groupType, IDataStoreCountCallback callback ) {
        getContactCount( groupType, callback.getNativeAdapter() );
    }
    
    public void getContactList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback callback ) {
        getContactList( groupType, range_location, range_length, callback.getNativeAdapter() );
    }
    
    public void getContactList( GroupType groupType, IDataStoreListCallback callback ) {
        getContactList( groupType, callback.getNativeAdapter() );
    }
    
    public void getLocationCount( GroupType groupType, IDataStoreCountCallback callback ) {
        getLocationCount( groupType, callback.getNativeAdapter() );
    }
    
    public void getLocationList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback callback ) {
        getLocationList( groupType, range_location, range_length, callback.getNativeAdapter() );
    }
    
    public void getLocationList( GroupType groupType, IDataStoreListCallback callback ) {
        getLocationList( groupType, callback.getNativeAdapter() );
    }
    
    public void getTripCount( GroupType groupType, IDataStoreCountCallback callback ) {
        getTripCount( groupType, callback.getNativeAdapter() );
    }
    
    public void getTripList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback callback ) {
        getTripList( groupType, range_location, range_length, callback.getNativeAdapter() );
    }
    
    public void getTripList( GroupType groupType, IDataStoreListCallback callback ) {
        getTripList( groupType, callback.getNativeAdapter() );
    }
    
    public void getSearchCount( GroupType groupType, IDataStoreCountCallback callback ) {
        getSearchCount( groupType, callback.getNativeAdapter() );
    }
    
    public void getSearchList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback callback ) {
        getSearchList( groupType, range_location, range_length, callback.getNativeAdapter() );
    }
    
    public void getSearchList( GroupType groupType, IDataStoreListCallback callback ) {
        getSearchList( groupType, callback.getNativeAdapter() );
    }
    
    /**
     * Weather locations and location reminders are queried without a GroupType, unlike contacts,
     * locations, trips and searches.
     */
    public void getWeatherLocationCount( IDataStoreCountCallback callback ) {
        getWeatherLocationCount( callback.getNativeAdapter() );
    }
    
    public void getWeatherLocationList( int range_location, int range_length, IDataStoreListCallback callback ) {
        getWeatherLocationList( range_location, range_length, callback.getNativeAdapter() );
    }
    
    public void getWeatherLocationList( IDataStoreListCallback callback ) {
        getWeatherLocationList( callback.getNativeAdapter() );
    }
    
    public void getLocationReminderCount( IDataStoreCountCallback callback ) {
        getLocationReminderCount( callback.getNativeAdapter() );
    }
    
    public void getLocationReminderList( int range_location, int range_length, IDataStoreListCallback callback ) {
        getLocationReminderList( range_location, range_length, callback.getNativeAdapter() );
    }
    
    public void getLocationReminderList( IDataStoreListCallback callback ) {
        getLocationReminderList( callback.getNativeAdapter() );
    }
    
    /**
     * Capacity is requested through a count callback, so the number arrives as the int passed to
     * onCount.
     */
    public void getOneTouchCapacity( IDataStoreCountCallback callback ) {
        getOneTouchCapacity( callback.getNativeAdapter() );
    }
    
    public void getOneTouchItemList( int range_location, int range_length, IDataStoreListCallback callback ) {
        getOneTouchItemList( range_location, range_length, callback.getNativeAdapter() );
    }
    
    /**
     * attribution and key pass through unchanged. storeOneTouchTrip and storeOneTouchSearch have
     * the same shape, with a trip or a search in place of the location, and all three report
     * through the boolean of onResult.
     */
    public void storeOneTouchLocation( String attribution, int key, PersistedLocation location, IDataStoreActionCallback callback ) {
        storeOneTouchLocation( attribution, key, location, callback.getNativeAdapter() );
    }
    
    public void storeOneTouchTrip( String attribution, int key, PersistedTrip trip, IDataStoreActionCallback callback ) {
        storeOneTouchTrip( attribution, key, trip, callback.getNativeAdapter() );
    }
    
    public void storeOneTouchSearch( String attribution, int key, PersistedKeywordSearch search, IDataStoreActionCallback callback ) {
        storeOneTouchSearch( attribution, key, search, callback.getNativeAdapter() );
    }
    
    /**
     * index is handed to native code as given; Java does not compare it with the count from
     * getOneTouchCapacity.
     */
    public void clearOneTouchItem( int index, IDataStoreActionCallback callback ) {
        clearOneTouchItem( index, callback.getNativeAdapter() );
    }
    
    //private implementation
    
    /**
     * Constructor
     */
    private DataStore( int nativeID ) { mNativeID = nativeID; }
    
    /**
     * Declared static native and called from the static initializer; no instance method calls it
     * again.
     */
    private static native void initIDs();
    
    static {
        // Runs once, when the class is initialized. If no native implementation is linked, the
        // UnsatisfiedLinkError escapes initialization, and later uses of DataStore fail with
        // NoClassDefFoundError.
        initIDs();
    }
    
    /**
     * The only Java-side state: the int handle of the native object, assigned by the constructor
     * and set to 0 by finalize.
     */
    private int mNativeID;
    
    /**
     * Called only from finalize.
     */
    private native void checkRelease();
    // these calls are the actual native implementations of the above
    private native void addListener( IDataStoreListener.NativeAdapter listener );
    /**
     * These private natives are the counterparts of the public wrappers; each receives the
     * NativeAdapter, never the Java callback interface.
     */
    private native void removeListener( IDataStoreListener.NativeAdapter listener );
    /**
     * These natives differ only in the adapter type of callbackToCancel, which lets one name cover
     * thirteen request kinds.
     */
    private native void cancel( IDataStoreActionCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    private native void cancel( IDataStoreCountCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    private native void cancel( IDataStoreListCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    
    private native void cancel( IGetSubscriptionListCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    private native void cancel( IGetDeviceProfileCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    private native void cancel( IGetContentTemplateCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    
    private native void cancel( IGetSharedRouteCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    
    private native void cancel( IGetContactCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    private native void cancel( IGetLocationCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    private native void cancel( IGetTripCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    private native void cancel( IGetSearchCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    
    private native void cancel( IGetWeatherLocationCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    private native void cancel( IGetLocationReminderCallback.NativeAdapter callbackToCancel, IDataStoreActionCallback.NativeAdapter onCancelFinished );
    
    /**
     * Item lookups receive the HollowObject wrapper itself along with the adapter.
     */
    private native void getContact( HollowObject item, IGetContactCallback.NativeAdapter callback );
    private native void getLocation( HollowObject item, IGetLocationCallback.NativeAdapter callback );
    private native void getTrip( HollowObject item, IGetTripCallback.NativeAdapter callback );
    private native void getSearch( HollowObject item, IGetSearchCallback.NativeAdapter callback );
    private native void getWeatherLocation( HollowObject item, IGetWeatherLocationCallback.NativeAdapter callback );
    private native void getLocationReminder( HollowObject item, IGetLocationReminderCallback.NativeAdapter callback );
    private native void getSubscriptionList( IGetSubscriptionListCallback.NativeAdapter callback );
    private native void getContentTemplate( String eventTag, String serial, IGetContentTemplateCallback.NativeAdapter callback );
    private native void getDeviceProfile( String productTag, String serial, IGetDeviceProfileCallback.NativeAdapter callback );
    private native void getActiveRoute( IGetActiveRouteCallback.NativeAdapter callback );
    private native void getSharedRoute( IGetSharedRouteCallback.NativeAdapter callback );
    /**
     * Paged and unpaged natives share a name and are told apart by their parameter count,
     * mirroring the public pairs.
     */
    private native void getGroupItemList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback.NativeAdapter callback );
    private native void getGroupItemList( GroupType groupType, IDataStoreListCallback.NativeAdapter callback );
    private native void getContactCount( GroupType groupType, IDataStoreCountCallback.NativeAdapter callback );
    private native void getContactList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback.NativeAdapter callback );
    private native void getContactList( GroupType groupType, IDataStoreListCallback.NativeAdapter callback );
    private native void getLocationCount( GroupType groupType, IDataStoreCountCallback.NativeAdapter callback );
    private native void getLocationList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback.NativeAdapter callback );
    private native void getLocationList( GroupType groupType, IDataStoreListCallback.NativeAdapter callback );
    private native void getTripCount( GroupType groupType, IDataStoreCountCallback.NativeAdapter callback );
    private native void getTripList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback.NativeAdapter callback );
    private native void getTripList( GroupType groupType, IDataStoreListCallback.NativeAdapter callback );
    private native void getSearchCount( GroupType groupType, IDataStoreCountCallback.NativeAdapter callback );
    private native void getSearchList( GroupType groupType, int range_location, int range_length, IDataStoreListCallback.NativeAdapter callback );
    private native void getSearchList( GroupType groupType, IDataStoreListCallback.NativeAdapter callback );
    private native void getWeatherLocationCount( IDataStoreCountCallback.NativeAdapter callback );
    private native void getWeatherLocationList( int range_location, int range_length, IDataStoreListCallback.NativeAdapter callback );
    private native void getWeatherLocationList( IDataStoreListCallback.NativeAdapter callback );
    private native void getLocationReminderCount( IDataStoreCountCallback.NativeAdapter callback );
    private native void getLocationReminderList( int range_location, int range_length, IDataStoreListCallback.NativeAdapter callback );
    private native void getLocationReminderList( IDataStoreListCallback.NativeAdapter callback );
    private native void getOneTouchCapacity( IDataStoreCountCallback.NativeAdapter callback );
    private native void getOneTouchItemList( int range_location, int range_length, IDataStoreListCallback.NativeAdapter callback );
    /**
     * The persisted object is passed as its Java wrapper, alongside the attribution string and the
     * int key.
     */
    private native void storeOneTouchLocation( String attribution, int key, PersistedLocation location, IDataStoreActionCallback.NativeAdapter callback );
    private native void storeOneTouchTrip( String attribution, int key, PersistedTrip trip, IDataStoreActionCallback.NativeAdapter callback );
    private native void storeOneTouchSearch( String attribution, int key, PersistedKeywordSearch search, IDataStoreActionCallback.NativeAdapter callback );
    private native void clearOneTouchItem( int index, IDataStoreActionCallback.NativeAdapter callback );
}
