/*
 * Exposes a native alert manager that collects providers through addProvider and offers their
 * operations in one place: network mode, supported types, lookup by id, and track and waypoint
 * alerts. It adds features the providers lack: audio alert queueing, minimum quality ratings for
 * detection and display, per-type priority and point classification, and distance along the route.
 * Instances come from native code through the private constructor. Unlike the providers, the class
 * has no finalize or reference-count methods.
 */
package com.quanotra.EML.Alerts;

import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.mutable.MutableLong;

import java.util.List;
import java.util.Set;

public final class SafetyAlertsManager {
	private int mNativeID;

	private static native void initIDs();

	static {
		initIDs();
	}

	private SafetyAlertsManager(int nativeID) {
		this.mNativeID = nativeID;
	}

	/**
	 * Overloaded per concrete provider class rather than taking ISafetyAlertsProvider, so a
	 * reference typed only as the interface does not compile here, and a new provider class needs
	 * its own overload.
	 */
	public native void addProvider(SafetyAlertsProvider provider);

	public native void addProvider(AmberAlertsProvider provider);

	public native void setNetworkUsageMode(NetworkUsageMode localNetworkUsageMode);

	public native void enableUpdateByProvider(SafetyAlert.Type alertType, boolean recalculate);

	public native Set<SafetyAlert.Type> getSupportedAlertTypes();

	public native SafetyAlert getSafetyAlert(long alertID);

	public native void startTrackAlerts(long trackId, long startTime, long totalDistance);

	public native void stopTrackAlerts();

	public native void skipWaypoint(long alertId);

	public native void startWptProximityAlerts(long waypointId);

	public native void stopWptProximityAlerts();

	public native void queueSpeedLimitAudioAlert(short speed, boolean kph);

	public native boolean queueAudioAlert(long alertId, boolean mute);

	/**
	 * The two-argument form has no clearQueue flag; both forms return a boolean.
	 */
	public native boolean queueAudioAlert(long alertId, boolean mute, boolean clearQueue);

	public native void cancelQueuedAudioAlert(long alertId);

	public native void update(List<SafetyAlertAndDistance> alertsAndDistances);

	public native void longDistanceUpdate(List<SafetyAlertAndDistance> alertsAndDistances);

	public native void setMinQualityRatingForDetection(short minQualityRatingForDetection);

	public native short getMinQualityRatingForDetection();

	public native void setMinQualityRatingForDisplay(short minQualityRatingForDisplay);

	public native short getMinQualityRatingForDisplay();

	public native boolean getDistanceAlongRoute(long alertId);

	/**
	 * The distance comes back through the MutableLong out-parameter, while the one-argument
	 * overload gives only the boolean.
	 */
	public native boolean getDistanceAlongRoute(long alertId, MutableLong distance);

	public native short getAlertTypePriority(SafetyAlert.Type alertType);

	public native boolean isPointAlertType(SafetyAlert.Type alertType);

	public native boolean isSameAs(SafetyAlertsManager candidate);


	/**
	 * Pairs an alert with an int distance and is the element type of the lists given to update and
	 * longDistanceUpdate. Each constructor delegates to the native constructor that takes the same
	 * arguments.
	 */
	public static final class SafetyAlertAndDistance {

		public SafetyAlert mSafetyAlert;
		public int mDistance;

		private native void nativeConstructor();

		private native void nativeConstructor(SafetyAlert alertHandle, int distance);

		private native void nativeConstructor(Void nativePtr, int i);

		private SafetyAlertAndDistance(Void nativePtr, int i) {
			nativeConstructor(nativePtr, i);
		}

		public SafetyAlertAndDistance() {
			nativeConstructor();
		}

		public SafetyAlertAndDistance(SafetyAlert alertHandle, int distance) {
			nativeConstructor(alertHandle, distance);
		}

		private static native void initIDs();

		static {
			initIDs();
		}
	}

}
