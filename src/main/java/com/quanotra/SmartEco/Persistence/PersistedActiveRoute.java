package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Navigation.RouteUserPreferences;

/**
 * A route as persisted: its destinations (a trip), how many of them are done, the flags of each,
 * the path of the guidance, the route type and, for a shared route, its sequence number and the
 * time it was last changed.
 */
public class PersistedActiveRoute {

	public final int mCompletedWaypoints;
	public final PersistedTrip mDestinations;
	public final int[] mDestinationFlags;
	public final String mGuidanceCoordsWKT;
	public final RouteUserPreferences.Preset mPresetRouteOptType;
	public final int mSequenceNumber;
	public final long mUpdateTime;

	public PersistedActiveRoute(int completedWaypoints, PersistedTrip destinations, String guidanceCoordsWKT,
			RouteUserPreferences.Preset presetRouteOptType, long updateTime) {
		this(completedWaypoints, destinations, new int[0], guidanceCoordsWKT, presetRouteOptType, 0, updateTime);
	}

	public PersistedActiveRoute(int completedWaypoints, PersistedTrip destinations, int[] destinationFlags,
			String guidanceCoordsWKT, RouteUserPreferences.Preset presetRouteOptType, int sequenceNumber,
			long updateTime) {
		mCompletedWaypoints = completedWaypoints;
		mDestinations = destinations;
		mDestinationFlags = destinationFlags == null ? new int[0] : destinationFlags.clone();
		mGuidanceCoordsWKT = guidanceCoordsWKT;
		mPresetRouteOptType = presetRouteOptType;
		mSequenceNumber = sequenceNumber;
		mUpdateTime = updateTime;
	}
}
