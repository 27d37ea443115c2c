/*
 * Shows nearby traffic events both as a list and as icons on a map, and shows how long ago the
 * traffic data was last updated. onResume registers a listener with the application's local data
 * point manager for the TRAFFIC list, and onPause removes it. Each onChanged callback keeps only
 * the traffic points, gives that list to the list adapter, redraws every map icon, fits the camera
 * around them and refreshes the update label. The adapter reference-counts its points: it releases
 * the list it held before, retains each point handed out by getItem, and the caller releases that
 * point. Map work uses mMapController, which is only assigned in onEngineReady, so it needs that
 * callback to have run first.
 */
package com.melvera.ORV.Traffic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.ResourceProvider;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.TwoColourListView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrafficActivity extends BaseActivityWithEngine {

    /**
     * Tag for the adapter's error logs about out-of-range positions.
     */
    private static final String LOG_TAG = TrafficActivity.class.getSimpleName();
    /**
     * Built in populateControls; it owns the current point list until changeList replaces it or
     * onDestroy passes null.
     */
    private AlertDataPointListAdapter mAlertDataPointListAdapter;
    /**
     * Created on the first onResume and kept afterwards, so onPause always unregisters the same
     * instance that was registered.
     */
    private AlertDataPointListener mAlertDataPointListener;
    /**
     * Maps each id returned by MapController.addIcon to its icon, so the next refresh can remove
     * exactly the icons added last time.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, MapIcon> mDisplayedIcons = new HashMap<>();
    /**
     * Stays null until onEngineReady runs; item clicks and icon refreshes both dereference it.
     */
    private MapController mMapController;

    /**
     * Builds the layout and fills the update label from stored preferences before any data
     * arrives; map setup waits for onEngineReady.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_traffic);

        // set the label for the traffic events list
        final TextView trafficEventsListHeader = (TextView)findViewById(R.id.trafficEventsListHeader);
        trafficEventsListHeader.setText(R.string.ID_TRAFFIC_NEARBY);

        // initialize the timestamp of when the traffic data was last updated
        setLastUpdateTimestamp();

        populateControls();
    }

    /**
     * Wires the close action, the row adapter and the row click that zooms the map to the tapped
     * event.
     */
    private void populateControls() {
        // set up the top control bar
        final ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_TRAFFIC_TITLE));
        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // set up the traffic event list adapter, used to display the traffic data in the traffic event list
        final TwoColourListView trafficEventsListView = (TwoColourListView)findViewById(R.id.trafficEventsList);
        // Pairs each field the adapter binds with the view id in the row layout view_traffic_item
        // that shows it.
        Map<FieldName, Integer> fieldMap;
        {
            fieldMap = new HashMap<>();
            fieldMap.put(FieldName.FIELD_EVENT_ICON, R.id.trafficEventIcon);
            fieldMap.put(FieldName.FIELD_EVENT_TYPE_AND_DISTANCE, R.id.trafficEventTypeAndDistance);
            fieldMap.put(FieldName.FIELD_EVENT_LENGTH_AND_ROAD, R.id.trafficEventLengthAndRoad);
        }
        mAlertDataPointListAdapter = new AlertDataPointListAdapter(this, R.layout.view_traffic_item, fieldMap);
        trafficEventsListView.setAdapter(mAlertDataPointListAdapter);
        trafficEventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
            {
                // getItem returns a retained point, or null on the placeholder row or for a bad
                // index; the finally block releases it even if zoomTo throws.
                final AlertDataPoint alertDataPoint = mAlertDataPointListAdapter.getItem(position);
                if (alertDataPoint != null) {
                    try {
                        mMapController.zoomTo(alertDataPoint.getPosition());
                    }
                    finally {
                        alertDataPoint.release();
                    }
                }
            }
        });
    }

    /**
     * A stored value of -1 means no update timestamp has been saved yet. Otherwise the age is in
     * whole minutes, because integer division truncates. For example, 59 s gives 0 and shows the
     * "now" text, 90 s gives 1, and 150000 ms gives 2, which is formatted into the several-minutes
     * text.
     */
    private void setLastUpdateTimestamp() {
        // set the value of the time of last data update
        final TextView lastUpdateTimestampView = (TextView)findViewById(R.id.trafficEventsLastUpdateTime);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final long lastUpdateTimestamp = sharedPreferences.getLong(getString(R.string.PREF_KEY_TRAFFIC_LAST_UPDATE_TIMESTAMP), -1);
        if (lastUpdateTimestamp == -1) {
            lastUpdateTimestampView.setText(R.string.ID_TRAFFIC_UPDATE_IN_PROGRESS);
        }
        else {
            final long timestampNow = System.currentTimeMillis();
            final long lastUpdateTimeDiffMinutes = (timestampNow - lastUpdateTimestamp) / DateUtils.MINUTE_IN_MILLIS;
            final String lastUpdateTimestampLabel = getString(R.string.ID_TRAFFIC_LAST_UPDATE_LABEL);
            String lastUpdateTimeString;
            switch ((int)lastUpdateTimeDiffMinutes) {
            case 0:
                lastUpdateTimeString = getString(R.string.ID_TRAFFIC_LAST_UPDATE_TIME_NOW);
                break;
            case 1:
                lastUpdateTimeString = getString(R.string.ID_TRAFFIC_LAST_UPDATE_TIME_1_MIN);
                break;
            default:
                lastUpdateTimeString = String.format(getString(R.string.ID_TRAFFIC_LAST_UPDATE_TIME_SEVERAL_MIN), lastUpdateTimeDiffMinutes);
                break;
            }
            // The final label is the fixed prefix, a space, then the chosen time text.
            lastUpdateTimestampView.setText(lastUpdateTimestampLabel + " " + lastUpdateTimeString);
        }
    }

    /**
     * Passes the engine and the shared location listener to the map fragment, then takes its
     * controller for later zooming and icon work.
     */
    @Override
    protected void onEngineReady() {
        super.onEngineReady();
        final MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.trafficMapFragment);
        mapFragment.onEngineReady(((MainApplication)getApplication()).getEngine(), EngineManager.getEngineManager().getLocationListener());
        mMapController = mapFragment.getMapController();
    }

    /**
     * A null list clears every icon and leaves the camera alone. Otherwise one icon is added per
     * point. The bounding rectangle starts as the first point and grows to cover each later point,
     * and the camera is only moved when at least one point was seen, so an empty list just clears
     * the map.
     */
    private void addTrafficIconsToMap(SmartList<AlertDataPoint> alertDataPointList) {
        final Set<MapIcon> newIconsSet = new HashSet<>();
        if (alertDataPointList == null) {
            refreshMapIcons(newIconsSet);
            return;
        }
        GeographicRect boundingRect = null;
        for (final AlertDataPoint alertDataPoint : alertDataPointList) {
            // The icon type is looked up in TrafficEvent.EventType by the ordinal of the event's
            // type.
            final MapIconTypeInfo mapIconTypeInfo = new MapIconTypeInfo(TrafficEvent.EventType.values()[alertDataPoint.getTrafficEvent().getEventType().ordinal()]);
            final GeographicCoord eventPosition = alertDataPoint.getPosition();
            final MapIcon mapIcon = new MapIcon(eventPosition, mapIconTypeInfo);
            if (mapIcon != null) {
                newIconsSet.add(mapIcon);
                if (boundingRect == null) {
                    // The first point gives a zero-size rectangle; later points stretch it.
                    boundingRect = new GeographicRect(eventPosition.getLatitude(), eventPosition.getLongitude());
                }
                else {
                    boundingRect.expandToIncludeCoord(eventPosition);
                }
            }
        }
        refreshMapIcons(newIconsSet);
        if (boundingRect != null) {
            // Moves the camera so every event just placed on the map is in view.
            mMapController.getCamera().showRectangle(boundingRect);
        }
    }

    /**
     * Replaces every displayed icon with the given set inside one icon transaction. The finally
     * block ends the transaction even if a remove or add throws. An empty set just removes
     * everything.
     */
    private void refreshMapIcons(final Set<MapIcon> newIconsSet)
    {
        mMapController.beginIconTransaction();
        try {
            //Remove all the currently displayed icons before adding the new icons set
            for (final Map.Entry<Integer, MapIcon> displayedIconEntry : mDisplayedIcons.entrySet()) {
                // Icons are removed by the id the controller returned when they were added, not by
                // the icon object.
                mMapController.removeIcon(displayedIconEntry.getKey());
            }

            // Cleared before re-adding so ids from the old set cannot mix with the new ones.
            mDisplayedIcons.clear();

            for (final MapIcon mapIcon : newIconsSet) {
                // The returned id is recorded so the following refresh can remove this icon.
                final int iconId = mMapController.addIcon(mapIcon);
                mDisplayedIcons.put(iconId, mapIcon);
            }
        }
        finally {
            mMapController.endIconTransaction();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // add ourselves as listener for alert data point changes
        final LocalDataPointManager localDataPointManager = ((MainApplication)getApplication()).getLocalDataPointManager();
        if (mAlertDataPointListener == null) {
            mAlertDataPointListener = new AlertDataPointListener();
        }
        // Listens only to the TRAFFIC list, so callbacks arrive only while the activity is
        // resumed.
        localDataPointManager.addListener(mAlertDataPointListener, LocalDataPointManager.ListType.TRAFFIC);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // remove ourselves as listener for alert data point changes
        final LocalDataPointManager localDataPointManager = ((MainApplication)getApplication()).getLocalDataPointManager();
        // Unregisters the same listener instance added in onResume.
        localDataPointManager.removeListener(mAlertDataPointListener, LocalDataPointManager.ListType.TRAFFIC);
    }
    
    @Override
    protected void onDestroy() {
        // Passing null makes the adapter release the list it still holds before the activity goes
        // away.
        mAlertDataPointListAdapter.changeList(null);
        super.onDestroy();
    }

    /**
     * The three views filled in each list row; they are the keys of the field map given to the
     * adapter.
     */
    private enum FieldName {
        FIELD_EVENT_ICON,
        FIELD_EVENT_TYPE_AND_DISTANCE,
        FIELD_EVENT_LENGTH_AND_ROAD
    }

    /**
     * Holds a SmartList of points it owns. It always reports at least one row, so an empty or
     * missing list shows a single "no events" placeholder.
     */
    private final class AlertDataPointListAdapter extends BaseBindingAdapter<AlertDataPoint, FieldName> {
        private SmartList<AlertDataPoint> mAlertDataPointList;

        public AlertDataPointListAdapter(final Context context, final int itemLayoutResId, final Map<FieldName, Integer> fieldsMap) {
            super(context, itemLayoutResId, fieldsMap);
        }

        /**
         * Releases the old list before taking the new one, so each list is released once when it
         * is replaced. Passing null releases the list and switches the view to the placeholder
         * row.
         */
        public void changeList(final SmartList<AlertDataPoint> newAlertDataPointList) {
            if (mAlertDataPointList != null) {
                mAlertDataPointList.release();
            }
            mAlertDataPointList = newAlertDataPointList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // when there are no data points, we always display a single list item telling the user no traffic events were found
            return ((mAlertDataPointList != null && !mAlertDataPointList.isEmpty()) ? mAlertDataPointList.size() : 1);
        }

        @Override
        public AlertDataPoint getItem(final int position) {
            AlertDataPoint retAlertDataPoint = null;
            if (mAlertDataPointList != null && !mAlertDataPointList.isEmpty()) {
                if (position >= 0 && position < mAlertDataPointList.size()) {
                    // getNonRetained adds no reference, so retain is called here to give the
                    // caller its own reference, which it must release.
                    retAlertDataPoint = mAlertDataPointList.getNonRetained(position);
                    if (retAlertDataPoint != null) {
                        retAlertDataPoint.retain();
                    }
                }
                else {
                    Logger.e(LOG_TAG, "AlertDataPointListAdapter.getItem() was passed an invalid argument (" + position + "), " +
                            "which was expected between [0, " + mAlertDataPointList.size() + ")");
                }
            }
            return retAlertDataPoint;
        }

        @Override
        public long getItemId(final int position) {
            // The position is the id. The placeholder row, and any index outside the list, get 0.
            long itemId = 0;
            if (mAlertDataPointList != null && !mAlertDataPointList.isEmpty()) {
                if (position >= 0 && position < mAlertDataPointList.size()) {
                    itemId = position;
                }
                else {
                    Logger.e(LOG_TAG, "AlertDataPointListAdapter.getItemId() was passed an invalid argument (" + position + "), " +
                    		"which was expected between [0, " + mAlertDataPointList.size() + ")");
                }
            }
            return itemId;
        }

        @Override
        protected void bindView(final int position, final View v, final FieldName field, final AlertDataPoint alertDataPoint) {
            // if there are no data points, handle the first list item as a special case
            if (position == 0 && (mAlertDataPointList == null || mAlertDataPointList.isEmpty())) {
                switch (field) {
                case FIELD_EVENT_TYPE_AND_DISTANCE:
                    ((TextView)v).setText(getString(R.string.ID_TRAFFIC_NO_EVENTS));
                    break;

                case FIELD_EVENT_LENGTH_AND_ROAD:
                case FIELD_EVENT_ICON:
                    // Hidden on the placeholder row; the event branch turns the icon back to
                    // VISIBLE when it has one, and always shows the length and road field again.
                    v.setVisibility(View.GONE);
                    break;
                }
            }
            else {
                switch (field) {
                case FIELD_EVENT_TYPE_AND_DISTANCE: {

                    final TrafficEvent trafficEvent = alertDataPoint.getTrafficEvent();
                    // The event type's text comes from the string id that ResourceProvider gives
                    // for that type.
                    final String eventTypeText = getString(ResourceProvider.getInstance().getTrafficEventStringID(trafficEvent.getEventType()));
                    final String eventDistanceText = UnitFormat.stringForDistance(alertDataPoint.getEventDistance());
                    // One formatted string combines the event type with the point's distance from
                    // the user.
                    final String eventTypeAndDistanceText = String.format(getString(R.string.ID_TRAFFIC_EVENT_TYPE_AND_DISTANCE), eventTypeText, eventDistanceText);
                    ((TextView)v).setText(eventTypeAndDistanceText);
                    break;
                }
                case FIELD_EVENT_LENGTH_AND_ROAD: {
                    final TrafficEvent trafficEvent = alertDataPoint.getTrafficEvent();

                    final String eventLengthWithUnitFormatText = UnitFormat.stringForDistance(trafficEvent.getEffectLength());
                    final String eventLengthText = String.format(getString(R.string.ID_TRAFFIC_EVENT_LENGTH), eventLengthWithUnitFormatText);
                    String eventLengthAndRoadText = eventLengthText;

                    final String eventRoadName = trafficEvent.getAffectedRoad();
                    // The road text is appended only for a non-null, non-empty road name.
                    // Otherwise the row shows just the length text.
                    if (eventRoadName != null && !eventRoadName.isEmpty()) {
                        final String eventRoadText = String.format(getString(R.string.ID_TRAFFIC_EVENT_ROAD), eventRoadName);
                        eventLengthAndRoadText += " " + eventRoadText;
                    }

                    v.setVisibility(View.VISIBLE);
                    ((TextView)v).setText(eventLengthAndRoadText);
                    break;
                }
                case FIELD_EVENT_ICON: {
                    final int iconId = ((MainApplication)getApplication()).getResourceProvider().getAlertDrawableIconId(alertDataPoint);
                    // -1 means there is no drawable for this point, so the icon view is hidden
                    // instead of showing a stale image from a reused row.
                    if (iconId != -1) {
                        v.setVisibility(View.VISIBLE);
                        ((ImageView)v).setImageResource(iconId);
                    }
                    else {
                        v.setVisibility(View.GONE);
                    }
                    break;
                }
                }
            }
        }
    }

    /**
     * Receives traffic list changes from the local data point manager while the activity is
     * resumed.
     */
    private final class AlertDataPointListener implements LocalDataPointManager.LocalDataPointListener {
        @Override
        public void onChanged(final LocalDataPointManager.LocalDataPointList newData) {
            // The same filtered list goes to the adapter, which owns and later releases it, and is
            // also walked to build the map icons.
            final SmartList<AlertDataPoint> alertDataPointList = getAlertDataPointList(newData.getRawList());
            mAlertDataPointListAdapter.changeList(alertDataPointList);
            addTrafficIconsToMap(alertDataPointList);
            setLastUpdateTimestamp();
        }

        @Override
        public void onDistancesUpdated(final LocalDataPointManager.LocalDataPointList newData) {
            // Distance updates refresh only the rows and the label; map icons and the camera keep
            // their last state.
            mAlertDataPointListAdapter.changeList(getAlertDataPointList(newData.getRawList()));
            setLastUpdateTimestamp();
        }

        /**
         * Returns null for a null input, which leads to the placeholder row. Otherwise it returns
         * a new SmartList holding only the points typed TRAFFIC, cast to AlertDataPoint, which may
         * be empty.
         */
        private SmartList<AlertDataPoint> getAlertDataPointList(final List<LocalDataPointManager.LocalDataPoint> localDataPointList) {
            SmartList<AlertDataPoint> alertDataPointList;
            if (localDataPointList == null) {
                alertDataPointList = null;
            }
            else {
                alertDataPointList = new SmartList<>();
                for (final LocalDataPointManager.LocalDataPoint localDataPoint : localDataPointList) {
                    if (localDataPoint.getDataPointType() == LocalDataPointManager.PointType.TRAFFIC) {
                        final AlertDataPoint alertDataPoint = (AlertDataPoint)localDataPoint;
                        alertDataPointList.add(alertDataPoint);
                    }
                }
            }
            return alertDataPointList;
        }
    }
}
