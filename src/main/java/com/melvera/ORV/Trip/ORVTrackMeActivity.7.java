package com.melvera.ORV.Trip;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.R;
import com.melvera.ORV.Synchronization.SocialPost;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

public class ORVTrackMeActivity extends BaseORVMapActivity
        implements BaseUserInteractionManager.ORVActivityOnClick,
        ActionMenuFragment.ActionMenuListener,
        RecordAudio.RecordStatusUpdater,
        AnalitycsTools.GAMetricTrackable,
        MapController.ViewportInitialized,
        MapOptionsFragment.MapOptionsFragmentController,
        BaseStoreInstance.UpdateLicensesHandler {
    private AlarmThreadActivityCommunication mAlarms;
    VNPopupAutoClosing mVNPopupAutoClosingThread = null;
    DeferredWaypointPopupOpening mDeferredWaypointPopupOpening = null;
    public boolean mbIsRouteStarted = false;
    private WPPopupMode mWPPopupMode = WPPopupMode.NONE;

    private Trip mCurTrip;
    private TripDataProvider mTripDataProvider;
    private EditObjectData mEditObjectData;
    private WaypointDetailsFragment mWptFragment;
    private GeographicCoord mCurrentPosition;
    private float mCurrentElevation;
    public WaypointDataProvider mWptDataProvider;
    private int mCurrentState;
    private boolean mSaveWptToActiveTrack;
    private RecordAudio mAudioRecorder;
    private boolean mIsAudioWaypoint;
    private boolean mIsSavedToLog;

    private enum ControlBarMode {
        UNDEFINED,
        NAVIGATION,
        SOCIAL,
        WP_DETAILS_FROM_POPUP,
        VN_NAVIGATION
    }

    private enum WPPopupMode {
        NONE,
        POPUP,

        DETAILS_FROM_POPUP
    }

    private ControlBarMode mBarMode;
    private BaseUserInteractionManager.ORVActivityOnClick mORVActivityOnClickListener;
    private int mWptId;
    // That id will be used only when mWptId is not used ( for example ) when the wpt details is opened
    // By clicking on the social network wpt
    private int mSocialWptId;
    ORVTrackMeGudanceBarController mGuidanceBarController;
    private boolean mIsSleepMode;
    private TrackMeBarController mBarController;

    private void showBacktrackDialog() {
        getBarManager().showOkCancelDialog(R.string.ID_BACKTRACK_INVITATION, 0);
    }

    /**
     * Same as startBackTrack but routes along the trail through OdUtils and also marks the track
     * start as passed. Nothing beyond the UI reset happens without an engine.
     */
    private void startBackTrackEx(){
        getBarManager().setDialogBarVisibility(false);
        cancelRoute();
        getMapController().clearPreviewUserData();
        Log.d("duck", "Hit startBackTrack() " + java.lang.Thread.currentThread().getId());
        Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine != null) {
            Track activeTrack = new Track();
            TrackDataProvider.GetActiveTrack(activeTrack);
            OdUtils.startRouteAlongTrail(activeTrack, false, -1, 0.0, 0.0, 0.0, 0.0, this, "Back Track");
            engine.getLocationProvider().SetTrackStartPassed();
            pauseTrack(true);
            onResume();
        }
    }

    private void startBackTrack() {
        getBarManager().setDialogBarVisibility(false);
        // Any running route is cancelled before the backtrack route is started.
        cancelRoute();
        getMapController().clearPreviewUserData();
        Log.d("duck", "Hit startBackTrack() " + java.lang.Thread.currentThread().getId());
        Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine != null) {
            Track activeTrack = new Track();
            TrackDataProvider.GetActiveTrack(activeTrack);
            // Only the local Track copy is renamed before it becomes the route destination.
            activeTrack.SetName("Back Track");
            Destinations.IDestination dest = Destinations.fromActivetTrack(activeTrack);
            Destinations.IRoute backtrackRoute = Destinations.asRoute(-100, "Back Track", dest);
            GuidanceAndAlarmNotifier.startRoute(getContext(), backtrackRoute, true);
            // Track recording is paused while the backtrack is followed, and onResume re-runs the
            // resume logic directly.
            pauseTrack(true);
            onResume();
        }
    }

    /**
     * When setCurrentPosition is false, the position already in the edit data is used and its
     * elevation comes from the engine's topo lookup. If no engine is available, -20000 is sent.
     * The result returns under request code 7000.
     */
    private void startWptPreview(int type, boolean setCurrentPosition, boolean setWayPointToTrack) {
        if (setCurrentPosition) {
            getCurrentLocation(false);
            mEditObjectData.setPosition(mCurrentPosition);
            mEditObjectData.setElevation(mCurrentElevation);
        }

        mIsAudioWaypoint = false;
        // This flag is read later by addWaypoint to choose between the active track and the
        // waypoint trip.
        mSaveWptToActiveTrack = setWayPointToTrack;
        mEditObjectData.setType(1);
        mEditObjectData.setmIconMnemonic(-1);

        Intent intent = new Intent(ORVTrackMeActivity.this, ORVMapPreviewActivity.class);
        if (intent != null) {
            intent.putExtra("TYPE", type);
            intent.putExtra(this.getString(R.string.ID_KEY_MAP_LATITUDE), mEditObjectData.getPosition().getLatitude());
            intent.putExtra(this.getString(R.string.ID_KEY_MAP_LONGTITUDE), mEditObjectData.getPosition().getLongitude());
            if (setCurrentPosition) {
                intent.putExtra(this.getString(R.string.ID_KEY_MAP_ELEVATION), mCurrentElevation);
            } else {
                int nElevation = -20000;
                EngineManager engineManager = EngineManager.getEngineManager();
                if (engineManager != null) {
                    Engine engine = engineManager.getEngine();
                    if (engine != null) {
                        nElevation = engine.getTopoElev(mEditObjectData.getPosition().getLatitude(), mEditObjectData.getPosition().getLongitude());
                    }
                }
                intent.putExtra(this.getString(R.string.ID_KEY_MAP_ELEVATION), (float) nElevation);
            }
            intent.putExtra("com.melvera.ORV.Test.EditNameActivity", mEditObjectData);
            FlowHandler.startActivityForResultOnClick(this, intent, 7000);
        }
    }

    private void magellanOffroadPost() {
        GeographicCoord rawGPSPosition = getRawGPSPosition();
        // Coordinates and elevation come from the raw GPS fix, but the track length is measured
        // from mCurrentPosition.
        SocialPost twitter = new SocialPost(rawGPSPosition.getLatitude(), rawGPSPosition.getLongitude(),
                getRawElevation(),
                TrackDataProvider.GetActiveTrackLength(mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude()),
                UIUtils.getCurrentDestinationObjectName(),
                this);
        twitter.startSocialPostingProcess();
    }


    public void showOKButtonNotificationDialog(String text, BaseUserInteractionManager.ORVActivityOnClick listener) {
        // Replaces any listener stored by an earlier call.
        mORVActivityOnClickListener = listener;
        // Make some ID for that message.
        getBarManager().showOkDialog(text, 834876247, 0);
    }

    private void refreshEditObject() {
        // The previous edit data is dropped, and callers get an empty object.
        mEditObjectData = null;
        mEditObjectData = new EditObjectData();
    }

    void openWptFragmentFirst(int wptId) {
        // A new popup opens only from NONE or POPUP mode, so an open details view is never
        // replaced. Sleep mode suppresses it. mIsSavedToLog is reset so save-to-log is offered for
        // the new waypoint.
        if (mWPPopupMode == WPPopupMode.NONE || mWPPopupMode == WPPopupMode.POPUP) {
            if(mIsSleepMode){
                return;
            }
            mIsSavedToLog = false;
            openWptFragment(wptId, WPPopupMode.POPUP, -1);
            playPopupSound();
        }
    }

    void openWptFragment(int wptId, WPPopupMode mode, int trailID) {
        // If the turn list is in the foreground, it is finished and the opening is deferred to
        // DeferredWaypointPopupOpening. The method returns before mWptId is set. Once a deferral
        // exists, later calls add the fragment directly.
        try {
            if (mWptFragment == null) {
                if (mDeferredWaypointPopupOpening == null) {
                    BaseActivity activity = TurnListActivity.getInstance();
                    if (activity != null && !activity.isActivityPaused()) {
                        activity.finish();
                        mDeferredWaypointPopupOpening = new DeferredWaypointPopupOpening(wptId, this);
                        mDeferredWaypointPopupOpening.start();
                        return;
                    }
                }

                mWptFragment = (WaypointDetailsFragment) addOverlappedFragment(WaypointDetailsFragment.class, false, "WAYPOINT_ALARM");
            }
            initWptFragment(wptId, mode, trailID);
            // mWptId is set only after init succeeds. The close and save-to-log listeners read
            // mWptId when clicked, not the id they were created with.
            mWptId = wptId;
        } catch (NullPointerException e) {
            // Intentionally ignoring the exception.
        }
    }

    private void initWptFragment(int wptId, WPPopupMode mode, int trailID) {
        try {
            mWPPopupMode = mode;
            mWptFragment.hideScrollbar();
            mWptFragment.setWaypoint(wptId, trailID, -1, -1);
            // POPUP uses the popup look and every other mode the selected-waypoint look. The flag
            // is true for both popup-derived modes.
            mWptFragment.update(mode != WPPopupMode.POPUP ? WaypointDetailsFragment.ScreenLooking.SELECTED_WAYPOINT :
                    WaypointDetailsFragment.ScreenLooking.WAYPOINT_POPUP, (WPPopupMode.POPUP == mode || WPPopupMode.DETAILS_FROM_POPUP == mode));
            mWptFragment.enableSaveToLog(!mIsSavedToLog);

            ControlBarMode controlBarMode = ControlBarMode.NAVIGATION;
            if (WPPopupMode.DETAILS_FROM_POPUP == mode) {
                controlBarMode = ControlBarMode.WP_DETAILS_FROM_POPUP;
            }
            updateControlBars(controlBarMode);

            // Guidance updates are paused while the waypoint fragment is shown.
            if (mGuidanceBarController != null) {
                mGuidanceBarController.pause();
            }

            final SafetyAlertsManager alertMgr = EngineManager.getEngineManager().getEngine().getSafetyAlertsManager();
            mWptFragment.addFragmentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping closes the popup unless mCurrentState is 8, in which case only the
                    // action menu is hidden. The alarm is skipped only when no auto-closing thread
                    // is running.
                    if (mCurrentState != 8) {
                        if (mVNPopupAutoClosingThread == null) {
                            alertMgr.skipWaypoint(mWptId);
                        }
                        closeWptFragment(true);
                    }
                    else {
                        conditionallyHideActionMenu();
                    }
                }
            });

            mWptFragment.addToLogButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The remaining steps run only if the copy succeeded. In portrait the
                    // fragment's own notification closes the popup on OK, and in landscape a bar
                    // dialog is shown instead.
                    if (copyWPToCurentTrip(mWptId)) {
                        Runnable doOnDialogOkPress = new Runnable() {
                            @Override
                            public void run() {
                                closeWptFragment(mWptId, true);
                            }
                        };
                        alertMgr.skipWaypoint(mWptId);
                        mWptFragment.enableSaveToLog(false);
                        if (!isOrientationLandscape()) {
                            mWptFragment.showNotification(doOnDialogOkPress);
                        } else {
                            getBarManager().showOkDialog(R.string.ID_WAYPOINT_SAVED_TO_LOG, 8);
                        }
                    }
                }
            });
            mWptFragment.addMoreInforListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-initialises the same fragment in DETAILS_FROM_POPUP mode, which registers
                    // the click listeners again on it.
                    initWptFragment(wptId, WPPopupMode.DETAILS_FROM_POPUP, -1);
                }
            });
        } catch (Exception e) {
            // Intentionally ignoring the exception.
        }
    }

    private boolean copyWPToCurentTrip(int wptId) {
        // Called before the active trip id is read for the copy.
        checkTripActivite();
        if (TripDataProvider.CopyWaypointAndAttachToActiveTrack(TripDataProvider.GetActiveTripId(), wptId)) {
            mSaveWptToActiveTrack = false;
            mIsSavedToLog = true;
            return true;
        }
        return false;
    }

    private void updateWptFragment() {
        try {
            if (mWptFragment != null && mWptFragment.isAdded()) {
                mWptFragment.updateDistance();
            }
        } catch (Exception e) {
            // Intentionally ignoring the exception.
        }
    }

    public void closeWptFragment(boolean userAction) {
        try {
            closeWptFragment(-1, userAction);
        } catch (IllegalStateException e) {
            // Intentionally ignoring the exception.
        }
    }

    void closeWptFragment(int wpID, boolean userAction) {
        // CAN_NOT_CLOSE blocks closing entirely. RELEASE_ON_TIMER is switched to CLOSE_ON_TIMER
        // and handed to the fragment's own timer instead of being removed here.
        if (WaypointDetailsFragment.m_nCanCloseStatus != WaypointDetailsFragment.can_close_status.CAN_NOT_CLOSE) {
            if (WaypointDetailsFragment.m_nCanCloseStatus == WaypointDetailsFragment.can_close_status.RELEASE_ON_TIMER) {
                WaypointDetailsFragment.m_nCanCloseStatus = WaypointDetailsFragment.can_close_status.CLOSE_ON_TIMER;
                Fragment frag = getRightFragment();
                if (frag instanceof WaypointDetailsFragment) {
                    ((WaypointDetailsFragment) frag).releaseOnTimer();
                }
            } else if ((wpID < 0 || mWptId < 0 || wpID == mWptId) && mWptFragment != null) {
                try {
                    // On commit the fragment field and id are cleared and the popup mode returns
                    // to NONE before updateControlBars runs. The VN_NAVIGATION branch only
                    // restores the guidance bar when mWptId is -1, so moving the reset below that
                    // call would leave the bar hidden. If commit throws, none of these fields are
                    // reset.
                    getFragmentManager().beginTransaction().remove(mWptFragment).commit();
                    hideOverlappedView(true);
                    mWptFragment = null;
                    mWptId = -1;
                    mWPPopupMode = WPPopupMode.NONE;
                    updateControlBars(mbIsRouteStarted ? ControlBarMode.VN_NAVIGATION : ControlBarMode.NAVIGATION);

                    // The next queued message is shown only after a user close, and only when no
                    // auto-closing thread is active.
                    if (userAction && mVNPopupAutoClosingThread == null) {
                        mAlarms.showNextMessage();
                    }
                    mCurrentState = 0;
                } catch (IllegalStateException e) {
                    // Ignoring it
                }
                if (doWeHaveMapOptionsSaveFragment()) {
                    Fragment frag = getRightFragment();
                    if (frag instanceof MapOptionsFragment) {
                        ((MapOptionsFragment) frag).createBottomBar(this);
                    }
                }
            }
        }
    }

    /**
     * Consumes mEditObjectData: it is replaced by a fresh object before returning, so callers must
     * fill it again before every call. A null coord keeps the position already in the edit data.
     * Returns the new waypoint's ID.
     */
    private int addWaypoint(GeographicCoord coord) {
        if (coord != null) {
            mEditObjectData.setPosition(coord);
            setTrkParsToEditObjectData(coord);
        }
        Waypoint waypoint = new Waypoint();
        mEditObjectData.get(waypoint);
        mEditObjectData.setName(null);

        // The flag chooses the destination. When set, the waypoint goes to the active trip with
        // its media and track point. Otherwise it goes to the separate trip returned by
        // WPTrailTripManager.
        if (mSaveWptToActiveTrack) {
            checkTripActivite();

            // The audio file is attached only for audio waypoints with a recorded file. It is
            // finalized before its name is read.
            if (mIsAudioWaypoint && mAudioRecorder.isRecordedFile()) {
                mAudioRecorder.finalizeRecord();
                mEditObjectData.addMediaToWaypoint(mAudioRecorder.getFileName(), mCurTrip.GetPath(), waypoint, mAudioRecorder.getFileExt(), "Sound", true);
            }

            mEditObjectData.addMedia(mCurTrip.GetPath(), waypoint);
            WaypointDataProvider.SetActiveTrackPtId(waypoint);

            // With no coord passed, the track-point latitude, longitude and distance already held
            // in the edit data are copied onto the waypoint.
            if (coord == null) {
                waypoint.SetTrkPtLat(mEditObjectData.getTrkPtLat());
                waypoint.SetTrkPtLon(mEditObjectData.getTrkPtLon());
                waypoint.SetTrkPtDist(mEditObjectData.getTrkPtDist());
            }
            mWptDataProvider.AddObject(waypoint);
            mSaveWptToActiveTrack = false;
        } else {
            WPTrailTripManager wpTrailTripManager = new WPTrailTripManager();
            int wpTripID = wpTrailTripManager.getWPTripID(false);
            Trip wpTrip = new Trip();
            TripDataProvider.GetObjectById(wpTripID, wpTrip);
            mEditObjectData.addMedia(wpTrip.GetPath(), waypoint);
            mWptDataProvider.AddToTrip(waypoint, wpTripID);
        }
        refreshEditObject();
        return waypoint.GetID();
    }

    private void showSocialNetworkWaypoint(int ID) {
        if (-1 != ID) {
            try {
                closeWptFragment(false);
                WaypointDetailsFragment frag = (WaypointDetailsFragment) addOverlappedFragment(WaypointDetailsFragment.class, false, "SOCIAL_WAYPOINT");
                initSocialNetworkWaypoint(ID, frag);
                mSocialWptId = ID;
            } catch (Exception e) {
            }
        }
    }

    private void initSocialNetworkWaypoint(int ID, WaypointDetailsFragment frag) {
        try {
            frag.hideScrollbar();
            frag.setWaypoint(ID, -1, -1, -1);
            frag.update(WaypointDetailsFragment.ScreenLooking.SOCIAL_NETWORK_WAYPOINT, true);
            frag.addFragmentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSocialNetworkWaypointDetails();
                }
            });
        } catch (Exception e) {
            // Intentionally ignoring the execption.
        }
    }

    private boolean doWeHaveSocialNetworkWaypointDetails() {
        boolean retValue = false;
        try {
            WaypointDetailsFragment frag = (WaypointDetailsFragment) getOverlappedFragment();
            // Any overlapped WaypointDetailsFragment other than mWptFragment counts as social
            // details. A cast failure on another fragment type yields false.
            if (frag != null && frag != mWptFragment) {
                return true;
            }
        } catch (Exception e) {
            // Intentionally ignoring the execption.
        }
        return retValue;
    }

    public void closeSocialNetworkWaypointDetails() {
        try {
            WaypointDetailsFragment frag = (WaypointDetailsFragment) getOverlappedFragment();
            // Only a fragment tagged SOCIAL_WAYPOINT is removed. The control bars return to
            // NAVIGATION even when nothing was removed.
            if (frag != null && frag != mWptFragment && frag.getTag().equals("SOCIAL_WAYPOINT")) {
                getFragmentManager().beginTransaction().remove(frag).commit();
                hideOverlappedView(true);
            }
        } catch (Exception e) {
            // Intentionally ignoring the exception.
        }
        updateControlBars(ControlBarMode.NAVIGATION);
    }

    /**
     * @param isAddedToTwitter true - if it is added to twitter otherwise will not.
     */
    public boolean addSocialNetworkWaypoint(double latitude, double longitude, float elevation, long distance, int mnemonic, String name, String description, String destName, boolean isAddedToTwitter) {
        if (mEditObjectData == null) {
            return false;
        }
        // A matching social waypoint by distance and destination name means a duplicate. The
        // pending edit data is discarded and nothing is added.
        if (WPTrailTripManager.haveSameTwitterWaypoint(distance, destName)) {
            refreshEditObject();
            return false;
        }
        // The active-track flag is forced on only for this call and restored afterwards.
        // addWaypoint clears it in its active-track branch, so without the restore a pending
        // preview choice would be lost.
        boolean saveWptToActiveTrackOld = mSaveWptToActiveTrack;
        mSaveWptToActiveTrack = true;
        mEditObjectData.setType(1);
        mEditObjectData.setName(name);
        mEditObjectData.setElevation(elevation);
        mEditObjectData.setDescription(description);
        mEditObjectData.setJeepwaveDistance(distance);
        mEditObjectData.setJeepWaveDestName(destName);
        // Sync is requested only for waypoints not yet added to Twitter, and the sent status
        // mirrors the same flag.
        mEditObjectData.setSyncWithTwitter(!isAddedToTwitter);
        if (isAddedToTwitter) {
            mEditObjectData.setSentStatus(EditObjectData.STATUS_YES_TAG);
        } else {
            mEditObjectData.setSentStatus(EditObjectData.STATUS_NO_TAG);
        }
        mEditObjectData.setmIconMnemonic(mnemonic);
        GeographicCoord coord = new GeographicCoord(latitude, longitude);
        // If addWaypoint returns -1, showSocialNetworkWaypoint shows nothing.
        showSocialNetworkWaypoint(addWaypoint(coord));
        mSaveWptToActiveTrack = saveWptToActiveTrackOld;
        updateControlBars(ControlBarMode.SOCIAL);
        return true;
    }

    private void updateControlBars(ControlBarMode mode) {

        // Closing the pusher
        showHideMapOptionsPusher(View.GONE);

        mBarMode = mode;
        switch (mode) {
            case VN_NAVIGATION: {
                m_nTopMargin = getApplicationContext().getResources().getInteger(R.integer.navigation_top_margin_percent);
                // The guidance bar and its listeners are active only when no map-options save
                // fragment is present and no waypoint is open.
                if (!doWeHaveMapOptionsSaveFragment() && -1 == mWptId) {
                    mGuidanceBarController.showAll();
                    mGuidanceBarController.setOnTurnIconClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ORVTrackMeActivity.this, TurnListActivity.class);
                            startActivity(intent);
                        }
                    });
                    mGuidanceBarController.setOnCancelRouteClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCancelRouteMessageBox();
                        }
                    });
                    mGuidanceBarController.setOnCancelRouteLongClick(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            GuidanceAndAlarmNotifier.sendContinueRoute(ORVTrackMeActivity.this);
                            return true;
                        }
                    });
                } else {
                    mGuidanceBarController.hide();
                }
                createMainTopBar();
                createNavigationBottomBar();
                conditionallyHideActionMenu();
                if (!doWeHaveMapOptionsSaveFragment() && -1 == mWptId) {
                    mGuidanceBarController.setTopBar(getBarManager().getTopBar());
                    mGuidanceBarController.resume();
                }
                getCurrentLocation(false);
                updateBottomBarTimeLength();
                updateControls();
                setMarginsForDualViewWithFragment();
                showHideMapOptionsPusher(View.VISIBLE);
                break;
            }
            case NAVIGATION:
                createMainTopBar();
                getRootView().requestLayout();
                if (mGuidanceBarController != null) {
                    // While the waypoint alarm fragment exists, the guidance bar is hidden
                    // completely. Otherwise only its dropdown is shown.
                    if (getFragmentManager().findFragmentByTag("WAYPOINT_ALARM") == null) {
                        mGuidanceBarController.showGuidanceDropdownOnly();
                    } else {
                        mGuidanceBarController.hide();
                    }
                }
                createNavigationBottomBar();
                getCurrentLocation(false);
                updateBottomBarTimeLength();
                updateControls();
                break;
            case SOCIAL: {
                if (mGuidanceBarController != null) {
                    mGuidanceBarController.hide();
                }
                getBarManager().createStandardTopBar(false);
                getBarManager().getTopBar().setTitle(getString(R.string.ID_VIEW_WAYPOINT_SOCIAL_NETWORK_TITLE));
                updateControls();
                break;
            }
            case WP_DETAILS_FROM_POPUP: {
                if (mBarController != null) {
                    mBarController.hideBar();
                }
                mGuidanceBarController.hide();
                getBarManager().createStandardTopBar(true);
                getBarManager().getTopBar().setTitle(getString(R.string.ID_INFO));
                getBarManager().getTopBar().setBackText(getString(R.string.ID_COMMON_MAP_TEXT));
                createWPDetailsPopupBottomBar();
                break;
            }
            default:
                break;
        }
    }


}
