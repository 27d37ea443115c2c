package com.quanotra.EML.PersistentStorage;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.UnixTime;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteUserPreferences;

import java.util.List;

/**
 * Reference-counted route shared between devices: its waypoints with one flag each, how many of
 * them are completed, the preset it was calculated with, a sequence number and the time of its
 * last change. The creator must release it.
 */
public final class PersistentSharedRoute implements ReferenceCountable
{
	private PersistentSharedRoute(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * waypointFlags holds one flag per waypoint.
	 */
	public static native PersistentSharedRoute create(List<Location> waypoints, List<Integer> waypointFlags, int completedWaypoints, int sequenceNumber, RouteUserPreferences.Preset preset);

	/**
	 * The caller must release every location in the returned list.
	 */
	public native List<Location> getWaypoints();
	public native List<Integer> getWaypointFlags();
	public native int getCompletedWaypoints();
	public native RouteUserPreferences.Preset getPreset();
	public native int getSequenceNumber();
	public native long getModificationTimestampInMilis();
	public native void setModificationTimestamp(UnixTime timestamp);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
