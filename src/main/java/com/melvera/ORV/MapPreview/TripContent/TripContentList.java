/*
 * Shows the tracks and waypoints of one trip in a list, lets the user open an entry or, in edit
 * mode, pick entries to delete, and lets the user rename the trip or add entries to it. After the
 * activity is created, populateControls builds the adapter, and StartListRunning posts a
 * ListRunnable on the main looper. That runnable queries the track and waypoint providers, fills
 * mList through populateList and posts itself again. mSelectedItems is shared by the click
 * handler, the adapter, the map highlighting and the delete path. Bottom-bar buttons and dialog
 * results come back through onClick as the ID_TC_* constants. The host activity must be a
 * BaseORVActivity that implements TripContentListClickListener.
 */
package com.melvera.ORV.MapPreview.TripContent;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.TwoColourListView;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripContentList extends ListFragment implements TripData, BaseUserInteractionManager.ORVActivityOnClick, View.OnKeyListener
{   
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView.
	 */
	private static String IS_EDIT_MODE_KEY = "mIsEditMode";
	private static String SELECTED_IDS_KEY = "SELECTED_IDS_KEY";
	
    /**
     * Set in onAttach from the host activity; receives trip display, navigation and
     * selection-change callbacks.
     */
    TripContentListClickListener mClickListener;

    private boolean mbHalfscreen = false;
    /**
     * Comes from the TRIP_ID argument. While it stays undefined, LoadList returns false without
     * querying and setToolBars builds no bottom bar.
     */
    private int mTripId = UNDEFINED_TRIP_ID_VAL;
    private String mTripName;
    private Handler mHandler;

    private final int READ_COUNT = 30;
    /**
     * Provider sizes from the latest query: -1 before the first load and 0 when the query failed.
     * The click handler uses their sum as an upper bound for an item index.
     */
    private int mTrackListSize = -1;
    private int mWaypointListSize = -1;

    /**
     * Position of the last item read from each provider, with -1 meaning none. populateList also
     * uses the other list's value to offset combined item indices.
     */
    private int mLastLoadedTrackItemIndex = -1;
    private int mLastLoadedWaypointItemIndex = -1;

    /**
     * Created together in StartListRunning and cleared together in StopListRunning.
     */
    private Runnable mUpdateList;
    private TwoColourListView mListView = null;
    private int mSelectedIndex = -1;
    private String mSortParameter = "date";

    /**
     * Holds both item types. It is cleared on every reloading pass of ListRunnable and handed to
     * the adapter through changeList.
     */
    private final List<TripContentItemInfo> mList = new ArrayList<TripContentItemInfo>();
    
    /**
     * Each provider keeps the result of its last QueryObjects call, and GetObject reads from it by
     * position.
     */
    public TrackDataProvider mTrackProvider = new TrackDataProvider();
    public WaypointDataProvider mWaypointProvider = new WaypointDataProvider();
    public BaseORVActivity mActivity;

    private boolean mIsEditMode = false;
    /**
     * Handed to the adapter in populateControls and only changed in place afterwards, so the
     * adapter and this class work on the same list object.
     */
    private List<TripContentItemInfo> mSelectedItems = new ArrayList<TripContentItemInfo>();
    private boolean mIsAnySelected = false;

    private static final int UNDEFINED_TRIP_ID_VAL = -1;
    private String mBackButtonText = "";
    private TripContenListAdapter mListAdapter;
    private JournalActivity.SwitchState mTCCallerState;
    /**
     * Ids restored from saved state. populateList removes each id it matches, so every saved id
     * re-selects at most one item. The field stays null when nothing was saved.
     */
    private ArrayList<Integer> mSelectedItemsIds;

    /**
     * Static, so it is shared by every instance: a bitmap cache keyed by waypoint mnemonic, filled
     * once per mnemonic.
     */
    private static Map<Integer, Bitmap> mWaypointBitmaps = new HashMap<Integer, Bitmap>();  
    
    /**
     * Reload period while a list is still incomplete; it is doubled to 20 s once both lists are
     * complete.
     */
    private static final long LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MILLISEC = 10000;
    
    public static final String TRIP_ID = "trip_id";
    public static final String TRIP_NAME = "trip_name";
    public static final String HALF_SCREEN = "HALF";
	public static final int SPECIAL_ID = -1;
	/**
	 * Items whose index equals this value are ignored when clicked.
	 */
	public static final int SPECIAL_INDEX = -2;
	public static final String BACK_BUTTON_TEXT = "mBackButtonText";

	/**
	 * Action ids that the bar buttons send to onClick.
	 */
	public static final int ID_TC_DELETE_CONFIRMATION = 75;
    public static final int ID_TC_CANCEL_FROM_DELETE = 80;
    public static final int ID_TC_EDIT_TRIP = 77;
    public static final int ID_TC_EDIT_TRIP_CANCEL = 78;
    public static final int ID_TC_ADD_ENTRIES = 79;
	public static final int ID_TC_DELETE = 90;
	public static final int ID_TC_RENAME = 100;

	public static final String TAG = TripContentList.class.getName();
    

    /**
     * Registers every selected item's id with the given mnemonic type on the map controller, then
     * redraws the map. Any exception is swallowed, including the cast failure when the host is not
     * a BaseORVMapActivity, and in that case nothing is highlighted.
     */
    private void highlightSelectedWaypoints(final int mnemonicType)
    {
        try
        {
            if (mSelectedItems.size() > 0)
            {
                BaseORVMapActivity activity = (BaseORVMapActivity)mActivity;
                MapController mc = activity.getMapFragment().getMapController();
                int count = mSelectedItems.size();
                for (int i = 0; i < count; i++)
                {
                    mc.addUgdsPointUserData(mSelectedItems.get(i).getID(), mnemonicType);
                }
                mc.forceRedraw();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The bars are rebuilt on each start. If the trip is not found, the rect passed to showTrip is
     * the freshly constructed one and GetTripBoundingBox leaves it unchanged.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        setToolBars();
        GeographicRect rect = new GeographicRect();
        GetTripBoundingBox(rect);
        mClickListener.showTrip(mTripId, rect);
    }

    /**
     * This needs an attached activity for its main looper; when the fragment is detached, nothing
     * starts. The new ListRunnable begins with both completion flags false, so its first run loads
     * both lists.
     */
    private void StartListRunning()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            mLastLoadedTrackItemIndex = -1;
            mLastLoadedWaypointItemIndex = -1;
            mUpdateList = new ListRunnable();
            mHandler = new Handler(activity.getMainLooper());
            mHandler.post(mUpdateList);
        }
    }

    /**
     * Removes any pending run and drops the handler and runnable so that StartListRunning can
     * create fresh ones.
     */
    private void StopListRunning()
    {
        if (mHandler != null)
        {
            mHandler.removeCallbacks(mUpdateList);
            mUpdateList = null;
            mHandler = null;
        }
    }

    // Ensure that activity implements TripContentListClickListener
    @Override
    public void onAttach(Activity activity) {
        // Both casts must succeed. A failure in either is rethrown as ClassCastException with the
        // activity's description.
        super.onAttach(activity);
        try {
            mClickListener = (TripContentListClickListener) activity;
            mActivity = (BaseORVActivity)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ClickListener");
        }
    }

    public int getTripId()
    {
        return mTripId;
    }

    /**
     * For example, GetQuery("tracks", "date", 5) returns "search(tracks), sort_by(date),
     * parent_trip(5)".
     */
    public static String GetQuery(String dataType, String sortType, int tripID)
    {
        String query = "search(" + dataType + ")"
                + ", " + "sort_by(" +  sortType + ")"
                + ", " + "parent_trip(" +  String.valueOf(tripID) + ")";
        return query;
    }

    /**
     * Runs the query on the provider matching the type and returns its success. It returns false
     * without querying for an undefined trip or for any other type.
     */
    private boolean LoadList(TripContentItemInfo.Type listType, String sortParameter, int tripID)
    {
        boolean success = false;

        if (tripID != UNDEFINED_TRIP_ID_VAL)
        {
            switch (listType)
            {
                case TRACK:
                    String query = GetQuery("tracks", sortParameter, tripID);
                    success = mTrackProvider.QueryObjects(query);
                    break;
                case WAYPOINT:
                    query = GetQuery("waypoints", sortParameter, tripID);
                    success = mWaypointProvider.QueryObjects(query);
                    break;
            }
        }

        return success;
    }

    /**
     * Reads the size of the provider's last query result; for any other type it returns 0.
     */
    private int GetListSize(TripContentItemInfo.Type listType)
    {
        int listSize = 0;

        switch(listType)
        {
            case TRACK:
                listSize = mTrackProvider.Size();
                break;
            case WAYPOINT:
                listSize = mWaypointProvider.Size();
                break;
        }

        return listSize;
    }

    void LoadIcons()
    {
    }

    /**
     * Appends every not-yet-read item of one type to mList, ignoring inCount, and pushes the list
     * to the adapter. It returns true when the list size is 0, when at least one item was added,
     * or when every waypoint was skipped. It returns false when nothing remained or the size is
     * still -1. ListRunnable stores this result as its completion flag.
     */
    public boolean populateList(int inCount, TripContentItemInfo.Type inListType)
    {
        boolean isAnyAdded = false;
        int countAdd;
        String itemName;
        int id;
        int iconId;
        int itemIndex;
        LoadIcons();

        switch (inListType)
        {
            case TRACK:
            		// An empty result counts as complete even though nothing is added.
            		if(mTrackListSize == 0) {
            			isAnyAdded = true;
            		} else if (mTrackListSize > 0 && mLastLoadedTrackItemIndex < mTrackListSize - 1)
            		{
            			countAdd = 0;
            			Track track = new Track();
            			while (mLastLoadedTrackItemIndex < mTrackListSize - 1)
            			{
            				mLastLoadedTrackItemIndex++;
            				// The index is advanced before the read, so a later call does not
            				// retry a position whose read failed.
            				if (!mTrackProvider.GetObject(mLastLoadedTrackItemIndex, track)) break;
            				countAdd++;
            				isAnyAdded = true;
            			
            				// Combined index: if waypoints have been read, the track is placed
            				// after them. For example, with the waypoint index at 2, track 0 gets
            				// index 2 + 1 + 0 = 3.
            				if (mLastLoadedWaypointItemIndex < 0) itemIndex = mLastLoadedTrackItemIndex;
            				else itemIndex = mLastLoadedWaypointItemIndex + 1 + mLastLoadedTrackItemIndex;

            				itemName = track.GetName();
            				id = track.GetID();
            				iconId = UIUtils.getMnemonicForTrack(track);
            				TripContentItemInfo listItem = new TripContentItemInfo(itemIndex, itemName, TripContentItemInfo.Type.TRACK, id, iconId, DateTimeUtils.convertDateTimeToLocal(track.GetDateTime()));
            				mList.add(listItem);
            				try
            				{
            					// Re-selects an item whose id was saved before recreation. When
            					// mSelectedItemsIds is null the call throws, and the empty catch
            					// skips the restore.
            					if (mSelectedItemsIds.remove(Integer.valueOf(id)))
            					{
            						mSelectedItems.add(listItem);
            						if (!mIsAnySelected)
            						{
            							mIsAnySelected = true;
            							// The listener is told only on the first restored
            							// selection, with no added waypoint (-1).
            							mClickListener.selectionChanged(mIsAnySelected, false, -1);
            						}
            					}
            				}
            				catch (Exception e) { }
            			}
            			mListAdapter.changeList(mList);
            		}
                break;

            case WAYPOINT:
            		if(mWaypointListSize == 0) {
            			isAnyAdded = true;
            		} else if (mWaypointListSize > 0 && mLastLoadedWaypointItemIndex < mWaypointListSize - 1)
            		{
            			countAdd = 0;
            			Waypoint waypoint = new Waypoint();
            			int skippedWaypointsNumber = 0;
            			while (mLastLoadedWaypointItemIndex < mWaypointListSize - 1)
            			{
            				mLastLoadedWaypointItemIndex++;
            				if (!mWaypointProvider.GetObject(mLastLoadedWaypointItemIndex, waypoint)) {
            					break;
            				}
            				// Waypoints with track-point coordinates are left out of the list, but
            				// they still advance the read index, so the indices of listed
            				// waypoints can have gaps.
            				if ( IsAttachedToTrail(waypoint) == true ) {
            					skippedWaypointsNumber++;
            					continue;
            				}
            				
            				countAdd++;
            				isAnyAdded = true;

            				// Same offset rule as for tracks: with 3 tracks read (track index 2),
            				// waypoint 0 gets 2 + 1 + 0 = 3.
            				if (mLastLoadedTrackItemIndex < 0) itemIndex = mLastLoadedWaypointItemIndex;
            				else itemIndex = mLastLoadedTrackItemIndex + 1 + mLastLoadedWaypointItemIndex;

            				itemName = waypoint.GetName();
            				id = waypoint.GetID();
            				iconId = waypoint.GetMnemonic();
            				if (!mWaypointBitmaps.containsKey(iconId))
            					mWaypointBitmaps.put(iconId, UIUtils.getWPBitmap(waypoint));
            				TripContentItemInfo listItem = new TripContentItemInfo(itemIndex, itemName, TripContentItemInfo.Type.WAYPOINT, id, iconId, DateTimeUtils.convertDateTimeToLocal(waypoint.GetDateTime()));
            				mList.add(listItem);
            				try
            				{
            					if (mSelectedItemsIds.remove(Integer.valueOf(id)))
            					{
            						mSelectedItems.add(listItem);
            						if (!mIsAnySelected)
            						{
            							mIsAnySelected = true;
            							mClickListener.selectionChanged(mIsAnySelected, false, -1);
            						}
            					}
            				}
            				catch (Exception e) { }
            			}
            			// When every waypoint was skipped, nothing was added, but the list still
            			// counts as complete.
            			if ( skippedWaypointsNumber == mWaypointListSize )
            				isAnyAdded = true;
            			// Only the waypoint path sorts, so the combined list ends up ordered by
            			// TripContentItemInfo.DateComparator after waypoints load.
            			Collections.sort( mList, new TripContentItemInfo.DateComparator());
            			mListAdapter.changeList(mList);
            		}
                break;
        }

        return isAnyAdded;
    }

    /**
     * True when either track-point coordinate is more than 0.001 from zero in absolute value. For
     * example, lat 0.0005 with lon 0 gives false, while lat 47.1 gives true.
     */
    private boolean IsAttachedToTrail( Waypoint wp )
    {
    	if ( Math.abs( wp.GetTrkPtLat() ) > 0.001 || Math.abs( wp.GetTrkPtLon() ) > 0.001 )
    		return true;
    	return false;
    }

    /**
     * Reload loop for the list. Once both flags are true, each run only reschedules itself 20 s
     * later without reloading. Otherwise it clears mList, reloads tracks then waypoints, and
     * reschedules after 10 s. The flags belong to this instance, so completelyListUpdate gets a
     * fresh reload by creating a new one.
     */
    public class ListRunnable implements Runnable
    {

        private boolean mIsTrackListComplete = false;
        private boolean mIsWaypointListComplete = false;

        @Override
        public void run() {
            if (mIsTrackListComplete && mIsWaypointListComplete)
            {
                if (mHandler != null)
                {
                    mHandler.postDelayed(mUpdateList, LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MILLISEC * 2);
                }
            }
            else
            {
                mList.clear();
                // Both flags are reset here, so the two checks below always load.
                mIsTrackListComplete = false;
                mIsWaypointListComplete = false;
                if (!mIsTrackListComplete)
                {
                    mLastLoadedTrackItemIndex = -1;
                    // A failed query returns before anything is rescheduled and before the
                    // edit-mode highlight, so the loop stops until StartListRunning is called
                    // again.
                    if (!LoadList(TripContentItemInfo.Type.TRACK, mSortParameter, mTripId)) { mTrackListSize = 0; return;}
                    mTrackListSize = GetListSize(TripContentItemInfo.Type.TRACK);
                    mIsTrackListComplete = populateList(READ_COUNT, TripContentItemInfo.Type.TRACK);
                }
                if (!mIsWaypointListComplete)
                {
                    mLastLoadedWaypointItemIndex = -1;
                    if (!LoadList(TripContentItemInfo.Type.WAYPOINT, mSortParameter, mTripId)) { mWaypointListSize = 0; return;}
                    mWaypointListSize = GetListSize(TripContentItemInfo.Type.WAYPOINT);
                    mIsWaypointListComplete = populateList(READ_COUNT, TripContentItemInfo.Type.WAYPOINT);
                }
                mHandler.postDelayed(mUpdateList, LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MILLISEC);
            }
            // While in edit mode, the selection is re-highlighted on the map after each pass, with
            // mnemonic type 2.
            if (mIsEditMode)
            {
                highlightSelectedWaypoints(2);
            }
        }
    }

    private AdapterView.OnItemClickListener mListViewListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inID)
        {

            // The row position is shifted by the header count to reach the adapter item.
            // mSelectedIndex then takes the item's combined index, not its row.
            mSelectedIndex = mListAdapter.getItem(inPosition - getListView().getHeaderViewsCount()).getIndex();

            TripContentItemInfo item = mListAdapter.getItem(inPosition - getListView().getHeaderViewsCount());

            int id = item.getID();
            String itemName = item.getName();
            if (mSelectedIndex == SPECIAL_INDEX)
            {
            }
            else if (mSelectedIndex >= 0)
            {
                // In edit mode, a click toggles the row's checkbox and the selection instead of
                // navigating.
                if (mIsEditMode)
                {
                    CheckBox checkBx = (CheckBox)inView.findViewById(R.id.orvTripContentItemCheckBox);
                    if (checkBx != null)
                    {
                    	boolean isCheckAction = !checkBx.isChecked();
                        checkBx.setChecked(isCheckAction);
                        TripContentItemInfo.Type type = item.getType();
                        // Only waypoints report their id to selectionChanged; tracks report -1.
                        int itemId = (type == TripContentItemInfo.Type.WAYPOINT) ? id : -1;
                        if (isCheckAction)
                        {
                            mSelectedItems.add(item);
                            if (!mIsAnySelected)
                            {
                                mIsAnySelected = true;
                            }
                            // isAddWP is true only for a check, not for an uncheck.
                            mClickListener.selectionChanged(mIsAnySelected, true, itemId);
                        }
                        else
                        {
                            mSelectedItems.remove(item);
                            if (mSelectedItems.size() == 0)
                            {
                                mIsAnySelected = false;
                            }
                            mClickListener.selectionChanged(mIsAnySelected, false, itemId);
                        }
                    }
                }
                else
                {
                    try
                    {

                        // Navigation happens only for indices below the combined list size. Any
                        // exception from the listener is swallowed.
                        if (mSelectedIndex < (mTrackListSize + mWaypointListSize))
                        {
                            TripContentItemInfo.Type itemType = item.getType();
                            switch (itemType)
                            {
                                case TRACK:
                                    mClickListener.onTrailSelected(id, mTripName);
                                    break;

                                case WAYPOINT:
                                    // The third argument tells the listener whether this list was
                                    // opened from the log state.
                                    boolean isFromLogState = ( mTCCallerState == JournalActivity.SwitchState.LOG_STATE ? true : false);
                                    mClickListener.onWaypointSelected(id, mTripName,isFromLogState,false);
                                    break;
                            }
                        }
                    }
                    catch (Exception ex) {}
                }
            }

        }
    };

    private void populateControls()
    {
        mListView = (TwoColourListView)getListView();

        // Maps the adapter's fields to view ids inside the orv_trip_content_item row layout.
        Map<TripFieldName, Integer> fieldMap = new HashMap<TripFieldName, Integer>();
        fieldMap.put(TripFieldName.FIELD_TITLE, R.id.track_or_waypoint_name);
        fieldMap.put(TripFieldName.FIELD_TYPE, R.id.track_or_waypoint_icon);
        fieldMap.put(TripFieldName.FIELD_NEXT, R.id.next_icon);
        fieldMap.put(TripFieldName.FIELD_CHECKBOX, R.id.orvTripContentItemCheckBoxContainer);
        mListAdapter = new TripContenListAdapter(getActivity(), R.layout.orv_trip_content_item, fieldMap);
        mListAdapter.setEditMode(mIsEditMode);
        mListAdapter.setSelectedItemsListRef(mSelectedItems);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if ( listView.getLastVisiblePosition() >= listView.getCount() - 1) {
                        // When scrolling stops at the last row, more tracks are read first.
                        // Because of the short-circuit, waypoints are read only when no track was
                        // added.
                        if (populateList(READ_COUNT, TripContentItemInfo.Type.TRACK) || populateList(READ_COUNT, TripContentItemInfo.Type.WAYPOINT))
                    	{
                    		mListAdapter.notifyDataSetChanged();
                    	}
                    }
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
            }
        });

        mListView.setOnItemClickListener(mListViewListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The Journal theme is applied to the host activity before the layout is inflated.
        getActivity().setTheme(R.style.Theme_ORV_Journal);

        Bundle args = getArguments();

        if(args != null) {
            // The default of -1 matches UNDEFINED_TRIP_ID_VAL, so a missing id leaves the trip
            // undefined.
            mTripId = args.getInt(TRIP_ID, -1);
            mTripName = args.getString(TRIP_NAME);
            mbHalfscreen = args.getBoolean(HALF_SCREEN);
            mTCCallerState = (JournalActivity.SwitchState) args.getSerializable("SwitchState");
            mBackButtonText = args.getString(BACK_BUTTON_TEXT);
        }

        View viewHierarchy = null;
        if(!mbHalfscreen) {
            viewHierarchy = inflater.inflate(R.layout.orv_journal_log_list, container, false);
        } else {
            viewHierarchy = inflater.inflate(R.layout.orv_journal_log_list_halfscreen, container, false);
        }
        UIUtils.connectCustomScrolBar(viewHierarchy, android.R.id.list);
        // On first creation savedInstanceState is null and the call throws. The catch keeps edit
        // mode false and mSelectedItemsIds null.
        try
        {
            mIsEditMode = savedInstanceState.getBoolean(IS_EDIT_MODE_KEY, false);
            mSelectedItemsIds = savedInstanceState.getIntegerArrayList(SELECTED_IDS_KEY);
        }
        catch (Exception ex) { }

        // Lets onKey see back-key events from the root view.
        viewHierarchy.setOnKeyListener(this);
        return viewHierarchy;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before the loop starts, because populateList calls
        // mListAdapter.changeList.
        populateControls();

        StartListRunning();
    }

    @Override
    public void onDestroy()
    {
        // Stops the reload loop so that no posted run executes after the fragment is destroyed.
        StopListRunning();
        super.onDestroy();
    }

    /**
     * Copies the trip's four bounds into the caller's rect. If the trip id is not found, it
     * returns false and leaves outRect untouched.
     */
    @Override
    public boolean GetTripBoundingBox(GeographicRect outRect)
    {
        boolean result = false;
        Trip trip = new Trip();
        if (TripDataProvider.GetObjectById(mTripId, trip))
        {
            GeographicRect rect = trip.GetBoundingBox();
            outRect.setLatMax(rect.getLatMax());
            outRect.setLongMax(rect.getLongMax());
            outRect.setLatMin(rect.getLatMin());
            outRect.setLongMin(rect.getLongMin());

            result = true;
        }

        return result;
    }

    @Override
    public String GetTripName() {
        return mTripName;
    }
    
    /**
     * Entering edit mode clears the selection. Leaving it re-highlights the selected items with
     * mnemonic type 1 and keeps them selected, which deleteTripEntries relies on. changeList with
     * the current list refreshes the rows' edit-mode look. If anything throws, for example before
     * the adapter exists, mIsEditMode is not updated here.
     */
    public void setEditMode(boolean isEditMode)
    {
        try
        {
            if (isEditMode)
            {
                mSelectedItems.clear();
            }
            else
            {
                highlightSelectedWaypoints(1);
            }
            mListAdapter.setEditMode(isEditMode);
            mListAdapter.changeList(mListAdapter.getList());
            mIsEditMode = isEditMode;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Each selected item is looked up by id and deleted through its provider. It is removed from
     * the adapter's list whether or not the lookup succeeded. The trip's parameters are then
     * recalculated through WPTrailTripManager, and the trimmed list is pushed to the adapter.
     * mSelectedItems itself is left unchanged.
     */
    public void deleteSelectedTrackEntries()
    {
        TrackDataProvider trackDataProvider = new TrackDataProvider();
        Track track = new Track();
        WaypointDataProvider waypointDataProvider = new WaypointDataProvider();
        Waypoint waypoint = new Waypoint();

        if ((trackDataProvider != null) && (track != null) && (waypointDataProvider != null) && (waypoint != null))
        {
            int count = mSelectedItems.size();
            TripContentItemInfo.Type itemType = TripContentItemInfo.Type.UNDEFINED;
            TripContentItemInfo item = null;

            ArrayList<TripContentItemInfo> listData = mListAdapter.getList();

            for (int i = 0; i < count; i++)
            {
                item = mSelectedItems.get(i);

                itemType = item.getType();
                if (TripContentItemInfo.Type.WAYPOINT == itemType)
                {
                    if (WaypointDataProvider.GetObjectById(item.getID(), waypoint))
                    {
                        waypointDataProvider.DeleteObject(waypoint);
                    }
                }
                else if (TripContentItemInfo.Type.TRACK == itemType)
                {
                    if (TrackDataProvider.GetObjectById(item.getID(), track))
                    {
                        trackDataProvider.DeleteObject(track);
                    }
                }
                listData.remove(item);
            }
            Trip trip = new Trip();
            if (TripDataProvider.GetObjectById(mTripId, trip))
            {
            	WPTrailTripManager.updateTripParameters( trip );
            }
            mListAdapter.changeList(listData);
        }
    }

    /**
     * Restarting resets the read indices and builds a new runnable with cleared flags, so both
     * lists are fully reloaded on the next run.
     */
    public void completelyListUpdate()
    {
        StopListRunning();
        StartListRunning();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(IS_EDIT_MODE_KEY, mIsEditMode);

        // Only ids are saved, because items are rebuilt when the lists load. The key is omitted
        // when nothing is selected, so the restore then reads null.
        int count = mSelectedItems.size();
        if (count > 0)
        {
            ArrayList<Integer> selectedItemsIds = new ArrayList<Integer>();
            for (int i = 0; i < count; i++)
            {
                selectedItemsIds.add(mSelectedItems.get(i).getID());
            }

            outState.putIntegerArrayList(SELECTED_IDS_KEY, selectedItemsIds);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(int inId, int prevMenuID)
    {
        switch (inId)
        {
            case ID_TC_EDIT_TRIP:
            	
            	setTripEditMode(true);
            	break;
            	
            case ID_TC_EDIT_TRIP_CANCEL:
            	
            	setTripEditMode(false);
                break;
                
            case ID_TC_ADD_ENTRIES:
            	
            	addEntriesToTrip();
                break;
                
            case ID_TC_DELETE_CONFIRMATION:
            	
                mActivity.getBarManager().showOkCancelDialog(R.string.ID_DELETE_SELECTED_ENTRIES, 0);
                break;
                
                
            case ID_TC_RENAME:
            	
                startTripRenameFlow();
            	break;
            	
            	
            // OK pressed in the dialog bar
            case BaseUserInteractionManager.ID_OK_BUTTON_ID:
            	
            	// OK is acted on only when prevMenuID is R.string.ID_DELETE_SELECTED_ENTRIES, the
            	// same resource that the delete confirmation passes to showOkCancelDialog.
            	switch(prevMenuID)
            	{
            		case R.string.ID_DELETE_SELECTED_ENTRIES:
            			
            			deleteTripEntries();
            			break;
            			
            	}
        }
    }

	/**
	 * Opens the name editor with the current trip name and a verifier that rejects empty input.
	 * The result returns to the host activity under REQUEST_CODE_RENAME_TRIP. Leaving edit mode
	 * here goes through setEditMode only, so the bars are not rebuilt.
	 */
	private void startTripRenameFlow()
	{
        final Intent intent = new Intent( getActivity(), EditNameActivity.class );
        intent.putExtra( getString( R.string.ID_NAME ), mTripName);
        intent.putExtra( getString( R.string.ID_KEY_EDIT_TITLE ), getString( R.string.ID_RENAME_TRIP_TITLE ) );
        intent.putExtra( getString( R.string.ID_KEY_HINT ), getString( R.string.ID_RENAME_TRIP_HINT ) );
        intent.putExtra( "INPUT_VERIFIER", new NoEmptyVerifierImplementation() );
        mActivity.startActivityForResult( intent, OdUtils.REQUEST_CODE_RENAME_TRIP );
        setEditMode(false);
	}

	/**
	 * Opens JournalActivity in log state and add-entries mode for this trip, with back enabled.
	 * The result comes back under REQUEST_CODE_ADD_ENTRIES_TO_TRIP.
	 */
	private void addEntriesToTrip()
	{
		Intent intent = new Intent(getActivity(), JournalActivity.class);
		Bundle bundle = new Bundle();

		bundle.putSerializable("SwitchState", JournalActivity.SwitchState.LOG_STATE);
		bundle.putBoolean("BackActive", true);
		bundle.putSerializable("OperationMode", JournalActivity.OperationMode.ADD_ENTRIES_TO_TRIP_MODE);
		bundle.putInt("TripId", mTripId);
		intent.putExtras(bundle);
		FlowHandler.startActivityForResultOnClick(getActivity(), intent, OdUtils.REQUEST_CODE_ADD_ENTRIES_TO_TRIP);
	}

	@Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Reacts only to the release of the back key. Returning false leaves the event unconsumed
        // for other handlers.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            mClickListener.onBackPressedTripList();
        }
        return false;
    }

    public interface TripContentListClickListener 
    {
        public void onTripChanged(int tripId);

        public void showTrip(int id, GeographicRect geographicRect);

        public void onRouteSelected(int index, String name);

        public void onTrailSelected(int index, String name);

        public void onWaypointSelected(int index, String name, boolean isSearchByCurrent,
                boolean isFromWishList);

        public void onBackPressedTripList();

        /**
         * isAddWP is true when a click checked an item. wpId is the waypoint id, or -1 for tracks
         * and restored selections.
         */
        public void selectionChanged(boolean isAnySelected, boolean isAddWP, int wpId);
    }

	public void updateTripName( String tripName )
	{
		mTripName = tripName;
		// Storing the name in the arguments means a recreated fragment reads the new name in
		// onCreateView.
		this.getArguments().putString( TRIP_NAME, tripName );
		mActivity.getBarManager().getTopBar().setTitle(tripName);
	}

	/**
	 * Rebuilds the top bar on every call, with a long-click on the title that starts renaming. The
	 * bottom bar and back text are set only for a defined trip: the edit bar in edit mode, the
	 * view bar otherwise.
	 */
	public void setToolBars() {
        
    	mActivity.setTitle( mTripName );
    	
        mActivity.getBarManager().createStandardTopBar(true);
        mActivity.getBarManager().getTopBar().setTitle(mTripName);
        
        // Long click on the title starts renaming the trip
        mActivity.getBarManager().getTopBar().setTitleOnLongClickListener(
                new View.OnLongClickListener() {

            public boolean onLongClick (View v) {

            	startTripRenameFlow();
                return true;
            }

        });
     
        
        if (mTripId != UNDEFINED_TRIP_ID_VAL)
        {
            if (mIsEditMode)
            {
            	setTripEditBottomBar();            	
            	
                // Inside this branch the argument is always false, so the back button is disabled
                // while editing.
                mActivity.getBarManager().getTopBar().setBackButtonEnabled(!mIsEditMode);
            	
            }
            else
            {
            	setTripViewBottomBar();
            }

	               // A non-empty BACK_BUTTON_TEXT argument wins. Otherwise the text depends on
	               // whether the caller was the wish list or the log.
	               if ( (mBackButtonText != null) && (!mBackButtonText.isEmpty()) )
	                   mActivity.getBarManager().getTopBar().setBackText(mBackButtonText);
	               else 
	            	   {
				               int stringId = 0;
				               if (mTCCallerState == JournalActivity.SwitchState.WISH_LIST_STATE)
				               {
				                   stringId = R.string.ID_WISH_LIST;
				               }
				               else
				               {
				                   stringId = R.string.ID_LOG;
				               }
				               String emptyString = getString(stringId);
				               mActivity.getBarManager().getTopBar().setBackText(emptyString);
	            	   }
        }
	}
    
    private void setTripViewBottomBar()
    {
        mActivity.getBarManager().createBottomBar(R.layout.view_controlbar_bottom_trip);
        
        View button = mActivity.getBarManager().getBottomBar().findViewById(R.id.bottom_bar_trip_edit_btn);
        // The edit button sends ID_TC_EDIT_TRIP to onClick. It is hidden when the caller is the
        // wish list.
        button.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner( 0, ID_TC_EDIT_TRIP, TripContentList.this));
        if (mTCCallerState == JournalActivity.SwitchState.WISH_LIST_STATE)
            button.setVisibility(View.GONE);
    }

	private void setTripEditBottomBar()
	{
		mActivity.getBarManager().createBottomBar(R.layout.view_controlbar_bottom_trip_edit);
	
		ControlBar ctrlBar = mActivity.getBarManager().getBottomBar();
	    // Each edit-bar button sends its ID_TC_* action to onClick.
	    mActivity.setORVOnClickListener(ctrlBar, R.id.btnEditTrailJournalCancel, ID_TC_EDIT_TRIP_CANCEL, TripContentList.this);
	    mActivity.setORVOnClickListener(ctrlBar, R.id.btnEditTrailJournalAdd, ID_TC_ADD_ENTRIES, TripContentList.this);                
	    mActivity.setORVOnClickListener(ctrlBar, R.id.bottom_bar_trip_journal_edit_delete_btn, ID_TC_DELETE_CONFIRMATION, TripContentList.this);
	    mActivity.setORVOnClickListener(ctrlBar, R.id.btnEditTrailJournalRename, ID_TC_RENAME, TripContentList.this);

        final View deleteButton = mActivity.findViewById(R.id.bottom_bar_trip_journal_edit_delete_btn);            
        if (deleteButton != null)
        {
            // The delete button starts disabled when the edit bar is built.
            deleteButton.setEnabled(false);
        }
	}
	
	/**
	 * Order matters here. Edit mode is left before deleting, but setEditMode(false) keeps
	 * mSelectedItems, so the deletion still sees the selection. The listener shows the trip with a
	 * null rect before the deletion and gets onTripChanged after it.
	 */
	private void deleteTripEntries()
	{
		mActivity.getBarManager().setDialogBarVisibility(false);
		setTripEditMode(false);
		mClickListener.showTrip(mTripId, null);
		deleteSelectedTrackEntries();
		mClickListener.onTripChanged(mTripId);
	}
	
	private void setTripEditMode(boolean isEditMode)
	{
    	// The field is set before setEditMode, so setToolBars sees the new mode even if
    	// setEditMode throws before its own assignment.
    	mIsEditMode = isEditMode;
    	setEditMode(isEditMode);
    	setToolBars();
	}
    
	/////////////////////////////////////////////////////
	// inner classes
	/////////////////////////////////////////////////////
    private static final class NoEmptyVerifierImplementation implements EditNameActivity.InputVerifier, Parcelable
    {
        /**
         * Accepts any input of at least one character, including whitespace such as "  ". Null
         * input throws inside the try and is rejected.
         */
        @Override
        public boolean verifyInput(String input, EditNameActivity activity, boolean checkPasswordFormat)
        {
            try
            {
                if (input.length() >= 1)
                    return true;
            }
            catch (Exception ex)
            {
            }
            return false;
        }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel out, int flags){}

        /**
         * The verifier has no state, so writeToParcel writes nothing and the creator builds a
         * fresh instance from any parcel.
         */
        public static final Parcelable.Creator<NoEmptyVerifierImplementation> CREATOR = new Parcelable.Creator<NoEmptyVerifierImplementation>()
                                                                                        {
                                                                                            public NoEmptyVerifierImplementation createFromParcel(Parcel in)
                                                                                            {
                                                                                                return new NoEmptyVerifierImplementation(in);
                                                                                            }

                                                                                            public NoEmptyVerifierImplementation[] newArray(int size)
                                                                                            {
                                                                                                return new NoEmptyVerifierImplementation[size];
                                                                                            }
                                                                                        };

        private NoEmptyVerifierImplementation(Parcel in) { }

        public NoEmptyVerifierImplementation() { }
    }
    
}
