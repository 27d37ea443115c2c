/*
 * Imitates the guidance manager with all its state in static fields, shared by every instance: the
 * route of the RouteDirector set active, the pause and arrival flags, the next point's index, the
 * arrival threshold in metres and the listener adapters' ids. state() looks at the position each
 * time it is called. It scans the points from the last one down to the next index. At the first
 * point found within the threshold, it moves the next index past that point, or marks arrival if
 * that point is the last. A GuidanceInfo copies the state, route and next index under the class
 * lock; its instructions and distances are worked out from that copy and the position at the time
 * of asking. Route-change callbacks are posted to the main looper and run only when that looper
 * does.
 */
package com.quanotra.EML.Navigation;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.ShadowEngine;
import com.quanotra.EML.ShadowLocationProvider;
import com.quanotra.mutable.MutableLong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native engine's guidance manager behind ActiveGuidanceManager (libEML, not in
 * this repository), along the straight legs of the route set active (ShadowRouteDirector):
 * getConfig hands back a configuration for the caller to change and set. With no route it is
 * STATE_INACTIVE; with one STATE_NORMAL (STATE_PAUSED between pause and resume), and
 * STATE_DESTINATION_REACHED once the engine's position (ShadowLocationProvider) lies within the
 * app's arrival threshold of the route's last point, until the route is set aside. The next point
 * is the one after the last point the position came that near. Each point is an instruction (a turn
 * by the bend of the legs there, straight on by a leg under 5 m; the last one the destination,
 * named by its "DestName" value);
 * distances run along the remaining legs from the position; no times. Listeners hear of each
 * change of route from the main thread. The route's recalculation starts its guidance again from
 * its first instruction.
 */
@Implements(ActiveGuidanceManager.class)
public class ShadowActiveGuidanceManager {
    private static ShadowRouteDirector.Route sRoute;
    private static RouteDirector sActive;
    private static boolean sPaused;
    private static boolean sArrived;
    private static int sNext;
    private static int sArrival = 50;
    private static final List<Integer> sListeners = new CopyOnWriteArrayList<Integer>();

    @Implementation
    protected ActiveGuidanceManager.Config getConfig() {
        return new ActiveGuidanceManager.Config();
    }

    /** The points of the active route (lat, lon), or null with none. */
    public static synchronized List<double[]> route() {
        return sRoute == null ? null : sRoute.mPoints;
    }

    /** The state, once the position has been looked at. */
    static synchronized ActiveGuidanceManager.State state() {
        if (sRoute == null) {
            return ActiveGuidanceManager.State.STATE_INACTIVE;
        }
        double[] here = ShadowLocationProvider.here();
        for (int i = sRoute.mPoints.size() - 1; here != null && !sArrived && i >= sNext; i--) {
            if (ShadowRouteDirector.distance(here, sRoute.mPoints.get(i)) <= sArrival) {
                sArrived = i == sRoute.mPoints.size() - 1;
                sNext = Math.min(i + 1, sRoute.mPoints.size() - 1);
                break;
            }
        }
        return sArrived ? ActiveGuidanceManager.State.STATE_DESTINATION_REACHED
                : sPaused ? ActiveGuidanceManager.State.STATE_PAUSED : ActiveGuidanceManager.State.STATE_NORMAL;
    }

    @Implementation
    protected ActiveGuidanceManager.State getState() {
        return state();
    }

    @Implementation
    protected RouteDirector getActive() {
        return sActive;
    }

    @Implementation
    protected void setActive(RouteDirector registered) {
        synchronized (ShadowActiveGuidanceManager.class) {
            if (registered == sActive) {
                return;
            }
            sActive = registered;
            sRoute = ShadowRouteDirector.of(registered);
            sPaused = sArrived = false;
            sNext = sRoute == null ? 0 : Math.min(1, sRoute.mPoints.size() - 1);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Integer id : sListeners) {
                    Object listener = ShadowRouteDirector.sListeners.get(id);
                    if (listener != null) {
                        ((IActiveGuidanceListener) listener).onActiveRouteChange();
                    }
                }
            }
        });
    }

    /** Guidance along the route, where it is the active one, starts again from its first instruction, as when it was set. */
    static synchronized void restart(ShadowRouteDirector.Route route) {
        if (route != null && route == sRoute) {
            sPaused = sArrived = false;
            sNext = Math.min(1, sRoute.mPoints.size() - 1);
        }
    }

    @Implementation
    protected void pause() {
        sPaused = true;
    }

    @Implementation
    protected void resume() {
        sPaused = false;
    }

    @Implementation
    protected void SetDynamicGuidanceArrivalThresholds(DynamicGuidanceRuntimeParameters.ArrivalThreshholds arrivalThreshholds) {
        sArrival = arrivalThreshholds.arrivalThreshold;
    }

    /** The app's arrival threshold, in metres. */
    public static int arrival() {
        return sArrival;
    }

    @Implementation
    protected void addListener(IActiveGuidanceListener.NativeAdapter nativeAdapter) {
        sListeners.add(ShadowRouteDirector.id(nativeAdapter));
    }

    @Implementation
    protected void removeListener(IActiveGuidanceListener.NativeAdapter nativeAdapter) {
        sListeners.remove(Integer.valueOf(ShadowRouteDirector.id(nativeAdapter)));
    }

    @Implementation
    protected void getGuidanceInfo(ActiveGuidanceManager.GuidanceInfo guidanceInfo) {
        ShadowGuidanceInfo info = ShadowGuidanceInfo.sMade.get(guidanceInfo);
        synchronized (ShadowActiveGuidanceManager.class) {
            info.mState = state();
            info.mRoute = sRoute;
            info.mNext = sNext;
        }
    }

    @Implementation
    protected void update(ActiveGuidanceManager.GuidanceInfo guidanceInfo) {
        getGuidanceInfo(guidanceInfo);
    }

    /** A guidance snapshot: the route, state and next point when it was filled. */
    @Implements(ActiveGuidanceManager.GuidanceInfo.class)
    public static class ShadowGuidanceInfo {
        static final Map<ActiveGuidanceManager.GuidanceInfo, ShadowGuidanceInfo> sMade =
                Collections.synchronizedMap(new WeakHashMap<ActiveGuidanceManager.GuidanceInfo, ShadowGuidanceInfo>());
        ActiveGuidanceManager.State mState = ActiveGuidanceManager.State.STATE_INACTIVE;
        ShadowRouteDirector.Route mRoute;
        int mNext;
        @RealObject
        private ActiveGuidanceManager.GuidanceInfo mReal;

        @Implementation
        protected void nativeConstructor() {
            sMade.put(mReal, this);
        }

        private int count() {
            return mRoute == null ? 0 : mRoute.mPoints.size();
        }

        /** Metres from the position along the remaining legs to point index. */
        private long along(long index) {
            double[] here = ShadowLocationProvider.here();
            if (index < mNext || index >= count() || here == null) {
                return 0;
            }
            double metres = ShadowRouteDirector.distance(here, mRoute.mPoints.get(mNext));
            for (int i = mNext; i < index; i++) {
                metres += ShadowRouteDirector.distance(mRoute.mPoints.get(i), mRoute.mPoints.get(i + 1));
            }
            return Math.round(metres);
        }

        @Implementation
        protected ActiveGuidanceManager.State getState() {
            return mState;
        }

        @Implementation
        protected long getDestinationCount() {
            return mRoute == null ? 0 : mRoute.mDestinations.size();
        }

        @Implementation
        protected Location getDestination(long nDestinationIx) {
            return mRoute.mDestinations.get((int) nDestinationIx);
        }

        @Implementation
        protected List<Location> getDestinations() {
            return mRoute == null ? new ArrayList<Location>() : new ArrayList<Location>(mRoute.mDestinations);
        }

        @Implementation
        protected long getNextDestinationIx() {
            return mRoute == null ? 0 : mRoute.mDestinationOf.get(mNext);
        }

        @Implementation
        protected long getInstructionCount() {
            return count();
        }

        @Implementation
        protected long getInstructionCount(boolean bIncludeHidden) {
            return count();
        }

        @Implementation
        protected long getNextInstructionIx() {
            return mNext;
        }

        @Implementation
        protected long getNextInstructionIx(boolean bIncludeHidden) {
            return mNext;
        }

        @Implementation
        protected GuidanceInstruction getInstruction(long index) {
            GuidanceInstruction instruction = ShadowEngine.face(GuidanceInstruction.class);
            ShadowGuidanceInstruction.Made made = new ShadowGuidanceInstruction.Made();
            ShadowGuidanceInstruction.sMade.put(instruction, made);
            List<double[]> points = mRoute.mPoints;
            int i = (int) index;
            made.mPoint = points.get(i);
            if (i == points.size() - 1) {
                Location destination = mRoute.mDestinations.get(mRoute.mDestinationOf.get(i));
                made.mType = GuidanceInstruction.Type.TYPE_DESTINATION;
                made.mText = destination.doesKeyExist("DestName") ? destination.valueForKeyAtIndex("DestName", 0) : "";
            } else if (i > 0) {
                double bend = bearing(points.get(i), points.get(i + 1)) - bearing(points.get(i - 1), points.get(i));
                bend = (bend + 540) % 360 - 180;
                double angle = Math.min(ShadowRouteDirector.distance(points.get(i - 1), points.get(i)),
                        ShadowRouteDirector.distance(points.get(i), points.get(i + 1))) < 5 ? 0 : Math.abs(bend);
                made.mType = angle < 20 ? GuidanceInstruction.Type.TYPE_STRAIGHT : angle < 60 ? GuidanceInstruction.Type.TYPE_SLIGHT_TURN
                        : angle < 135 ? GuidanceInstruction.Type.TYPE_TURN : GuidanceInstruction.Type.TYPE_HARD_TURN;
                made.mDirection = angle < 20 ? GuidanceInstruction.Direction.DIRECTION_CENTER
                        : bend < 0 ? GuidanceInstruction.Direction.DIRECTION_LEFT : GuidanceInstruction.Direction.DIRECTION_RIGHT;
                made.mText = angle < 20 ? "Straight on" : (angle < 60 ? "Bear " : angle < 135 ? "Turn " : "Sharp ") + (bend < 0 ? "left" : "right");
            }
            return instruction;
        }

        @Implementation
        protected GuidanceInstruction getInstruction(long index, boolean bIncludeHidden) {
            return getInstruction(index);
        }

        private static double bearing(double[] from, double[] to) {
            double lat1 = Math.toRadians(from[0]), lat2 = Math.toRadians(to[0]), dLon = Math.toRadians(to[1] - from[1]);
            return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                    Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        }

        @Implementation
        protected void getTimeAndDistanceToInstruction(long index, MutableLong secs, MutableLong metres) {
            metres.mValue = along(index);
        }

        @Implementation
        protected void getTimeAndDistanceToInstruction(long index, MutableLong secs, MutableLong metres, boolean bIncludeHidden) {
            metres.mValue = along(index);
        }

        @Implementation
        protected void getTimeAndDistanceToNextDestination(MutableLong secs, MutableLong metres) {
            int end = mNext;
            while (end + 1 < count() && mRoute.mDestinationOf.get(end + 1).equals(mRoute.mDestinationOf.get(mNext))) {
                end++;
            }
            metres.mValue = along(end);
        }

        @Implementation
        protected void getTimeAndDistanceToEnd(MutableLong secs, MutableLong metres) {
            metres.mValue = along(count() - 1);
        }

        @Implementation
        protected Guidance.ManeuverMnemonics getManeuverMnemonics() {
            return new Guidance.ManeuverMnemonics();
        }
    }

    /** An instruction of a snapshot: its point, kind and text. */
    @Implements(GuidanceInstruction.class)
    public static class ShadowGuidanceInstruction {
        static final Map<GuidanceInstruction, Made> sMade = Collections.synchronizedMap(new WeakHashMap<GuidanceInstruction, Made>());

        static class Made {
            double[] mPoint;
            GuidanceInstruction.Type mType = GuidanceInstruction.Type.TYPE_STRAIGHT;
            GuidanceInstruction.Direction mDirection = GuidanceInstruction.Direction.DIRECTION_CENTER;
            String mText = "";
        }

        @RealObject
        private GuidanceInstruction mReal;

        @Implementation
        protected GuidanceInstruction.Type getType() {
            return sMade.get(mReal).mType;
        }

        @Implementation
        protected GuidanceInstruction.Direction getDirection() {
            return sMade.get(mReal).mDirection;
        }

        @Implementation
        protected String getInstructionString() {
            return sMade.get(mReal).mText;
        }

        @Implementation
        protected GeographicCoord getLatLong() {
            return new GeographicCoord(sMade.get(mReal).mPoint[0], sMade.get(mReal).mPoint[1]);
        }
    }
}
