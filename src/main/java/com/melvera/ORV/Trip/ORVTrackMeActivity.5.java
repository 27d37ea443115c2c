package com.melvera.ORV.Trip;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.MapPreview.Route.RouteHighlight;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Synchronization.SocialPost;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import java.util.Locale;
import java.util.Timer;

public class ORVTrackMeActivity extends BaseORVMapActivity
        implements BaseUserInteractionManager.ORVActivityOnClick,
        ActionMenuFragment.ActionMenuListener,
        RecordAudio.RecordStatusUpdater,
        AnalitycsTools.GAMetricTrackable,
        MapController.ViewportInitialized,
        MapOptionsFragment.MapOptionsFragmentController,
        BaseStoreInstance.UpdateLicensesHandler {

    private AlarmThreadActivityCommunication mAlarms;
    private Timer mTimer = null;
    VNPopupAutoClosing mVNPopupAutoClosingThread = null;
    DeferredWaypointPopupOpening mDeferredWaypointPopupOpening = null;

    /*
    * Members related to active route
    * */
    public boolean mbIsRouteStarted = false;
    public RouteHighlight mRouteHighlight = null;
    private WPPopupMode mWPPopupMode = WPPopupMode.NONE;
    private final MyBroadcastReceiver mArrivalBroadcastReceiver = new MyBroadcastReceiver();
    private Handler mHandler;
    private Trip mCurTrip;
    private EditObjectData mEditObjectData;
    private WaypointDetailsFragment mWptFragment;
    private GeographicCoord mCurrentPosition;
    private GeographicCoord mCurrentAudioPosition;
    private float mCurrentAudioElevation;
    private float mCurrentElevation;
    private int mCurrentState;
    private boolean mSaveWptToActiveTrack;
    private boolean mIsAudioWaypoint;
    private boolean mIsSavedToLog;
    private ControlBarMode mBarMode;
    private SocialPost mSocialPost;
    private BaseUserInteractionManager.ORVActivityOnClick mORVActivityOnClickListener;
    private int mWptId;
    private int mSocialWptId;
    private String IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG;
    private boolean mIsMenuItemsDisabledForAudioRecording;
    ORVTrackMeGudanceBarController mGuidanceBarController;
    private OverlayViewController mOverlayViewController;
    private GeographicCoord mBubbleCoord;
    private ReferenceParcelable mBubbleListData;
    private ReferenceParcelable mBubbleSearchResults;
    private int mBubbleSearchResultsStart;
    private TTWListItem mBubbleItem;
    private boolean mBubbleIsUGDSTrack;
    private boolean mBubbleIsInformationSaved;
    private ReferenceParcelable mBubbleUGDSTrackRawIds;
    private ReferenceParcelable mBubbleUGDSWaypointRawIds;
    private ReferenceParcelable mBubbleOnlineTrackRawIds;
    private ReferenceParcelable mBubblePreloadedTrackRawIds;
    private int mBubbleListSelectedItemIndex;
    private String mBubbleCurrentOnlineTrailID;
    private boolean mIsSleepMode;
    private final GoProUtils mGoProUtils;
    private final BroadcastReceiver networkConnectionReceiver;
    private GoProStatusUpdateHandler mGoProUpdate;

    /**
     * Returns true only while the right view is visible and holds a MapOptionsFragment or
     * MapSaveFragment. Any exception yields false.
     */
    private boolean doWeHaveMapOptionsSaveFragment()
    {
        boolean retValue = false;

        try
        {
            if (!isRightViewVisible())
                return retValue;

            Fragment frag = getRightFragment();

            if (frag instanceof MapOptionsFragment || frag instanceof MapSaveFragment)
                retValue = true;
        }
        catch (Exception e) {}

        return retValue;
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mArrivalBroadcastReceiver,
                new IntentFilter("com.quanotra.SmartEco.EngineManager.ActiveRouteUpdateThread.INTENT_ACTIVE_ROUTE_POINT_REACHED"));

        // setup receiver
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRouteStateReceiver, new IntentFilter(
                        "GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_STATE"));
        // The flag is set right after registration, before any route-state broadcast has been
        // handled.
        mRouteStateReceiver.mReceiverFinished = true;

        mMapFragment.getMapController().setTracksTrailsVisibility(true, true, false);

        setupSimulationControls();
        getCurrentLocation(false);

        // -1 means no waypoint popup to restore.
        if (-1 != mWptId) {
            try {
                initWptFragment(mWptId, mWPPopupMode, -1);

                // initialize cursor position after map is ready
                TypedValue value = new TypedValue();
                // A fragment without a view throws NullPointerException, and a missing dimension
                // throws NotFoundException. Both are swallowed, and the cursor keeps its current
                // position.
                mWptFragment.getView().getContext().getResources()
                        .getValue(R.dimen.map_fragment_cursor_position_for_popup, value, true);
                float cursorPosition = value.getFloat();

                // Only a positive value is applied. A zero or negative resource value leaves the
                // cursor alone.
                if(cursorPosition > 0.0f){
                    mMapFragment.getMapController().setHorizontalCursorPosition(cursorPosition);
                }
            } catch (Resources.NotFoundException e) {
                // do nothing
            } catch (NullPointerException e) {
                // do nothing
            }
        }

        try {
            if (-1 != mSocialWptId) {
                // When the overlapped fragment is of another type, the ClassCastException is
                // swallowed and the social waypoint is not initialised.
                WaypointDetailsFragment frag = (WaypointDetailsFragment)getOverlappedFragment();

                initSocialNetworkWaypoint(mSocialWptId, frag);
            }
        } catch (ClassCastException e) { }

        Log.d("multistates", "onEngineReady");
        try
        {
            View v = findViewById(R.id.btnMapOptions);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        ORVTrackMeActivity.this
                                .addRightFragment(MapOptionsFragment.class, false, "MAP_OPTIONS");
                    }
                    catch (Exception e){}
                }
            });
            // The map options or save fragment already on screen is set up again now that the
            // engine is ready.
            if (doWeHaveMapOptionsSaveFragment())
                onCreateMapOptionsFragment();
        }
        catch (Exception e) {}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String keyTracksTrailsVisibility = getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY);
        // 2 is used when the preference is unset. If the update throws IllegalStateException, the
        // state read so far is logged and nothing else happens.
        int state = 2;
        try{
            state = prefs.getInt(keyTracksTrailsVisibility, state);
            UIUtils.updateTracksTrailsVisibility(
                    EngineManager.getEngineManager().getEngine(), getMapController(), state, !haveInspection(), mRouteContentList);
        }catch (IllegalStateException e){
            Log.w("multistates", String.format(Locale.getDefault(),
                    "illegal state: %d", state));
        }

        mMapFragment.setStateChangeListener(new MapFragment.OnChangeStateListener() {
            @Override
            public void onScaleChanged() {
                try
                {
                    // A right fragment that is not a MapSaveFragment, or is null, throws here. The
                    // exception is swallowed, so scale and motion changes are ignored then.
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    frag.updateMapRegionDependentValues(null);
                } catch (Exception e){}
            }

            @Override
            public void onMotionComplete() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    frag.updateMapRegionDependentValues(null);
                } catch (Exception e){}
            }

            @Override
            public void onMapPressDown() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    if (frag != null) {
                        frag.terminateEstimationThread();
                    }
                } catch (Exception e){
                    // A failure while stopping the estimation thread drops the timer reference.
                    mTimer = null;
                }
            }

            @Override
            public void onZoomInButton() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    frag.terminateEstimationThread();
                } catch (Exception e){}
            }

            @Override
            public void onZoomOutButton() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    frag.terminateEstimationThread();
                } catch (Exception e){}
            }
        });

        // This receiver is registered here, once the engine is ready, rather than at creation.
        registerReceiver(networkConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mMapFragment.getMapController().setViewportInitializedListener(this);

        // The update request is sent only after all receivers above are registered, so the reply
        // can reach them.
        GuidanceAndAlarmNotifier.sendUpdateState(this);
    }

    /**
     * With audioWPOnly the raw GPS fix goes only into the audio fields. Otherwise the vehicle
     * position is stored first as a fallback, and the engine's map-matched or raw location
     * replaces it when an engine is available.
     */
    protected void getCurrentLocation(boolean audioWPOnly) {
        MapController controller = getMapFragment().getMapController();
        if (audioWPOnly) {
            mCurrentAudioPosition = getRawGPSPosition();
            mCurrentAudioElevation = getRawElevation();
        } else {
            mCurrentPosition = controller.getVehiclePosition();
            EngineManager EMng = EngineManager.getEngineManager();
            if (null != EMng) {
                Engine Eng = EMng.getEngine();
                if (null != Eng) {
                    LocationProvider locProv = Eng.getLocationProvider();
                    GPSLocation location = null;
                    try {
                        location = locProv.getMapMatchedOrRawLocation();
                        // A null location throws NullPointerException after the finally block has
                        // run, and the exception leaves this method.
                        mCurrentPosition = location.getPosition();
                    } finally {
                        if (null != location)
                            location.release();
                        // Clearing the reference stops the second finally from releasing this
                        // location a second time when getLocation throws.
                        location = null;
                    }
                    try {
                        location = locProv.getLocation();
                        mCurrentElevation = location.getAltitude();
                    } finally {
                        if (null != location)
                            location.release();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(int idButton, int idDialogBar)
    {
        switch (idButton)
        {
            case 3:
                onBackPressed();
                break;
            case 4:
                // Recording is stopped and the GoPro disconnected only when one is both paired and
                // connected. The activity closes in either case.
                if (mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()) {
                    stopGoProRecord();
                    mGoProUtils.disconnectIfNeeded();
                    close();
                } else {
                    close();
                }
                break;
            // Leaving the virtual navigation UI also hides the dialog bar by falling through into
            // case 5.
            case 10:
                exitFromVNNavigationUI();
                // fall through

            case 5:
                getBarManager().setDialogBarVisibility(false);
            break;

            case 6:
            {
                startBackTrack();
                // The matched-position preference defaults to true when unset. It is applied after
                // the backtrack starts.
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(this);
                boolean isRecordMmPositions = settings.getBoolean(getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS), true);
                Engine engine = EngineManager.getEngineManager().getEngine();
                engine.getLocationProvider().setFlagUseMMPosForTripAndTrack(isRecordMmPositions);
                break;
            }

            case 7:
                cancelRoute();
                getBarManager().setDialogBarVisibility(false);
                break;

            case 8:
            {
                // -1 means there is no destination track. In that case, or when the track lookup
                // fails, only the dialog bar is hidden.
                int trackID = OdUtils.getCurrentDestinationTrackId();

                if ( -1 != trackID )
                {
                    Track track = new Track();
                    if ( TrackDataProvider.GetObjectById(trackID, track))
                    {
                        boolean bIsReversed = OdUtils.getCurrentDestinationTrackReversed();

                        // The current route is cancelled before a new one starts along the same
                        // track. The new route gets the negation of the stored reversed flag.
                        cancelRoute();

                        OdUtils.startRouteAlongTrail
                                (
                                    track,
                                    !bIsReversed, -1,
                                    0, 0, 0, 0,
                                    track.GetName(),
                                    false,
                                    true
                                );
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(this);
                        boolean isRecordMmPositions = settings.getBoolean(getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS), true);
                        Engine engine = EngineManager.getEngineManager().getEngine();
                        engine.getLocationProvider().setFlagUseMMPosForTripAndTrack(isRecordMmPositions);

                        resumeActiveTrack();
                        exitFromVNNavigationUI();
                    }
                }
                getBarManager().setDialogBarVisibility(false);
                break;
            }

            case 9:
                cancelRoute();
                resumeActiveTrack();
                exitFromVNNavigationUI();
            break;

            case 5027583:
            break;

            case 5093614:

                switch (idDialogBar)
                {
                    case 250:

                        final ORVTrackMeActivity that = this;

                        // The 1000 ms delay is measured from this click. onPause removes every
                        // pending callback, so the continue-route message is dropped if the
                        // activity pauses first.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                GuidanceAndAlarmNotifier.sendContinueRoute(that);

                            }
                        }, 1000);

                    break;

                    case 834876247 :
                        // A registered listener takes over the click. Without one, the social
                        // waypoint details close.
                        if (mORVActivityOnClickListener != null)
                            mORVActivityOnClickListener.onClick(idButton, idDialogBar);
                        else
                            closeSocialNetworkWaypointDetails();
                    break;

                    case R.string.ID_USE_MAPS_TO_GET_DIRECTIONS:

                        GuidanceAndAlarmNotifier.sendUseExternalNavigation(this);

                    break;

                    case R.string.ID_ARRIVING_NOTIFICATION_TEXT:

                        // Preview data is cleared and the visibility refreshed only when there is
                        // no inspection. The visibility state defaults to 2, matching
                        // onEngineReady.
                        if (!haveInspection())
                        {
                            this.getMapController().clearPreviewUserData();

                            if (mRouteContentList!=null)
                              mRouteContentList.clear();

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            UIUtils.updateTracksTrailsVisibility(EngineManager.getEngineManager().getEngine(), this.getMapController(),
                                    prefs.getInt(getContext().getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY),
                                            2), false,
                                            mRouteContentList);

                        }

                        break;

                    case R.string.ID_BACKTRACK_INVITATION:
                        startBackTrack();
                    break;

                    case  R.string.ID_ROUTE_VN_ARRIVED_TO_WAYPOINT:
                        exitFromVNNavigationUI();
                        break;

                    case R.string.ID_WAYPOINT_SAVED_TO_LOG:

                        closeWptFragment(mWptId, true);

                    break;

                    default:
                    break;
                }
            break;

            case 5172351:

                switch (idDialogBar)
                {
                    case 400:

                        // Route-to-closest falls through to case 300, so the track is also paused
                        // 200 ms later.
                        GuidanceAndAlarmNotifier.sendRouteToClosest(this);
                        // fall through

                    case 300:

                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                pauseTrack(false);
                                updateControls();
                            }
                        }, 200);

                    break;

                    case 300300:

                        GuidanceAndAlarmNotifier.sendRouteToClosest(this);

                    break;

                    case R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE_SHORT:

                        // With a started route a cancel message is sent. Otherwise the virtual
                        // navigation UI closes. Both paths fall through to cancelRoute.
                        if (mbIsRouteStarted )
                            GuidanceAndAlarmNotifier.sendCancelRoute(this);
                        else {
                            exitFromVNNavigationUI();
                        }
                        // fall through

                    case R.string.ID_ROUTE_DEVIATION_TEXT:

                        cancelRoute();

                    break;

                    case R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD:

                        resumeActiveTrack();
                        exitFromVNNavigationUI();

                    break;

                    default:
                    break;
                }
            break;

            case 5188137:

                switch (idDialogBar)
                {
                    case 400:

                        // This re-dispatches as the cancel-route button of 5172351, so the same
                        // fall-through into cancelRoute applies.
                        onClick(5172351,
                                R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE_SHORT);
                    break;

                    case  R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD:
                        cancelRoute();
                        exitFromVNNavigationUI();
                    break;

                    default:
                    break;
                }
            break;

            default:
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("WP_CREATION_STATE", mSaveWptToActiveTrack);
        outState.putBoolean("IS_AUDIO_WP", mIsAudioWaypoint);
        outState.putBoolean("IS_SAVED_TO_LOG", mIsSavedToLog);
        outState.putParcelable("WP_EDITNAME_STATE", mEditObjectData);
        outState.putInt("mWptId", mWptId);
        outState.putInt("mSocialWptId", mSocialWptId);
        // Enums are stored by ordinal. Reordering WPPopupMode or ControlBarMode constants changes
        // what a saved state restores to.
        outState.putInt("WAYPOINT_POPUP_MODE", mWPPopupMode.ordinal());
        outState.putInt("BAR_MODE", mBarMode.ordinal());
        // Only whether the state equals 8 is kept, not the state itself.
        outState.putBoolean("WPT_ACTION_MENU_WAS_SHOWN", mCurrentState == 8);
        outState.putParcelableArrayList("ROUTE_CONTENT", mRouteContentList);
        mAlarms.onSaveInstanceState(outState);
        outState.putBoolean(IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG, mIsMenuItemsDisabledForAudioRecording);

        outState.putParcelable("ORVTrackMeActivity.mCurrentAudioPosition", mCurrentAudioPosition);
        outState.putFloat("ORVTrackMeActivity.mCurrentAudioElevation", mCurrentAudioElevation);

        mGoProUtils.save(outState);
        // Save the bubble type
        final int bubbleType = mOverlayViewController != null ?
                mOverlayViewController.getBubbleType().getValue() : OverlayViewController.TBubbleType.eNone.getValue();
        // The bubble type is always written. It is eNone when there is no overlay controller.
        outState.putInt("mBubbleType", bubbleType);

        final OverlayViewController.TBubbleType enumBubbleType = OverlayViewController.TBubbleType.getEnumValue(bubbleType);
        // If the bubble has some information
        if(OverlayViewController.TBubbleType.eNone != enumBubbleType) {
            // Save the current search results
            outState.putParcelable("mBubbleSearchResults", mBubbleSearchResults);

            // If we have to display a bubble list
            if(OverlayViewController.TBubbleType.eList == enumBubbleType) {
                // Save all the usefull contents
                outState.putParcelable("mBubbleCoord", mBubbleCoord);
                outState.putInt("mBubbleListSelectedItemIndex", mBubbleListSelectedItemIndex);
                outState.putParcelable("mBubbleListData", mBubbleListData);
                outState.putInt("mBubbleSearchResultsStart", mBubbleSearchResultsStart);
                // The four raw-id sets and the online trail ID are written only when the UGDS
                // track ids are non-null.
                if(null != mBubbleUGDSTrackRawIds) {
                    outState.putParcelable("mBubbleUGDSTrackRawIds", mBubbleUGDSTrackRawIds);
                    outState.putParcelable("mBubbleUGDSWaypointRawIds", mBubbleUGDSWaypointRawIds);
                    outState.putParcelable("mBubbleOnlineTrackRawIds", mBubbleOnlineTrackRawIds);
                    outState.putParcelable("mBubblePreloadedTrackRawIds", mBubblePreloadedTrackRawIds);
                    outState.putString("mBubbleCurrentOnlineTrailID", mBubbleCurrentOnlineTrailID);
                }
            }else {
                // Else save other parameters
                outState.putParcelable("mBubbleItem", mBubbleItem);
                outState.putBoolean("mBubbleIsUGDSTrack", mBubbleIsUGDSTrack);
            }

            // The flag is set only when a bubble of some type was saved. An eNone bubble leaves it
            // unchanged.
            mBubbleIsInformationSaved = true;
        }
        // The current position is wrapped in a ReferenceParcelable before it goes into the bundle.
        outState.putParcelable("mCurrentPosition", new ReferenceParcelable(mCurrentPosition));
        if (mVNPopupAutoClosingThread != null) {
            // The key is written only while the thread exists. It is never written as false.
            outState.putBoolean("doWeHaveVNPopup", true);
        }

        if (mDeferredWaypointPopupOpening != null) {
            // The deferred waypoint ID is written only while an opening is pending.
            outState.putInt(DeferredWaypointPopupOpening.THREAD_WPT_ID_TAG,
                    mDeferredWaypointPopupOpening.getWptID());
        }

        outState.putBoolean("mIsSleepMode", mIsSleepMode);
    }

    @Override
    protected void onPause()
    {
        if(mGuidanceBarController != null){
            mGuidanceBarController.pause();
        }
        // Cumulative trip computer values are saved on every pause.
        TripComputerManager tripComputerManager = getTripComputerManager();
        tripComputerManager.saveCumulativeTripcomputer();

        if (mHandler != null) {
            // Removing all callbacks drops the delayed continue-route and pause-track runnables,
            // so they never run after pause. The handler reference is then cleared.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }


        mGoProUpdate.reset();
        mAlarms.onPause();

        super.onPause();
    }

    @Override
    protected void onStart(){

        super.onStart();

        // The active trip is restored before the right fragment and route highlight are touched.
        restoreCreatedTrip();

        if (isRightViewVisible()) {
            prepareMapFragmentToAddingRightFragment();
        }

        // The highlight is refreshed only once the engine is ready.
        if (isEngineReady() && mRouteHighlight != null) {
            mRouteHighlight.update();
        }

    }

    @Override
    protected void onStop(){
        super.onStop();
        if (mSocialPost != null) {
            mSocialPost.stopThread();
        }
    }
    /**
     * A virtual navigation route must not be recorded. A running track is paused for it, and a
     * stopped one is started only when the route is not virtual.
     */
    private void resumeActiveTrack() {
        boolean vnRoute = OdUtils.isVNRouteActivate(this) && OdUtils.isVNRoute();
        EngineManager.ActiveTrackManager activeTrack = EngineManager.getEngineManager().getActiveTrack();

        // Do not record virtual navigation routes
        if (activeTrack != null && !activeTrack.isPaused()) {
            if (!activeTrack.isActive()) {
                if (!vnRoute) {
                    // pauseTrack(true) runs only when start() reports success.
                    if (activeTrack.start()) {
                        pauseTrack(true);
                    }
                }
            } else {
                if (vnRoute) {
                    pauseTrack(true);
                }
            }
        }
        // GoPro connects only when the route is not virtual navigation.
        if (!vnRoute) {
            mGoProUtils.connect();
        }
    }

    private void restoreCreatedTrip() {
        // 0 means no trip is active in the data provider. The manager's active trip, if there is
        // one, is started again by its ID.
        if (TripDataProvider.GetActiveTripId() == 0) {
            mCurTrip = WPTrailTripManager.getActiveTrip();
            if (null != mCurTrip) {
                TripDataProvider.StartTrip(mCurTrip.GetID());
            }
        }
    }
}
