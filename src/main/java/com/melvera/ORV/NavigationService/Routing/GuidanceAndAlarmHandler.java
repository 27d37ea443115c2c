/*
 * Runs one multi-destination route at a time. It connects a MultidestRouteController, a
 * GuidanceHandler, the engine's safety alerts, a route inspection and a GuidanceAndAlarmNotifier.
 * Commands arrive as intents through handleIntent, which starts, continues, cancels, reverses or
 * redirects the route. Controller callbacks set up alerts and inspection and are forwarded to the
 * notifier. Guidance state changes drive the controller and the inspection, and track-leaving
 * alarm broadcasts flip the on-route flag. startRoute creates the controller and the inspection
 * together, and destroyRouteController tears them down together. destroy must be called to
 * unregister the preference listener and release the guidance handler.
 */
package com.melvera.ORV.NavigationService.Routing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NavigationManager;
import com.melvera.ORV.NavigationService.RouteDataProvider;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityOrigin;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityType;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IRoute;
import com.melvera.ORV.NavigationService.Routing.Destinations.KeyValue;
import com.melvera.ORV.NavigationService.Routing.Destinations.TripBasedRoute;
import com.melvera.ORV.NavigationService.Routing.RouteController.IRouteController;
import com.melvera.ORV.NavigationService.Routing.RouteController.IRouteControllerListener;
import com.melvera.ORV.NavigationService.Routing.RouteController.MultidestRouteController;
import com.melvera.ORV.NavigationService.Routing.RouteController.UgdsRouteInspection;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.AlarmsThread;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.SmartEco.Util.RouteCalcHandler;

/**
 * Holds one GuidanceHandler from construction until destroy, and at most one route controller with
 * its inspection at a time. Each startRoute replaces both, and they are cleared when a route
 * finishes or is canceled.
 */
public class GuidanceAndAlarmHandler
{
    private static final String LOG_TAG = "GuidanceAndAlarmHandler";

    /**
     * Used for preferences, string resources, local broadcasts and toasts, and handed to the route
     * controller through onContextNeeded.
     */
    private Context                 mContext = null;
    /**
     * Index of a route destination found by the inspection, or -1 for none. handleSingleResult
     * sets it, the ROUTE_FROM_LAST_CLOSEST intent consumes it, and startRoute and
     * destroyRouteController reset it.
     */
    private int                     mInspectedDestinationIndex = -1;

    private final Engine                mEngine;
    private final ActiveGuidanceManager mActiveGuidanceManager;
    private final SafetyAlertsManager   mSafetyAlertsManager;
    private final MainApplication       mMainApp;

    /**
     * Receives every route and guidance event that this class reports outward, including the
     * start-arrived, leave, return and close-to-destination events.
     */
    final private GuidanceAndAlarmNotifier mNotifier;

    /**
     * Target reported by onExternalNavigationNeeded. It is kept until startExternalNavigation uses
     * it, which clears it whatever the outcome.
     */
    private GeoPos mExternalNavGeoPos = null;

    /**
     * handleIntent compares against only eight of these actions: ROUTE_TO, UPDATE,
     * UPDATE_MANEUVER, CONTINUE_ROUTE, CANCEL_ROUTE, REVERSE_ROUTE, ROUTE_FROM_LAST_CLOSEST and
     * USE_EXTERNAL_NAVIGATION.
     */
    public static final String INTENT_ACTION_GUIDANCE_STATE                     = "GuidanceAndAlarmHandler.INTENT_ACTION_GUIDANCE_STATE";
    public static final String INTENT_ACTION_ROUTE_TO                           = "GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_TO";
    public static final String INTENT_ACTION_UPDATE                             = "GuidanceAndAlarmHandler.INTENT_ACTION_UPDATE";
    public static final String INTENT_ACTION_UPDATE_MANEUVER                    = "GuidanceAndAlarmHandler.INTENT_ACTION_UPDATE_MANEUVER";
    public static final String INTENT_ACTION_CONTINUE_ROUTE                     = "GuidanceAndAlarmHandler.INTENT_ACTION_CONTINUE_ROUTE";
    public static final String INTENT_ACTION_CANCEL_ROUTE                       = "GuidanceAndAlarmHandler.INTENT_ACTION_CANCEL_ROUTE";
    public static final String INTENT_ACTION_REVERSE_ROUTE                      = "GuidanceAndAlarmHandler.INTENT_ACTION_REVERSE_ROUTE";
    public static final String INTENT_ACTION_ROUTE_FROM_LAST_CLOSEST            = "GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_FROM_LAST_CLOSEST";
    public static final String INTENT_ACTION_USE_EXTERNAL_NAVIGATION            = "GuidanceAndAlarmHandler.INTENT_ACTION_USE_EXTERNAL_NAVIGATION";
    public static final String INTENT_ACTION_GUIDANCE_REQUEST                   = "GuidanceAndAlarmHandler.INTENT_ACTION_GUIDANCE_REQUEST";
    public static final String INTENT_ACTION_GUIDANCE_MANEUVER                  = "GuidanceAndAlarmHandler.INTENT_ACTION_GUIDANCE_MANEUVER";
    public static final String INTENT_ACTION_GUIDANCE_OSM_ENTER                 = "GuidanceAndAlarmHandler.INTENT_ACTION_GUIDANCE_OSM_ENTER";
    public static final String INTENT_ACTION_ROUTE_STATE                        = "GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_STATE";

    /**
     * Of these extras, handleIntent reads only BUNDLE_KEY_ROUTE, BUNDLE_KEY_ROUTE_IS_REVERSED and
     * BUNDLE_KEY_ROUTE_ID.
     */
    public static final String BUNDLE_KEY_ROUTE_DEST_REACHED                    = "GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_DEST_REACHED";
    public static final String BUNDLE_KEY_ROUTE_IS_REVERSED                     = "GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_IS_REVERSED";
    public static final String BUNDLE_KEY_ROUTE_DEST                            = "GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_DEST";
    public static final String BUNDLE_KEY_ROUTE                                 = "GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE";
    public static final String BUNDLE_KEY_ROUTE_ID                              = "GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_ID";
    public static final String BUNDLE_KEY_ROUTE_INDEX                           = "GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_INDEX";
    public static final String BUNDLE_KEY_GUIDANCE_STATE                        = "GuidanceAndAlarmHandler.BUNDLE_KEY_GUIDANCE_STATE";
    public static final String BUNDLE_KEY_ROUTE_STATE                           = "GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_STATE";
    public static final String BUNDLE_KEY_MANEUVER                              = "GuidanceAndAlarmHandler.BUNDLE_KEY_MANEUVER";
    public static final String BUNDLE_KEY_MANEUVER_NEXT                         = "GuidanceAndAlarmHandler.BUNDLE_KEY_MANEUVER_NEXT";
    public static final String BUNDLE_KEY_OSM_ENTER                             = "GuidanceAndAlarmHandler.BUNDLE_KEY_OSM_ENTER";

    /**
     * Route event codes with distinct values from 1 to 13.
     */
    public static final int          ROUTE_STATE_STARTED                        = 1;
    public static final int          ROUTE_STATE_START_ARRIVED                  = 2;
    public static final int          ROUTE_STATE_FINISHED                       = 3;
    public static final int          ROUTE_STATE_ERROR                          = 4;
    public static final int          ROUTE_STATE_DEST_SELECTED                  = 5;
    public static final int          ROUTE_STATE_DEST_STARTED                   = 6;
    public static final int          ROUTE_STATE_DEST_REACHED                   = 7;
    public static final int          ROUTE_STATE_DEST_ARRIVED                   = 8;
    public static final int          ROUTE_STATE_DEST_EXTERNAL_NAV_NEEDED       = 9;
    public static final int          ROUTE_STATE_CANCELCED                      = 10;
    public static final int          ROUTE_STATE_LEAVE_ROUTE                    = 11;
    public static final int          ROUTE_STATE_RETURN_TO_ROUTE                = 12;
    public static final int          ROUTE_STATE_CLOSE_TO_SOME_DESTINATION      = 13;

    /**
     * Non-null only while a route controller exists. It is created at the end of startRoute and
     * stopped and nulled in destroyRouteController.
     */
    private UgdsRouteInspection      mInspection;

    private MultidestRouteController mRouteController;

    /**
     * Created in the constructor and nulled only by destroyGuidanceHandler, so most callers check
     * it for null before use.
     */
    private GuidanceHandler          mGuidanceHandlerThread;

    /**
     * Starts as Fastest, is then loaded from preferences in the constructor and kept current by
     * the settings listener. fromRouteOptType turns it into the controller preset.
     */
    private RouteCalcHandler.RouteOptType mRouteType = RouteCalcHandler.RouteOptType.Fastest;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. It is
     * registered in the constructor and unregistered in destroy.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Both of these keys affect the route type and the external-navigation flag, so the
            // full property update is re-run for either one.
            if ("VN_INSTEAD_OF_P2P".equals(key) || mContext.getString(R.string.PREF_KEY_MAP_NAVIGATION).equals(key)) {
                updateRouteAndGuidanceProperties(sharedPreferences);
            } else if ("RouteFragment.SHARED_PREF_ROUTE_TYPE".equals(key)) {
                // The current ordinal is used as the default, so a missing key keeps the present
                // type. An int that fromInt cannot map falls back to Fastest.
                mRouteType = RouteCalcHandler.RouteOptType.fromInt(sharedPreferences.getInt(key, mRouteType.ordinal()),
                        RouteCalcHandler.RouteOptType.Fastest);
                // Applies the preset only when a controller exists. Otherwise startRoute applies
                // the stored mRouteType when it builds the next controller.
                updateRoutePreset();
            }
        }
    };

    /**
     * Reacts to controller actions (cancel, recalculation, pause and resume) by adjusting guidance
     * updates and track alerts.
     */
    private final IRouteController.IRouteControllerActionListener mRouteControllerActionListener = new IRouteController.IRouteControllerActionListener() {

        @Override
        public void onRouteControllerRouteCanceled() {
            // Clearing the recorded state makes the next guidance state count as a change in
            // onGuidanceStateChanged, even if it equals the state seen before the cancel.
            mCurrentGuidanceState = null;
            mGuidanceHandlerThread.askUpdate();
        }

        @Override
        public void onRouteControllerRouteCalculation() {
            mGuidanceHandlerThread.notifyCalculatingStarted();
        }

        @Override
        public void onRouteControllerPaused() {
            // Track alerts stay off while the controller is paused and are restarted in
            // onRouteControllerResumed.
            mSafetyAlertsManager.stopTrackAlerts();
        }

        @Override
        public void onRouteControllerResumed() {
            // If a track-leaving alarm last marked the user as off route, a return event is sent
            // on resume. mbIsOnRoute itself is not changed here.
            if (mRouteController != null) {
                if (!mbIsOnRoute) {
                    mNotifier.onRouteReturn(mRouteController, mRouteController.getRoute());
                }

                // For a one-track route, track alerts restart over the current linear
                // destination's points in its travel direction. For example, a reversed line of
                // 120 points runs from 120 to 0, and a forward line runs from 0 to 120.
                if (isRouteCreatedForOneTrack(mRouteController.getRoute())) {
                    if (mRouteController.getCurrentSegment() != null) {
                        final Destinations.IDestination destination = mRouteController.getCurrentSegment().getDestination();
                        if (destination != null && Destinations.isLinear(destination)) {
                            final Destinations.ILinearDestination line = (Destinations.ILinearDestination) Destinations.getDestination(mRouteController.getCurrentSegment().getDestination());
                            if (line != null) {
                                if (line.isReversed()) {
                                    mSafetyAlertsManager.startTrackAlerts(line.getId(), line.getPointsCount(), 0);
                                } else {
                                    mSafetyAlertsManager.startTrackAlerts(line.getId(), 0, line.getPointsCount());
                                }
                            }
                        }
                    }
                } else {
                    // Any other route restarts track alerts with all three arguments at zero, the
                    // same call used when a linear destination is not a one-track route.
                    mSafetyAlertsManager.startTrackAlerts(0, 0, 0);
                }

            }
        }

    };

    //==== route controller listener ============================================================================================
    private final IRouteControllerListener mRouteControllerListener = new IRouteControllerListener() {

        @Override
        public void onDestinationSelected(IRouteController controller, RouteControllerData data, boolean arrived) {
            String s = "";
            if (data.destination != null) {
              s +=  data.destination.getType().toString() + " " + data.destination.getName();
            }
            Log.e(LOG_TAG, "IRouteControllerListener.onDestinationSelected() " + s);
            if (!data.isUpdete && mGuidanceHandlerThread != null) {
                mGuidanceHandlerThread.setCurrentDestinationIndex(data.destinationIndex);
            }
            mNotifier.onDestinationSelected(null, data, arrived);
        }

        @Override
        public void onRoutingToDestinationStarted(IRouteController controller, RouteControllerData data) {
            String s = "null";
            if (data.destination != null) {
              s =  data.destination.getType().toString() + " " + data.destination.getName();
            }
            Log.e(LOG_TAG, "IRouteControllerListener.onRoutingToDestinationStarted() " + s);
            // Alert and inspection setup runs only for non-update events. Update events are only
            // forwarded to the notifier.
            if (!data.isUpdete) {
                if (data.destination != null) {
                    // A linear destination on a one-track route gets waypoint proximity alerts and
                    // directional track alerts. It also uses the PREF_KEY_RECORD_MM_GPS_POINTS
                    // preference (default true) for the location provider flag. A linear
                    // destination on any other route gets zero-argument track alerts with the flag
                    // off.
                    if (Destinations.isLinear(data.destination)) {
                        final Destinations.ILinearDestination line = (Destinations.ILinearDestination) data.destination;
                        if (isRouteCreatedForOneTrack(data.route)) {
                            mSafetyAlertsManager.startWptProximityAlerts(line.getId());
                            if (line.isReversed()) {
                                mSafetyAlertsManager.startTrackAlerts(line.getId(), line.getPointsCount(), 0);
                            } else {
                                mSafetyAlertsManager.startTrackAlerts(line.getId(), 0, line.getPointsCount());
                            }
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean isRecordMmPositions = settings.getBoolean(mContext.getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS), true);
                            mEngine.getLocationProvider().setFlagUseMMPosForTripAndTrack(isRecordMmPositions);
                        } else {
                            mSafetyAlertsManager.startTrackAlerts(0, 0, 0);
                            mEngine.getLocationProvider().setFlagUseMMPosForTripAndTrack(false);
                        }
                    } else {
                        // A non-linear destination stops both alert kinds and clears the location
                        // provider flag.
                        mSafetyAlertsManager.stopTrackAlerts();
                        mSafetyAlertsManager.stopWptProximityAlerts();
                        mEngine.getLocationProvider().setFlagUseMMPosForTripAndTrack(false);
                    }
                }
                // Inspection runs only while heading to the first destination before its segment
                // is reached. For example, index 0 and not reached starts it, index 0 and reached
                // stops it, and index 2 stops it.
                if (data.destinationIndex > 0 || mRouteController.getCurrentSegment().isReached()) {
                    mInspection.stop();
                } else {
                    mInspection.start();
                }
                if (mGuidanceHandlerThread != null) {
                    mGuidanceHandlerThread.setCurrentDestination(data.destination);
                }
            }
            mNotifier.onRoutingToDestinationStarted(controller, data);
        }
        @Override
        public void onReachedDestination(IRouteController controller, RouteControllerData data) {
            // Marks the destination as reached in the guidance handler even for update events.
            // Only non-update events stop the inspection.
            if (mGuidanceHandlerThread != null) {
                mGuidanceHandlerThread.setCurrentDestinationReached(true);
            }
            if (!data.isUpdete) {
                mInspection.stop();
            }
            // Special case - trail
            if (data.destination != null && data.destinationIndex == 0 && (
                data.destination.getOrigin() == EntityOrigin.LINE || data.destination.getOrigin() == EntityOrigin.PATH_LINE)) {
                // Line and path-line first destinations report start-arrived here, on reaching. A
                // POINT first destination reports it later, from onArrivedToDestination.
                mNotifier.onRouteStartArrived(controller, data);
            }
            mNotifier.onReachedDestination(controller, data);
        }

        @Override
        public void onArrivedToDestination(IRouteController controller, RouteControllerData data) {
            String s = "null";
            if (data.destination != null) {
                s = data.destination.getType().toString() + " " + data.destination.getName();
            }
            Log.e(LOG_TAG, "IRouteControllerListener.onArrivedToDestination() " + s);
            if (data.destination != null) {
                // Start-arrived is reported before the arrival itself so the notifier sees the
                // events in that order.
                if (data.destinationIndex == 0 && data.destination.getOrigin() == Destinations.EntityOrigin.POINT) {
                    mNotifier.onRouteStartArrived(controller, data);
                }
                mNotifier.onArrivedToDestination(controller, data);
                // Non-update arrivals continue on their own when the index is 0, or when the index
                // is greater than 0 and the origin is LINE, PATH_LINE or POINT. Any other origin
                // waits for a CONTINUE_ROUTE intent, which calls keepOn.
                if (!data.isUpdete) {
                    if (data.destinationIndex == 0) {
                        controller.keepOn();
                    } else if (data.destinationIndex > 0 && (
                            data.destination.getOrigin() == EntityOrigin.LINE ||
                                    data.destination.getOrigin() == EntityOrigin.PATH_LINE ||
                                    data.destination.getOrigin() == EntityOrigin.POINT)) {
                        // Continue automatically only after line, path line or point destinations
                        controller.keepOn();
                    }
                }
            }
        }

        @Override
        public void onRoutingError(IRouteController controller, RouteControllerData data) {
           String s = "null";
            if (data.destination != null) {
                s = data.destination.getType().toString() + " " + data.destination.getName();
            }
            Log.e(LOG_TAG, "IRouteControllerListener.onRoutingError() " + s);

            // Routing errors are only logged and forwarded. The controller and inspection stay as
            // they are.
            mNotifier.onRoutingError(null, data);
        }

        @Override
        public void onRouteStarted(IRouteController controller, RouteControllerData data) {
            Log.e(LOG_TAG, "IRouteControllerListener.onRouteStarted() " + data.route.getName());
            if (!data.isUpdete && mGuidanceHandlerThread != null) {
                // Gives the guidance handler the new route only for non-update events. The
                // notifier receives every start.
                mGuidanceHandlerThread.setCurrentRoute(data.route);
            }
            mNotifier.onRouteStarted(null, data);
        }

        @Override
        public void onRouteStartArrived(IRouteController controller, RouteControllerData data) {
        }

        @Override
        public void onRouteFinished(IRouteController controller, RouteControllerData data) {
            Log.e(LOG_TAG, "IRouteControllerListener.onRouteFinished() " + data.route.getName());
            // The notifier is called before teardown so it still gets the finished route's data.
            // For non-update events the controller is then destroyed and mRouteController becomes
            // null.
            mNotifier.onRouteFinished(null, data);
            if (!data.isUpdete) {
                mInspection.stop();
                if (mGuidanceHandlerThread != null) {
                    mGuidanceHandlerThread.setCurrentRoute(null);
                }
                destroyRouteController();
            }
        }

        @Override
        public void onExternalNavigationNeeded(IRouteController controller, Destinations.IDestination destTo, GeoPos pos) {
            String s = "null";
            if (destTo != null) {
                s = destTo.getType().toString() + " " + destTo.getName();
            }
            Log.e(LOG_TAG, "IRouteControllerListener.onExternalNavigationNeeded() " + s);

            // The position is stored so a later USE_EXTERNAL_NAVIGATION intent can open the
            // external app at this point.
            mExternalNavGeoPos = pos;
            mNotifier.onExternalNavigationNeeded(null, destTo, pos);
        }

        @Override
        public void onRouteCanceled(IRouteController controller, RouteControllerData data) {
            Log.e(LOG_TAG, "IRouteControllerListener.onRouteCanceled() " + data.route.getName());
            // As with finishing, the notifier comes first. destroyRouteController then stops the
            // inspection, unregisters the alarm receiver and stops track alerts.
            mNotifier.onRouteCanceled(null, data);
            if (!data.isUpdete) {
                if (mGuidanceHandlerThread != null) {
                    mGuidanceHandlerThread.setCurrentRoute(null);
                }
                destroyRouteController();
            }
        }

        @Override
        public Context onContextNeeded() {
            // Lets the controller reach this handler's context.
            return mContext;
        }

    };

    /**
     * Last guidance state handled by onGuidanceStateChanged. It is null at start and after a route
     * cancel, and the inactivity detector reads it after its delay.
     */
    private ActiveGuidanceManager.State mCurrentGuidanceState = null;

    //==== guidance listener ====================================================================================================
    private final GuidanceHandler.IGuidanceHandlerListener mGuidanceHandlerListener = new GuidanceHandler.IGuidanceHandlerListener() {

        @Override
        public void onGuidanceStateChanged(ActiveGuidanceManager.State state) {
            Log.e(LOG_TAG, "IGuidanceHandlerListener.onGuidanceStateChanged() " + state.toString());
            // The notifier receives every state, repeats included. The branches below run only
            // when the state differs from the recorded one.
            mNotifier.onGuidanceStateChanged(state);
            if (mCurrentGuidanceState != state) {
                if (mRouteController != null && mInspection != null) {
                    // Reaching the destination in guidance tells the controller it has arrived and
                    // stops the inspection.
                    if (state == ActiveGuidanceManager.State.STATE_DESTINATION_REACHED) {
                        if (mRouteController != null) {
                            mRouteController.arrived();
                            mInspection.stop();
                        }
                    } else if (state == ActiveGuidanceManager.State.STATE_NORMAL) {
                        if (mRouteController != null && mInspection != null) {
                            // Leaving STATE_PAUSED for STATE_NORMAL restarts the inspection that
                            // the paused branch stopped.
                            if (mCurrentGuidanceState == ActiveGuidanceManager.State.STATE_PAUSED) {
                                mInspection.start();
                            }
                        }
                    } else if (state == ActiveGuidanceManager.State.STATE_INACTIVE) {
                        if (mRouteController != null && mInspection != null) {
                            // Becoming inactive while the controller is still ROUTING schedules
                            // the detector for 2000 ms on the main looper. It acts only if that
                            // condition still holds then.
                            if (mRouteController.getState() == IRouteController.State.ROUTING) {
                                // Re-checked after a delay; acts only if guidance is still inactive
                                mHandler.postDelayed(mUnexpectedRouteCaculationBehaviourDetector, 2000);
                            }
                        }
                    } else if (state == ActiveGuidanceManager.State.STATE_CALCULATING) {
                        // A route calculation restarts the inspection so the new route is checked
                        // against nearby tracks.
                        mInspection.start();
                    } else if (state == ActiveGuidanceManager.State.STATE_NORMAL || state == ActiveGuidanceManager.State.STATE_LEFT_ROUTE) {
                        if (mCurrentGuidanceState == ActiveGuidanceManager.State.STATE_PAUSED){
                            mInspection.start();
                        }
                    } else if (state == ActiveGuidanceManager.State.STATE_PAUSED) {
                        // Pausing guidance stops the inspection. Returning to STATE_NORMAL from
                        // pause restarts it.
                        mInspection.stop();
                    }
                }

                // The state is recorded whether or not a controller exists, so later comparisons
                // use the latest value.
                mCurrentGuidanceState = state;
            }
        }

        @Override
        public void onGuidanceManeuverChanged(Maneuvers.IManeuver current, Maneuvers.IManeuver next) {
            // Logs the type and text of both maneuvers, or "null" for a missing one, then forwards
            // both unchanged.
            String s = "null";
            if (current != null) {
                s = current.getType().toString() + " " + current.getString();
            }
            Log.e(LOG_TAG, "IGuidanceHandlerListener.onGuidanceManeuverChanged() current: " + s);
            s = "null";
            if (next != null) {
                s = next.getType().toString() + " " + next.getString();
            }
            Log.e(LOG_TAG, "IGuidanceHandlerListener.onGuidanceManeuverChanged() next: " + s);
            mNotifier.onGuidanceManeuverChanged(current, next);
        }

        @Override
        public void onGuidanceRouteChanged() {
            // A guidance route change restarts the inspection, but only while a route controller
            // and an inspection both exist.
            if (mInspection != null && mRouteController != null) {
                mInspection.start();
            }
        }

        @Override
        public void onGuidanceOSMSegmentEnter(boolean enter) {
            Log.e(LOG_TAG, "IGuidanceHandlerListener.onGuidanceOSMSegmentEnter()");
            // Forwards the flag unchanged. Nothing else in this class depends on it.
            mNotifier.onGuidanceOSMSegmentEnter(enter);
        }
    };

    // Recovers when guidance stays inactive while the controller is still routing
    private final Runnable mUnexpectedRouteCaculationBehaviourDetector = new Runnable() {
        @Override
        public void run() {
            // Checks the scheduled condition again. For example, if guidance went INACTIVE and
            // 2000 ms later is still INACTIVE with the controller ROUTING, the controller is told
            // and the inspection restarts. If the state became STATE_CALCULATING in the meantime,
            // nothing happens.
            if (mCurrentGuidanceState == ActiveGuidanceManager.State.STATE_INACTIVE &&
                mRouteController != null && mInspection != null &&
                mRouteController.getState() == IRouteController.State.ROUTING) {
                mRouteController.unexpectedRouteCaculationBehaviourHappen();
                mInspection.start();
            }
        }
    };

    /**
     * Bound to the main looper. destroyRouteController removes any pending detector run from it.
     */
    private final Handler mHandler;

    /**
     * True until a track-leaving alarm reports state 1, and true again after one reports state 0.
     */
    private boolean mbIsOnRoute = true;

    private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only TYPE_TRACK_LEAVING alarms are handled, and only states 1 (left the track) and 0
            // (back on it). Other types or states change nothing.
            SafetyAlert.Type type = AlarmsThread.getAlarmType(intent);
            int state = AlarmsThread.getAlarmState(intent);
            if (type != null && type == SafetyAlert.Type.TYPE_TRACK_LEAVING) {
                if (state == 1) {
                    mbIsOnRoute = false;
                    // The leave event is not sent when isCurrentLocationVN() is true or guidance
                    // is paused. The inspection still starts so a nearby destination can be found.
                    if (!mGuidanceHandlerThread.isCurrentLocationVN() && !mRouteController.isActiveGuidancePaused()) {
                        mNotifier.onRouteLeave(mRouteController, mRouteController.getRoute());
                    }
                    mInspection.start();
                } else if (state == 0) {
                    mbIsOnRoute = true;
                    // The return event is likewise not sent while guidance is paused, although
                    // mbIsOnRoute is still set to true.
                    if (!mRouteController.isActiveGuidancePaused()) {
                        mNotifier.onRouteReturn(mRouteController, mRouteController.getRoute());
                    }
                }
            }
        }
    };

    /**
     * Throws IllegalArgumentException for a null engine or context. The app argument is stored
     * without a check and is used in startRoute to get the distributed route manager.
     */
    public GuidanceAndAlarmHandler(Context context, Engine engine, MainApplication app) {
        if (engine == null) {
            throw new IllegalArgumentException("Engine cannot be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        mEngine = engine;
        mActiveGuidanceManager = engine.getActiveGuidanceManager();
        mSafetyAlertsManager = engine.getSafetyAlertsManager();
        mContext = context;
        mMainApp = app;

        mGuidanceHandlerThread = new GuidanceHandler(mEngine);
        mGuidanceHandlerThread.setListener(mGuidanceHandlerListener);
        // Guidance maneuvers are enabled once here and never turned off in this class.
        mGuidanceHandlerThread.setGuidanceManeuversAllowed(true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // No controller exists yet, so this call changes nothing. startRoute applies these
        // properties again to each new controller.
        updateRouteAndGuidanceProperties(settings);
        mRouteType = RouteCalcHandler.RouteOptType.fromInt(settings.getInt("RouteFragment.SHARED_PREF_ROUTE_TYPE",
                mRouteType.ordinal()), RouteCalcHandler.RouteOptType.Fastest);
        settings.registerOnSharedPreferenceChangeListener(mSettingsListener);

        this.mNotifier = new GuidanceAndAlarmNotifier(context);
        this.mHandler = new Handler(Looper.getMainLooper());
    }



    /**
     * Uses the stored position once. It opens the app package saved under PREF_KEY_MAP_NAVIGATION,
     * or shows a toast when that value is empty or equals ID_NAVIGATION_NONE (compared ignoring
     * case).
     */
    public void startExternalNavigation() {
        if (mExternalNavGeoPos != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            String pack = settings.getString(mContext.getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
            if (pack != null && !pack.isEmpty()) {
               if (!mContext.getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(pack)) {
                   NavigationManager.navigateTo(mContext, pack, mExternalNavGeoPos.lat, mExternalNavGeoPos.lon);
               } else {
                   Toast.makeText(mContext, "No external navigation app selected", Toast.LENGTH_SHORT).show();
               }
            } else {
                Toast.makeText(mContext, "No external navigation app selected", Toast.LENGTH_SHORT).show();
            }
            // Clearing the position makes further calls do nothing until
            // onExternalNavigationNeeded supplies a new one.
            mExternalNavGeoPos = null;
        }
    }

    private void updateRoutePreset()  {
        if (mRouteController != null) {
            mRouteController.setRoutePreset(fromRouteOptType(mRouteType));
        }
    }

    /**
     * Maps Fastest, LeastFreeways and Shortest to their car presets. Any other value gets
     * PRESET_CAR_FASTEST.
     */
    private RouteUserPreferences.Preset fromRouteOptType(RouteCalcHandler.RouteOptType type) {
        RouteUserPreferences.Preset preset;
        switch (type) {
        case Fastest: preset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST; break;
        case LeastFreeways: preset = RouteUserPreferences.Preset.PRESET_AVOID_FREEWAYS; break;
        case Shortest: preset = RouteUserPreferences.Preset.PRESET_CAR_SHORTEST; break;
        default: preset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST; break;
        }
        return preset;
    }

    /**
     * On a PND device, the VN_INSTEAD_OF_P2P preference (default from
     * R.bool.build_configuration_VNRouting) selects VEHICLE or P2P, and external navigation is
     * off. On other devices the route type is always P2P, and external navigation is on when the
     * map-navigation preference is non-empty. A stored ID_NAVIGATION_NONE value counts as
     * non-empty here, and only startExternalNavigation rejects it.
     */
    public void updateRouteAndGuidanceProperties(SharedPreferences prefs) {
        if (OdUtils.isPND(mContext)) {
            if (mRouteController != null) {
                if (prefs.getBoolean("VN_INSTEAD_OF_P2P", mContext.getResources().getBoolean(R.bool.build_configuration_VNRouting))) {
                    mRouteController.setRequredRouteType(IRouteController.RouteType.VEHICLE, IRouteController.RouteType.VEHICLE);
                } else {
                    mRouteController.setRequredRouteType(IRouteController.RouteType.P2P, IRouteController.RouteType.P2P);
                }
                mRouteController.setUseExternalNavigation(false);
            }
        } else {
            if (mRouteController != null) {
                mRouteController.setRequredRouteType(IRouteController.RouteType.P2P, IRouteController.RouteType.P2P);
                String pack = prefs.getString(mContext .getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
                if (pack != null && !pack.isEmpty()) {
                    mRouteController.setUseExternalNavigation(true);
                } else {
                    mRouteController.setUseExternalNavigation(false);
                }
            }
        }
    }


    //==== intent ===============================================================================================================
    public boolean handleIntent(Intent intent) {
        // Actions are compared ignoring case. Each recognised action returns true even when no
        // controller exists, except ROUTE_TO, which returns true only when it actually built a
        // route.
        boolean handled = false;

        if (INTENT_ACTION_ROUTE_TO.equalsIgnoreCase(intent.getAction())) {
            IRoute route;
            try {
                // Parcels may hold a route of a different class. The cast failure is caught and
                // the route is rebuilt by GuidanceAndAlarmNotifier.getRoute.
                route = (IRoute) intent.getParcelableExtra(BUNDLE_KEY_ROUTE);
            } catch (ClassCastException ex) {
                route = GuidanceAndAlarmNotifier.getRoute(intent);
            }
            if (route != null) {
                startRoute(route, intent.getBooleanExtra(BUNDLE_KEY_ROUTE_IS_REVERSED, false));
                handled = true;
            } else {
                // Without a route extra, a trip id is used instead. For example,
                // BUNDLE_KEY_ROUTE_ID 42 builds TripBasedRoute.fromTripId(42). A missing id gives
                // -1, and the intent is left unhandled.
                final int trailId = intent.getIntExtra(BUNDLE_KEY_ROUTE_ID, -1);
                if (trailId > -1) {
                    route = TripBasedRoute.fromTripId(trailId);
                    if (route != null) {
                        startRoute(route, intent.getBooleanExtra(BUNDLE_KEY_ROUTE_IS_REVERSED, false));
                        handled = true;
                    }
                }
            }
        } else if (INTENT_ACTION_UPDATE.equalsIgnoreCase(intent.getAction())) {
            update();
            handled = true;
        } else if (INTENT_ACTION_UPDATE_MANEUVER.equalsIgnoreCase(intent.getAction())) {
            updateManeuver();
            handled = true;
        } else if (INTENT_ACTION_CONTINUE_ROUTE.equalsIgnoreCase(intent.getAction())) {
            handled = true;
            if (mRouteController != null) {
                mRouteController.keepOn();
            }
        } else if (INTENT_ACTION_CANCEL_ROUTE.equalsIgnoreCase(intent.getAction())) {
            handled = true;
            if (mRouteController != null) {
                mRouteController.cancelRoute();
            }
        } else if (INTENT_ACTION_REVERSE_ROUTE.equalsIgnoreCase(intent.getAction())) {
            handled = true;
            if (mRouteController != null) {
                mRouteController.reverseRoute();
            }
        } else if (INTENT_ACTION_ROUTE_FROM_LAST_CLOSEST.equalsIgnoreCase(intent.getAction())) {
            handled = true;
            // Reroutes to the destination last found by the inspection, then clears the index so
            // one suggestion can be used only once.
            if (mRouteController != null && mInspectedDestinationIndex > -1) {
                mRouteController.routeToDestination(mInspectedDestinationIndex, true);
                mInspectedDestinationIndex = -1;
            }
        } else if (INTENT_ACTION_USE_EXTERNAL_NAVIGATION.equalsIgnoreCase(intent.getAction())) {
            handled = true;
            startExternalNavigation();
        }

        return handled;
    }

    /**
     * Any previous route is torn down first. The listeners are attached, the preset, recalculation
     * mode and route are applied, and the device-dependent properties are set before start() so
     * the first routing already uses them. Route recalculation is disabled on non-PND devices.
     */
    public void startRoute(IRoute route, boolean reversed) {
        destroyRouteController();

        mRouteController = new MultidestRouteController(mEngine, mMainApp.getDistributedRouteManager());
        mRouteController.setListener(mRouteControllerListener);
        mRouteController.setListener(mRouteControllerActionListener);
        updateRoutePreset();
        mRouteController.disableRouteRecalculation(!OdUtils.isPND(mContext));
        mRouteController.setRoute(route, reversed);
        updateRouteAndGuidanceProperties(PreferenceManager.getDefaultSharedPreferences(mContext));
        mRouteController.start();
        mInspectedDestinationIndex = -1;

        // The alarm receiver is registered once per started route and unregistered in
        // destroyRouteController.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mAlarmReceiver, new IntentFilter("AlarmsThread.INTENT_ACTION_SMART_ALARM"));

        // A one-track route passes 0 to the inspection, so every result id is tried. Any other
        // route passes its own id, and then only the first result is used.
        int trackId = route.getId();
        if (isRouteCreatedForOneTrack(route)) {
            trackId = 0;
        }
        // The no-argument Handler binds to the looper of the thread calling startRoute.
        mInspection = new RouteInspection(mEngine, new Handler(), trackId);
    }

    /**
     * Tears down in this order: the inspection is stopped, trail completion is checked while the
     * route is still readable, the alarm receiver is unregistered and track alerts stopped, then
     * listeners are detached before destroy(). Removing the pending detector run happens even when
     * no controller exists.
     */
    private void destroyRouteController() {
        if (mRouteController != null) {
            mInspection.stop();
            mInspection = null;
            mInspectedDestinationIndex = -1;
            if (Destinations.isSpecialRoute(mRouteController.getRoute())) {
                makeTrailCompleted();
            }
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mAlarmReceiver);
            mSafetyAlertsManager.stopTrackAlerts();
            mRouteController.setListener((IRouteControllerListener) null);
            mRouteController.setListener((IRouteController.IRouteControllerActionListener) null);
            mRouteController.destroy();
            mRouteController = null;
        }
        mHandler.removeCallbacks(mUnexpectedRouteCaculationBehaviourDetector);
    }

    /**
     * Detaches the listener before destroy() so no further guidance events reach this class.
     */
    private void destroyGuidanceHandler() {
        if (mGuidanceHandlerThread != null) {
            mGuidanceHandlerThread.setListener(null);
            mGuidanceHandlerThread.destroy();
            mGuidanceHandlerThread = null;
        }
    }

    /**
     * The preference listener is removed first so settings changes during teardown cannot touch
     * the controller being destroyed. The route is torn down before the guidance handler it
     * reports to.
     */
    public void destroy() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.unregisterOnSharedPreferenceChangeListener(mSettingsListener);
        destroyRouteController();
        destroyGuidanceHandler();
    }

    /**
     * Asks the guidance handler to repeat its output with the maneuver flag set. update() makes
     * the same request with the flag cleared.
     */
    public void updateManeuver() {
        Log.e(LOG_TAG, "updateManeuver()");
        if (mGuidanceHandlerThread != null) {
            mGuidanceHandlerThread.askRepeat(true);
        }
    }

    /**
     * Refreshes guidance with the maneuver flag cleared, then asks the controller to re-send its
     * state. The controller part is skipped when no route exists.
     */
    public void update() {
        Log.e(LOG_TAG, "update()");
        if (mGuidanceHandlerThread != null) {
            mGuidanceHandlerThread.askRepeat(false);
        }

        if (mRouteController != null) {
            mRouteController.updateState();
        }
    }

    /**
     * Acts only when guidance reports STATE_DESTINATION_REACHED. The GuidanceInfo is released in
     * the finally block even on the early return.
     */
    private void makeTrailCompleted() {
        ActiveGuidanceManager.GuidanceInfo gi = new ActiveGuidanceManager.GuidanceInfo();

        try {
            mActiveGuidanceManager.getGuidanceInfo(gi);
            if (gi.getState() != ActiveGuidanceManager.State.STATE_DESTINATION_REACHED) {
                return;
            }
        } finally {
            gi.release();
        }

        RouteDirector rd = mActiveGuidanceManager.getActive();
        if (rd != null) {
            try {
                final RouteResult rr = rd.getRegistered();
                if (rr != null) {
                    // Every registered destination's keys are scanned. Each KEY_TRAIL_ID key takes
                    // its first value, parsed as an integer, and marks that trail completed.
                    for (Location loc : rr.getDestinations()) {
                        long keyNum = loc.numberOfKeys();
                        String key;
                        for (int i = 0; i < keyNum; ++i) {
                            key = loc.keyForIndex(i);
                            if (key.equals(KeyValue.KEY_TRAIL_ID)) {
                                String trailId = loc.valueForKeyAtIndex(key, 0);
                                WPTrailTripManager.makeTrailCompleted(Integer.valueOf(trailId));
                            }
                        }
                    }
                }
            } finally {
                // The route director is released whether or not the scan throws.
                rd.release();
            }
        }
    }

    /**
     * True for special routes, for a single LINE-origin entry, or for three entries where the
     * first and last are SPECIAL and the middle one is LINE-origin. For example, three entries
     * with a POINT middle, or two LINE entries, give false. A null route gives false.
     */
    private boolean isRouteCreatedForOneTrack(IRoute route) {
        boolean res;
        if (route == null) {
            res = false;
        } else if (Destinations.isSpecialRoute(route)) {
            res = true;
        } else {
            final int size = route.size();
            if (size == 1) {
                res = route.get(0).getOrigin() == EntityOrigin.LINE;
            } else if (size == 3 && route.get(0).getType() == EntityType.SPECIAL &&
                    route.get(2).getType() == EntityType.SPECIAL) {
                res = route.get(1).getOrigin() == EntityOrigin.LINE;
            } else {
                res = false;
            }
        }

        return res;
    }

    /**
     * Reacts to inspection results by suggesting or switching to a route destination whose id
     * matches a detected track.
     */
    private class RouteInspection extends UgdsRouteInspection {
        public RouteInspection(Engine engine, Handler handler, int routeId) {
            super(engine, handler, routeId);
        }

        @Override
        public void handleInspectionResult(int[] resultTrackIds) {
            // A positive mRouteId uses only the first result id, so the array must hold at least
            // one. With 0, ids are tried in order until one belongs to the route. A negative value
            // does nothing.
            if (mRouteId > 0) {
                handleSingleResult(resultTrackIds[0]);
            } else if (mRouteId == 0) {
                for (int id : resultTrackIds) {
                    if (handleSingleResult(id)) {
                        return;
                    }
                }
            }
        }

        /**
         * Returns false only when the id matches no destination in the route. Any match returns
         * true, which ends the loop over results.
         */
        private boolean handleSingleResult(int id) {
            boolean result = true;
            int index = mRouteController.getRoute().findIndexById(id);
            if (index > -1) {
                // A match other than the current destination stops inspection and records the
                // index. While heading to an unreached first destination the user is asked.
                // Otherwise the controller reroutes at once, with the same call the
                // ROUTE_FROM_LAST_CLOSEST intent makes.
                if (index != mRouteController.getCurrentDestinationIndex()) { // track is not the current destination
                    stop();
                    IDestination trackDest = mRouteController.getRoute().get(index);
                    Log.d(LOG_TAG, "handleSingleResult() track " + trackDest.getName() + " id " + id);
                    mInspectedDestinationIndex = index; // store index to have chance to open route from last closest in case user reject suggestion
                    if (mRouteController.getCurrentDestinationIndex() == 0 && !mRouteController.getCurrentSegment().isReached()) {
                        // While heading to the first destination the user decides; otherwise switch directly
                        mNotifier.onRouteCloseToDestination(mRouteController, mRouteController.getRoute(), trackDest, index);
                    } else {
                        mRouteController.routeToDestination(index, true);
                    }
                } else { //check if track is current destination
                    // When the match is the current destination, inspection is stopped in
                    // STATE_NORMAL. In other states, such as inactive while the controller is
                    // routing, it keeps running.
                    if (mCurrentGuidanceState != ActiveGuidanceManager.State.STATE_INACTIVE ||
                            mRouteController == null || mRouteController.getState() != IRouteController.State.ROUTING) {
                        if (mCurrentGuidanceState == ActiveGuidanceManager.State.STATE_NORMAL
                                || mRouteController == null) {
                            stop();
                        }
                    }
                    // An unreached current destination is still reported as close, and its index
                    // is stored so ROUTE_FROM_LAST_CLOSEST can route to it later.
                    if (!mRouteController.getCurrentSegment().isReached()) {
                        IDestination trackDest = mRouteController.getRoute().get(index);
                        Log.d(LOG_TAG, "handleSingleResult() track " + trackDest.getName() + " id " + id);
                        mInspectedDestinationIndex = index; // store index to have chance to open route from last closest in case user reject suggestion
                        mNotifier.onRouteCloseToDestination(mRouteController, mRouteController.getRoute(), trackDest, index);
                    }
                }
            } else {
                result = false;
            }
            return result;
        }
    }

    /**
     * A new provider is built on each call from the current references, so the controller it holds
     * is null when no route is active.
     */
    public RouteDataProvider getRouteData() {
        return new RouteDataProvider(mRouteController, mGuidanceHandlerThread);
    }

}
