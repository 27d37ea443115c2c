package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.mutable.MutableBoolean;

import java.util.List;

/**
 * Reference-counted result of one route calculation (see RouteDirector.getResult): its
 * destinations, path, guidance and figures. isSameAs, not equals, compares native objects. The
 * receiver must release it.
 */
public final class RouteResult implements ReferenceCountable
{
	/**
	 * Figures of the route, per leg and in total. A plain value holder filled in by native code.
	 */
	public static class Statistics
	{
		/**
		 * One entry per leg, in route order.
		 */
		public List<LegStatistics> leg;
		public LegStatistics total;
	}

	private RouteResult(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * The caller must release every location in the returned list. The form with fromIx leaves out
	 * the destinations before that index.
	 */
	public native List<Location> getDestinations();
	public native List<Location> getDestinations(long fromIx);
	public native RouteUserPreferences getUserPrefs();
	/**
	 * True once the path has been calculated.
	 */
	public native boolean hasPath();
	/**
	 * True once the first guidance instructions are ready.
	 */
	public native boolean hasFirstGuidance();
	/**
	 * True once the guidance for the whole route is ready.
	 */
	public native boolean hasGuidance();
	/**
	 * The path from the point nearest to from onwards; the form with maxDistance stops after that
	 * many metres.
	 */
	public native List<GeographicCoord> getPathPoints(GeographicCoord from);
	public native List<GeographicCoord> getPathPoints(GeographicCoord from, long maxDistance);
	public native Statistics getStatistics();
	/**
	 * Delay in seconds that live traffic adds to the leg; includesRoadClosures is set when the
	 * traffic closes a road on it.
	 */
	public native long getTrafficDelayForLeg(int legIx, MutableBoolean includesRoadClosures);
	/**
	 * Delay in seconds that historical traffic adds to the leg.
	 */
	public native long getHistTrafficDelayForLeg(int legIx);
	/**
	 * One estimate per destination.
	 */
	public native List<DestinationEstimate> calcDestinationEstimates();
	/**
	 * How much of the map data the route needs has been downloaded, from 0 to 1.
	 */
	public native double getDownloadProgress();
	public native boolean isSameAs(RouteResult other);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
