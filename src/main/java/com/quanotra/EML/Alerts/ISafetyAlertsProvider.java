/*
 * Common contract for alert providers, implemented with native methods by AmberAlertsProvider and
 * SafetyAlertsProvider. Because it extends ReferenceCountable, it also requires the
 * reference-count methods. That is why SafetyAlertsProvider can mark retain and release as
 * overrides.
 */
package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.NetworkUsageMode;

import java.util.Set;

public interface ISafetyAlertsProvider extends ReferenceCountable {

    void setNetworkUsageMode(NetworkUsageMode networkUsageMode);

    void configureUpdate(SafetyAlert.Type alertType, boolean enable);

    Set<SafetyAlert.Type> getSupportedAlertTypes();

    SafetyAlert getSafetyAlert(long alertId);

    void setRouteAndPosition(RouteResult route, GeographicCoord position);

    void startTrackAlerts(long trackId, long startTime, long totalDistance);

    void stopTrackAlerts();

    void skipWaypoint(long alertId);

    void startWptProximityAlerts(long waypointId);

    void stopWptProximityAlerts();

    int getTimeSinceDbLastUpdated();

    boolean updateTimeDbLastUpdated();
}
