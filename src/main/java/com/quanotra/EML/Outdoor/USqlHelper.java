package com.quanotra.EML.Outdoor;

/**
 * Creates and parses USQL Queries for the use with the UDODatabase
 */
public final class USqlHelper {

	static {
		// Runs once on class initialization, before any constructor reaches native code.
		initIDs();
	}

	private static native void initIDs();

	/**
	 * Filter values
	 */
	public static final int USQL_CHILD_WPT = 0x040;
	/**
	 * These filter values, like USQL_CHILD_WPT above, are distinct single bits, so an OR keeps
	 * each one recoverable, e.g. USQL_FAVORITE | USQL_NO_FIELD_NOTES = 0x00A.
	 */
	public static final int USQL_FAVORITE = 0x002;
	public static final int USQL_NO_FIELD_NOTES = 0x008;
	public static final int USQL_NO_CHILD_WPTS = 0x004;

	/**
	 * Sorting values
	 */
	public static final int USQL_TYPE = 0x003;
	public static final int USQL_COLOR = 0x003;
	public static final int USQL_DATE = 0x002;

	/**
	 * Search mode values
	 */
	public static final int USQL_ALL = 0x000;
	public static final int USQL_NEAREST = 0x001;
	// Return all items along the route
	public static final int USQL_ALONG_ROUTE = 0x010;
	// Return all items of parent trip
	public static final int USQL_PARENT_TRIP = 0x020;
	public static final int USQL_NAME_PREFIX = 0x001;
	public static final int USQL_NAME = 0x004;

	/**
	 * UDO Type values for filtering the object data base
	 */
	public static final int UDOT_AbItem = 0x200;
	/**
	 * Every UDOT value, including UDOT_AbItem above, is a power of two, e.g. UDOT_Waypoint |
	 * UDOT_Track = 0x081.
	 */
	public static final int UDOT_UdoCategory = 0x800;
	public static final int UDOT_Category = 0x400;
	public static final int UDOT_Polygon = 0x2000;
	public static final int UDOT_Polyline = 0x1000;
	public static final int UDOT_Profile = 0x4000;
	public static final int UDOT_ChildWp = 0x020;
	public static final int UDOT_SpeedTrap = 0x008;
	public static final int UDOT_Mediapoint = 0x004;
	public static final int UDOT_Address = 0x040;
	public static final int UDOT_Geocache = 0x002;
	public static final int UDOT_Trip = 0x8000;
	public static final int UDOT_Waypoint = 0x001;
	public static final int UDOT_Route = 0x100;
	public static final int UDOT_Track = 0x080;
	public static final int UDOT_CustomPOI = 0x010;

	/**
	 * Handle of the native object
	 */
	private int mNativeID;

	// Creates USqlHelper object
	public USqlHelper(int udot) {
		// The type value goes to native code unchecked; this is the only place a native object is
		// requested.
		nativeConstructor(udot);
	}

	@Override
	protected void finalize() {
		destroy();
		mNativeID = 0;
	}

	public native String CreateQuery();

	public native int GetFilter();

	public native String GetName();

	/**
	 * Sets the start position for the search.
	 *
	 * @param lat the start latitude
	 * @param lon the start longitude
	 */
	public native void SetPos(double lat, double lon);
	public native int GetRange();
	public native void SetRange(int range);
	public native int GetSorting();
	public native void SetSorting(int sorting);
	private native void nativeConstructor(int udot);
	private native void destroy();

	public native boolean ParseQuery(String query);

	/**
	 * Sets the parent trip id.
	 *
	 * @param tripId
	 */
	public native void SetTripId(int tripId);

	public native int GetTripId();

	/**
	 * Sets the parent route id.
	 *
	 * @param rtId
	 */
	public native void SetRouteId(int rtId);

	public native int GetRouteId();

	public native void SetName(String name);

	public native void ResetState();

	/**
	 * Sets the parent record id.
	 *
	 * @param parentGcId
	 */
	public native void SetParentGcId(int parentGcId);

	public native int GetParentGcId();

	/**
	 * Takes a plain int; nothing here checks it against the filter bits above.
	 */
	public native void SetFilter(int filter);

}
