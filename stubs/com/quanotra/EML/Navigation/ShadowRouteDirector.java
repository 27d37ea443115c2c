package com.quanotra.EML.Navigation;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.Outdoor.TrackPoints;
import com.quanotra.EML.ShadowEngine;
import com.quanotra.EML.ShadowLocationProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native engine's route calculation behind RouteDirector (libEML, not in this
 * repository), with no road network: a route is the points asked for, joined in order by straight
 * legs (great-circle lengths): each destination's own track points where it carries them (its
 * "TrackPoints" value), else its coordinate, from the engine's position when the route is asked
 * for. It is calculated at once, without error, and the app's listener hears on the main thread
 * that it is done. The listeners behind the app's adapters (here and for the guidance manager) are
 * kept by the adapters' ids.
 */
@Implements(RouteDirector.class)
public class ShadowRouteDirector {
    static final Map<Integer, Object> sListeners = new ConcurrentHashMap<Integer, Object>();
    private static final AtomicInteger sIds = new AtomicInteger();
    private static final Map<RouteDirector, Route> sRoutes = Collections.synchronizedMap(new WeakHashMap<RouteDirector, Route>());

    /** A calculated route. */
    static class Route {
        List<Location> mDestinations = new ArrayList<Location>();
        /** The route's points (lat, lon), its start first, and the destination each point belongs to. */
        final List<double[]> mPoints = new ArrayList<double[]>();
        final List<Integer> mDestinationOf = new ArrayList<Integer>();
        int mListener;
        RouteDirector.CalcState mState = RouteDirector.CalcState.CALC_STATE_FINISHED;

        private void add(double[] point, int destination) {
            mPoints.add(point);
            mDestinationOf.add(destination);
        }
    }

    @RealObject
    private RouteDirector mReal;

    static Route of(RouteDirector director) {
        return director == null ? null : sRoutes.get(director);
    }

    private Route route() {
        return sRoutes.get(mReal);
    }

    static int id(Object adapter) {
        if (adapter == null) {
            return 0;
        }
        try {
            Field id = adapter.getClass().getDeclaredField("mNativeID");
            id.setAccessible(true);
            return id.getInt(adapter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The route through the waypoints, calculated; its listener (an adapter, or null) is told. */
    public static RouteDirector create(List<Location> waypoints, IRouteDirectorListener.NativeAdapter listener) {
        RouteDirector director = ShadowEngine.face(RouteDirector.class);
        final Route route = new Route();
        sRoutes.put(director, route);
        route.mDestinations = new ArrayList<Location>(waypoints);
        double[] here = ShadowLocationProvider.here();
        if (here != null) {
            route.add(here, 0);
        }
        for (int i = 0; i < waypoints.size(); i++) {
            Location location = waypoints.get(i);
            List<GeographicCoord> track = location.doesKeyExist("TrackPoints")
                    ? TrackPoints.parseToGeographicCoord(location.valueForKeyAtIndex("TrackPoints", 0)) : null;
            if (track == null || track.isEmpty()) {
                track = new ArrayList<GeographicCoord>();
                track.add(location.getPosition());
            }
            for (GeographicCoord point : track) {
                route.add(new double[] {point.getLatitude(), point.getLongitude()}, i);
            }
        }
        route.mListener = id(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object heard = sListeners.get(route.mListener);
                if (heard != null && route.mState == RouteDirector.CalcState.CALC_STATE_FINISHED) {
                    IRouteDirectorListener done = (IRouteDirectorListener) heard;
                    done.onRouteCalcStart(Routing.CalcType.CALC_TYPE_FULL, (short) 0);
                    done.onPathReady(Routing.CalcType.CALC_TYPE_FULL, (short) 0);
                    done.onFirstGuidanceReady(Routing.CalcType.CALC_TYPE_FULL, (short) 0);
                    done.onRouteCalcFinished(Routing.CalcType.CALC_TYPE_FULL, (short) 0);
                }
            }
        });
        return director;
    }

    /** Great-circle distance in metres. */
    public static double distance(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[0]), lat2 = Math.toRadians(to[0]);
        double dLat = lat2 - lat1, dLon = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Implementation
    protected Routing.CalcError getCalcError() {
        return Routing.CalcError.CALC_ERROR_NOT_SET;
    }

    @Implementation
    protected RouteDirector.CalcState getCalcState() {
        return route().mState;
    }

    @Implementation
    protected void cancelAllCalculations() {
        route().mState = RouteDirector.CalcState.CALC_STATE_CANCELLED;
    }

    @Implementation
    protected void cancelCalculation() {
        cancelAllCalculations();
    }

    @Implementation
    protected boolean recalculate() {
        ShadowActiveGuidanceManager.restart(route());
        return true;
    }

    @Implementation
    protected boolean isSameAs(RouteDirector other) {
        return other == mReal;
    }

    @Implementation
    protected List<Location> getDestinations(boolean bIncludeHidden) {
        return new ArrayList<Location>(route().mDestinations);
    }

    @Implementation
    protected long getNumDestinations() {
        return route().mDestinations.size();
    }

    @Implementation
    protected Location getDestination(long nIx) {
        return route().mDestinations.get((int) nIx);
    }

    @Implementation
    protected void setListener(IRouteDirectorListener.NativeAdapter nativeAdapter) {
        route().mListener = id(nativeAdapter);
    }

    @Implementation
    protected void setListener() {
        route().mListener = 0;
    }

    /** A listener adapter of the app: the listener is kept under the id the adapter holds. */
    @Implements(IRouteDirectorListener.NativeAdapter.class)
    public static class ShadowRouteListenerAdapter {
        @Implementation
        protected static int createNativeStub(IRouteDirectorListener listener) {
            int id = sIds.incrementAndGet();
            sListeners.put(id, listener);
            return id;
        }

        @Implementation
        protected static void destroyNativeStub(int nativeID) {
            sListeners.remove(nativeID);
        }
    }

    /** The guidance manager's listener adapters, kept the same way. */
    @Implements(IActiveGuidanceListener.NativeAdapter.class)
    public static class ShadowGuidanceListenerAdapter {
        @Implementation
        protected static int createNativeStub(IActiveGuidanceListener listener) {
            int id = sIds.incrementAndGet();
            sListeners.put(id, listener);
            return id;
        }

        @Implementation
        protected static void destroyNativeStub(int nativeID) {
            sListeners.remove(nativeID);
        }
    }
}
