/*
 * Turns shared-route events from the engine into app actions such as computing a route, starting
 * guidance or showing a dialog. A new shared route starts a route calculation. When that
 * calculation finishes, a task runs on the main thread. The task uses two preferences to choose
 * between activating the route at once and showing a dialog, then releases the route director.
 * State changes pause guidance or offer to resume it, and every state change writes the
 * participation flag to preferences. The route director and its listener are shared between the
 * calculation and the task, and destroy() releases both.
 */
package com.melvera.ORV.DistributedRoute;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.melvera.ORV.GuidanceUtility;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NotificationBarIds;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.quanotra.EML.DistributedRoute.DistributedRouteState;
import com.quanotra.EML.DistributedRoute.IDistributedRouteListener;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

public class DistributedRouteListener implements IDistributedRouteListener {
    private static final String LOG_TAG = DistributedRouteListener.class.getSimpleName();

    private ActiveGuidanceManager mGuidance;
    private MainApplication mApplication;
    private NativeAdapter mNativeAdapter;
    /**
     * Starts as not participating and is overwritten at the end of each onStateChange, so
     * onUpdatedPersistentSharedRoute and the ACTIVE case compare against the previous state.
     */
    private DistributedRouteState mLastState = DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING;
    private final NotificationManager mNotificationManager;
    /**
     * The director and its listener are always created and cleared together; both are null when no
     * calculation is pending.
     */
    private RouteDirector mRouteDirector = null;
    private DoOnRouteCalculated mRouteDirectorListener = null;

    /**
     * The application must be a MainApplication, because the cast below fails for any other
     * Application subclass.
     */
    public DistributedRouteListener(Application app, ActiveGuidanceManager guidance) {
        if ((app == null) || (guidance == null)) {
            throw new IllegalArgumentException("Required context to interact with GUI");
        }
        mApplication = (MainApplication) app;
        mGuidance = guidance;
        mNativeAdapter = new NativeAdapter(this);
        mNotificationManager = (NotificationManager)mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Releases resources held by native objects.
     */
    public void destroy() {
        // The director is non-null only while a calculation is pending or finished but not yet
        // handled, so pending calculations are cancelled before the native objects are released.
        if (mRouteDirector != null) {
            mRouteDirector.cancelAllCalculations();
            mRouteDirector.release();
            mRouteDirector = null;
            mRouteDirectorListener.destroy();
            mRouteDirectorListener = null;
        }
        // mNativeAdapter is nulled here, so this method must be called at most once, and
        // getNativeAdapter returns null afterwards.
        mNativeAdapter.destroy();
        mNativeAdapter = null;
    }

    @Override
    public void onNewPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute) {
        // Runs on the main thread after the route director reports that calculation finished, and
        // only if this director is still the current one.
        Runnable newPersistentSharedRouteTask = new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mApplication);
                Boolean shareRouteAutoAcceptEnabled = sharedPreferences.getBoolean(
                        mApplication.getString(R.string.PREF_KEY_SHARE_ROUTE_AUTO_ACCEPT),
                        false);
                Boolean shareRoutesEnabled = sharedPreferences.getBoolean(
                        mApplication.getString(R.string.PREF_KEY_SHARE_ROUTE),
                        false);
                // With sharing and auto-accept both on, the route is activated directly. With
                // sharing on and auto-accept off, the user is asked through a dialog. With sharing
                // off, the calculated route is dropped.
                if (shareRoutesEnabled && shareRouteAutoAcceptEnabled) {
                    processNewSharedRoute(mApplication, mRouteDirector);
                } else if (shareRoutesEnabled && (!shareRouteAutoAcceptEnabled)) {
                    DistributedRouteActivity.startOnNewSharedRouteReceivedDialog(mApplication, mRouteDirector);
                }
                // The fields are cleared after handing the director over, so the next shared route
                // or destroy() does not release it again.
                mRouteDirector.release();
                mRouteDirector = null;
                mRouteDirectorListener.destroy();
                mRouteDirectorListener = null;
            }
        };
        startCalculationAndDoTaskWhenFinished(persistentSharedRoute, newPersistentSharedRouteTask);
    }

    @Override
    public void onUpdatedPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute) {
        Logger.i(LOG_TAG, "onUpdatedPersistentSharedRoute: sequence = " +
                persistentSharedRoute.getSequenceNumber());
        // Replaces the active shared route with the updated one and computes it with the user's
        // current route preferences.
        DistributedRouteUtils.setActiveSharedRoute(mApplication.getEngine(),
               mApplication.getDistributedRouteManager(),
               GuidanceUtility.getRouteUserPreferences(PreferenceManager.getDefaultSharedPreferences(mApplication),
                       mApplication), persistentSharedRoute);
        // While the shared route is inactive, guidance is paused again after applying the update,
        // which matches what entering INACTIVE does in onStateChange.
        if (mLastState == DistributedRouteState.DISTRIBUTED_ROUTE_STATE_INACTIVE){
            mGuidance.pause();
        }
    }

    @Override
    public void onStateChange(DistributedRouteState state) {
        Logger.d(LOG_TAG, "onStateChange: from state " + mLastState + " to state "
                + state);
        switch (state) {
            case DISTRIBUTED_ROUTE_STATE_INACTIVE:
                mGuidance.pause();
                break;

            case DISTRIBUTED_ROUTE_STATE_ACTIVE:
                // The resume dialog is offered only on an INACTIVE to ACTIVE transition. Reaching
                // ACTIVE from NOT_PARTICIPATING prompts nothing.
                if (mLastState == DistributedRouteState.DISTRIBUTED_ROUTE_STATE_INACTIVE) {

                    if ((mGuidance.getState() == ActiveGuidanceManager.State.STATE_PAUSED)
                            || (mGuidance.getState() == ActiveGuidanceManager.State.STATE_CALCULATING)) {
                        DistributedRouteActivity.startOnResumeRouteNavigationDialog(mApplication);
                    } else {
                        // This could happen when a new shared route is active in the device
                        Logger.d(LOG_TAG, "Shared route already active on the device." +
                                " Ignoring status change.");
                    }
                }
                break;

            default:
                break;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplication);
        // The flag is true for every state except NOT_PARTICIPATING, so an inactive shared route
        // still counts as participating.
        boolean isParticipating = (state != DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING);
        sharedPreferences.edit().putBoolean(mApplication.getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING),
                isParticipating).apply();
        // Updated last so that the switch above sees the previous state, not the new one.
        mLastState = state;
    }

    @Override
    public void onPendingEventsWhileOnBackground() {
        // The notification opens the main activity with CLEAR_TOP and cancels itself when tapped.
        Intent notificationIntent = new Intent(mApplication, MainORVActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(mApplication,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(mApplication)
                .setSmallIcon(R.drawable.adp_global_launchersmall_icon)
                .setContentTitle(mApplication.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_TITLE))
                .setContentText(mApplication.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_DRM_PENDING_TEXT))
                .setContentIntent(pendingNotificationIntent)
                .setAutoCancel(true)
                .build();
        // A fixed notification ID means repeated calls replace one notification instead of
        // stacking new ones.
        mNotificationManager.notify(NotificationBarIds.DISTRIBUTED_ROUTE.ordinal(), notification);
    }

    @Override
    public NativeAdapter getNativeAdapter() {
        return mNativeAdapter;
    }

    /**
     * A route is finished once completed waypoints reach the waypoint count. For example, 3
     * waypoints with 3 completed gives true, 3 with 2 gives false, and an empty list gives true.
     * The Locations are released in finally after the comparison has been evaluated.
     */
    public static boolean isRouteFinished(PersistentSharedRoute route) {
        List<Location> waypoints = route.getWaypoints();
        try {
            return (waypoints.size() <= route.getCompletedWaypoints());
        } finally {
            for (Location loc : waypoints) {
                loc.release();
            }
        }
    }

    /**
     * Sets the director as active guidance, brings the main activity to front, then joins the
     * shared route.
     */
    public static void processNewSharedRoute(MainApplication application, RouteDirector routeDirector) {
        Engine engine = application.getEngine();
        engine.getActiveGuidanceManager().setActive(routeDirector);
        Intent intent = new Intent(application, MainORVActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        application.startActivity(intent);
        application.getDistributedRouteManager().participate(true);
    }


    /**
     * Only one calculation exists at a time: any earlier director is cancelled and released before
     * a new one is created, so only the task passed here can run.
     */
    private void startCalculationAndDoTaskWhenFinished(PersistentSharedRoute persistentSharedRoute,
                                                       Runnable task) {
        Engine engine = EngineManager.getEngineManager().getEngine();
        RouteUserPreferences rUserPrefs =
                GuidanceUtility.getRouteUserPreferences(
                        PreferenceManager.getDefaultSharedPreferences(mApplication),
                        mApplication);
        // The route's waypoints become the calculation destinations and are released in finally,
        // whether or not a director was created.
        List<Location> destinations = persistentSharedRoute.getWaypoints();
        try {
            RouteUserPreferencesVector listOfPreferences = new RouteUserPreferencesVector();
            listOfPreferences.add(rUserPrefs);

            rUserPrefs.mPreset = persistentSharedRoute.getPreset();

            if (mRouteDirector != null) {
                mRouteDirector.cancelAllCalculations();
                mRouteDirector.release();
                mRouteDirector = null;
                mRouteDirectorListener.destroy();
                mRouteDirectorListener = null;
            }
            // Without an engine, director and listener stay null and the task never runs.
            if (engine != null) {
                mRouteDirectorListener = new DoOnRouteCalculated(task);
                mRouteDirector = engine.createRouteDirector(destinations,
                        listOfPreferences, (short) 0, mRouteDirectorListener);
            } else {
                Logger.e(LOG_TAG,"Engine not available... Ignoring shared route");
            }
        } finally {
            for (Location loc : destinations) {
                loc.release();
            }
        }
    }

    /**
     * Adapts route-director callbacks so that only the end of calculation does anything; start,
     * progress, path and first-guidance events are ignored.
     */
    private class DoOnRouteCalculated implements IRouteDirectorListener {
        private Runnable mTask;
        private IRouteDirectorListener.NativeAdapter mNativeListener;

        public DoOnRouteCalculated(Runnable taskToDo) {
            mNativeListener = new IRouteDirectorListener.NativeAdapter(this);
            mTask = taskToDo;
        }

        @Override
        public void onRouteCalcStart(Routing.CalcType calcType, short presetIdx) {
            // do nothing
        }

        @Override
        public void onRouteCalcProgress(Routing.CalcType calcType, short presetIdx, short progress) {
            // do nothing
        }

        @Override
        public void onPathReady(Routing.CalcType calcType, short presetIdx) {
            // do nothing
        }

        @Override
        public void onFirstGuidanceReady(Routing.CalcType calcType, short presetIdx) {
            // do nothing
        }

        @Override
        public void onRouteCalcFinished(Routing.CalcType calcType, short presetIdx) {
            // The task is posted to the main looper so that it runs on the UI thread, where it can
            // start activities and change the shared fields.
            Handler handler = new Handler(Looper.getMainLooper());
            // If a newer route replaced the director before this post runs, the identity check
            // skips the stale task.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the listener of the current director runs its task.
                    if (mRouteDirectorListener == DoOnRouteCalculated.this) {
                        mTask.run();
                    }
                }
            });
        }

        @Override
        public IRouteDirectorListener.NativeAdapter getNativeAdapter() {
            return mNativeListener;
        }

        /**
         * Releases only the native listener adapter; the director is released by its owner.
         */
        public void destroy() {
            mNativeListener.destroy();
        }

    }
}
