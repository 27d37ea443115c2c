/*
 * Hosts a 2D map with a turn-list fragment in the right pane and relays the fragments' callbacks
 * to the map and to a distance panel. Show-on-map requests from either the turn list or the route
 * list go to showOnMap, which fits the route bounds and makes them the default camera view.
 * Trip-data updates from the turn list fill the street, dirt and total distance views, which are
 * looked up on first use. Choosing a route entry starts a map preview activity for a waypoint or a
 * track. A static instance reference is set at the end of onCreate and cleared in onDestroy.
 */
package com.melvera.ORV.Trip;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.MapPreview.Route.MyRouteFragment;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.KeyValue;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.TrackPoints;
import com.quanotra.EML.Outdoor.TrackStartFinish;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;

import java.util.List;

public class TurnListActivity
    extends BaseORVMapActivity
    implements TurnListFragment.TurnListFragmentListener
    ,MyRouteFragment.MyRouteFragmentListener
{
    /**
     * Set as the last step of onCreate and cleared in onDestroy, so getInstance returns null
     * before creation finishes and after the activity is destroyed.
     */
    private static BaseActivity mInstance = null;

    /**
     * The distance panel views stay null until onTurnListFragmentTripDataUpdated first calls
     * initControls; a null mDistanceContainer is the sign that they have not been looked up yet.
     */
    private View mDistanceContainer = null;
    private TextView mDistanceStreetValue = null;
    private TextView mDistanceStreetUnits = null;
    private TextView mDistanceDirtValue = null;
    private TextView mDistanceDirtUnits = null;
    private TextView mDistanceTotalValue = null;
    private TextView mDistanceTotalUnits = null;

    private View mDirtAndStreetContainer = null;

    /**
     * The most recently attached fragment that implements ORVActivityOnClick; onClick forwards bar
     * clicks to it.
     */
    private BaseUserInteractionManager.ORVActivityOnClick mFragmentClick = null;

    private boolean mbRouteShown = false;

    /**
     * Any callbacks still queued on this handler are removed in onDestroy.
     */
    private Handler mHandler = new Handler();

    public static BaseActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The map options are set before super.onCreate runs, so the base activity sees them when
        // it builds the map.
        use2DMapOnly();
        useCustomMapLyaout(R.layout.fragment_view_map);
        showActiveRoute(true);
        super.onCreate(savedInstanceState);

        getMainApp().getResourceProvider();

        // Creates buttons that are standard for most of the screens in the application.
        getBarManager().createStandardTopBar(true);
        getBarManager().createStandardBottomBar();
        // Adds the turn list to the right pane under the tag "TurnListFragment"; its listener
        // callbacks come back to this activity.
        addRightFragment(TurnListFragment.class, false, "TurnListFragment");

        // By default, pressing center button will center user location in the center of the map.
        getMapFragment().setDefaultCenterMeOnClickListener();
        //Restore the cached state for "active route" activity
        //The method 'restoreUserActivityMapState' should be called after
        // 'setDefaultCenterMeOnClickListener'
        getMapFragment().restoreUserActivityMapState();

        mInstance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ORVTrackMeActivity.adjustTopRowIcons(2, this);
    }

    /**
     * Looks up all panel views inside the container found through the map fragment, so the map
     * fragment's view must already exist when this runs.
     */
    private void initControls() {
        mDistanceContainer = getMapFragment().findView(R.id.topShit);

        mDistanceStreetValue = (TextView) mDistanceContainer.findViewById(R.id.distanceStreetValue);
        mDistanceStreetUnits = (TextView) mDistanceContainer.findViewById(R.id.distanceStreetUnits);

        mDistanceDirtValue = (TextView) mDistanceContainer.findViewById(R.id.distanceDirtValue);
        mDistanceDirtUnits = (TextView) mDistanceContainer.findViewById(R.id.distanceDirtUnits);

        mDistanceTotalValue = (TextView) mDistanceContainer.findViewById(R.id.distanceTotalValue);
        mDistanceTotalUnits = (TextView) mDistanceContainer.findViewById(R.id.distanceTotalUnits);

        mDirtAndStreetContainer = mDistanceContainer.findViewById(R.id.dirtAndStreetContainer);
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();
        setMarginsForDualViewWithFragment();
    }


    @Override
    public void onAttachFragment(final Fragment fragment) {
        // Fragments without the click interface leave mFragmentClick unchanged, and each later
        // fragment that has it replaces the earlier one.
        if (fragment instanceof BaseUserInteractionManager.ORVActivityOnClick)
            mFragmentClick = (BaseUserInteractionManager.ORVActivityOnClick)fragment;
    }


    @Override
    protected void onDestroy() {
        // Pending callbacks are removed before the instance is cleared, so none runs against an
        // activity that is being destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mInstance = null;
        super.onDestroy();
    }


    @Override
    public void onClick(final int nImageID, final int idDialogBar) {
        // Clicks are dropped while no fragment with the click interface has been attached.
        if (mFragmentClick != null) {
            mFragmentClick.onClick(nImageID, idDialogBar);
        }
    }

    private void addCurrentTrackToPreview(){
        List<GeographicCoord> aTrackPoints = TrackPoints.parseToGeographicCoord(OdUtils.getValueFromCurrentLocationByKey(KeyValue.KEY_TRACK_POINTS));
        if (aTrackPoints!=null && aTrackPoints.size()>0){
            getMapController().addTrackUserData(aTrackPoints, "");
        }

        List<Pair<Integer, GeographicCoord>> startFinish = TrackStartFinish.parce(OdUtils.getValueFromCurrentLocationByKey(KeyValue.KEY_START_FINISH));
        if (startFinish != null && startFinish.size()>0) {
            for (Pair<Integer, GeographicCoord> item : startFinish) {
                getMapController().addHighlightPointUserData(item.second, item.first, 1);
            }
        }

    }

    /**
     * Fits the given bounds into the map view and switches the default camera mode to showing them.
     */
    public void showOnMap(GeographicCoord mapCenter, GeographicRect routeBounds) {
        // Only re-fit the map while the camera is still in its default mode.
        CameraMode nCurMode = getMapController().getCamera().getMode();
        // The mode is read before setDefaultCameraMode below changes the default. A null mapCenter
        // skips the re-fit but still updates the default camera mode.
        if (mapCenter != null && (nCurMode == getMapController().getDefaultCameraMode())) {
            setMapRectangle(routeBounds, false);
        }

        // Runs in every case, so the next return to the default camera mode shows these bounds
        // even when no re-fit happened above.
        getMapFragment().setDefaultCameraMode(CameraMode.SHOW, routeBounds);

        getMapController().getPadding();
    }

    @Override
    public void onTurnListFragmentShowOnMap(GeographicCoord mapCenter, GeographicRect routeBounds){
        // The turn list and the route list both route their show-on-map requests through
        // showOnMap.
        showOnMap(mapCenter, routeBounds);
    }

    private void showHideTotalPusher(int nFlag){
        // The pusher view is changed only in portrait; in landscape its visibility stays as it
        // was. The view may be missing from the layout, hence the null check.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            View v = findViewById(R.id.turnlist_total_pusher);
            if (v!=null)
                v.setVisibility(nFlag);
        }
    }
    @Override
    public void onTurnListFragmentTripDataUpdated(double dDistStreetMeters,
                                               double dDistDirtMeters,
                                               double dTotalTimeStreetSeconds,
                                               double dTotalTimeDirtSeconds) {

        // First update: find the panel views before any of them is used.
        if (mDistanceContainer == null)
            initControls();

        // For example, 0 street and 0 dirt metres hide the panel. Two -1 values add up to -2, so
        // they fail this test and reach the next branch instead.
        if (dDistStreetMeters + dDistDirtMeters == 0.0d )
        {
            //No distance, so fill the controls with default values.
            mDistanceContainer.setVisibility(View.GONE);
            showHideTotalPusher(View.GONE);

            setValueAndUnits(-1, mDistanceTotalValue, mDistanceTotalUnits);
            setValueAndUnits(-1, mDistanceStreetValue, mDistanceStreetUnits);
            setValueAndUnits(-1, mDistanceDirtValue, mDistanceDirtUnits);
        }
        else if (dDistStreetMeters == -1 &&
                 dDistDirtMeters  == -1)
        {
            //Distances are unknown, so fill the controls with default values.
            mDistanceContainer.setVisibility(View.GONE);
            showHideTotalPusher(View.GONE);

            setValueAndUnits(-1, mDistanceTotalValue, mDistanceTotalUnits);
            setValueAndUnits(-1, mDistanceStreetValue, mDistanceStreetUnits);
            setValueAndUnits(-1, mDistanceDirtValue, mDistanceDirtUnits);
        }
        else{
            mDistanceContainer.setVisibility(View.VISIBLE);
            showHideTotalPusher(View.VISIBLE);

            // The total is the sum of both parts; for example, 1200 street metres plus 800 dirt
            // metres give 2000 metres to format.
            setValueAndUnits(dDistStreetMeters + dDistDirtMeters, mDistanceTotalValue, mDistanceTotalUnits);

            // On PND builds each part is formatted on its own next to the total.
            if (OdUtils.isPND(getContext()))
            {
                setValueAndUnits(dDistStreetMeters, mDistanceStreetValue, mDistanceStreetUnits);
                setValueAndUnits(dDistDirtMeters, mDistanceDirtValue, mDistanceDirtUnits);
            }
            else
            {
                //The dirt and street split is shown only on PND builds.
                mDirtAndStreetContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTurnListFragmentModeUpdated(boolean bRouteMode)
    {
    }

    @Override
    public void onTurnListFragmentMyRouteClick() {
        // Opens the route list in the right pane with a bundle built from the destinations-list
        // string and false.
        this.addRightFragment(MyRouteFragment.class, true, null,
                MyRouteFragment.getBundle(getString(R.string.ID_DESTINATIONS_LIST), false));
    }

    /**
     * Given a distance and UI controls that should be used to show it, this method fills the
     * value and the units in the controls in format convenient for the user.
     * A negative distance clears the controls.
     *
     * @param dDist The distance in meters.
     * @param ctrlValue The control that should be filled with the value
     * @param ctrlUnit The control that should be filled with the units
     */
    private void setValueAndUnits(double dDist, TextView ctrlValue, TextView ctrlUnit) {
        // Zero counts as a valid distance and is formatted. getMilesStrings returns the number at
        // index 0 and its unit at index 1; the distance is cast to float first.
        if (dDist >= 0) {
            final String[] aParts = UIUtils.getMilesStrings((float) dDist, this, true);
            ctrlValue.setText(aParts[0]);
            ctrlUnit.setText(aParts[1]);
        } else {
            ctrlValue.setText("");
            ctrlUnit.setText("");
        }
    }
    /**
    * Called when the user has selected one of the items from the list of the Destinations.
    * @param destination The selected Waypoint or Track item
    */
    @Override
    public void onMyRouteFragmentListItemSelected(Destinations.IDestination destination, final String strRouteName) {
        // A null destination is ignored, and so is any type other than WAYPOINT or TRACK.
        if(destination != null) {

            if(destination.getType() == Destinations.EntityType.WAYPOINT) {

                // Opens the waypoint preview for the destination id, using the selected route
                // name.
                Intent intent = ORVMapPreviewActivity.getWaypointInfoIntent(this, destination.getId(), -1, -1, strRouteName, false, 1, false);
                this.startActivity(intent);

            } else if(destination.getType() == Destinations.EntityType.TRACK) {

                // Opens the trail view for the track id in the wish-list state.
                Intent intent = ORVMapPreviewActivity.getTrailViewIntent(this, strRouteName, destination.getId(), JournalActivity.SwitchState.WISH_LIST_STATE);
                this.startActivity(intent);
            }
        }
    }
    @Override
    public void onMyRouteFragmentShowOnMap(GeographicCoord mapCenter, GeographicRect routeBounds) {
        showOnMap(mapCenter, routeBounds);
    }
}
