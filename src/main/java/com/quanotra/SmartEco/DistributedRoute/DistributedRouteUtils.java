package com.quanotra.SmartEco.DistributedRoute;

import com.quanotra.Common.UnixTime;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedActiveRoute;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utility functions related to conversion between Native and Java PersistentSharedRoute
 * types.
 */
public final class DistributedRouteUtils {

    private static final String LOG_TAG = DistributedRouteUtils.class.getSimpleName();

    // Not an instantiable class
    private DistributedRouteUtils() { }

    /**
     * Constructs a PersistentSharedRoute retrieved from the given DataStore.
     *
     * @param dataStore - application data store to retrieve the shared route from
     * @return A PersistentSharedRoute containing the shared route stored in the DataStore, or null
     * if no route is stored.
     */
    public static PersistentSharedRoute getPersistentSharedRouteFromDataStore(
            final DataStore dataStore) {

        if (dataStore == null) {
            Logger.e(LOG_TAG, "Attempt to retrieve a shared route from DataStore before the " +
                    "DataStore has been initialised.");
            return null;
        }

        // The read transaction is accepted and ended before conversion, so building the route
        // happens outside the transaction.
        DataStore.Transaction transaction = dataStore.beginTransaction();
        List<Location> destinations = new ArrayList<Location>();
        PersistentSharedRoute route = null;

        PersistedActiveRoute storedSharedRoute = dataStore.getStoredSharedRoute(transaction);
        transaction.accept();
        transaction.endTransaction();

        try {
            if (storedSharedRoute != null) {
                PersistedLocation[] persistedDestinations =
                        storedSharedRoute.mDestinations.getLocations();
                // Each persisted location is released right after its Location is taken, even if
                // add throws. The taken Locations are released in the outer finally.
                for (PersistedLocation location: persistedDestinations) {
                    try {
                        destinations.add(location.getLocation());
                    }
                    finally {
                        location.release();
                    }
                }

                List<Integer> destinationFlags = new ArrayList<Integer>();
                for (int flag: storedSharedRoute.mDestinationFlags) {
                    destinationFlags.add(Integer.valueOf(flag));
                }

                // Once create returns, the Java references in destinations are released below,
                // whether or not it succeeded.
                route = PersistentSharedRoute.create(destinations,
                        destinationFlags,
                        storedSharedRoute.mCompletedWaypoints,
                        storedSharedRoute.mSequenceNumber,
                        storedSharedRoute.mPresetRouteOptType);

                // This temporary UnixTime is released once it has been passed to the route.
                UnixTime updateTime = new UnixTime(storedSharedRoute.mUpdateTime);
                route.setModificationTimestamp(updateTime);
                updateTime.release();
            } else {
                Logger.d(LOG_TAG, "No shared route found in DataStore.");
            }

        } finally {
            // Release java references to destinations
            for (Location destination: destinations) {
                if (destination != null) {
                    destination.release();
                }
            }
            // Free native objects inside the persisted active route
            if (storedSharedRoute != null) {
                // Only the destinations holder is released here. The individual locations were
                // released in the loop above.
                storedSharedRoute.mDestinations.release();
            }
        }

        // Null when there is no DataStore, when nothing is stored, or when conversion threw before
        // create.
        return route;
    }

    /**
     * Takes a PersistentSharedRoute object and stores the route in the given DataStore for
     * persistent storage.
     *
     * @param route - PersistentSharedRoute to store.
     * @param dataStore - application data store to store the shared route to
     */
    public static void setPersistentSharedRouteInDataStore(
            final PersistentSharedRoute route,
            final DataStore dataStore) {

        // Without a DataStore this returns without storing, and it does not release the route,
        // which stays owned by the caller.
        if (dataStore == null) {
            Logger.e(LOG_TAG, "Attempt to store a shared route in DataStore before the DataStore " +
                    "has been initialised.");
            return;
        }

        DataStore.Transaction transaction = dataStore.beginTransaction();

        try {
            // The waypoint references obtained here are released in the inner finally, even if the
            // write fails.
            List<Location> destinationsList = route.getWaypoints();
            Location[] destinations = null;
            int[] destinationFlags = null;
            try {
                destinations = destinationsList.toArray(new Location[destinationsList.size()]);

                List<Integer> retrievedDestinationFlags = route.getWaypointFlags();
                // The flag array is sized from the flag list, not from the waypoint count.
                destinationFlags = new int[retrievedDestinationFlags.size()];
                for (int i = 0; i < retrievedDestinationFlags.size(); i++) {
                    destinationFlags[i] = retrievedDestinationFlags.get(i).intValue();
                }

                long updateTime = route.getModificationTimestampInMilis();
                dataStore.setStoredSharedRoute(transaction,
                        destinations,
                        destinationFlags,
                        route.getCompletedWaypoints(),
                        "WKT-encoded path",
                        route.getPreset(),
                        route.getSequenceNumber(),
                        updateTime);

            } finally {
                for (Location destination: destinationsList) {
                    destination.release();
                }
            }

            // Accept is skipped if anything above throws, but endTransaction still runs.
            transaction.accept();

        } finally {
            transaction.endTransaction();
        }
    }

    /**
     * Constructs a PersistentSharedRoute from the given list of Locations.
     *
     * @param destinations - list of waypoints to include in the PersistentSharedRoute.
     * @return A PersistentSharedRoute containing the given destinations.
     */
    public static PersistentSharedRoute createPersistentSharedRouteFromLocations(
            final List<Location> destinations, RouteUserPreferences.Preset presetUsed) {

        // One zero flag per destination. For example, three destinations give flags [0, 0, 0]. The
        // route starts with no completed waypoints and sequence number 0.
        List<Integer> destinationFlags = new ArrayList<Integer>();
        for (int i = 0; i < destinations.size(); i++) {
            destinationFlags.add(Integer.valueOf(0));
        }
        PersistentSharedRoute route = PersistentSharedRoute.create(destinations,
                destinationFlags,
                0, // completed waypoints
                0, // sequence number
                presetUsed);

        return route;
    }

    /**
     * A null route, an empty waypoint list or a fully completed route clears active guidance and
     * stops participation. Otherwise a RouteDirector is made active and participation starts.
     */
    public static void setActiveSharedRoute(final Engine engine,
                                            final DistributedRouteManager distributedRouteManager,
                                            final RouteUserPreferences routeUserPreferences,
                                            final PersistentSharedRoute route) {

        Logger.i(LOG_TAG, "setActiveSharedRoute: " + route);
        if (route == null) {
            engine.getActiveGuidanceManager().setActive(null);
            // If we don't have a route, we're not participating.
            distributedRouteManager.participate(false);

        } else {

            List<Location> waypoints = route.getWaypoints();
            RouteDirector routeDirector = null;
            try {
                RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
                // This overwrites the preset on the caller's RouteUserPreferences object.
                routeUserPreferences.mPreset = route.getPreset();
                prefs.add(routeUserPreferences);

                if (waypoints.size() == 0) {
                    Logger.w(LOG_TAG, "Waypoints are empty");
                    engine.getActiveGuidanceManager().setActive(null);
                    // If there are no waypoints, we're not participating.
                    distributedRouteManager.participate(false);
                } else {

                    /*
                       If the last waypoint was completed, don't create a RouteDirector object
                       We've finished !
                     */
                    if (waypoints.size() == route.getCompletedWaypoints()) {
                        Logger.i(LOG_TAG, "Completed the route");
                        engine.getActiveGuidanceManager().setActive(null);
                        // If the route has completed, we're not participating.
                        distributedRouteManager.participate(false);
                    } else {
                        // Reached only when some waypoints remain. For example, with 3 waypoints
                        // and 2 completed, the director is built and then fast-forwarded past the
                        // first 2. With 3 completed, the branch above ends the route instead.
                        routeDirector = engine.createRouteDirector(waypoints,
                                prefs,
                                (short) 0,
                                null);

                        // If we're returning to an existing route, the number of completed
                        // waypoints will be non-zero.  If so, mark all the corresponding waypoints
                        // as completed in the RouteDirector.
                        if (route.getCompletedWaypoints() > 0) {
                            routeDirector.fastForwardDests(route.getCompletedWaypoints());
                        }

                        // Guidance is set active before participation is switched on.
                        engine.getActiveGuidanceManager().setActive(routeDirector);
                        distributedRouteManager.participate(true);
                    }
                }
            } finally {
                // Release the *temporary* references to the waypoints.
                for (Location waypoint: waypoints) {
                    waypoint.release();
                }
                // Release the *temporary* reference to the RouteDirector.
                if (routeDirector != null) {
                    routeDirector.release();
                }
            }
        }
    }
}
