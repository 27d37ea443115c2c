package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.ShadowActiveGuidanceManager;
import com.quanotra.EML.Navigation.ShadowRouteDirector;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.TrackInfo;
import com.quanotra.EML.Outdoor.UserStore;
import com.quanotra.EML.ShadowLocationProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's safety alerts behind SafetyAlertsManager (libEML, not in this
 * repository): only the alerts the app starts, from the engine's position (ShadowLocationProvider).
 * Track alerts (startTrackAlerts: a track and the range of its points) give TYPE_TRACK_LEAVING
 * while the position lies farther from that stretch than the app's arrival threshold
 * (ShadowActiveGuidanceManager); waypoint alerts give TYPE_TRACK_WAYPOINT_PROXIMITY while it lies
 * within that distance of one of the waypoints of the track's trip (Outdoor.UserStore), until the
 * app skips that waypoint; an alert
 * keeps its id while it lasts, so each crossing is one alert.
 */
@Implements(SafetyAlertsManager.class)
public class ShadowSafetyAlertsManager {
    private static int sTrack;
    private static List<double[]> sTrackPoints;
    private static int sWaypointsOf;
    private static final Set<Long> sSkipped = new HashSet<Long>();

    @Implementation
    protected synchronized void startTrackAlerts(long trackId, long startTime, long totalDistance) {
        sTrack = (int) trackId;
        sTrackPoints = null;
        TrackInfo track = new TrackInfo();
        if (TrackDataProvider.GetObjInfoById(sTrack, track)) {
            double[] points = track.GetPoints();
            int first = (int) Math.max(0, Math.min(startTime, totalDistance));
            int last = (int) Math.min(points.length / 2 - 1, Math.max(startTime, totalDistance));
            sTrackPoints = new ArrayList<double[]>();
            for (int i = first; i <= last; i++) {
                sTrackPoints.add(new double[] {points[2 * i], points[2 * i + 1]});
            }
        }
    }

    @Implementation
    protected synchronized void stopTrackAlerts() {
        sTrackPoints = null;
    }

    @Implementation
    protected synchronized void startWptProximityAlerts(long waypointId) {
        sWaypointsOf = (int) waypointId;
    }

    @Implementation
    protected synchronized void stopWptProximityAlerts() {
        sWaypointsOf = 0;
    }

    @Implementation
    protected synchronized void skipWaypoint(long alertId) {
        sSkipped.add(alertId);
    }

    /** The waypoints of the track's trip in the user's store: id, lat, lon each. */
    static List<double[]> waypoints(int track) {
        List<double[]> waypoints = new ArrayList<double[]>();
        UserStore.Obj trail = UserStore.get(track);
        for (UserStore.Obj obj : UserStore.objects()) {
            if (trail != null && trail.tripId != 0 && obj.tripId == trail.tripId && UserStore.WAYPOINT.equals(obj.kind)) {
                waypoints.add(new double[] {obj.id, obj.lat, obj.lon});
            }
        }
        return waypoints;
    }

    @Implementation
    protected synchronized void update(List<SafetyAlertsManager.SafetyAlertAndDistance> alertsAndDistances) {
        double[] here = ShadowLocationProvider.here();
        int near = ShadowActiveGuidanceManager.arrival();
        if (here == null) {
            return;
        }
        if (sTrackPoints != null && !sTrackPoints.isEmpty()) {
            double off = distanceToLine(here, sTrackPoints);
            if (off > near) {
                alertsAndDistances.add(alert(1, SafetyAlert.Type.TYPE_TRACK_LEAVING, sTrack, here, off));
            }
        }
        for (double[] waypoint : sWaypointsOf == 0 ? new ArrayList<double[]>() : waypoints(sWaypointsOf)) {
            long id = (long) waypoint[0];
            double away = ShadowRouteDirector.distance(here, new double[] {waypoint[1], waypoint[2]});
            if (away > near) {
                sSkipped.remove(id);
            } else if (!sSkipped.contains(id)) {
                alertsAndDistances.add(alert(2 + id, SafetyAlert.Type.TYPE_TRACK_WAYPOINT_PROXIMITY, id,
                        new double[] {waypoint[1], waypoint[2]}, away));
            }
        }
    }

    private static SafetyAlertsManager.SafetyAlertAndDistance alert(long id, SafetyAlert.Type type, long object, double[] at, double metres) {
        try {
            Constructor<SafetyAlert> made = SafetyAlert.class.getDeclaredConstructor(Void.class, int.class);
            made.setAccessible(true);
            SafetyAlert alert = made.newInstance(null, 0);
            alert.mID = id;
            alert.mType = type;
            alert.mUdoID = object;
            alert.mPos = new GeographicCoord(at[0], at[1]);
            SafetyAlertsManager.SafetyAlertAndDistance alertAndDistance = new SafetyAlertsManager.SafetyAlertAndDistance();
            alertAndDistance.mSafetyAlert = alert;
            alertAndDistance.mDistance = (int) Math.round(metres);
            return alertAndDistance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Metres from the point to the nearest of the line's legs (flat near the point). */
    static double distanceToLine(double[] point, List<double[]> line) {
        double scale = Math.cos(Math.toRadians(point[0]));
        double nearest = ShadowRouteDirector.distance(point, line.get(0));
        for (int i = 1; i < line.size(); i++) {
            double[] a = line.get(i - 1), b = line.get(i);
            double dx = (b[1] - a[1]) * scale, dy = b[0] - a[0];
            double px = (point[1] - a[1]) * scale, py = point[0] - a[0];
            double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
            nearest = Math.min(nearest, ShadowRouteDirector.distance(point, new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])}));
        }
        return nearest;
    }
}
