package com.quanotra.EML.Outdoor;

/**
  * Database for storing and management of trips.
  */
public class TripDataProvider {
	/**
	 * Java only ever writes 0 here; any other value comes from native code. 0 means there is no
	 * native object to release.
	 */
	protected int mNativeID;

	static {
		initIDs();
	}

	private static native void initIDs();

	/**
	  * Constructor for Java.
	  */
	public TripDataProvider() {
		// If native code leaves mNativeID at 0, finalize will never call destroy for this object.
		nativeConstructor();
	}

	/**
	 * Runs at an unpredictable time after the object becomes unreachable, possibly never. The
	 * check and reset make a repeated call do nothing.
	 */
	@Override
	protected void finalize() {
		if (mNativeID != 0) {
			destroy();
			mNativeID = 0;
		}
	}

	/**
	 * Static lookups by public id; unlike GetObject and GetObjInfo they need no provider instance.
	 */
	public static native boolean GetObjectById(int publicId, Trip trip);

	public static native boolean GetObjInfoById(int publicId, TripInfo objInfo);

	/**
	 * This overload takes only the trip; the one further down also takes a UUID.
	 */
	public native boolean AddObject(Trip trip);
	
	public native boolean GetObjInfo(int objId, TripInfo objInfo);

	/**
	  * Saves changes of the trip in the database.
	  * After getting the trip (by one of the Get-functions) all changes of it
	  * will be saved in this method.
	  *
	  * @param trip
	  *       The trip which should be saved
	  *
	  * @return
	  *       true if successful. false in case of any errors.
	  */
	public native boolean SaveObject(Trip trip);

	/**
	  * Returns the number of entries in this object. This is the max. number you
	  * can pass in GetObjId.
	  */
	public native int Size();

	/**
	  * Deletes an entry.
	  *
	  * @param trip
	  *       The trip to delete. You cannot use the deleted trip anymore!
	  *
	  * @return 
	  *       If the deletion was successful.
	  */
	public native boolean DeleteObject(Trip trip); 

	/**
	  * Deletes all objects of this instance.
	  */
	public native boolean DeleteAll();

	/**
	  * Returns the public ID of the trip at the specified index
	  *
	  * @param index
	  *       Index must be between 0 and Size()-1
	  *
	  * @return 
	  *       the public ID of the trip
	  */
	public native int GetObjId(int index);

	/**
	  * Because DeleteObject(), SaveObject(), AddObject() or DeleteAll() changes
	  * the order, call QueryObjects to create a new list of data.
	  *
	  * @param query
	  *       The query to filter the objects.
	  */
	public native boolean QueryObjects(String query);

	/**
	  * Static method. Gets the root path of the "store" directory.
	  */
	public static native String GetBasePath();

	/**
	  * Gets the current user ID.
	  */
	public static native String GetUserId();

	/**
	  * Static method. Sets the current user ID.
	  */
	public static native boolean SetUserId(String userId);

	public static native int GetVisibleTripId();

	public static native boolean SetVisibleTripId(int aPublicId);

	/**
	  * Generates an unique file name by passing an object name.
	  */
	public static native String GetDefName(String objName); 
	
	/**
	  * Creates the native object.
	  */
	private native void nativeConstructor();
	
	/**
	  * Adds a trip object under the given UUID.
	  *
	  * @param trip		trip object
	  * @param uuid		UUID
	  */
	public native boolean AddObject(Trip trip, String uuid);
	
	/**
	  * Returns true if it is possible to create a new trip, 
	  * i.e. trip number is less that maximum of trips 
	  */
	public static native boolean IsCurrentObjectsCountLessThanMax();
	
	/**
	  * Retrieves the trip object with the given id.
	  */
	public native boolean GetObject(int tripId, Trip pTrip);
	
	private native void destroy();

	public static native int[] InspectObjects(double lat, double lon, int range, int tripId, int iFavorite);

	public static native boolean CopyWaypointAndAttachToActiveTrack(int wpCopyID, int wpID);
	
	public static native boolean CopyObjects(int objId, int[] objList, boolean addObjToTrip);
	
	public static native boolean IsItEnoughSpaceForNewObject();
	
	public static native boolean StartTrip(int tripId);
	
	public static native boolean StopActiveTrip();

	/**
	 * Returns an array for one public id, while GetObjIdByUUID returns a single id.
	 */
	public static native int[] GetObjIdByPublicId(int tripId);
	public static native int GetObjIdByUUID(String uuid);
	public static native int GetActiveTripId();

	public static native void EnableSync(int tripId, boolean enable);
	public static native boolean IsSyncEnabled(int tripId);
}
