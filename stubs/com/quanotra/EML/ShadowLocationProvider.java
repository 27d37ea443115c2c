package com.quanotra.EML;

import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Navigation.ShadowActiveGuidanceManager;
import com.quanotra.EML.Navigation.ShadowRouteDirector;
import com.quanotra.mutable.MutableEnum;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's location provider behind LocationProvider (libEML, not in this
 * repository): the engine's position is the last fix the app handed it (ShadowLocationDataReceiver),
 * as it was given, with no map matching. Before the first fix, positions and locations stand at an
 * empty coordinate, standing still, and where a validity is asked for it is INVALID_LOCATION. Its
 * state (the order of AlarmsThread.MovingStatus) is no fix before the first, then moving or static by the
 * last fix's speed. Its simulation is on from its start until its stop (paused and resumed by
 * toggleSimulation(true/false), as the app's controls use it), at a speed factor of 1 until one is
 * set; while it is on and a route is active, the position moves along the route's legs at 10 m/s
 * times that factor, a step at each tick of the device's clock, and the fixes the app hands on no
 * longer place it; its next instruction puts it at the route's next point (the start of the next leg).
 * Its progress (a percentage of the route) and next instruction (the route's point ahead of it) are
 * set to what they are given, the position then standing at that share of the route or at the start
 * of the leg to that point.
 */
@Implements(LocationProvider.class)
public class ShadowLocationProvider {
    /** The last fix the app handed the engine, or null before the first. */
    static LocationData sFix;

    private static boolean sSimulating;
    private static boolean sSimulationPaused;
    private static float sSpeedFactor = 1;
    /** Metres of the route the simulation has covered, at the device's time sTick. */
    private static double sCovered;
    private static long sTick;

    private static double speed() {
        return speed(ShadowActiveGuidanceManager.route());
    }

    private static double speed(List<double[]> route) {
        return sSimulating && !sSimulationPaused && route != null ? 10 * sSpeedFactor : 0;
    }

    /**
     * The engine's position (lat, lon): the simulation's on the active route, else the last fix; null before the first.
     * The route is read before this class's lock is taken, as the guidance manager reads the position under its own.
     */
    public static double[] here() {
        List<double[]> route = ShadowActiveGuidanceManager.route();
        synchronized (ShadowLocationProvider.class) {
            return here(route);
        }
    }

    private static double[] here(List<double[]> route) {
        if (!sSimulating || route == null) {
            return sFix == null ? null : new double[] {sFix.lat, sFix.lon};
        }
        long now = SystemClock.uptimeMillis();
        sCovered += speed(route) * (now - sTick) / 1000.0;
        sTick = now;
        double left = sCovered;
        for (int i = 1; i < route.size(); i++) {
            double leg = ShadowRouteDirector.distance(route.get(i - 1), route.get(i));
            if (left <= leg) {
                double part = leg == 0 ? 1 : left / leg;
                double[] a = route.get(i - 1), b = route.get(i);
                return new double[] {a[0] + (b[0] - a[0]) * part, a[1] + (b[1] - a[1]) * part};
            }
            left -= leg;
        }
        return route.get(route.size() - 1);
    }

    private static MovingPos position() {
        MovingPos position = new MovingPos();
        position.mGeographicCoord = new GeographicCoord();
        double[] here = here();
        if (sSimulating && here != null) {
            position.mGeographicCoord = new GeographicCoord(here[0], here[1]);
            position.mSpeedMs = (float) speed();
        } else if (sFix != null) {
            position.mGeographicCoord = new GeographicCoord(sFix.lat, sFix.lon);
            position.mHeadingDegrees = (float) sFix.heading;
            position.mAltitudeMetres = (float) sFix.altitude;
            position.mSpeedMs = (float) sFix.speed;
        }
        return position;
    }

    @Implementation
    protected LocationProvider.MapMatchingMode getMapMatchingMode() {
        return LocationProvider.MapMatchingMode.MAPMATCHINGMODE_OFF;
    }

    @Implementation
    protected int GetState() {
        return speed() > 0 ? 2 : sFix == null ? 3 : sFix.speed > 0 ? 2 : 1;
    }

    @Implementation
    protected float getSpeedMS() {
        return position().mSpeedMs;
    }

    @Implementation
    protected boolean isSimulating() {
        return sSimulating;
    }

    @Implementation
    protected boolean startSimulation(boolean bKeepCurrentProgress) {
        here();
        sCovered = bKeepCurrentProgress ? sCovered : 0;
        sTick = SystemClock.uptimeMillis();
        sSimulationPaused = false;
        return sSimulating = true;
    }

    @Implementation
    protected void toggleSimulation(boolean bOn) {
        here();
        sSimulationPaused = bOn;
    }

    @Implementation
    protected void stopSimulation() {
        sSimulating = false;
    }

    @Implementation
    protected void skipToNextSimulationInstruction() {
        List<double[]> route = ShadowActiveGuidanceManager.route();
        here();
        double next = 0;
        for (int i = 1; sSimulating && route != null && i < route.size(); i++) {
            next += ShadowRouteDirector.distance(route.get(i - 1), route.get(i));
            if (next > sCovered) {
                sCovered = next;
                return;
            }
        }
    }

    /** Metres along the route to its point index (its last where the index lies past it). */
    private static double to(List<double[]> route, long index) {
        double metres = 0;
        for (int i = 1; i <= index && i < route.size(); i++) {
            metres += ShadowRouteDirector.distance(route.get(i - 1), route.get(i));
        }
        return metres;
    }

    @Implementation
    protected void setSimulationProgress(float fValue) {
        List<double[]> route = ShadowActiveGuidanceManager.route();
        here();
        sCovered = route == null ? 0 : to(route, route.size()) * fValue / 100;
    }

    @Implementation
    protected void setNextSimulationInstruction(long ID) {
        List<double[]> route = ShadowActiveGuidanceManager.route();
        here();
        sCovered = route == null ? 0 : to(route, ID - 1);
    }

    @Implementation
    protected long getNextSimulationInstruction() {
        List<double[]> route = ShadowActiveGuidanceManager.route();
        here();
        int next = route == null ? 0 : 1;
        while (route != null && next < route.size() - 1 && to(route, next) <= sCovered) {
            next++;
        }
        return next;
    }

    @Implementation
    protected float getSimulationSpeedFactor() {
        return sSpeedFactor;
    }

    @Implementation
    protected void setSimulationSpeedFactor(float fValue) {
        here();
        sSpeedFactor = fValue;
    }

    @Implementation
    protected GPSLocation getLocation() {
        return ShadowEngine.face(GPSLocation.class);
    }

    @Implementation
    protected GPSLocation getMapMatchedOrRawLocation() {
        return ShadowEngine.face(GPSLocation.class);
    }

    @Implementation
    protected MovingPos getInterpolatedPos(MutableEnum validity) {
        validity.mValue = here() == null ? LocationProvider.Validity.INVALID_LOCATION : LocationProvider.Validity.CURRENT_LOCATION;
        return position();
    }

    @Implementation
    protected MovingPos getMapMatchedOrRawPos() {
        return position();
    }

    @Implementation
    protected MovingPos getMostRecentPos() {
        return position();
    }

    /** A location it handed back: the last fix's position and altitude. */
    @Implements(GPSLocation.class)
    public static class ShadowGPSLocation {
        @Implementation
        protected GeographicCoord getPosition() {
            return position().mGeographicCoord;
        }

        @Implementation
        protected float getAltitude() {
            return position().mAltitudeMetres;
        }
    }
}
