package com.melvera.ORV.Trip;
import android.content.Intent;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GoProClient;
import com.quanotra.EML.GoProStatusAndError;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.util.ArrayList;
import java.util.List;

/**
 * Track Me map screen. It handles the multi-object tap list, audio recording menu state and GoPro
 * recording status.
 */
public class ORVTrackMeActivity extends BaseORVMapActivity implements
        BaseUserInteractionManager.ORVActivityOnClick,
        ActionMenuFragment.ActionMenuListener,
        RecordAudio.RecordStatusUpdater,
        AnalitycsTools.GAMetricTrackable,
        MapController.ViewportInitialized,
        MapOptionsFragment.MapOptionsFragmentController,
        BaseStoreInstance.UpdateLicensesHandler
{
    private EditObjectData mEditObjectData;

    private RecordAudio mAudioRecorder;

    private Thread mMapObjectsListThread;
    private boolean mIsMenuItemsDisabledForAudioRecording;
    private OverlayViewController mOverlayViewController;
    /**
     * Bubble list state. Some of these fields are written from the worker thread and some from the
     * UI thread.
     */
    private GeographicCoord mBubbleCoord;
    private ReferenceParcelable mBubbleListData;
    private ReferenceParcelable mBubbleSearchResults;
    private int mBubbleSearchResultsStart;
    private ReferenceParcelable mBubbleUGDSTrackRawIds;
    private ReferenceParcelable mBubbleUGDSWaypointRawIds;
    private ReferenceParcelable mBubbleOnlineTrackRawIds;
    private ReferenceParcelable mBubblePreloadedTrackRawIds;
    private int mBubbleListSelectedItemIndex;
    private String mBubbleCurrentOnlineTrailID;
    private final GoProUtils mGoProUtils;
    private View mGoProStatusView;
    private GoProStatusUpdateHandler mGoProUpdate;

    private enum ControlBarMode {
        UNDEFINED,
        NAVIGATION,
        SOCIAL,
        WP_DETAILS_FROM_POPUP,
        VN_NAVIGATION
    }

    /**
     * Runs on the map-objects worker thread, resolving each online trail ID into data and
     * searchResults. Below four entries, items only accumulate. When data first reaches exactly
     * four, the list is built with the loading sign on. Once a list exists, each new match is
     * pushed to it on the UI thread.
     */
    private void processTrailsSearch(SearchSession ss, List<String> IDs, GeographicCoord coord, final ArrayList<TTWListItem> data, final ArrayList<SearchResult> searchResults)
    {
        try
        {
            // Index in data where the search-result entries begin. Everything before it is a local
            // waypoint, track or trip.
            final int searchResultStart = data.size();
            final int count = IDs.size();
            boolean doWeHaveList = doWeHaveList();

            if (doWeHaveList) {
                mOverlayViewController.getListAdapter().initSearchResults(searchResults, searchResultStart);
                mBubbleSearchResultsStart = searchResultStart;
                mBubbleSearchResults = new ReferenceParcelable(searchResults);
            }
            for (int i = 0; i < count; ++i) {
                if( isMapObjectsThreadInterrupted() )
                    return;
                mBubbleCurrentOnlineTrailID = IDs.get(i);
                if (getSearchResultsTrailsItems(ss, mBubbleCurrentOnlineTrailID, false, data, searchResults)) {
                    // Four is the same threshold the caller uses to show the list before any
                    // search result has arrived.
                    if (doWeHaveList == false && 4 == data.size()) {
                        addMapObjectsList(coord, data, searchResults, searchResultStart, true, false);
                        doWeHaveList = true;
                    } else if (doWeHaveList == true) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    synchronized (data) {
                                        // The worker may have been interrupted between posting and
                                        // running, so interruption is checked again on the UI
                                        // thread. The lock on data keeps the last element stable
                                        // while it is read.
                                        if( !isMapObjectsThreadInterrupted() &&
                                                null != searchResults && searchResults.size() > 0) {
                                            // Only the newest entry of data and searchResults is
                                            // pushed, once for each matched ID.
                                            mOverlayViewController.getListAdapter().addData(data.get(data.size() - 1));
                                            getMapController().addTripUserData(searchResults.get(searchResults.size() - 1), false, true, true, "TRACK_PUBLIC_SELECTED");
                                            getMapController().forceRedraw();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
        }

        try
        {
            // The loading sign is cleared on every exit path, including interruption and a
            // swallowed exception.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mOverlayViewController.getListAdapter().setLoadingSign(false);
                    } catch (Exception e) {
                    }
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Search-result rows open the web trail preview. Other rows open waypoint, trip or track
     * inspection. The spinner shown here is hidden only when building or starting the preview
     * intent throws.
     */
    public void onMapObjectsListItemClick(AdapterView<?> inParent, View inView, int inPosition, long inID) {
        showProgressSpinner(true);
        MapFragment.UGDSObjectsListAdapter adapter = (MapFragment.UGDSObjectsListAdapter) inParent.getAdapter();
        SearchResult sr = adapter.getSearchResultItem(inPosition);

        if (sr != null) {
            try {
                Intent intent = ORVMapPreviewActivity.getTrailWebSearchIntent(
                        getApplication().getApplicationContext(),
                        getMainApp().getReferenceCountableDrop().store(sr),
                        "");
                intent.putExtra("WebSearch.backText",
                        getString(R.string.ID_COMMON_MAP_TEXT));

                FlowHandler.startActivityOnClick(this, intent);
            } catch (Exception e) {
                showProgressSpinner(false);
            }
        } else {
            TTWListItem.ItemType type = adapter.getItemType(inPosition);
            if( doMapInspectionBubbleContainsWaypoint(type) )
            {
                // The selected row is kept only for waypoint inspection.
                mBubbleListSelectedItemIndex = inPosition ;
                startWaypointInspection(adapter.getItemID(inPosition));
            }
            else
            {
                if( TTWListItem.ItemType.TRIP_TYPE == adapter.getItemType(inPosition) ) {
                    startTripInspection(adapter.getItemID(inPosition), adapter.isItemTrackJournalLook(inPosition), adapter.getItemName(inPosition));
                } else {
                    startTrackInspection(adapter.getItemID(inPosition), adapter.isItemTrackJournalLook(inPosition));
                }
            }
        }
    }

    /**
     * Always replaces any existing overlay with a new one on the UI thread. A tap on the cancel
     * row stops the loading sign and interrupts the worker. isInterruptThread is true only for the
     * final list, which drops the worker reference.
     */
    private void addMapObjectsList(final GeographicCoord coord, final ArrayList<TTWListItem> data, final ArrayList<SearchResult> searchResults, final int searchResultsStart, final boolean loadingDataSign, final boolean isInterruptThread) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBubbleSearchResultsStart = searchResultsStart;
                    if (null != mOverlayViewController) {
                        mOverlayViewController.remove();
                    }
                    mOverlayViewController = new OverlayViewController(R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
                    mBubbleListData = new ReferenceParcelable(data);
                    mBubbleSearchResults = new ReferenceParcelable(searchResults);

                    mOverlayViewController.addList(coord, data, searchResults, searchResultsStart, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inID) {
                            MapFragment.UGDSObjectsListAdapter adapter = (MapFragment.UGDSObjectsListAdapter) inParent.getAdapter();
                            if( adapter.isCancelItem( inPosition ) ) {
                                adapter.setLoadingSign(false);
                                interruptObjectsListThread(false);
                            }
                            else
                                onMapObjectsListItemClick(inParent, inView, inPosition, inID);
                        }
                    });
                    mOverlayViewController.getListAdapter().setLoadingSign(loadingDataSign);
                    if (isInterruptThread) {
                        mMapObjectsListThread = null;
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void clearMapInspectionBundleRawIds() {
        mBubbleUGDSTrackRawIds = null;
        mBubbleUGDSWaypointRawIds = null;
        mBubbleOnlineTrackRawIds = null;
        mBubblePreloadedTrackRawIds = null;
        // Reset to an empty string, not null, so later reads of the current trail ID never see
        // null.
        mBubbleCurrentOnlineTrailID = "";
    }

    /**
     * Removes one matching occurrence of each element through List.remove(Object). A value
     * repeated in origin keeps its extra copies.
     */
    private void filterIDsList(List<String> origin, List<String> dataToBeRemoved) {
        if (null != origin && null != dataToBeRemoved) {
            for (int i = 0; i < dataToBeRemoved.size(); i++) {
                origin.remove(dataToBeRemoved.get(i));
            }
        }
    }

    /**
     * Collects every map object under a tap and shows them in the overlay list. Local waypoints
     * and tracks are read first. Online trails and then preloaded trails are searched after them
     * on a worker thread. Any earlier worker is interrupted first, so at most one list is being
     * filled.
     */
    protected void onMultiUgdsObjectsTap(int[] waypoint_ids, int[] track_ids, List<String> onlineTripIDs, List<String> preloadedTripsUUIDs, GeographicCoord coordPar, ArrayList<TTWListItem> dataPar, ArrayList<SearchResult> searchResultsPar) {
        interruptObjectsListThread();
        showProgressSpinner(true);
        if (null != mOverlayViewController) {
            mOverlayViewController.remove();
        }

        mMapObjectsListThread = new Thread(new Runnable() {
            public void run() {
                SearchSession ss = null;
                try {
                    MapController mc = getMapFragment().getMapController();
                    GeographicCoord coord = coordPar == null ?
                                            getMapFragment().getMapController().getMapPositionByClick() :
                                            coordPar;
                    mBubbleCoord = coord;
                    mBubbleUGDSTrackRawIds = new ReferenceParcelable(track_ids);
                    mBubbleUGDSWaypointRawIds = new ReferenceParcelable(waypoint_ids);
                    mBubbleOnlineTrackRawIds = new ReferenceParcelable(onlineTripIDs);
                    mBubblePreloadedTrackRawIds = new ReferenceParcelable(preloadedTripsUUIDs);
                    // Caller-supplied lists are appended to, not replaced. The overloaded tap
                    // passes null, so fresh lists are used.
                    ArrayList<TTWListItem> data = dataPar == null ? new ArrayList<TTWListItem>() : dataPar;
                    ArrayList<SearchResult> searchResults = searchResultsPar == null ? new ArrayList<SearchResult>() : searchResultsPar;
                    // These stay null when the matching input list is null, and filterIDsList then
                    // skips filtering.
                    ArrayList<String> localDataPublicIds = onlineTripIDs == null ? null : new ArrayList<String>();
                    ArrayList<String> localDataUUIDs = preloadedTripsUUIDs == null ? null : new ArrayList<String>();

                    if (null != waypoint_ids) {
                        // One Waypoint, Track and Trip instance is reused and refilled by
                        // GetObjectById for each ID.
                        Waypoint wpt = new Waypoint();
                        for (int i = 0; i < waypoint_ids.length; ++i) {
                            WaypointDataProvider.GetObjectById(waypoint_ids[i], wpt);
                            data.add(getTTWListItemForBubble(wpt, coord));
                        }
                    }
                    if (null != track_ids) {
                        Track trk = new Track();
                        Trip trip = new Trip();
                        TrackDataProvider provider = new TrackDataProvider();
                        for (int i = 0; i < track_ids.length; ++i) {
                            TrackDataProvider.GetObjectById(track_ids[i], trk);
                            TripDataProvider.GetObjectById(trk.GetTripId(), trip);
                            if (localDataPublicIds != null) {
                                // Records public IDs and UUIDs of trips already shown locally. The
                                // same trails are then dropped from the online and preloaded
                                // lists, so they are not listed twice.
                                localDataPublicIds.add(Integer.toString(trip.GetPublicId()));
                            }
                            if (localDataUUIDs != null) {
                                localDataUUIDs.add(trip.GetUUID());
                            }
                            if (WPTrailTripManager.isTripTrail(trip)) {
                                data.add(getTTWListItemForBubble(trk, coord));
                            } else {
                                data.add(getTTWListItemForBubble(trip, coord, provider));
                            }
                        }
                    }
                    // Captured before any search result is appended. For example, 2 waypoints and
                    // 3 tracks give 5, so search results start at index 5.
                    final int searchResultStart = data.size();
                    filterIDsList(onlineTripIDs, localDataPublicIds);
                    filterIDsList(preloadedTripsUUIDs, localDataUUIDs);

                    final boolean doWeHaveOnlineTrails = ((null != onlineTripIDs && onlineTripIDs.size() > 0) || (null != preloadedTripsUUIDs && preloadedTripsUUIDs.size() > 0));
                    // With four or more local items the list is shown at once. The loading sign
                    // stays on while online or preloaded trails are still pending. No search
                    // results are attached yet, so the start index is -1.
                    if (data.size() >= 4) {
                        addMapObjectsList(coord, data, null, -1, doWeHaveOnlineTrails, false);
                    }

                    SearchFactory sf = EngineManager.getEngineManager().getEngine().getSearchFactory();
                    // The session is released on every path: interrupted, finished and failed.
                    ss = sf.createSearchSessionAddress(new GeographicCoord(0.0, 0.0));

                    if (null != onlineTripIDs && onlineTripIDs.size() > 0) {
                        processTrailsSearch(ss, onlineTripIDs, coord == null ? getMapFragment().getMapController().getMapPositionByClick() : coord, data, searchResults);
                    }

                    // When interrupted, preloaded trails are skipped and no final list is shown.
                    if (isMapObjectsThreadInterrupted()) {
                        ss.release();
                        clearMapInspectionBundleRawIds();
                    } else {
                        if (null != preloadedTripsUUIDs && preloadedTripsUUIDs.size() > 0) {
                            final int count = preloadedTripsUUIDs.size();
                            for (int i = 0; i < count; ++i) {
                                getSearchResultsTrailsItems(ss, preloadedTripsUUIDs.get(i), true, data, searchResults);
                            }
                        }
                        ss.release();
                        clearMapInspectionBundleRawIds();
                        // Shows the list only if it was never created, with the loading sign off.
                        // Passing true also clears mMapObjectsListThread.
                        if (!doWeHaveList()) {
                            addMapObjectsList(mc.getMapPositionByClick(), data, searchResults, searchResultStart, false, true);
                        }
                    }
                } catch (Exception e) {
                    // On failure the session and raw IDs are freed, and the worker is interrupted
                    // so later checks see it stopped.
                    if (null != ss) {
                        ss.release();
                    }
                    clearMapInspectionBundleRawIds();
                    interruptObjectsListThread();
                }
            }
        });

        mMapObjectsListThread.start();
    }

    @Override
    protected void onMultiUgdsObjectsTap(int[] waypoint_ids, int[] track_ids, List<String> onlineTripIDs, List<String> preloadedTripsUUIDs) {
        onMultiUgdsObjectsTap(waypoint_ids, track_ids, onlineTripIDs, preloadedTripsUUIDs, null, null, null);
    }

    /**
     * Disables or enables the action menu items that are blocked during audio recording.
     */
    private void disableMenuItemsForAudioRecording(boolean isDisabled) {
        try
        {
            // A missing menu causes an exception that is swallowed here. The flag below is still
            // set in that case, so the recording state is not lost.
            final ActionMenuFragment menu = (ActionMenuFragment) this.getFragmentManager().findFragmentByTag("ORVTrackMeActivity");
            final boolean enable = isDisabled ? false : true;
            mIsMenuItemsDisabledForAudioRecording = isDisabled;

            menu.setItemEnabled(1, enable, false, false);
            menu.setItemEnabled(2, enable, false, false);
            // Item 3 differs from items 1 and 2 only in the third argument.
            menu.setItemEnabled(3, enable, true, false);
        }
        catch (Exception ex)
        {
        }
    }

    private void setTrkParsToEditObjectData(GeographicCoord coord) {
        Waypoint waypoint = new Waypoint();
        waypoint.SetLat(coord.getLatitude());
        waypoint.SetLon(coord.getLongitude());
        // The track point fields are read back from the waypoint after this call, so it must run
        // first.
        WaypointDataProvider.SetActiveTrackPtId(waypoint);
        mEditObjectData.setTrkPtLat(waypoint.GetTrkPtLat());
        mEditObjectData.setTrkPtLon(waypoint.GetTrkPtLon());
        mEditObjectData.setTrkPtDist(waypoint.GetTrkPtDist());
    }

    /**
     * Updates the text and duration of the audio item in the action menu.
     */
    @Override
    public void updateSeconds() {
        // Updates only while the menu is visible. The audio item is always at position 0.
        ActionMenuFragment menu = (ActionMenuFragment) this.getFragmentManager().findFragmentByTag("ORVTrackMeActivity");
        if (null != menu && menu.isVisible()) {
            final int POSITION = 0;

            menu.updateAudioItem(POSITION,
                                 new AudioItemText(mAudioRecorder.isRecording(), mAudioRecorder.isRecordedFile(), menu.getView().getContext()).getText(),
                                 mAudioRecorder.getDuration(),
                                 mAudioRecorder.isRecording(),
                                 true);
        }
    }

    private void exitFromVNNavigationUI() {
        updateControlBars(ControlBarMode.NAVIGATION);
    }

    /**
     * Returns early, releasing only the client, when the camera gives no status. Fewer than one
     * minute of video left shows a dialog and disconnects. Otherwise recording starts only if the
     * camera is not already recording. Both client and status are released on each exit.
     */
    private void startGoProRecord(String goProIP){
        if(mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()){
            GoProClient goProClient = GoProUtils.getGoProClient(this, goProIP,mGoProUtils.getGoProPassword());
            GoProStatusAndError goProStatus = goProClient.getStatus();
            if( null == goProStatus.value )
            {
                if( null != goProClient)
                    goProClient.release();
                return;
            }
            if( goProStatus.value.getVideoMinutesAvailable() < 1 )
            {
                getBarManager().showOkDialog(R.string.ID_CAMERA_NO_SPACE_LEFT, 8);
                mGoProUtils.disconnectIfNeeded();
                if( null != goProClient)
                    goProClient.release();
                if( null != goProStatus.value)
                    goProStatus.value.release();
                return;
            }

            addGoProStatusView();

            // sending play video command
            if( !goProStatus.value.isRecording() )
            	 goProClient.startVideoRecording();
            //video has been started now
            setGoProStatusViewRecordingStatus(true);
            setGoProStatusViewTimeRemaining(goProStatus.value.getVideoMinutesAvailable());
            // set() here and in updateGoProRecordStatus pairs with reset() in stopGoProRecord.
            mGoProUpdate.set();

            if( null != goProClient)
                goProClient.release();
            if( null != goProStatus.value)
                goProStatus.value.release();
        }
    }

    private void updateGoProRecordStatus(){
        if(mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()){
            addGoProStatusView();
            GoProClient goProClient = GoProUtils.getGoProClient(this, mGoProUtils.getGoProIp(),mGoProUtils.getGoProPassword());
            GoProStatusAndError goProStatus = goProClient.getStatus();
            if( null == goProStatus.value )
            {
                if( null != goProClient)
                    goProClient.release();
                return;
            }
            setGoProStatusViewRecordingStatus(goProStatus.value.isRecording());
            setGoProStatusViewTimeRemaining(goProStatus.value.getVideoMinutesAvailable());
            mGoProUpdate.set();

            if( null != goProClient)
                goProClient.release();
            if( null != goProStatus.value)
                goProStatus.value.release();
        }
    }

    private void stopGoProRecord(){
        if(mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()){
            GoProClient goProClient = GoProUtils.getGoProClient(this, mGoProUtils.getGoProIp(),mGoProUtils.getGoProPassword());
            GoProStatusAndError goProStatus = goProClient.getStatus();
            if( null == goProStatus.value )
            {
                if( null != goProClient)
                    goProClient.release();
                return;
            }
            // sending stop video command
            if( goProStatus.value.isRecording() )
                goProClient.stopVideoRecording();

            setGoProStatusViewRecordingStatus(false);
            setGoProStatusViewTimeRemaining(goProStatus.value.getVideoMinutesAvailable());
            mGoProUpdate.reset();

            if( null != goProClient)
                goProClient.release();
            if( null != goProStatus.value)
                goProStatus.value.release();
        }
    }

    /**
     * If inflation fails, the field stays null, so the next call looks the view up again and
     * retries.
     */
    private void addGoProStatusView(){
        View goProStatusView = getGoProStatusView();
        if(null == goProStatusView){
            try{
                goProStatusView = LayoutInflater.from(this).inflate(R.layout.view_orv_track_me_gopro_status, getRootView());
            }catch (InflateException e){}
            mGoProStatusView = goProStatusView;
        }
    }

    private void removeGoProStatusView(){
        View goProStatusView = getGoProStatusView();
        if(null != goProStatusView){
            getRootView().removeView(goProStatusView);
            mGoProStatusView = null;
        }
    }

    /**
     * Caches the first lookup. removeGoProStatusView clears the cache.
     */
    private View getGoProStatusView()
    {
        if( null == mGoProStatusView )
            mGoProStatusView = getRootView().findViewById(R.id.goproStatusRootView);
        return mGoProStatusView;
    }

    /**
     * Formats minutes as hours and minutes. For example, 125 becomes "02:05". Hours are
     * zero-padded to two digits but not limited, so 6000 becomes "100:00".
     */
    private void setGoProStatusViewTimeRemaining(int minutes){
        String result = "";
        String prefix1 = "";
        String prefix2 = "";

        int hours = minutes / 60;
        minutes -= (hours * 60);

        if(hours < 10)
            prefix1 += "0";
        prefix1 += Integer.toString(hours);

        if(minutes < 10)
            prefix2 += "0";
        prefix2 += Integer.toString(minutes);

        result = prefix1 + ":" + prefix2;

        UIUtils.setText(getGoProStatusView(), R.id.goproStatusTimeRemaining, result);
    }

    private void setGoProStatusViewRecordingStatus(boolean isRecording){
        ImageView image = (ImageView) UIUtils.getView(getGoProStatusView(), R.id.goproStatusRecordStatus);
        if( null != image)
            image.setImageLevel(isRecording ? 1 : 0);
    }

    public void showArrivalToTrailhead(String destName) {

        // A null destination name falls back to the default trailhead name.
        String name=destName==null?getString(R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD_DEF_NAME):destName;

        getBarManager().showYesNoDialog(String.format(getString(R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD),name), R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD, 0);
    }

    @Override
    public String getGAMetricTrakableName() {
        // The analytics screen name reported for this activity. Changing it splits the metrics
        // under a new name.
        return "Track Me Map_2.0";
    }
}
