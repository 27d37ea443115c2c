package com.quanotra.SmartEco.UI.Viewport.Map;

import android.util.SparseArray;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.RouteResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes and destinations added to a map (besides the active route, which
 * MapViewActiveGuidanceListener draws). It holds a reference on each route and on the destinations
 * so they can be put on every viewport the renderer creates.
 */
final class MapViewAddedRouteManager {

    /** An added route as it is drawn. */
    private static final class AddedRoute {
        final RouteResult mRoute;
        final MapController.RouteType mType;

        AddedRoute(final RouteResult route, final MapController.RouteType type) {
            mRoute = route;
            mType = type;
        }

        /**
         * Main routes are drawn as the route, the others as alternatives, with the normal highlight
         * colour and the same start and destination markers as the active route.
         */
        int addToViewport(final MapViewport viewport) {
            return viewport.addRoute(mRoute, null, mType != MapController.RouteType.MainRoute, 0, false, true);
        }
    }

    private final MapViewInternalState mState;
    private final SparseArray<AddedRoute> mRoutes = new SparseArray<AddedRoute>();
    /** The viewport's route id for each added route that is on the current viewport. */
    private final SparseArray<Integer> mViewportRouteIds = new SparseArray<Integer>();
    private SmartList<Location> mDestinations;
    private int mLastId = 0;

    MapViewAddedRouteManager(final MapViewInternalState state) {
        mState = state;
    }

    /**
     * Adds the route, taking a reference on it. The viewport draws every added route alike; the
     * interactive and withManeuvers flags have no counterpart in it.
     *
     * @return the id to remove the route with
     */
    synchronized int addRoute(final RouteResult route, final MapController.RouteType type,
                              final boolean interactive, final boolean withManeuvers) {
        route.retain();
        final int id = ++mLastId;
        mRoutes.put(id, new AddedRoute(route, type));
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                putOnViewport(viewport, id);
            }
        });
        return id;
    }

    synchronized void removeRoute(final int id) {
        final AddedRoute route = mRoutes.get(id);
        if (route == null) {
            return;
        }
        mRoutes.remove(id);
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                takeFromViewport(viewport, id);
                // Released only once the viewport no longer draws it.
                route.mRoute.release();
            }
        });
    }

    /**
     * Shows the destinations, replacing those set before. The manager keeps its own copy of the
     * list, holding a reference on each destination.
     */
    synchronized void setDestinations(final SmartList<Location> destinations) {
        final SmartList<Location> copy = new SmartList<Location>();
        if (destinations != null) {
            for (final Location destination : destinations) {
                copy.add(destination);
            }
        }
        if (mDestinations != null) {
            mDestinations.release();
        }
        mDestinations = copy;
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                setAllDestinations(viewport);
            }
        });
    }

    /** Puts every added route on a newly created viewport. */
    synchronized void addAllRoutes(final MapViewport viewport) {
        mViewportRouteIds.clear();
        for (int i = 0; i < mRoutes.size(); ++i) {
            putOnViewport(viewport, mRoutes.keyAt(i));
        }
    }

    /** Shows the current destinations on the viewport. */
    synchronized void setAllDestinations(final MapViewport viewport) {
        if (mDestinations != null) {
            viewport.setDestinations(new ArrayList<Location>(mDestinations.getRawList()));
        }
    }

    /** Takes every added route off a viewport that is about to be destroyed. */
    synchronized void removeAllRoutes(final MapViewport viewport) {
        for (int i = 0; i < mViewportRouteIds.size(); ++i) {
            viewport.removeRoute(mViewportRouteIds.valueAt(i));
        }
        mViewportRouteIds.clear();
    }

    /** Gives back the references on the routes and destinations. */
    synchronized void destroy() {
        for (int i = 0; i < mRoutes.size(); ++i) {
            mRoutes.valueAt(i).mRoute.release();
        }
        mRoutes.clear();
        mViewportRouteIds.clear();
        if (mDestinations != null) {
            mDestinations.release();
            mDestinations = null;
        }
    }

    private synchronized void putOnViewport(final MapViewport viewport, final int id) {
        final AddedRoute route = mRoutes.get(id);
        if (route != null && mViewportRouteIds.get(id) == null) {
            mViewportRouteIds.put(id, route.addToViewport(viewport));
        }
    }

    private synchronized void takeFromViewport(final MapViewport viewport, final int id) {
        final Integer viewportRouteId = mViewportRouteIds.get(id);
        if (viewportRouteId != null) {
            viewport.removeRoute(viewportRouteId);
            mViewportRouteIds.remove(id);
        }
    }
}
