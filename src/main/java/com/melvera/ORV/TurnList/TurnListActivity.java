/*
 * Shows the remaining route as a turn list beside a map and keeps both in step with active
 * guidance. Once the engine is ready, onEngineReady sets up the guidance manager, map fragment and
 * controls, then posts mUpdateTurnList to a main-thread handler. That runnable refreshes
 * mGuidanceInfo, adds the route to the map until that succeeds, rebuilds the list and reposts
 * itself: every second until the list ends in a destination, every five seconds after that,
 * finishing the activity when guidance becomes inactive. Tapping a row opens the sliding drawer,
 * zooms to that maneuver and highlights it, and the list shrinks as the drawer grows.
 */
package com.melvera.ORV.TurnList;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.DistributedRoute.DistributedRouteActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.NavigationActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.SlidingDrawer;
import com.melvera.ORV.Widget.TwoColourListView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.mutable.MutableLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TurnListActivity extends BaseActivityWithEngine
{
    public static final String TAG = TurnListActivity.class.getName();

    /**
     * Polling periods: the slow one once the list reaches the destination, the fast one while it
     * is still being built.
     */
    private static final long TURN_LIST_UPDATE_INTERVAL_WHILE_DRIVING_MS = 5000L;
    private static final long TURN_LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MS = 1000L;

    private Handler mHandler;

    private MapFragment mMapFragment;
    private ActiveGuidanceManager mActiveGuidanceManager; // No need to Release
    private ActiveGuidanceManager.GuidanceInfo mGuidanceInfo;

    /**
     * Rebuilt on each poll; the adapter copies its elements, so clearing it on the next poll does
     * not empty the shown rows until changeList runs again.
     */
    private final List<TurnListItemInfo> mTurnList = new ArrayList<TurnListItemInfo>();
    private TurnListAdapter mTurnListAdapter;
    /**
     * Set once setupMapView reports an active route and never reset, so the route is added to the
     * map at most once per successful call.
     */
    private boolean mHasAddedRoute = false;

    //Runnables
    private final Runnable mUpdateTurnList = new Runnable()
    {
        // Starts false and turns true the first time populateTurnList finds a destination
        // instruction, after which the runnable stays on the slow interval.
        private boolean mIsTurnListComplete;

        @Override
        public void run()
        {
            // Refreshed first so populateTurnList and onBackPressed see the current state, next
            // instruction index and instructions.
            mActiveGuidanceManager.getGuidanceInfo(mGuidanceInfo);

            if(!mHasAddedRoute)
            {
                mHasAddedRoute = setupMapView();
            }

            if(!mIsTurnListComplete)
            {
                mIsTurnListComplete = populateTurnList();
                mHandler.postDelayed(mUpdateTurnList, TURN_LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MS);
            }
            else
            {
                // The inactive check runs only in the slow phase, so the activity is not closed
                // while the list is still being filled in.
                if(mActiveGuidanceManager.getState() == ActiveGuidanceManager.State.STATE_INACTIVE)
                {
                    finish();
                    return;
                }

                // The result is ignored here: once complete, polling stays slow even if a later
                // list lacks the destination.
                populateTurnList();
                mHandler.postDelayed(mUpdateTurnList, TURN_LIST_UPDATE_INTERVAL_WHILE_DRIVING_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MainApplication app = getMainApp();
        app.getResourceProvider();

        // Created here, before the engine is ready, because onBackPressed reads its state at any
        // time and the runnable fills it in later.
        mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();

        setContentView(R.layout.activity_turnlist);
    }

    @Override
    protected void onEngineReady()
    {
        super.onEngineReady();

        MainApplication app = (MainApplication) getApplication();
        mActiveGuidanceManager = ((MainApplication) getApplication()).getEngine().getActiveGuidanceManager();
        mMapFragment = ( MapFragment )getFragmentManager().findFragmentById(R.id.turnListMapFragment);
        mMapFragment.onEngineReady(app.getEngine(), EngineManager.getEngineManager().getLocationListener());
        // Controls, including the adapter that populateTurnList uses, are built before the first
        // post, so the runnable never meets a null adapter.
        populateControls();

        // Built on the main looper so every poll and adapter update runs on the UI thread.
        mHandler = new Handler(getMainLooper());
        mHandler.post(mUpdateTurnList);


    }

    /**
     * Adds the registered route, its maneuvers and destinations to the map and frames the camera
     * on the path still ahead. It returns true whenever an active route director was found, even
     * when the registered result was null or had no first guidance, so the caller stops retrying
     * after that.
     */
    private boolean setupMapView()
    {
        boolean routeSuccessfullyAdded = false;
        RouteDirector activeRoute = mActiveGuidanceManager.getActive();

        if( activeRoute != null )
        {
            RouteResult routeResult = null;
            try
            {
                routeResult = activeRoute.getRegistered();
                if( routeResult != null && routeResult.hasFirstGuidance() )
                {
                    // have route, can be used
                    mMapFragment.getMapController().addRouteWithManeuvers(routeResult, MapController.RouteType.MainRoute, false);

                    SmartList<Location> destinations = new SmartList<Location>();
                    try
                    {
                        destinations.addAllNonRetained(routeResult.getDestinations());
                        mMapFragment.getMapController().setDestinations(destinations);
                    }
                    finally
                    {
                        // Released even if setDestinations throws.
                        destinations.release();
                    }

                    // Frame the map on the route ahead of the current position
                    MainApplication app = (MainApplication) getApplication();
                    // Without a GPS fix the route is still drawn but the camera is not reframed.
                    GPSLocation gpsLocation = app.getEngine().getLocationProvider().getLocation();

                    if (gpsLocation != null)
                    {
                        try
                        {
                            // Build the bounding box of the remaining route path
                            GeographicRect routeBoundingBox = new GeographicRect();
                            // Path points are requested from the current position, so the box
                            // covers only the part of the route still to drive.
                            for (GeographicCoord coord : routeResult.getPathPoints(gpsLocation.getPosition()))
                            {
                                routeBoundingBox.expandToIncludeCoord(coord);
                            }

                            // Show the whole bounding box
                            mMapFragment.setDefaultCameraMode(CameraMode.SHOW, routeBoundingBox);
                            // Applies the SHOW mode that was just set as default.
                            mMapFragment.resetCameraMode();
                        }
                        finally
                        {
                            gpsLocation.release();
                        }
                    }
                }
            }
            finally
            {
                // Both handles are released whether or not drawing succeeded; routeResult is still
                // null if getRegistered threw or returned null.
                if (routeResult != null) routeResult.release();

                activeRoute.release();
            }
            routeSuccessfullyAdded = true;
        }

        return routeSuccessfullyAdded;
    }

    @Override
    public void onBackPressed()
    {
        // When paused, ask about cancelling the route instead of leaving
        if (mGuidanceInfo.getState() != ActiveGuidanceManager.State.STATE_PAUSED)
        {
            super.onBackPressed();
        }
        else
        {
            showCancelRouteDialog();
        }
    }

    private void populateControls()
    {
        ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_TURNLIST_TITLE));
        topControlBar.addAction(R.drawable.adp_global_cancel_bton, ControlBar.Alignment.RIGHT, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCancelRouteDialog();
            }
        });

        TwoColourListView turnListView = (TwoColourListView) findViewById(R.id.turnListTurnList);
        // Maps each FieldName to the row view that shows it; TurnListAdapter.bindView fills each
        // of these per row.
        Map<FieldName, Integer> fieldMap = new HashMap<FieldName, Integer>();
        fieldMap.put(FieldName.FIELD_TITLE,               R.id.turnListItemText);
        fieldMap.put(FieldName.FIELD_DISTANCE_DIGITS,     R.id.turnListItemDistanceDigits);
        fieldMap.put(FieldName.FIELD_DISTANCE_UNITS,      R.id.turnListItemDistanceUnits);
        fieldMap.put(FieldName.FIELD_ICON,                R.id.turnListItemIcon);
        mTurnListAdapter = new TurnListAdapter(this, R.layout.view_turnlist_item, fieldMap);
        turnListView.setAdapter(mTurnListAdapter);

        final SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.turnListSlidingDrawer);
        turnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                slidingDrawer.animateOpenDrawer();

                TurnListItemInfo turnInfo = mTurnListAdapter.getItem(position);
                mMapFragment.getMapController().zoomTo(turnInfo.getPosition());
                // The row's instruction index is a long, narrowed to int for highlightInstruction.
                mGuidanceInfo.highlightInstruction((int) turnInfo.getInstructionIndex());
            }
        });

        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.turnListSlidingDrawerHandle);
        bottomControlBar.setTitle(getString(R.string.ID_TURNLIST_ROUTE_OVERVIEW));
        bottomControlBar.addAction(R.drawable.adp_controlbar_settings_bton, ControlBar.Alignment.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        final View.OnClickListener slidingDrawerOpeningListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener removes itself on the first tap so later taps reach the map; the
                // drawer listener below puts it back when the drawer settles in a state other than
                // opened.
                mMapFragment.setOnClickListener(null);
                if (!slidingDrawer.isFullyOpened()) slidingDrawer.animateOpenDrawer();
            }
        };

        mMapFragment.setOnClickListener(slidingDrawerOpeningListener);
        slidingDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener()
        {
            @Override public void onDrawerSizeChanged(int state, boolean inState, int size)
            {
                if (inState)
                {
                    // -10002: drawer fully opened, map clicks need not open it
                    if (state != SlidingDrawer.STATE_OPENED)
                        mMapFragment.setOnClickListener(slidingDrawerOpeningListener);
                    else
                        mMapFragment.setOnClickListener(null);
                }

                RelativeLayout root = (RelativeLayout) findViewById(R.id.turnListActivity);
                // The list fills the height left between the top bar and the drawer, e.g. root
                // 1000 px, bar 120 px and drawer 300 px give a 580 px list.
                int listHeight = root.getHeight() - topControlBar.getHeight() - size;
                ViewGroup.LayoutParams params = turnListView.getLayoutParams();
                params.height = listHeight;
                turnListView.setLayoutParams(params);
            }
        });
    }

    private void showCancelRouteDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Shared-route participants get the shared-route cancel dialog; an unset preference reads
        // as false and gives the plain cancel dialog.
        boolean isGuidingAndParticipating = prefs.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), false);

        if (isGuidingAndParticipating) {
            new DistributedRouteActivity.CancelSharedRouteDialog().show(getFragmentManager(), null);
        }
        else {
            new NavigationActivity.CancelRouteDialog().show(getFragmentManager(), null);
        }
    }

    /**
     * @return <code>true</code> if turn list is complete<br>
     *         <code>false</code> if more handling is needed.
     */
    private boolean populateTurnList()
    {
        // Rebuilds the list from the next instruction to the last one each time, then hands it to
        // the adapter.
        boolean isTurnListComplete = false;

        mTurnList.clear(); // Clear data

        // While guidance is calculating, or once mGuidanceInfo is released, no instructions are
        // read and the list holds only the calculating row.
        if(mGuidanceInfo != null &&
                mGuidanceInfo.getState() != ActiveGuidanceManager.State.STATE_CALCULATING)
        {
            long currentIx = mGuidanceInfo.getNextInstructionIx();

            // An index at or above Integer.MAX_VALUE is replaced by 1, so the list then starts
            // from instruction 1.
            if (currentIx >= Integer.MAX_VALUE)
            {
                currentIx = 1;
            }

            // Running totals of the cumulative values from getTimeAndDistanceToInstruction, so
            // each row stores only its own step, e.g. cumulative distances 400 and 1000 give rows
            // of 400 and 600.
            long totalDist = 0;
            long totalTime = 0;

            for(long i = currentIx; i < mGuidanceInfo.getInstructionCount(); i++)
            {
                GuidanceInstruction inst = mGuidanceInfo.getInstruction(i);

                // A null instruction adds no row, and the totals carry over to the next one.
                if (inst != null)
                {
                    try
                    {
                        MutableLong dist = new MutableLong();
                        MutableLong time = new MutableLong();
                        mGuidanceInfo.getTimeAndDistanceToInstruction(i, time, dist);
                        TurnListItemInfo newTurnListItemInfo = new TurnListItemInfo(inst,
                                                                                    i,
                                                                                    time.mValue - totalTime,
                                                                                    dist.mValue - totalDist,
                                                                                    this);
                        mTurnList.add(newTurnListItemInfo); // Insert to turn list

                        totalDist = dist.mValue;
                        totalTime = time.mValue;

                        // Reassigned for each instruction, so only the last non-null one decides
                        // whether the list is complete.
                        isTurnListComplete = inst.getType() == GuidanceInstruction.Type.TYPE_DESTINATION;
                    }
                    finally
                    {
                        // Released even if building the row throws.
                        inst.release();
                    }
                }
            }
        }

        // The placeholder row shows that more instructions are still expected.
        if (!isTurnListComplete)
            mTurnList.add(new TurnListItemInfo(getString(R.string.ID_MYROUTE_TURN_TEXT_CALCULATING), this));

        // The adapter copies the list and notifies its views.
        mTurnListAdapter.changeList(mTurnList);
        return isTurnListComplete;
    }

    @Override
    protected void onDestroy()
    {
        // Handler and Runnable
        if (mHandler != null)
        {
            // Pending callbacks are removed first so mUpdateTurnList cannot run after
            // mGuidanceInfo is released below.
            mHandler.removeCallbacksAndMessages(null);
        }

        // ...Info
        if (mGuidanceInfo != null)
        {
            mGuidanceInfo.release();
            // Nulled so the null check in populateTurnList holds if it is ever reached afterwards.
            mGuidanceInfo = null;
        }

        super.onDestroy();
    }

    /**
     * Row fields bound by TurnListAdapter; populateControls maps each to a view id.
     */
    public enum FieldName {
        FIELD_TITLE,
        FIELD_DISTANCE_DIGITS,
        FIELD_DISTANCE_UNITS,
        FIELD_ICON
    }
}
