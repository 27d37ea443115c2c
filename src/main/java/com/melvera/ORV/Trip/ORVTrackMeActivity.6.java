package com.melvera.ORV.Trip;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.SimulationControlsManager;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Synchronization.SyncServiceHelper;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.ISO8601DateParser;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.VehicleProfile.VehicleProfileListAdapter;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.PublishedDataProvider;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import java.util.Date;
import java.util.SortedSet;
import java.util.Timer;

public class ORVTrackMeActivity extends BaseORVMapActivity implements
        BaseUserInteractionManager.ORVActivityOnClick,
		ActionMenuFragment.ActionMenuListener, RecordAudio.RecordStatusUpdater,
		AnalitycsTools.GAMetricTrackable, MapController.ViewportInitialized,
        MapOptionsFragment.MapOptionsFragmentController, BaseStoreInstance.UpdateLicensesHandler {

    private final GoProUtils mGoProUtils;
    public boolean mbIsRouteStarted = false;
    private Timer mTimer = null;
    private ActivityReceiver mActivityReceiver = null;
    VNPopupAutoClosing mVNPopupAutoClosingThread = null;
    DeferredWaypointPopupOpening mDeferredWaypointPopupOpening = null;
    private final MyBroadcastReceiver mArrivalBroadcastReceiver = new MyBroadcastReceiver();
    private int mCurrentState;
    private Trip mCurTrip;
    private EditObjectData mEditObjectData;
    private TrackMeBarController mBarController;
    private AlarmThreadActivityCommunication mAlarms;
    private boolean mIsHideMenuOnResume;
    private TripDataProvider mTripDataProvider;

    private GeographicCoord mCurrentPosition;

    private OverlayViewController mOverlayViewController;
    private boolean mBubbleIsInformationSaved;

    private ControlBarMode mBarMode;
    private boolean mIsSleepMode;
    private SortedSet<ORVLiveDBManager.Achivement> mAchivements;

    private Handler mHandler;
    private final BroadcastReceiver networkConnectionReceiver;
    private final Runnable mUpdateWhenMooving;
    private final Runnable mUpdateWaypointIcon;

    private enum ControlBarMode {
        UNDEFINED,
        NAVIGATION,
        SOCIAL,
        WP_DETAILS_FROM_POPUP,
        VN_NAVIGATION,
    }

    ORVTrackMeGudanceBarController mGuidanceBarController;

    private enum ReturnState {
        NONE, WAYPOINT_SAVED_TO_LOG,
    }

    private ReturnState m_return_state = ReturnState.NONE;

    private enum WPPopupMode {
        NONE, POPUP, DETAILS_FROM_POPUP,
    }

    private WPPopupMode mWPPopupMode = WPPopupMode.NONE;

    private BroadcastReceiver mSimulationControlsReceiver;
    private SimulationControlsManager mSimulationControlsManager;

    @Override
    protected void onResume() {
        super.onResume();

        adjustTopRowIcons(2, this);
        mAlarms.onResume();
        updateControls();

        runDelayedHighlight();

        // Created lazily on the main looper; onDestroy drops all its pending callbacks.
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
        }

        // These runnables are posted again on every resume.
        mHandler.post(mUpdateWhenMooving);
        mHandler.post(mUpdateWaypointIcon);

        if (mGuidanceBarController != null) {
            mGuidanceBarController.resume();
        }

        // State 7 is left by going back as soon as the activity resumes.
        if (mCurrentState == 7) {
            onBackPressed();
        }

        // This message is shown once: the state is reset so the next resume does not repeat it.
        if (m_return_state == ReturnState.WAYPOINT_SAVED_TO_LOG)
        {
            getBarManager().showOkDialog(R.string.ID_WAYPOINT_SAVED_TO_LOG, 8);
            m_return_state = ReturnState.NONE;
        }

		if (mIsHideMenuOnResume) {
			hideActionMenu();
			mIsHideMenuOnResume = false;
		}

        updateGoProRecordStatus();
        showProgressSpinner(false);
        Log.d("multistates","onResume");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The tracks and trails visibility falls back to 2 when the preference is unset.
        UIUtils.updateTracksTrailsVisibility(EngineManager.getEngineManager().getEngine(), getMapController(), settings.getInt(getContext().getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY), 2), !haveInspection(), mRouteContentList);
        restorePurchases();
        if (mGuidanceBarController != null) {
            mGuidanceBarController.resume();
        }

        mIsSleepMode = false;


	}

    /**
     * The top margin follows the top bar's visibility. In portrait, a nonzero split flag with a
     * right fragment shows the second top margin and hides both bottom margins; otherwise the
     * opposite. In landscape both bottom margins are shown and the second top margin is left
     * untouched. Missing views are skipped.
     */
    public static void adjustTopRowIcons(int nisSplitScreen,
            BaseORVActivity mainActivity) {
        View fragment_map_top_margin = mainActivity
                .findViewById(R.id.fragment_map_top_margin);

        if (fragment_map_top_margin != null) {
            ControlBar top_bar = mainActivity.getBarManager().getTopBar();
            if ((top_bar != null) && (top_bar.getVisibility() == View.VISIBLE)) {
                fragment_map_top_margin.setVisibility(View.VISIBLE);
            } else {
                fragment_map_top_margin.setVisibility(View.GONE);
            }
        }

        View fragment_map_bottom_margin = mainActivity
                .findViewById(R.id.fragment_map_bottom_margin);
        View fragment_map_bottom_margin_1 = mainActivity
                .findViewById(R.id.fragment_map_bottom_margin_1);

        if (mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            View fragment_map_top_margin_1 = mainActivity
                    .findViewById(R.id.fragment_map_top_margin_1);
            if (fragment_map_top_margin_1 != null) {
                if (nisSplitScreen != 0
                        && mainActivity.getRightFragment() != null) {
                    fragment_map_top_margin_1.setVisibility(View.VISIBLE);
                } else {
                    fragment_map_top_margin_1.setVisibility(View.GONE);
                }
            }

            if (fragment_map_bottom_margin != null) {
                if (nisSplitScreen != 0
                        && mainActivity.getRightFragment() != null) {
                    fragment_map_bottom_margin.setVisibility(View.GONE);
                } else {
                    fragment_map_bottom_margin.setVisibility(View.VISIBLE);
                }
            }

            if (fragment_map_bottom_margin_1 != null) {
                if (nisSplitScreen != 0
                        && mainActivity.getRightFragment() != null) {
                    fragment_map_bottom_margin_1.setVisibility(View.GONE);
                } else {
                    fragment_map_bottom_margin_1.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (fragment_map_bottom_margin != null) {
                fragment_map_bottom_margin.setVisibility(View.VISIBLE);
            }

            if (fragment_map_bottom_margin_1 != null) {
                fragment_map_bottom_margin_1.setVisibility(View.VISIBLE);
            }
        }
    }

    void updateAchivements(Track track){
        if (EngineManager.getEngineManager().getEngine().IsLoggedIn()){
            ORVLiveDBManager db_manager = new ORVLiveDBManager();
            SortedSet<ORVLiveDBManager.Achivement> olderAchivements = db_manager.getAchivements();

            PublishedDataProvider publishdata = new PublishedDataProvider();
            String vehicleID = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .getString(VehicleProfileListAdapter.ActiveVehiclePreferenceName, "");
            publishdata.SetTripDirtMiles(mCurTrip.GetUUID(), vehicleID, track.GetLength());
            mAchivements = db_manager.getAchivements();

            // The count is stored only when the set changed size. Example: 3 before and 5 after
            // stores "5".
            if (mAchivements.size() != olderAchivements.size()) {
                int achivementsCount = mAchivements.size();
                if (achivementsCount >= 0) {
                    PreferenceManager.getDefaultSharedPreferences(ORVTrackMeActivity.this).
                            edit().putString(SyncServiceHelper.ACHIVEMENTS_COUNT, String.valueOf(achivementsCount)).apply();
                }
            }
            // Leaves only the achievements gained by this trip, e.g. the 2 new ones in the example
            // above.
            mAchivements.removeAll(olderAchivements);
        }
    }
    /**
     * Removes every '&'. Example: "A&B" becomes "AB".
     */
    private String removeAmpSymbols(String input){
        return input.replaceAll("&","");
    }
    /**
     * Returns the saved trail's ID, or -1 when no trip data provider exists.
     */
    private int saveTrack() {
        int track_id = -1;

        // The active track is stopped first so no points are added while the trail is copied and
        // saved.
        EngineManager.getEngineManager().getActiveTrack().stop();

        TrackDataProvider provider = new TrackDataProvider();
        Track trail = new Track();

        if (mTripDataProvider != null && provider != null) {
            mEditObjectData.setName(mEditObjectData.getName());

            // When no trip was active, checkTripActivite has just created or restarted mCurTrip.
            // Otherwise the stored active trip is reloaded into it so the name is applied to the
            // current record.
            if (checkTripActivite()) {
                TripDataProvider.GetObjectById(TripDataProvider.GetActiveTripId(), mCurTrip);
                mCurTrip.SetName(mEditObjectData.getName());
            }

            mEditObjectData.getTrail(trail);
            TripComputerManager tripCompManager = getTripComputerManager();
            if (tripCompManager != null) {
                int miles = tripCompManager.getCurrentTripMagellanOffroad();
                String milesStr = String.valueOf(miles);
                trail.SetKeyValue(OdUtils.MAGELLAN_OFFROAD_KEY, milesStr);
                mCurTrip.SetKeyValue(OdUtils.MAGELLAN_OFFROAD_KEY, milesStr);
            }


            String userName = com.melvera.ORV.UserProfile.ORVLiveDBManager
                    .getUserNameLocally(ORVTrackMeActivity.this);
            trail.SetKeyValue("Author", userName);

            WPTrailTripManager.setVehicleForTrail(trail, ORVTrackMeActivity.this);
            WPTrailTripManager.setIntsagramUpdate(trail, false, false);
            // A failed save is only logged; the active track is still cleared and the trip is
            // still saved below.
            if (!TrackDataProvider.SaveActiveTrack(mEditObjectData.getName() + ".gpx",
                    trail)) {
                Log.d("ORVTrackMeActivity", "Can't save trail");
            } else {
                WPTrailTripManager.saveElevation(trail);
                WPTrailTripManager.saveRecordTime(trail);
                WPTrailTripManager.saveLength(trail);
                new TrackDataProvider().SaveObject(trail);
            }

            TrackDataProvider.ClearActiveTrack();

            String difficulty = mEditObjectData.getDifficulty();
            String rating = mEditObjectData.getRating();
            if (difficulty != null && !difficulty.isEmpty())
                mCurTrip.SetDifficulty(difficulty);

            if (rating != null && !rating.isEmpty())
                mCurTrip.SetRating(rating);

            mCurTrip.SetDescription(mEditObjectData.getDescription());

            String timeBegin = ISO8601DateParser.toString(new Date());

            // Assign time/date values to trip
            mCurTrip.SetTimeBegin(timeBegin);
            timeBegin = ISO8601DateParser.toString(new Date());
            mCurTrip.SetTimeEnd(timeBegin);

            mCurTrip.SetDistance(trail.GetLength());

            WPTrailTripManager.setTripActive(mCurTrip, false);
            mCurTrip.SetKeyValue("Author", userName);

            mTripDataProvider.SaveObject(mCurTrip);

            // This runs after the trip is saved because it publishes dirt miles under the trip's
            // UUID.
            updateAchivements(trail);

            // enable synchronization for trip
            if (!TripDataProvider.IsSyncEnabled(mCurTrip.GetID())) {
                TripDataProvider.EnableSync(mCurTrip.GetID(), true);
            }

            TripDataProvider.StopActiveTrip();

            track_id = trail.GetID();

        }
        // The trip computer is updated even when nothing was saved above, so its counters move on
        // every call. Example: cumulative 120.5 plus a trail of 3.2 gives 123.7, and the current
        // trip is set to 3.2.
        TripComputerManager tripCompManager = getTripComputerManager();
        if (tripCompManager != null) {
            tripCompManager.addTrails();
            double tripLength = trail.GetLength();
            double tripComputerLength = tripCompManager.getCumulativeTripDirtMiles();
            tripCompManager.setCurrentTripDirtMiles(tripLength);
            tripCompManager.setCumulativeTripDirtMiles(tripComputerLength
                    + tripLength);
            tripCompManager.saveCumulativeTripcomputer();
        }
        return track_id;
    }

    protected void discardTrail() {
        discardTrailByPoints(0);
    }

    /**
     * Returns true only when a trip was already active (active trip ID not 0). Otherwise it reuses
     * the manager's active trip or creates one named from the edit data, falling back to the
     * default name. mEditObjectData and mTripDataProvider must be set before this is called.
     */
    protected boolean checkTripActivite() {
        boolean alreadyHas = true;
        if (TripDataProvider.GetActiveTripId() == 0) {
            alreadyHas = false;
            mCurTrip = WPTrailTripManager.getActiveTrip();
            if (mCurTrip == null) {
                mCurTrip = new Trip();
                mCurTrip.SetName(mEditObjectData.getName() == null ? OdUtils.CURRENT_TRIP_NAME_FOR_ACTIVE_TRACK
                        : mEditObjectData.getName());
                WPTrailTripManager.setTrailType(mCurTrip);
                WPTrailTripManager.setTripActive(mCurTrip, true);
                // A new trip is started only if it was stored; if AddObject fails it stays
                // unstarted.
                if (mTripDataProvider.AddObject(mCurTrip)) {
                    TripDataProvider.StartTrip(mCurTrip.GetID());
                    if (TripDataProvider.IsSyncEnabled(mCurTrip.GetID()))
                        TripDataProvider.EnableSync(mCurTrip.GetID(), false);
                }
            } else {
                TripDataProvider.StartTrip(mCurTrip.GetID());
            }
        } else {
            if (mCurTrip == null) {
                mCurTrip = new Trip();
                TripDataProvider.GetObjectById(
                        TripDataProvider.GetActiveTripId(), mCurTrip);
            }
        }
        return alreadyHas;
    }

    private void restorePurchases() {
        getMainApp().getStoreInstance().updateLicensesFromLicenseServer(this);
    }

    void updateControls() {
        // Leaves the controls untouched while waypoint details from a popup or the map options
        // save fragment are shown. In state 8 the top bar is not touched.
        if (!(mBarMode == ControlBarMode.WP_DETAILS_FROM_POPUP || doWeHaveMapOptionsSaveFragment())) {
            if (isActiveTrackPaused()) {
                if (mCurrentState != 8){
                    showTopBar(true);
                }
                if (mBarController != null) {
                    mBarController.setTrackMeActionStatus(1);
                }

                getMapFragment().moveTrackMeUp(true);
            } else {
                if (mCurrentState != 8){
                    showTopBar(false);
                }
                getMapFragment().setCompassVisible(true);
                if (mBarController != null) {
                    mBarController.setTrackMeActionStatus(0);
                }

                getMapFragment().moveTrackMeUp(false);
            }
        }
    }

    private void updateWPItem(boolean fourceEnable, boolean setUnChecked) {
        CheckBox btn_waypoint_white = (CheckBox) getBarManager().getBottomBar().findViewById(R.id.btn_waypoint_white);
        // mCurrentPosition must be set. When not forced, the button is enabled only if the active
        // track is valid at that position.
        btn_waypoint_white.setEnabled(fourceEnable || OdUtils.isActiveTrackValid(mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude()));
        // This can only uncheck the button, never check it.
        if (setUnChecked)
            btn_waypoint_white.setChecked(false);

    }

    private void updateData() {
        Engine theEngine = EngineManager.getEngineManager().getEngine();
        if (theEngine != null) {
            getCurrentLocation(false);

            // The time and length on the bottom bar freeze while the track is paused.
            if (!isActiveTrackPaused())
                updateBottomBarTimeLength();

            updateWptFragment();
        }
    }

    private void updateBottomBarTimeLength() {
        if (mBarController != null && mBarMode != ControlBarMode.WP_DETAILS_FROM_POPUP) {
            mBarController.setTrackMeActionData(TrackDataProvider.GetActiveTrackLength(mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude()), mAlarms.getTime());
        }
    }

    int showLeaveRouteMessageBox() {
        playPopupSound();
        return getBarManager().showYesNoDialog(R.string.ID_ROUTE_DEVIATION_TEXT, 0);
    }

    /**
     * Dialogs are removed by text ID, so this also removes the leave-trail dialog, which uses the
     * same text.
     */
    private void hideLeaveRouteMessageBoxIfAny() {
        getBarManager().removeDialog(R.string.ID_ROUTE_DEVIATION_TEXT);
    }

    int showLeavTrailMessageBox() {
        int result = 0;
        // While a route is running, no dialog is shown and 0 is returned.
        if (!mbIsRouteStarted) {
            playPopupSound();
            result = getBarManager().showYesNoDialog(R.string.ID_ROUTE_DEVIATION_TEXT, 0);
        }
        return result;
    }

    int showEnterTrailDialog() {
        int result = 0;
        if (!mbIsRouteStarted) {
            playPopupSound();
            result = getBarManager().showYesNoDialog(R.string.ID_ROUTE_TRAIL_ENTER, 0);
        }
        return result;
    }


    int showCancelRouteMessageBox() {
        return getBarManager().showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE_SHORT, 0);
    }

    private void close() {
        Intent intent = new Intent(this, MainORVActivity.class);
        // If MainORVActivity is already in the back stack, the activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {

        // Back only leaves states 7 and 8, resets the title to paused and returns to state 0. In
        // waypoint details it closes the details; otherwise it does nothing.
        if (mCurrentState == 7 || mCurrentState == 8) {
            super.onBackPressed();
            getBarManager().getTopBar().setTitle(getString(R.string.ID_PAUSED));
            mCurrentState = 0;
        } else if (mWPPopupMode == WPPopupMode.DETAILS_FROM_POPUP)
            closeWptFragment(true);
    }

    @Override
    protected void onDestroy() {


        if (mGuidanceBarController != null) {
            mGuidanceBarController.destroy();
            mGuidanceBarController = null;
        }

        clearWakeLock();

        Engine theEngine = EngineManager.getEngineManager().getEngine();
        // Receivers are unregistered only when an engine exists. The catches absorb
        // IllegalArgumentException for receivers that were never registered.
        if (theEngine != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mArrivalBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRouteStateReceiver);
            // Reset so that the receiver's finished flag starts false the next time it is used.
            mRouteStateReceiver.mReceiverFinished = false;

            try {
                if (mSimulationControlsReceiver != null)
                    unregisterReceiver(mSimulationControlsReceiver);
            } catch (IllegalArgumentException e) {

            }
        }

        // Stops the posted update runnables from running after the activity is gone.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if (mAlarms != null) {
            mAlarms.onDestroy();
        }
        if (mGoProUtils != null) {
            mGoProUtils.release();
        }
        if (mOverlayViewController != null) {
            mOverlayViewController.clear(!mBubbleIsInformationSaved);
        }
        interruptObjectsListThread();

        try
        {
            unregisterReceiver(networkConnectionReceiver);
        } catch (IllegalArgumentException e)
        {

        }
        mVNPopupAutoClosingThread = null;
        mDeferredWaypointPopupOpening = null;
        if(null != mTimer) {
            mTimer.cancel();
            mTimer.purge();
        }
        try{
            unregisterReceiver(mActivityReceiver);
        }catch (Exception e){

        }
        super.onDestroy();
    }

    protected void clearWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The screen is kept on only while charging.
     */
    private void powerSwitchManager(boolean charging) {
        if (charging) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            clearWakeLock();
        }
    }

    private void createSimulationControls() {
        ViewStub stub = new ViewStub(getApplication().getBaseContext(), R.layout.view_simulation_controls);
        ViewGroup root = getRootView();

        // Without a root view the manager stays null.
        if (root == null)
        {
            Log.d("ORVTrackMeActivity", "createSimulationControls(), I can't get root view");
            return;
        }

        root.addView(stub);

        int viewLayoutId = R.id.simulationControlsContainer;
        ViewGroup container = (ViewGroup) stub.inflate();
        ViewGroup viewGroup = (ViewGroup) container.findViewById(viewLayoutId);
        mSimulationControlsManager = new SimulationControlsManager(viewGroup, ((MainApplication) getApplication()).getEngine());
    }

    private void setupSimulationControls() {
        if (getPrefs().getBoolean(getString(R.string.PREF_KEY_SIMULATION_CONTROLS), false)) {
            createSimulationControls();
        }

        //create and register broadcast receiver
        mSimulationControlsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.melvera.ORV.Util.SimulationControlsManager.SHOW_VIEW")) {
                    if (mSimulationControlsManager == null)
                        createSimulationControls();
                    mSimulationControlsManager.getViewGroup().setVisibility(View.VISIBLE);
                    mSimulationControlsManager.updateControls();
                } else if (action.equals("com.melvera.ORV.Util.SimulationControlsManager.HIDE_VIEW")) {
                    mSimulationControlsManager.getViewGroup().setVisibility(View.GONE);
                } else if (action.equals("com.melvera.ORV.Util.SimulationControlsManager.STOP_SIMULATION")) {
                    ((MainApplication) getApplication()).getEngine().getLocationProvider().toggleSimulation(true);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melvera.ORV.Util.SimulationControlsManager.HIDE_VIEW");
        filter.addAction("com.melvera.ORV.Util.SimulationControlsManager.SHOW_VIEW");
        filter.addAction("com.melvera.ORV.Util.SimulationControlsManager.STOP_SIMULATION");
        // From API 33 the receiver is marked not exported. Older versions have no such flag, so
        // senders must hold the named permission instead.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mSimulationControlsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mSimulationControlsReceiver, filter, getPackageName() + ".permission.SIMULATION_CONTROLS_NOT_USED", null);
        }
    }

    private void arrivingActions(String name) {
        playPopupSound();

        String text;
        // A null or empty name falls back to the generic arrival text.
        if (name == null || name.length() <= 0) {
            text = getString(R.string.ID_ARRIVING_NOTIFICATION_TEXT);
        } else {
            text = String.format(getString(R.string.ID_YOU_HAVE_FINISHED_WITH_NAME), name);
        }
        getBarManager().showOkDialog(text, R.string.ID_ARRIVING_NOTIFICATION_TEXT, 0);
    }

    public void arrivingActions() {
        playPopupSound();
        getBarManager().showOkDialog(R.string.ID_ARRIVING_NOTIFICATION_TEXT, 0);
    }

    public void arrivingWaypointAcions(String name) {
        playPopupSound();
        String text = String.format(getString(R.string.ID_ROUTE_VN_ARRIVED_TO_WAYPOINT), name);
        getBarManager().showOkDialog(text, R.string.ID_ROUTE_VN_ARRIVED_TO_WAYPOINT, 0);
    }

}
