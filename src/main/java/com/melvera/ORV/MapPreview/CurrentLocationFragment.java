/*
 * Shows one map point with its coordinates, its elevation in a formatted unit and a list of nearby
 * waypoints, then turns the user's choice into an activity result or a listener call. onCreate
 * reads the point, the elevation and a numeric type from the arguments. onStart then rebuilds the
 * toolbars, the texts and the waypoint buttons each time the fragment becomes visible. The host
 * must be a BaseORVActivity that also implements CurrentLocationFragmentListener, because title,
 * bar and result calls all go through it. Toolbar actions report numeric codes to onClick(int,
 * int), which finishes the host with a result, opens WaypointTypeActivity to save a waypoint, or
 * calls back into the listener.
 */
package com.melvera.ORV.MapPreview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.WaypointType.WaypointTypeActivity;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Outdoor.WaypointInfo;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.ArrayList;

/**
 * This is a fragment to show a location point with its coordinates, elevation and nearest waypoints
 */
public class CurrentLocationFragment extends Fragment
        implements View.OnClickListener, BaseUserInteractionManager.ORVActivityOnClick, View.OnKeyListener {
    /**
     * Callbacks the host activity has to implement
     */
    public interface CurrentLocationFragmentListener {


        /**
         * Called at the end of fillCurrentLocationFragment, after every view has been filled.
         */
        void showCurrentLocation();

        /**
         * Receives the id read back from the waypoint store for a tapped list entry.
         */
        void onWaypointSelectedById(int nID);

        /**
         * Called for the hardware back key, and for the toolbar back action when the type is 6.
         */
        void onBackCurrentLocationFragment();


        /**
         * Called from the clear-point action, which is only added when the type is 6.
         */
        void onClearPoint();
    }

    /**
     * Argument keys read in onCreate; a point is set only when both LATITUDE and LONGITUDE are
     * present.
     */
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String ELEVATION = "ELEVATION";
    public static final String TYPE = "TYPE";
    /**
     * Bound on the distance from GetDistAndBearing; the nearest-list scan stops at the first
     * result at or beyond it.
     */
    public static final int DISTANCE_LIMITATION = 16093;
    private static final String TAG = CurrentLocationFragment.class.getName();
    private View mRootView;
    private BaseORVActivity mActivity;
    private CurrentLocationFragmentListener mListener;

    /**
     * Null unless set from the arguments or the location helpers; while null, the coordinate text
     * and the waypoint list stay empty.
     */
    private GeographicCoord mCurrentPosition;
    private float mCurrentElevation;
    /**
     * Built in onCreateView and passed to createWaypointButtons, so it is null until the view
     * exists.
     */
    private ArrayList<Integer> mnemonicsToBeExclude;

    /**
     * Type from the arguments: 5 and 6 change labels, buttons, back handling and the saved object
     * type, and any other value takes the default path.
     */
    private int mType;
    public WaypointDataProvider mWptDataProvider;
    /**
     * Waypoint ids in display order. onClick(View) indexes this list with a button's tag, so the
     * list must be rebuilt together with the buttons.
     */
    private ArrayList<Integer> m_waypointIds = new ArrayList<>();

    /**
     * CurrentLocationFragment is a basic constructor
     */
    public CurrentLocationFragment() {
        mType = 0;//  basic mType
        mWptDataProvider = new WaypointDataProvider();
        mnemonicsToBeExclude = null;
        mListener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            // Both casts must succeed. A host lacking either type is rejected at attach time with
            // a message that names it.
            mListener = (CurrentLocationFragmentListener) activity;
            mActivity = (BaseORVActivity) activity;

        } catch (ClassCastException exception) {

            throw new ClassCastException(activity.toString() +
                    "The fragment should be used on BaseORVActivity and implenet implement CurrentLocationFragmentListener interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            // Elevation is read only together with the coordinates and falls back to 0 when its
            // key is absent, as Bundle.getFloat does.
            if (args.containsKey(LATITUDE) && args.containsKey(LONGITUDE)) {
                double lat, lon;
                lat = args.getDouble(LATITUDE);
                lon = args.getDouble(LONGITUDE);
                mCurrentPosition = new GeographicCoord(lat, lon);
                mCurrentElevation = args.getFloat(ELEVATION);
            }
            // Read even when there are no coordinates; defaults to 0.
            mType = args.getInt(TYPE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_view_current_location, container, false);
        UIUtils.connectCustomScrolBar(mRootView, R.id.fragment_current_location_scroll_view);

        mRootView.setOnKeyListener(this);
        // Rebuilt each time the view is created; its single entry is forwarded to
        // createWaypointButtons as a mnemonic to exclude.
        mnemonicsToBeExclude = new ArrayList<>();
        mnemonicsToBeExclude.add(310);
        return mRootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment re-queries the waypoints and rebuilds
        // both bars.
        fillCurrentLocationFragment();
    }


    /**
     * Fills the bars, the texts and the nearest waypoints list
     */
    public void fillCurrentLocationFragment() {
        setToolBars();
        setLocationText();
        setElevationText();
        populateNearestWptsList();

        mListener.showCurrentLocation();
    }

    @Override
    public void onClick(View v) {
        TextView textView = null;
        try {
            // A tapped view without this child, or with a non-TextView under that id, is only
            // logged and otherwise ignored.
            textView = (TextView) v.findViewById(R.id.track_or_waypoint_name);
        } catch (ClassCastException classCastException) {
            Log.d(TAG, "Suspicious handling of click");
        }
        if (textView != null) {
            WaypointInfo waypointInfo = new WaypointInfo();
            // The tag is cast to Integer and used as a position in m_waypointIds. The id found
            // there is looked up again, and the listener gets the id from the looked-up info only
            // if that lookup succeeds.
            if (WaypointDataProvider.GetObjInfoById
                    (m_waypointIds.get((Integer) textView.getTag()), waypointInfo)) {
                mListener.onWaypointSelectedById(waypointInfo.GetID());
            }
        }
    }

    /**
     * Lists up to ten nearest waypoints (POIs skipped) within the distance limitation
     *
     * @return boolean value
     */
    private boolean populateNearestWptsList() {
        boolean result = false;
        if (mCurrentPosition != null) {
            String Lat = java.lang.Double.toString(mCurrentPosition.getLatitude());
            String Long = java.lang.Double.toString(mCurrentPosition.getLongitude());
            // Asks the provider for waypoints sorted by distance from the current point, so index
            // 0 is the nearest.
            mWptDataProvider.QueryObjects("search(waypoints), sort_by(NEAREST ("
                    + Lat + "," + Long + "))");
            int objectsCount = mWptDataProvider.Size();
            // At most ten entries are scanned at first; skipped POIs raise this limit below.
            if (objectsCount > 10)
                objectsCount = 10;
            LinearLayout layTrackOrWaypointbuttons =
                    (LinearLayout) mRootView.findViewById(R.id.currentLocationWaypointsContainer);
            if (layTrackOrWaypointbuttons != null
                    && this.getActivity() != null) {
                // One info object is reused for every index, and each GetObjInfo call overwrites
                // it.
                WaypointInfo waypointInfo = new WaypointInfo();
                // Cleared only once the container and activity exist, so ids and buttons are
                // replaced together.
                m_waypointIds.clear();
                for (int i = 0; i < objectsCount; i++) {
                    if (mWptDataProvider.GetObjInfo(i, waypointInfo)) {
                        double distance = waypointInfo.GetDistAndBearing(mCurrentPosition.getLatitude(),
                                mCurrentPosition.getLongitude())[0];
                        // Because results are sorted nearest first, the first one at or beyond the
                        // limit ends the scan.
                        if (distance >= DISTANCE_LIMITATION)
                            break;

                        // Each POI widens the scan by one entry, up to Size(). For example, with
                        // Size() 12 and three POIs among the first 12, the limit grows from 10 to
                        // 11 to 12, and the third POI cannot widen it further, which leaves 9
                        // waypoints. An index whose GetObjInfo fails widens nothing.
                        if (waypointInfo.IsPOI()) {
                            if (objectsCount < mWptDataProvider.Size())
                                objectsCount++;
                        } else {
                            m_waypointIds.add(waypointInfo.GetID());
                        }
                    }
                }

                // Buttons are built from m_waypointIds with this fragment as the click listener,
                // which routes taps to onClick(View).
                UIUtils.createWaypointButtons(
                        m_waypointIds, layTrackOrWaypointbuttons,
                        this, null, getActivity().getLayoutInflater(),
                        false, null,
                        mnemonicsToBeExclude);
                result = true;
            }
        }
        return result;
    }

    /**
     * getCurrentLocation is a method which used to get current coordinates of location
     */
    private void getCurrentLocation() {
        GPSLocation location = null;
        try {
            // Copies position and altitude from the engine's location provider into the fields the
            // text setters read, then releases the location object in the finally block.
            location = EngineManager.getEngineManager().getEngine()
                    .getLocationProvider().getLocation();
            mCurrentPosition = location.getPosition();
            mCurrentElevation = location.getAltitude();
        } finally {
            location.release();
        }
    }

    /**
     * setMapPosition is a method which match coordinates of position to this object params
     */
    private void setMapPosition(GeographicCoord position, float elevation) {
        // Stores the point without refreshing any view; the texts change only on the next fill.
        mCurrentPosition = position;
        mCurrentElevation = elevation;
    }

    /**
     * setElevationText is a method which set title according to current location elevation
     */
    private void setElevationText() {
        TextView tv = (TextView) mRootView.findViewById(R.id.txtElevation);
        if (tv != null) {
            String strElevation,
                    strUnits;

            // -20000 marks an invalid elevation
            if ((int) mCurrentElevation == -20000) {
                strElevation = this.
                        getString(R.string.ID_INVALID_ELEVATION_VALUE);
                strUnits = this.getString(R.string.ID_EMTY_VALUE);
            } else {
                // The unit string is chosen from the metre value truncated to long, and the number
                // is then converted to match it. For example, 1000 m shown in "ft" becomes 1000 ×
                // 3.28084, printed as "3281 ft"; shown in "mi" it becomes 1000 / 1609, printed as
                // "0.6 mi".
                strUnits = UnitFormat.stringForDistanceUnit((long) mCurrentElevation);
                strElevation = String.format("%.0f", mCurrentElevation);
                // Any other unit string keeps the metre value rounded to a whole number.
                if (strUnits.equals("ft")) {
                    strElevation = String.format("%.0f", mCurrentElevation * 3.28084);
                } else if (strUnits.equals("km")) {
                    strElevation = String.format("%.1f", mCurrentElevation / 1000.0F);
                } else if (strUnits.equals("mi")) {
                    strElevation = String.format("%.1f", mCurrentElevation / (1.609 * 1000.0));
                }
                View elevationLayout = mRootView.findViewById(R.id.elevationLayout);
                // The layout is made visible only for a valid elevation; the invalid branch only
                // sets the text.
                elevationLayout.setVisibility(View.VISIBLE);
            }
            tv.setText(strElevation + " " + strUnits);
        }
    }

    /**
     * setLocationText is a method which set title according to current position coordinates
     */
    private void setLocationText() {
        TextView lattview = (TextView) mRootView.findViewById(R.id.txtLocation);
        if (mCurrentPosition != null) {
            String Lat, Long;

            // Six decimals with a line break between the values, e.g. "47.123456, " followed by
            // "8.654321" on the next line.
            Lat = String.format("%.6f", mCurrentPosition.getLatitude());
            Long = String.format("%.6f", mCurrentPosition.getLongitude());


            lattview.setText(Lat + ", \r\n" + Long);
        }

        TextView lblView = (TextView) mRootView.findViewById(R.id.lblLocation);
        if (lblView != null) {
            String title = mActivity.getString(R.string.ID_POINT_LABEL);
            // Type 5 gets the coordinates label; every other type keeps the point label.
            switch (mType) {
                case 5:
                    title = mActivity.getString(R.string.ID_COORDINATES);
                    break;
                default:
                    break;
            }
            lblView.setText(title);
        }
    }

    /**
     * setToolBars is a method which set a bars of current fragment
     */
    private void setToolBars() {
        mActivity.setTitle(R.string.ID_INFO);
        Bundle args = getArguments();
        // Bundle.getBoolean gives false when the key is absent, which selects the normal
        // mark-waypoint layout.
        boolean justPointOnMap = args.getBoolean("WebSearch.INTENT_EXTRA_POINT_ON_MAP_");

        ControlBar bottomBar, topBar;
        topBar = mActivity.getBarManager().createStandardTopBar(false);
        topBar.setTitle(getString(R.string.ID_INFO));
        String sCap = getString(R.string.ID_MARK_WAYPOINT);
        // The back caption depends on the type, but the search caption replaces it whenever the
        // point-on-map flag is set.
        switch (mType) {
            case 5:
                sCap = mActivity.getString(R.string.ID_MAP_PREVIEW_ENTER_COORDINATES_LABEL);
                break;
            default:
                break;
        }

        if (justPointOnMap) {
            sCap = getString(R.string.ID_SEARCH);
        }

        // back
        topBar.addAction(sCap,
                R.drawable.adp_global_back_button,
                ControlBar.Alignment.LEFT,
                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));

        bottomBar = mActivity.getBarManager().createStandardBottomBar();

        // Cancel is left out in point-on-map mode, where the right action returns the point
        // instead.
        if (!justPointOnMap) {
            // cancel
            bottomBar.addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON),
                    ControlBar.Alignment.LEFT,
                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 1, this));
        }

        // The clear-point action exists only for type 6, the same type whose back action goes to
        // the listener.
        if (mType == 6) {
            // clear point
            bottomBar.addAction(getString(R.string.ID_MAP_PREVIEW_CLEAR_POINT_LABEL),
                    ControlBar.Alignment.CENTRE,
                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 7, this));
        }

        // The right action always reports code 2, and only its caption changes between Save and
        // OK.
        int stringId = R.string.ID_COMMON_SAVE_BUTTON;
        if (justPointOnMap) {
            stringId = R.string.ID_COMMON_OKAY_BUTTON;
        }

        // save
        bottomBar.addAction(getString(stringId),
                ControlBar.Alignment.RIGHT,
                new BaseUserInteractionManager.ORVActivityOnClickListner(0, 2, this));

    }

    /**
     * onClick is a method which perform actions for different buttons
     *
     * @param idDialogBar it's a id of dialog box button
     * @param idButton    it's an instruction code for following action
     */
    @Override
    public void onClick(int idButton, int idDialogBar) {
        Intent intent;
        switch (idButton) {
            case 1: // cancel
                // Finishes the host with result code 7 and no data intent.
                mActivity.setResult(7);
                mActivity.finish();
                break;

            case 2: // save
                Bundle args = getArguments();
                boolean justPointOnMap = args.getBoolean("WebSearch.INTENT_EXTRA_POINT_ON_MAP_");

                // In point-on-map mode the point goes straight back to the caller as an
                // EditObjectData under "EDIT_OBJECT" with RESULT_OK, and no waypoint dialog is
                // opened.
                if (justPointOnMap) {
                    EditObjectData editObjectData = new EditObjectData();
                    editObjectData.setPosition(mCurrentPosition);
                    editObjectData.setElevation(mCurrentElevation);

                    Intent intentResult = new Intent();
                    intentResult.putExtra("EDIT_OBJECT", editObjectData);
                    getActivity().setResult(Activity.RESULT_OK, intentResult);
                    getActivity().finish();
                } else {
                    // for other types we call a new activity for a dialog with a user
                    Intent intnt = new Intent(mActivity, WaypointTypeActivity.class);
                    EditObjectData editObjectData = new EditObjectData();
                    // Types 5 and 6 save the object with type 8, and every other type uses 1.
                    if (mType == 6
                            || mType == 5) {
                        editObjectData.setType(8);
                    } else {
                        editObjectData.setType(1);
                    }
                    editObjectData.setWaypointTripID(OdUtils.getWaypointTripID(false));
                    editObjectData.setPosition(mCurrentPosition);
                    editObjectData.setElevation(mCurrentElevation);
                    intnt.putExtra("EDIT_OBJECT", editObjectData);
                    // Request code 2000 is sent both as an extra and as the activity request code.
                    intnt.putExtra("REQUEST_CODE",
                            2000);
                    FlowHandler.startActivityForResultOnClick(mActivity, intnt, 2000);
                }
                break;

            case 3: // back
                Bundle bundle = getArguments();
                boolean justPoint = bundle.getBoolean("WebSearch.INTENT_EXTRA_POINT_ON_MAP_");
                // In point-on-map mode, and for type 5, back finishes the host with result code 16
                // and an empty intent. Type 6 defers to the listener, and any other type does
                // nothing.
                if (justPoint) {
                    intent = new Intent();
                    mActivity.setResult(16, intent);
                    mActivity.finish();
                } else {
                    switch (mType) {
                        case 5:
                            intent = new Intent();
                            mActivity.setResult(16, intent);
                            mActivity.finish();
                            break;
                        case 6:
                            mListener.onBackCurrentLocationFragment();
                            break;
                        default:
                            break;
                    }
                }

                break;

            case 7: // clear point
                // Only reachable from the button that setToolBars adds for type 6.
                mListener.onClearPoint();
                break;
            default:
                // no special event handler
                break;
        }
    }

    /**
     * Check if device is oriented in portrait mode
     *
     * @return true if orientation is portrait
     */
    private boolean isPortrait() {
        // Reads the current resource configuration each time it is called.
        return getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (mListener != null) {
            // Process Back Button
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                mListener.onBackCurrentLocationFragment();
            }
        }
        // Always returns false, so the key event is never consumed and keeps propagating.
        return false;
    }

}
