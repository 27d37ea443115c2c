/*
 * A second implementation of ISafetyAlertsProvider over a native handle. It is returned by
 * PhantomAlertsProviderFactory.getSafetyAlertsProvider and accepted by
 * SafetyAlertsManager.addProvider. Every operation is native. The Java side keeps only mNativeID,
 * set by the private constructor, and a finalize that calls checkRelease before zeroing it.
 */
package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.NetworkUsageMode;

import java.util.Set;

public final class SafetyAlertsProvider implements ISafetyAlertsProvider {

    private int mNativeID;

    protected void finalize() {
        this.checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    private static native void initIDs();

    private SafetyAlertsProvider(int nativeID) {
        mNativeID = nativeID;
    }

    static {
        initIDs();
    }

    /**
     * The Override marks these as the ReferenceCountable methods inherited through
     * ISafetyAlertsProvider, although the class names only that interface.
     */
    @Override
    public native void logRefCount();

    @Override
    public native void retain();

    @Override
    public native void release();

    public native boolean isSameAs(SafetyAlertsProvider candidate);

    @Override
    public native void setNetworkUsageMode(NetworkUsageMode networkUsageMode);

    @Override
    public native void configureUpdate(SafetyAlert.Type alertType, boolean configFlag);

    @Override
    public native Set<SafetyAlert.Type> getSupportedAlertTypes();

    @Override
    public native SafetyAlert getSafetyAlert(long alertId);

    @Override
    public native void setRouteAndPosition(RouteResult route, GeographicCoord position);

    /**
     * Callers going through ISafetyAlertsProvider pass trackId, startTime and totalDistance in
     * these three positions.
     */
    @Override
    public native void startTrackAlerts(long startTime, long endTime, long frequency);

    @Override
    public native void stopTrackAlerts();

    @Override
    public native void skipWaypoint(long waypointId);

    @Override
    public native void startWptProximityAlerts(long waypontId);

    @Override
    public native void stopWptProximityAlerts();

    @Override
    public native int getTimeSinceDbLastUpdated();

    @Override
    public native boolean updateTimeDbLastUpdated();
}
