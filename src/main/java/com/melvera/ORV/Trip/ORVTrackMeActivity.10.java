package com.melvera.ORV.Trip;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.Activity.TransparentActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.EML.NamedRasterCache;
import com.quanotra.EML.NamedRasterCacheManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.util.ArrayList;
import java.util.List;

public class ORVTrackMeActivity extends BaseORVMapActivity implements BaseUserInteractionManager.ORVActivityOnClick,
        ActionMenuFragment.ActionMenuListener, RecordAudio.RecordStatusUpdater, AnalitycsTools.GAMetricTrackable,
        MapController.ViewportInitialized, MapOptionsFragment.MapOptionsFragmentController,
        BaseStoreInstance.UpdateLicensesHandler {

    /** Closes the VoiceNavigation reached window after 20 sec if the user do not close it manually. */
    VNPopupAutoClosing mVNPopupAutoClosingThread = null;
    /**
     * Opens a waypoint popup as soon as the Activity is not paused, checking every 100 ms up to 100 times.
     */
    DeferredWaypointPopupOpening mDeferredWaypointPopupOpening = null;
    public boolean mbIsRouteStarted = false;
    private WaypointDetailsFragment mWptFragment;

    private GeographicCoord mCurrentPosition;
    private float mCurrentElevation;

    /** Current visibility state of control bar GUI. */
    private ControlBarMode mBarMode;

    /** Audio recording state. */
    private RecordAudio mAudioRecorder;

    ORVTrackMeGudanceBarController mGuidanceBarController;
    private OverlayViewController mOverlayViewController;
    private OverlayViewController.TBubbleType mBubbleType;
    private GeographicCoord mBubbleCoord;
    private ReferenceParcelable mBubbleListData;
    private ReferenceParcelable mBubbleSearchResults;
    private int mBubbleSearchResultsStart;
    private TTWListItem mBubbleItem;
    private boolean mBubbleIsUGDSTrack;

    private ReferenceParcelable mBubbleUGDSTrackRawIds;
    private ReferenceParcelable mBubbleUGDSWaypointRawIds;
    private ReferenceParcelable mBubbleOnlineTrackRawIds;
    private ReferenceParcelable mBubblePreloadedTrackRawIds;
    private String mBubbleCurrentOnlineTrailID;

    private boolean mIsSleepMode;
    private TrackMeBarController mBarController;

    /**
     * Checks whether a map inspection bubble is shown at the moment.
     *
     * @return Are we in the inspection state.
     */
    public boolean haveInspection() {
        // True only when an overlay controller exists and its bubble type is not eNone.
        return mOverlayViewController != null && OverlayViewController.TBubbleType.eNone != mOverlayViewController.getBubbleType();
    }

    private class VNPopupAutoClosing extends Thread{
        @Override
        public void run() {
            try {
                // 20000 ms is the 20 s timeout. An interrupt during the sleep throws and is
                // swallowed, so the popup stays open.
                Thread.sleep(20000);

                // Covers an interrupt that arrives after the sleep has returned.
                if(!isInterrupted()) {
                    ORVTrackMeActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                closeWptFragment(false);
                                // Cleared on the UI thread only after the popup was closed by the
                                // timeout.
                                mVNPopupAutoClosingThread = null;
                            } catch (Exception e) {}
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static so it does not hold an implicit outer reference; the parent is passed in instead.
     */
    private static class DeferredWaypointPopupOpening extends Thread {

        private int mThreadWptID = -1;
        private ORVTrackMeActivity mParent = null;
        public static String THREAD_WPT_ID_TAG = "mThreadWptID";

        DeferredWaypointPopupOpening(int wptID, ORVTrackMeActivity parent) {
            mThreadWptID = wptID;
            mParent = parent;
        }

        public int getWptID() {
            return mThreadWptID;
        }

        @Override
        public void run() {
            try {
                // 100 tries with 100 ms sleeps wait about 10 s at most. If the activity stays
                // paused that long, no popup opens.
                for (int currentIter = 0; currentIter < 100; currentIter++) {
                    if (!mParent.isActivityPaused()) {
                        mParent.runOnUiThread(new Runnable() {
                            public void run() {
                                mParent.openWptFragmentFirst(mThreadWptID);
                            }
                        });
                        break;
                    }
                    Thread.sleep(100);
                }

                // Cleared whether the popup was posted or the wait ran out, so a new deferred
                // opening can be created afterwards.
                mParent.mDeferredWaypointPopupOpening = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onViewportInitialized() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // With no saved bubble type, the type is taken from the live overlay, which is
                    // then removed so the bubble is rebuilt once for the new viewport.
                    if (OverlayViewController.TBubbleType.eNone == mBubbleType) {
                        int bubbleValue = mOverlayViewController != null ? mOverlayViewController.getBubbleType().getValue() : OverlayViewController.TBubbleType.eNone
                                .getValue();
                        if (mOverlayViewController != null) {
                            mOverlayViewController.remove(false);
                        }

                        mBubbleType = OverlayViewController.TBubbleType.getEnumValue(bubbleValue);
                    }

                    if (OverlayViewController.TBubbleType.eNone == mBubbleType) {
                        return;
                    }

                    if (OverlayViewController.TBubbleType.eSingle == mBubbleType) {
                        if (!doMapInspectionBubbleContainsWaypoint(mBubbleItem.GetType())) {
                            mOverlayViewController = new OverlayViewController(R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);

                            Track nextTrack = null;
                            Trip nextTrip = null;
                            if (mBubbleIsUGDSTrack) {
                                mOverlayViewController.put(mBubbleItem);

                                if (TTWListItem.ItemType.TRIP_TYPE == mBubbleItem.GetType()) {
                                    nextTrip = new Trip();
                                    TripDataProvider.GetObjectById(mBubbleItem.GetID(), nextTrip);
                                } else {
                                    nextTrack = new Track();
                                    TrackDataProvider.GetObjectById(mBubbleItem.GetID(), nextTrack);
                                }
                            } else {
                                ArrayList<SearchResult> searchResultsParcelable = (ArrayList<SearchResult>) mBubbleSearchResults.get();
                                // Only the first search result is shown; an empty list throws and
                                // the bubble is not restored.
                                SearchResult trailSearchResult = searchResultsParcelable.get(0);
                                mOverlayViewController.put(mBubbleItem, trailSearchResult);
                            }

                            // Final copies for the listener: for a UGDS item exactly one of track
                            // or trip is set, otherwise both are null.
                            final Track track = nextTrack;
                            final Trip trip = nextTrip;
                            mOverlayViewController.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackBubblePressHandler(track, trip);
                                }
                            });

                        } else {
                            mOverlayViewController = new OverlayViewController(isWaypointShortInfo(mBubbleItem)
                                    ? R.layout.view_overlay_map_item_waypoint_short_info
                                    : R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
                            mOverlayViewController.put(mBubbleItem);

                            mOverlayViewController.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads mBubbleItem when the click happens, not when the
                                    // listener is made.
                                    startWaypointInspection(mBubbleItem.GetID());
                                }
                            });
                        }
                    } else if (OverlayViewController.TBubbleType.eList == mBubbleType) {
                        final ArrayList<TTWListItem> listOfDataVector = (ArrayList<TTWListItem>) mBubbleListData.get();
                        final ArrayList<SearchResult> searchResults = (ArrayList<SearchResult>) mBubbleSearchResults.get();

                        // A null UGDS track ID holder means a plain list bubble; otherwise the
                        // multi-object tap path rebuilds the overlay from the raw ID holders.
                        if (mBubbleUGDSTrackRawIds == null) {
                            mOverlayViewController = new OverlayViewController(R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
                            mOverlayViewController.addList(mBubbleCoord,
                                                           listOfDataVector,
                                                           searchResults,
                                                           mBubbleSearchResultsStart,
                                                           new AdapterView.OnItemClickListener() {
                                                               @Override
                                                               public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inID) {
                                                                   onMapObjectsListItemClick(inParent, inView, inPosition, inID);
                                                               }
                                                           });
                        } else {
                            List<String> onlineTracks = (List<String>) mBubbleOnlineTrackRawIds.get();
                            List<String> preloadedTracks = (List<String>) mBubblePreloadedTrackRawIds.get();

                            int[] waypointIds = null;
                            int[] trackIds = null;
                            // With a current online trail, waypointIds and trackIds stay null and
                            // only the online and preloaded lists reach onMultiUgdsObjectsTap.
                            if (mBubbleCurrentOnlineTrailID != null && !mBubbleCurrentOnlineTrailID.isEmpty()) {
                                // The current trail ID is expected in onlineTracks; the list is
                                // cut to start at it, e.g. [a, b, c] with current b gives [b, c].
                                // If the ID is absent, indexOf gives -1 and subList throws, so the
                                // outer catch drops the whole restore.
                                onlineTracks = onlineTracks.subList(onlineTracks.indexOf(mBubbleCurrentOnlineTrailID), onlineTracks.size());
                            } else {
                                waypointIds = (int[]) mBubbleUGDSWaypointRawIds.get();
                                trackIds = (int[]) mBubbleUGDSTrackRawIds.get();
                            }

                            onMultiUgdsObjectsTap(waypointIds,
                                                  trackIds,
                                                  onlineTracks,
                                                  preloadedTracks,
                                                  mBubbleCoord,
                                                  listOfDataVector,
                                                  searchResults);
                        }
                    }
                } catch (Exception e) {
                }

                // Reset even when the restore threw, so a saved bubble is restored at most once
                // per saved state.
                mBubbleType = OverlayViewController.TBubbleType.eNone;
            }
        });

        // Runs on the calling thread and not in the posted Runnable, so it may happen before the
        // bubble is restored.
        if (MapSaveFragment.isMapSaving()) {
            if (!TransparentActivity.isActivityStarted()) {
                MapSaveFragment.openTransparentActivity();
            }
        }
    }

    /**
     * POI, waypoint and address items get the waypoint bubble; every other item type gets the
     * track or trip bubble.
     */
    private boolean doMapInspectionBubbleContainsWaypoint(TTWListItem.ItemType bubbleType) {
        return TTWListItem.ItemType.POI_TYPE == bubbleType ||
               TTWListItem.ItemType.WAYPOINT_TYPE == bubbleType ||
               TTWListItem.ItemType.ADDRESS_TYPE == bubbleType;
    }

    @Override
    public void onCloseMapOptionsFragment() {
        try {
            findViewById(R.id.btnMapOptions).setVisibility(View.VISIBLE);
            super.hideRightView(true);

            // Pairs with the assignment in onCreateMapOptionsFragment(), so MapSaveFragment drops
            // this activity when the options close.
            MapSaveFragment.mActivity = null;

            restoreOldMargingForDualViewWithFragment();
            mGuidanceBarController.pause();
            updateControlBars(mBarMode);
            adjustTopRowIcons(0, ORVTrackMeActivity.this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateMapOptionsFragment() {
        try {
            findViewById(R.id.btnMapOptions).setVisibility(View.INVISIBLE);
            MapSaveFragment.mActivity = ORVTrackMeActivity.this;
            mGuidanceBarController.hide();
            adjustTopRowIcons(1, ORVTrackMeActivity.this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onChageMapObjectsVisibility(int spinnerPosition) {
        try {
            UIUtils.updateTracksTrailsVisibility(EngineManager.getEngineManager().getEngine(),
                                                 getMapController(),
                                                 spinnerPosition,
                                                 !haveInspection(),
                                                 mRouteContentList);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveMap() {
        addRightFragment(MapSaveFragment.class, true, "MAP_SAVE");
    }

    @SuppressLint("NewApi")
    public boolean getGeographicRect(GeographicRect rect) {
        boolean retValue = false;
        MapController mapController = getMapController();
        if (null != mapController) {
            GeographicRect gr = mapController.getVisibleWorldRect();
            if (null != gr) {
                // Each bound takes the smaller or larger of the two values, so min <= max whatever
                // corner order the map returns, e.g. longitudes 10 and 5 give min 5 and max 10.
                rect.setLongMin(gr.getLongMin() < gr.getLongMax() ? gr.getLongMin() : gr.getLongMax());
                rect.setLatMin(gr.getLatMin() < gr.getLatMax() ? gr.getLatMin() : gr.getLatMax());
                rect.setLongMax(gr.getLongMax() > gr.getLongMin() ? gr.getLongMax() : gr.getLongMin());
                rect.setLatMax(gr.getLatMax() > gr.getLatMin() ? gr.getLatMax() : gr.getLatMin());
                retValue = true;
            }
        }
        return retValue;
    }

    /** Sets the compass pusher visibility; the map options pusher is always made visible. */
    public void showHideMapOptionsPusher(int nFlag) {
        View compassPusher = findViewById(R.id.compass_pusher);
        if (null != compassPusher) {
            compassPusher.setVisibility(nFlag);
        }

        View mapOptionsPusher = findViewById(R.id.map_options_pusher);
        if (null != mapOptionsPusher) {
            mapOptionsPusher.setVisibility(View.VISIBLE);
        }
    }

    private void prepareMapFragmentToAddingRightFragment() {
        getMapFragment().moveTrackMeUp(false);
        setMarginsForDualViewWithFragment();
        mBarController.hideBar();
    }

    @Override
    protected <T extends Fragment> T addRightFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag) {
        // The map is moved and the bar hidden before the fragment is added, for every right
        // fragment including the map save fragment.
        prepareMapFragmentToAddingRightFragment();
        return super.addRightFragment(f, bAddToBackStack, tag);
    }

    public boolean canWeSelectSatelliteMap() {
        boolean retValue = false;

        if(checkInternetConnection()) {
            retValue = true;
        } else {
            EngineManager engineManager = EngineManager.getEngineManager();
            if (null != engineManager) {
                Engine engine = engineManager.getEngine();
                if (null != engine) {
                    NamedRasterCacheManager mngr = engine.getNamedRasterCacheManager();
                    if (null != mngr) {
                        List<NamedRasterCache> list = mngr.getCachesList();
                        // Offline, satellite maps can be selected only when at least one named
                        // raster cache exists. Any missing engine manager, engine or cache manager
                        // gives false.
                        if (list.size() > 0) {
                            retValue = true;
                        } else {
                            retValue = false;
                        }
                    }
                }
            }
        }

        return retValue;
    }

    public boolean checkSatelliteMapPossibility() {
        boolean retValue = true;
        // Shows the two-page explanation bar and returns false when satellite maps cannot be
        // selected.
        if(false == canWeSelectSatelliteMap()) {
            addTwoPagesDialogBar(getResources().getColor(R.color.dlg_control_bar_background),
                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_NEXT),
                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE1),
                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_PREV),
                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE2), false);
            retValue = false;
        }

        return retValue;
    }

    @Override
    protected void createMultiPageBottomBar(int pageNumber) {
        // When satellite maps are possible the page number is set to -1 and no bar is shown. A
        // negative page shows nothing, page 0 shows the first page and any other page shows the
        // second.
        if (true == canWeSelectSatelliteMap()) {
            mMultiPageDialogBarPageNumber = -1;
        } else if (pageNumber >= 0) {
            if(pageNumber == 0) {
                addTwoPagesDialogBar(getResources().getColor(R.color.dlg_control_bar_background),
                                     getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_NEXT),
                                     getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE1),
                                     getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_PREV),
                                     getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE2), false);
            } else {
                addSecondPageOfTwoPagesDialogBar(getResources().getColor(R.color.dlg_control_bar_background),
                                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_NEXT),
                                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE1),
                                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_PREV),
                                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE2), false);
            }
        }
    }

    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {
    }

    private GeographicCoord getRawGPSPosition() {
        GeographicCoord retValue = null;
        GPSLocationListener locationListener = EngineManager.getEngineManager().getLocationListener();
        if (locationListener != null) {
            retValue = locationListener.getMostRecentPosition();
        }

        // Falls back to the last stored position when the listener is missing or has no fix yet;
        // the result can still be null.
        if (retValue == null) {
            retValue = mCurrentPosition;
        }

        return retValue;
    }

    @SuppressWarnings("unused")
    private float getRawElevation() {
        float retValue;
        GPSLocationListener locationListener = EngineManager.getEngineManager().getLocationListener();
        // Unlike the position, the altitude falls back only when there is no listener, not when it
        // has no reading.
        if (locationListener != null) {
            retValue = locationListener.getMostRecentAltitude();
        } else {
            retValue = mCurrentElevation;
        }

        return retValue;
    }

    private enum ControlBarMode { UNDEFINED, NAVIGATION, SOCIAL, WP_DETAILS_FROM_POPUP, VN_NAVIGATION }
    private enum WPPopupMode { NONE, POPUP, DETAILS_FROM_POPUP }
    private enum ReturnState { NONE, WAYPOINT_SAVED_TO_LOG }

    public class ActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When the screen turns off with a waypoint fragment open, the activity restarts
            // itself with CLEAR_TOP so it comes back without that fragment.
            if(null != intent && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mIsSleepMode = true;
                if (null != mWptFragment) {
                    finish();
                    Intent in = new Intent(ORVTrackMeActivity.this, ORVTrackMeActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                }

            }
        }
    }

    private class GoProStatusUpdateHandler extends Handler {
        private static final int MESSAGE_UPDATE_GOPRO_STATUS = 5748659;
        private boolean mbIsSet = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_GOPRO_STATUS:
                    // The flag is cleared before updating so updateGoProRecordStatus() can arm the
                    // next update through set().
                    mbIsSet = false;
                    updateGoProRecordStatus();
                    break;
            }
        }

        /**
         * At most one update is pending: repeated calls while armed do nothing, and the update
         * fires 10000 ms (10 s) after the first call.
         */
        public void set() {
            if (!mbIsSet) {
                mbIsSet = true;
                sendEmptyMessageDelayed(MESSAGE_UPDATE_GOPRO_STATUS, 10000);
            }
        }

        /**
         * Clears the flag and any pending message together so a later set() can queue a new one.
         */
        public void reset() {
            mbIsSet = false;
            removeMessages(MESSAGE_UPDATE_GOPRO_STATUS);
        }
    }

    class AudioItemText {
        final boolean mIsRecording;
        final boolean mIsAddTime;
        final String mText;

        private AudioItemText(boolean isRecording, boolean addTime, Context context) {
            mIsRecording = isRecording;
            mIsAddTime = addTime;
            String itemText = context.getString(mIsRecording ? R.string.ID_CREATE_WP_AUIDO_BUTTON_PROGRESS : R.string.ID_CREATE_WP_AUIDO_BUTTON);
            // Dots are appended while recording or while time is being added.
            if (mIsRecording || mIsAddTime)
                itemText += context.getString(R.string.ID_CREATE_WP_AUIDO_BUTTON_PROGRESS_DOTS);
            mText = itemText;
        }

        @SuppressWarnings("unused")
        private String getText() {
            return mText;
        }

        private void enableSaveTextChangeItemText(ActionMenuFragment menu, boolean bInvalidate) {
            // Audio menu item 0 is enabled only while recording or adding time.
            menu.setItemEnabled(0, mIsRecording || mIsAddTime, false, true);
            menu.updateAudioItem(0, mText, mAudioRecorder.getDuration(), mIsRecording, bInvalidate);
        }
    }

    private class StoppableBroadcastReceiver extends BroadcastReceiver {
        public boolean mReceiverFinished = false;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {

        private ActiveGuidanceManager.State mState;

        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra must hold an ordinal of ActiveGuidanceManager.State; a missing extra
            // counts as STATE_NORMAL, and a value outside the enum's range throws here.
            ActiveGuidanceManager.State newState = ActiveGuidanceManager.State.values()[intent.getIntExtra("POINT_TYPE",
                                                               ActiveGuidanceManager.State.STATE_NORMAL.ordinal())];

            // mState belongs to this receiver instance, so a repeated broadcast of the same state
            // does nothing; only a change of state runs the arrival actions.
            if(mState != newState) {
                mState = newState;
                switch (mState) {
                    case STATE_DESTINATION_REACHED:
                        if (!mbIsRouteStarted) {
                            // Read into a final before cancelRoute() so the branch below uses the
                            // value from before the route was cancelled.
                            final boolean isVNRoute = OdUtils.isVNRoute();
                            cancelRoute();
                            if (isVNRoute) {
                                arrivingWaypointAcions(intent.getStringExtra("POINT_NAME"));
                            } else {
                                arrivingActions();
                            }

                            updateControlBars(ControlBarMode.NAVIGATION);
                        }
                        break;
                    case STATE_VIA_POINT_REACHED:
                        if(!mbIsRouteStarted) {
                            showArrivalToTrailhead(intent.getStringExtra("POINT_NAME"));
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
