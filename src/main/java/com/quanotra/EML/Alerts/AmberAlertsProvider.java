/*
 * Wraps a native safety-alerts provider held by the integer handle mNativeID, and every alert,
 * route and reference-count operation runs in native code. The only constructor is private and no
 * Java code here calls it, so instances are created from the native side. Loading the class runs
 * initIDs before any other native method can be called. finalize calls checkRelease while the
 * handle is still set, and only then sets it to 0.
 */
package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.NetworkUsageMode;

import java.util.Set;

public final class AmberAlertsProvider implements ISafetyAlertsProvider,
		ReferenceCountable {
	private int mNativeID;

	private AmberAlertsProvider(int nativeID) {
		this.mNativeID = nativeID;
	}

	/**
	 * Order matters: checkRelease runs while mNativeID still holds the handle, and the field is
	 * cleared only after it returns.
	 */
	protected void finalize() {
		this.checkRelease();
		mNativeID = 0;
	}

	private native void checkRelease();

	private static native void initIDs();

	static {
		initIDs();
	}

	public native void logRefCount();

	public native void retain();

	public native void release();

	public native boolean isSameAs(AmberAlertsProvider candidate);

	public native void doSearch();

	@Override
	public native void setNetworkUsageMode(NetworkUsageMode localNetworkUsageMode);

	@Override
	public native void configureUpdate(SafetyAlert.Type alertType, boolean recalculate);

	@Override
	public native Set<SafetyAlert.Type> getSupportedAlertTypes();

	@Override
	public native SafetyAlert getSafetyAlert(long alertId);

	@Override
	public native void setRouteAndPosition(RouteResult route,
			GeographicCoord position);

	@Override
	public native void startTrackAlerts(long trackId, long startTime,
			long totalDistance);

	@Override
	public native void stopTrackAlerts();

	@Override
	public native void skipWaypoint(long alertId);

	@Override
	public native void startWptProximityAlerts(long waypointId);

	@Override
	public native void stopWptProximityAlerts();

	@Override
	public native int getTimeSinceDbLastUpdated();

	@Override
	public native boolean updateTimeDbLastUpdated();
}
