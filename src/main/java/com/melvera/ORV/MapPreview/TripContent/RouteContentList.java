/*
 * Shows one trip's trails and waypoints as a list, sets up the top and bottom bars for the trip,
 * and starts route guidance toward the trip's start or end. onAttach casts the host activity to
 * the click listener and to BaseORVActivity. onCreateView reads the trip id, name and caller state
 * from the arguments. onActivityCreated builds the adapter and posts ListRunnable on the main
 * looper. The runnable reloads the trip and rebuilds mList through populateList. onStart sets the
 * bars and hands the trip's bounding box to the listener. Row clicks go to the listener, and the
 * follow buttons lead to createRoute, either directly or after a yes/no dialog.
 */
package com.melvera.ORV.MapPreview.TripContent;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.TwoColourListView;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RouteContentList extends ListFragment implements TripData , BaseUserInteractionManager.ORVActivityOnClick, View.OnKeyListener
{
    /**
     * Delay between reloads while the list is not yet complete; once it is complete the runnable
     * reposts at twice this value.
     */
    private static final long LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MILLISEC = 10000;
    public static final String TRIP_ID = "trip_id";
    public static final String TRIP_NAME = "trip_name";
    public static final int KEY_PRODUCT_PURCHASE = 101;
    public static final int SPECIAL_ID = -1;
    public static final int SPECIAL_INDEX = -2;
    private static final int ID_START_TO_END = 10;
    private static final int ID_END_TO_START = 20;
    private static final int UNDEFINED_TRIP_ID_VAL = -1;
    public static final String TAG = RouteContentList.class.getName();
	/**
	 * Waypoints whose mnemonic equals this value are read but never added to the list.
	 */
	private int ID_USER_CLICK = 0x136;
	/**
	 * Direction chosen by the last follow button; createRoute reads it, including after the yes/no
	 * dialog answer arrives.
	 */
	private boolean mStartToEnd = false;
	double m_dTotalLength = 0;
	/**
	 * True while the start/end follow bar is shown; it is saved in onSaveInstanceState so
	 * setToolBars can restore the same bar.
	 */
	boolean m_bIsStartToEndScreen = false;
	Trip m_trip = null;
    /**
     * Read from the trip only while it is still 0.0, so later reloads reuse the first value.
     */
    double m_trip_distance = 0.0;
    private String mTripName;
    private JournalActivity.SwitchState mTCCallerState;
    private int mTripId = UNDEFINED_TRIP_ID_VAL;
    private final int READ_COUNT = 30;
	/**
	 * Cursor into the trip's item list; -1 means the header row has not been added yet, and after
	 * the header it is one ahead of the trip position last read.
	 */
	private int mLastLoadedItemIndex = -1;
	private TwoColourListView mListView = null;
    private RouteContenListAdapter mListAdapter;
    private int mSelectedIndex = -1;
    private final ArrayList<TripContentItemInfo> mList = new ArrayList<TripContentItemInfo>();
    public TrackDataProvider mTrackProvider = new TrackDataProvider();
    public WaypointDataProvider mWaypointProvider = new WaypointDataProvider();
    private Handler mHandler;
    private Runnable mUpdateList;
    public BaseORVActivity mActivity;

    public interface RouteContentListClickListener 
    {
        void showTrip(int tripId, GeographicRect boundingBox);
        void onTrailSelected(int id, String name);
        void onRouteSelected(int id, String name);
        void onWaypointSelected(int id, String name, boolean isLogState, boolean isFromList);
        void onTripChanged(int newTripId);
        void selectionChanged(boolean isAnySelected, boolean isChecked, int id);
        void onBackPressedTripList();
    }

    RouteContentListClickListener mClickListener;

    public RouteContentList() 
    {
    }

    @Override 
    public void onStart() 
    {
        super.onStart();
        setToolBars();

        // get trip rectangle and show the trip
        GeographicRect rect = new GeographicRect();
        GetTripBoundingBox(rect);
        mClickListener.showTrip(mTripId, rect);
    }
    
    /**
     * A fresh ListRunnable starts with m_bListComplete false, and it is posted with no delay so
     * the first load happens at once; without an activity nothing is scheduled.
     */
    private void StartListRunning()
    {
    	Activity activity = getActivity();
    	if (activity != null)
    	{
    		mLastLoadedItemIndex = -1;
    		mUpdateList = new ListRunnable();
            mHandler = new Handler(activity.getMainLooper());
            mHandler.post(mUpdateList);  		
    	}
    }

    /**
     * Removing pending callbacks before nulling the handler stops any further scheduled reload; a
     * completed runnable also checks mHandler for null before reposting.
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
    
    /**
     * The host must implement RouteContentListClickListener and extend BaseORVActivity; a failing
     * cast is rethrown with a clearer message.
     */
    @Override
    public void onAttach(final Activity activity) 
    {
        super.onAttach(activity);

        try 
        {
            mClickListener = (RouteContentListClickListener) activity;
            mActivity = (BaseORVActivity) activity;
        } 
        catch (final ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement ClickListener");
        }
    }

    public int getTripId()
    {
    	return mTripId;
    }
    
    /**
     * Reuses m_trip and fills it in place; an undefined id returns false without touching the data
     * provider.
     */
    private boolean LoadList(final int tripID)
    {
        boolean loaded = false;
        
        if (tripID != UNDEFINED_TRIP_ID_VAL)
        {
            if (m_trip == null)
            {
                m_trip = new Trip();
            }
            
            loaded = TripDataProvider.GetObjectById(tripID, m_trip);
        }
        
        return loaded;
    }
    
    /**
     * Returns true when the header row was added on this call, when the trip has no items, or when
     * any trail or waypoint row was added. A call made after the cursor has reached the end adds
     * nothing, so it returns false unless the trip is empty.
     */
    public boolean populateList(final int inCount)
    {
        boolean bAdded = false;

        // First call after a reset: the header row takes index 0 and carries the trip name and its
        // local date, or an empty string when the trip has no date.
        if (mLastLoadedItemIndex == -1)
        {
            ++mLastLoadedItemIndex;

            TripContentItemInfo firstListItem = new TripContentItemInfo(
                mLastLoadedItemIndex,
                mTripName,
                TripContentItemInfo.Type.UNDEFINED,
                SPECIAL_ID,
                SPECIAL_ID,
                m_trip.GetDateTime() != null && !m_trip.GetDateTime().isEmpty() ? DateTimeUtils.convertDateTimeToLocal(m_trip.GetDateTime()) : "");
            mList.add(firstListItem);
            bAdded = true;
            mListAdapter.changeList(mList, 0.0);
        }

        boolean bUpdateTotalLength = true;

        // Track lengths are summed only while the cursor sits at 0 right after the header, so
        // scroll-triggered calls do not add the same tracks again.
        if (mLastLoadedItemIndex > 0)
        {
            bUpdateTotalLength = false;
        }
        
        final int nListSize = m_trip.GetListItemCount();

        if (nListSize == 0)
        {
            bAdded = true;
        }
        else
        {
            // Each entry that is read moves the cursor forward by one, including entries that are
            // skipped or fail to load. For a trip [Trail, Waypoint, Other], the trail gets index
            // 1, the waypoint index 2, the third entry is skipped, and the cursor ends at 3.
            while (mLastLoadedItemIndex < nListSize)
            {
                // Only "Trail" and "Waypoint" entries are read. Any other type is not listed and
                // is skipped.
                final String strItemType = m_trip.GetListItemType(mLastLoadedItemIndex);

                if (strItemType.equals("Trail"))
                {
                    final Track track = new Track();    // Create an instance of Track, so we can 
                                                    // retrieve Tracks. 

                    if (!TrackDataProvider.GetObjectById(m_trip.GetListItemUgdsID(mLastLoadedItemIndex), track))
                    {
                        ++mLastLoadedItemIndex;
                        continue;
                    } 
                    else 
                    {
                        ++mLastLoadedItemIndex;
                    }
                    
                    if (bUpdateTotalLength)
                    {
                        m_dTotalLength += track.GetLength();
                    }
                    
                    final String name = track.GetName();
                    final int id = track.GetID();
                    
                    TripContentItemInfo listItem = new TripContentItemInfo(
                        mLastLoadedItemIndex,
                        name,
                        TripContentItemInfo.Type.TRACK,
                        id, 
                        UIUtils.getMnemonicForRouteTrack(track),
                        DateTimeUtils.convertDateTimeToLocal(track.GetDateTime()));
                   
                    // Index 1 means this row came from the trip's first entry.
                    if (mLastLoadedItemIndex == 1)
                    {
                        mListAdapter.m_firstItem = listItem;
                    }

                    // on-road route segments are not listed
    	            if (!track.FindValue("Type2").equals("RouteOnRoad"))
                    {
                        bAdded = true;
                        mList.add(listItem);
                    }
                } 
                else if (strItemType.equals("Waypoint"))
                {
                    final Waypoint waypoint = new Waypoint(); // Create an instance of
                                                        // the Waypoint, so we can retrieve
                                                        // Waypoints.
                    
                    if (!WaypointDataProvider.GetObjectById(m_trip.GetListItemUgdsID(mLastLoadedItemIndex), waypoint))
                    {
                        ++mLastLoadedItemIndex;
                        continue;
                    }
                    else
                    {
                        ++mLastLoadedItemIndex;
                    }
                    
                    // Waypoints that sit on a trail are not listed at all.
                    if (!IsAttachedToTrail(waypoint))
                    {
                        waypoint.GetMnemonic();
                        final String name = waypoint.GetName();
                        final int id = waypoint.GetID();
                        final int poiMnemonic = waypoint.GetMnemonic(); 
                        final boolean bIsPoi = waypoint.IsPOI();

                          TripContentItemInfo listItem = new TripContentItemInfo(
                              mLastLoadedItemIndex,
                              name,
                              TripContentItemInfo.Type.WAYPOINT,
                              id, 
                              poiMnemonic,
                              DateTimeUtils.convertDateTimeToLocal(waypoint.GetDateTime()));
                          listItem.setIsPoi(bIsPoi);
                          
                          if (mLastLoadedItemIndex == 1)
                          {
                              mListAdapter.m_firstItem = listItem;
                          }
                          
    			          if(waypoint.GetMnemonic() != ID_USER_CLICK)
    			          {
    	                    bAdded = true;
    	                    mList.add(listItem);
    			          }
                    }
                }
                else
                {
                    ++mLastLoadedItemIndex;
                }
            }
        }

        // The distance comes from the trip record, not from m_dTotalLength.
        if (m_trip_distance == 0.0)
        {
            m_trip_distance = m_trip.GetDistance();
        }
        
        mListAdapter.changeList(mList, m_trip_distance);
        
        return bAdded;
    }

    // a waypoint with track point coordinates belongs to a trail
    private boolean IsAttachedToTrail(Waypoint wp)
    {
    	return (Math.abs(wp.GetTrkPtLat()) > 0.001) || (Math.abs(wp.GetTrkPtLon()) > 0.001); 
    }
    
    private final AdapterView.OnItemClickListener mListViewListener =
        new  AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> inParent, final View inView, int inPosition, final long inID)
            {
                // Adapter positions exclude the list's header views, so their count is subtracted
                // from the clicked position.
                mSelectedIndex = mListAdapter.getItem(inPosition - getListView().getHeaderViewsCount()).getIndex();
                
                // Index 0 is the trip header row and SPECIAL_INDEX marks a row with no action;
                // neither opens anything.
                if (mSelectedIndex == SPECIAL_INDEX || mSelectedIndex == 0)
                {
                    return;
                }
                
                TripContentItemInfo item = mListAdapter.getItem(inPosition - getListView().getHeaderViewsCount());
                int id = item.getID();

                if (mSelectedIndex < 0)
                {
                    return;
                }

                // The listener is told about tracks and waypoints only, and any exception it
                // throws is swallowed so that a click cannot crash the list.
                try
                {
                    switch(item.getType())
                    {
                        case TRACK:
                            mClickListener.onRouteSelected(id, mTripName);
                            break;
                        case WAYPOINT:
                            mClickListener.onWaypointSelected(
                                id,
                                mTripName,
                                (mTCCallerState == JournalActivity.SwitchState.LOG_STATE) ? true : false,
                                true);
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {}
            }
        };
    
    private void populateControls()
    {
        mListView = (TwoColourListView)getListView();
        
        Map<TripFieldName, Integer> fieldMap = new HashMap<TripFieldName, Integer>();

        fieldMap.put(TripFieldName.FIELD_TITLE, R.id.track_or_waypoint_name);
        fieldMap.put(TripFieldName.FIELD_TYPE, R.id.track_or_waypoint_icon);
        fieldMap.put(TripFieldName.FIELD_NEXT, R.id.next_icon);
        fieldMap.put(TripFieldName.FIELD_CHECKBOX, R.id.orvTripContentItemCheckBoxContainer);
        mListAdapter = new RouteContenListAdapter(getActivity(), R.layout.orv_trip_content_item, fieldMap);

        mListView.setAdapter(mListAdapter);
        
        // Loading more rows is tied to the list coming to rest with its last row visible.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(final AbsListView listView, int scrollState) 
            {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    if (listView.getLastVisiblePosition() >= (listView.getCount()-1))
                    {
                        if (populateList(READ_COUNT))
                        {
                        	mListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {}
        });

        mListView.setOnItemClickListener(mListViewListener);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        outState.putBoolean("IsStartToEndScreen", m_bIsStartToEndScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The theme is set before inflation so the inflated views pick it up.
        getActivity().setTheme(R.style.Theme_ORV_Journal);
        Bundle args = getArguments();

        if (args != null)
        {
            // Without a TRIP_ID argument the id stays undefined, LoadList loads nothing, and
            // setToolBars adds no bottom bar.
            mTripId = args.getInt(RouteContentList.TRIP_ID, UNDEFINED_TRIP_ID_VAL);
            mTripName = args.getString(RouteContentList.TRIP_NAME);
            mTCCallerState = (JournalActivity.SwitchState)args.getSerializable("SwitchState");
        }

        if (savedInstanceState != null)
        {
            m_bIsStartToEndScreen = savedInstanceState.getBoolean("IsStartToEndScreen");
        }

        final View viewHierarchy = inflater.inflate(R.layout.fragment_route_data, container, false);
        UIUtils.connectCustomScrolBar(viewHierarchy, android.R.id.list);
        viewHierarchy.setOnKeyListener(this);
        
        return viewHierarchy;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter has to exist before StartListRunning, because the runnable's populateList
        // writes into it.
        populateControls();
        StartListRunning();
    }
    
    @Override
    public void onDestroy()
    {	
    	StopListRunning();
    	super.onDestroy();
    }
    
    /**
     * Loads a separate Trip rather than reading m_trip, so it works before the list has loaded. On
     * failure outRect is left unchanged and false is returned; onStart ignores the return value.
     */
    @Override
    public boolean GetTripBoundingBox(GeographicRect outRect) 
    {
        Trip trip = new Trip();
        if(TripDataProvider.GetObjectById(mTripId, trip))
        {
            GeographicRect rect = trip.GetBoundingBox();
            outRect.setLatMax(rect.getLatMax());
            outRect.setLongMax(rect.getLongMax());
            outRect.setLatMin(rect.getLatMin());
            outRect.setLongMin(rect.getLongMin());
        	
        	return true;
        }
        else
        {
        	return false;
        }
    }

    @Override
    public String GetTripName() 
    {
        return mTripName;
    }

    /**
     * Forces a full reload: the new runnable rebuilds the list from the header row on.
     */
    public void completelyListUpdate()
    {
    	StopListRunning();
    	StartListRunning();
    }
    
    /**
     * Each run rebuilds the list from scratch until populateList reports that rows were added. If
     * the trip cannot be loaded, nothing is reposted and the cycle ends. Once complete, it only
     * reposts itself every 20 seconds without reloading.
     */
    public class ListRunnable implements Runnable 
    {
		private boolean m_bListComplete = false;

		@Override
		public void run() 
		{
			if (!m_bListComplete)
			{
				mList.clear();
				mLastLoadedItemIndex = -1;
				if(LoadList(mTripId))
				{
					m_bListComplete = populateList(READ_COUNT);
					mHandler.postDelayed(mUpdateList, LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MILLISEC);
				}
			}
			else
			{
				if(mHandler != null)
				{
					mHandler.postDelayed(mUpdateList, 2 * LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MILLISEC);
				}
			}
		}    	
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			mClickListener.onBackPressedTripList();
		}
		// Returning false leaves the back key event unconsumed, so other handlers still see it.
		return false;
	}
	
	private void setStartToEndControls()
	{
        mActivity.getBarManager().getTopBar().setTitle(getString(R.string.ID_FOLLOW_ROUTE));
        mActivity.getBarManager().getTopBar().setBackText(getString(R.string.ID_INFO));
        
        mActivity.getBarManager().createBottomBar(R.layout.trail_go_bottom_bar);
        ControlBar bottomControlBar = mActivity.getBarManager().getBottomBar();
        // Both buttons route their clicks to onClick with the direction id as idButton.
        bottomControlBar.findViewById(R.id.btnFollowToStart).setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_START_TO_END, this));
        bottomControlBar.findViewById(R.id.btnFollowToEnd).setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_END_TO_START, this));
        mActivity.getBarManager().getTopBar().getBackButton().setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                m_bIsStartToEndScreen = false;
                setFollowControls();
            }
        });
	}
	
    public void setToolBars() 
    {
        mActivity.setTitle(mTripName);

        mActivity.getBarManager().createStandardTopBar(true);

        if (mTripId != UNDEFINED_TRIP_ID_VAL)
        {
            if (m_bIsStartToEndScreen)
            {
                setStartToEndControls();
            }
            else
            {
                setFollowControls();
            }
        }
    }
    
    public void setFollowControls()
    {
        mActivity.getBarManager().createBottomBar(R.layout.trail_view_bottom_bar);
        mActivity.getBarManager().getTopBar().setTitle(getString(R.string.ID_INFO));
        ControlBar bottomControlBar = mActivity.getBarManager().getBottomBar();
        UIUtils.hideView(bottomControlBar, R.id.btnEditTrail);
        UIUtils.showView(bottomControlBar, R.id.btnFollowTrailButton);
        UIUtils.hideView(bottomControlBar, R.id.btnSavePopup);
        UIUtils.hideView(bottomControlBar, R.id.btnTrailAttributesContainer);
        
        bottomControlBar.findViewById(R.id.btnFollowTrailButton).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // The start/end bar opens on PND devices or with a licensed premium subscription;
                // otherwise an ad banner is shown.
                if(OdUtils.isPND(getActivity()) || ((MainApplication)getActivity().getApplication()).getStoreInstance().isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST))
                {
                	m_bIsStartToEndScreen = true;
                	setStartToEndControls();
                }
                else
                {
                	UIUtils.showTRXAdBanner(getActivity(), getActivity().getString(R.string.ID_INFO));
                }
            }
        });

        mActivity.getBarManager().getTopBar().getBackButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                mActivity.onBackPressed();
            }
        });
        
        // The back label names the screen the caller came from: the wish list, or the log for any
        // other state.
        int backTextId = (mTCCallerState == JournalActivity.SwitchState.WISH_LIST_STATE) ? R.string.ID_WISH_LIST : R.string.ID_LOG;
        
        mActivity.getBarManager().getTopBar().setBackText(getString(backTextId));
    }

	private void createRoute()
	{
		// Only the start-to-end branch passes the listed content to the track-me screen; the two
		// branches also pass opposite flags to startRoute.
		if(mStartToEnd)
		{
			m_bIsStartToEndScreen = false;
			GuidanceAndAlarmNotifier.startRoute(getActivity(), mTripId, false);
			Intent trackmeIntent = new Intent(mActivity, ORVTrackMeActivity.class);
			trackmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            trackmeIntent.putParcelableArrayListExtra(
                    "ROUTE_CONTENT",
                    mList);
			startActivity(trackmeIntent);	
		}
		else
		{
			m_bIsStartToEndScreen = false;
			GuidanceAndAlarmNotifier.startRoute(getActivity(), mTripId, true);
			Intent trackmeIntent = new Intent(mActivity, ORVTrackMeActivity.class);
			trackmeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(trackmeIntent);	
		}	
	}
	
	 @Override
	public void onClick(int idButton, int idDialogBar)
	{
		 switch (idButton)
		 {
		 case ID_START_TO_END:
			 mStartToEnd = true;
			 // The target name is taken from the activity's txtObjectName view and stored in a
			 // static field of ORVTrackMeActivity before any route starts.
			 ORVTrackMeActivity.m_strObjectToRoutToName = ((TextView)mActivity.findViewById(R.id.txtObjectName)).getText().toString();
			 // An active route has to be cancelled first, so the user is asked; the route starts
			 // later in the yes case, using the mStartToEnd set just above.
			 if (OdUtils.doWeHaveRoute())
			 {
			     mActivity.getBarManager().showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE, 0);
			 }
			 else
			 {
			     createRoute();
			 }
			 break;
		 
		 case ID_END_TO_START:
		 	 mStartToEnd = false;
		 	 ORVTrackMeActivity.m_strObjectToRoutToName = ((TextView)mActivity.findViewById(R.id.txtObjectName)).getText().toString();
             if (OdUtils.doWeHaveRoute())
             {
                 mActivity.getBarManager().showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE, 0);
             }
             else
             {
                 createRoute();
             }
        	 break;
		 
        case BaseUserInteractionManager.ID_YES_BUTTON_ID:
        {
            // answer of the yes/no dialog
            switch (idDialogBar)
            {
                // The dialog was opened with this message id, and the same id comes back here to
                // identify which question was answered yes.
                case R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE:
                {
                    // The old route is cancelled before the new one is created.
                    mActivity.cancelRoute();
                    createRoute();
                    break;
                }
            }
            break;
        }   
		 }
	}
}
