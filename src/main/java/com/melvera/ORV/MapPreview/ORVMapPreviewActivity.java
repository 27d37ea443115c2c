/*
 * Shows a map with one detail panel docked beside it, and picks that panel from an integer TYPE
 * extra that the static intent factories write. onCreate restores the search-result holders from
 * saved state or from the intent, then calls configureActivity. configureActivity records the
 * bundle in mArgs and builds arguments for the matching fragment. Fragment callbacks build new
 * bundles through the same factories and call configureActivity again, so further panels stack on
 * top. Map drawing goes through getMapController; most show methods clear preview user data first.
 * A raster download for the wish list is tracked through a headless fragment tagged "SETTINGS",
 * whose arguments carry the progress.
 */
package com.melvera.ORV.MapPreview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.LocaleManager;
import com.melvera.ORV.MapPreview.Route.RouteFragment;
import com.melvera.ORV.MapPreview.Route.RouteHighlight;
import com.melvera.ORV.MapPreview.TripContent.RouteContentList;
import com.melvera.ORV.MapPreview.TripContent.TripContentItemInfo;
import com.melvera.ORV.MapPreview.TripContent.TripContentList;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.TripBasedRoute;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.Photo.SelectPhotoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.SavedMaps.SavedMapDetailsFragment;
import com.melvera.ORV.SavedMaps.SavedMapsListItem;
import com.melvera.ORV.Search.Helper.TTWListItemHelper;
import com.melvera.ORV.Search.WSearchFragment;
import com.melvera.ORV.Search.WaypointImagesGridAdapter;
import com.melvera.ORV.Search.WaypointMediaDownloader;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.Settings.SettingsHeadLessFragment;
import com.melvera.ORV.StartUp.ORVLoginReminderActivity;
import com.melvera.ORV.Synchronization.ORVSynchronizeActivity;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Trip.MapSaveFragment;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.Util.ClosableHolder;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.RestorableHolder;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.NamedRasterCacheManager;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.TrackInfo;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of every panel it hosts, so the fragments call straight back
 * into this activity. That keeps map drawing, result codes and panel switching in one place. Each
 * callback usually either draws on the map or hands a new bundle to configureActivity.
 */
public class ORVMapPreviewActivity extends BaseORVMapActivity implements BaseUserInteractionManager.ORVActivityOnClick, WSearchFragment.WSearchFragmentListener,
        TrailViewFragment.TrailViewFragmentListener, CurrentLocationFragment.CurrentLocationFragmentListener, TripContentList.TripContentListClickListener, RouteContentList.RouteContentListClickListener, WaypointDetailsFragment.WaypointDetailsListener, GoInfoFragment.GoInfoFragmentListener, RouteFragment.IRouteFragmentStateListener,
        SettingsHeadLessFragment.MapCashListener {
	/**
	 * Bundle keys shared by the intent factories, configureActivity and the saved-state code. A
	 * key written by a factory must match the key read in configureActivity, or that value
	 * silently falls back to its default.
	 */
	public static final String INTENT_EXTRA_HILIGHTED_TRAIL_ITEM = "WaypointInfo.mnWSHighlightedTrailId";
	public static final String INTENT_EXTRA_SEARCH_BACK_TEXT = "WebSearch.backText";
    public static final String INTENT_EXTRA_TRAIL_SEARCH_RESULT = "WebSearch.trailSearchResult";
    public static final String INTENT_EXTRA_TRIP_SEARCH_RESULT_LIST = "WaypointInfo.mTripSearchResultList";
	/**
	 * Saved-state key for mbWSTripTrailSearchDone. It stays private because only onCreate and
	 * onSaveInstanceState use it.
	 */
	private static final String INTENT_EXTRA_TRIP_TRAIL_SEARCH_DONE = "WaypointInfo.mbWSTripTrailSearchDone";
    public static final String INTENT_EXTRA_WAYPOINT_SEARCH_RESULT = "WaypointInfo.WaypointSearchResult";
	public static final String WAYPOINT_ID = "WaypointInfo.WaypointID";
	public static final String INTENT_EXTRA_SEARCH_TRIP = "WebSearch.tripToSearchIn";
	public static final String INTENT_EXTRA_POINT_ON_MAP_ = "WebSearch.INTENT_EXTRA_POINT_ON_MAP_";
	public static final String MAP_LAYER_SWITCH = "MAP_LAYER_SWITCH";
	public static final String UNITS = "SETTING_UNITS";
	
	/**
	 * Default for the highlighted-trail index when restoring state. addWSTrailsUserData highlights
	 * a trail only when the index is above -1.
	 */
	public static final int UNDEFINED_TRIP_ID = -1;
	public static final String TRIP_ID = "TRIP_ID";
	public static final String TRIP_NAME = "TRIP_NAME";
	public static final String EDITABLE = "EDITABLE";
	public static final String TYPE = "TYPE";
	public static final String TRACK_ID = "TRACK_ID";
	public static final String TRAIL_ID = "TRAIL_ID";
	public static final String TRAIL_NUMBER = "TRAIL_NUMBER";
	public static final String BACK_BUTTON_TEXT = "BACK_BUTTON_TEXT";
	public static final String OBJECT_ID = "ID";
	public static final String FROM_MAP = "FROM_MAP";
	public static final String OBJECT = "OBJECT";
	public static final String OBJECT_BOUNDING_BOX = "OBJECT_BOUNDING_BOX";
	public static final String TITLE = "title";
	public static final String TAG_IS_ROUTE_CONTENT = "IS_ROUTE_CONTENT";
	
	/**
	 * Button ids that onClick dispatches on. ID_WI_BACK routes to onBackPressed, ID_DASHBOARD_TEXT
	 * to goToFirstActivity, and ID_WS_SAVE to the wish-list save, which first checks that the user
	 * is logged in.
	 */
	private static final int ID_WS_OK = 20;
	public static final int ID_WS_SAVE = 2614843;
	
	private static final int ID_WI_BACK = 40;
	public static final int ID_WI_DIALOG_OK_BUTTON_ID = 4510267;
	/**
	 * IDs for the saved-map screen. Done finishes the activity with the item; the two layer ids
	 * switch online raster maps on or off and record the choice in mMapLayer.
	 */
	public static final int ID_SAVED_MAP_DONE = 1000;
	public static final int ID_LAYER_SATELITE = 1001;
	public static final int ID_LAYER_MAP = 1002;
	
	private static final int ID_DASHBOARD_TEXT = 100;
	/**
	 * Mnemonic passed to setWPVisibility by showCurrentLocation when the current map position is
	 * marked.
	 */
	private static final int NEW_WAYPOINT = 52;

    private static final String TAG = ORVMapPreviewActivity.class.getName();
    private static final String TITLE_KEY = "TITLE_KEY";

    /**
     * Fragment tags. onBackPressed reads the tag of the panel that is on top after popping, and
     * picks the rectangle center-me listener or the point center-me listener from it. A new tag
     * therefore also needs a branch there.
     */
    private final String MAP_POSITION = "MAP_POSITION";
    private final String WAYPOINT_DETAILS_FROM_MAP_TAG = "WAYPOINT_DETAILS_FROM_MAP";
    private final String WAYPOINT_DETAILS_TAG = "WAYPOINT_DETAILS";
    private final String GO_TO_TAG = "GO_TO";
    private final String TRAIL_VIEW_TAG = "TRAIL_VIEW";
	
    /**
     * Bundle most recently passed to configureActivity, not necessarily the launch intent.
     * onResume, initOnEngine and onBackPressed read its TYPE, so they act on the screen shown
     * last.
     */
    private Bundle mArgs;
	/**
	 * Search-result holders created in onCreate by RestorableHolder.restoreNew.
	 * onSaveInstanceState stores them and onDestroy closes them. The trip holder below is
	 * different: it is a ClosableHolder registered with addSpecObjectSaver under
	 * INTENT_EXTRA_SEARCH_TRIP.
	 */
	public RestorableHolder<SearchResult> mTrailSearchResultHolder;
	/**
	 * Index of the highlighted trail within the web-search result list. onItemSelected sets it,
	 * onResultsUpdated resets it to -1, and it is saved in onSaveInstanceState and restored in
	 * onRestoreInstanceState.
	 */
	private int mnWSHighlightedTrailId;
	public RestorableHolder<SearchResultList> mWSTripResultList;
	/**
	 * Becomes true once onResultsUpdated auto-opens the trip's first trail. Case 10 of
	 * configureActivity then skips adding WSearchFragment again, for example after the activity is
	 * recreated.
	 */
	private boolean mbWSTripTrailSearchDone = false;
	public RestorableHolder<SearchResult> mWaypointSearchResultHolder;
	public ClosableHolder<SearchResult> mTripSearchResultHolder = new ClosableHolder<SearchResult>();
    private JournalActivity.SwitchState mTCCallerState = JournalActivity.SwitchState.LOG_STATE;
    /**
     * Position used by the point screens. Intent extras fill it, saved state replaces it, the
     * point-on-map handler sets it from a click, and doOnBack and onClearPoint reset it to the GPS
     * location.
     */
    private GeographicCoord mMapPosition = new GeographicCoord();
    /**
     * -20000 is the no-elevation default, the same value used when reading the extra and in the
     * point-on-map handler.
     */
    private float mElevation = -20000.0F;
    /**
     * Set to 6 only by configureActivity case 6. onWaypointSelectedFromMap then opens tapped
     * waypoints as type 8 with an empty back text.
     */
    private int m_nWaypointInfoCalledFrom = -1;
    /**
     * Saved-map layer choice. 0 follows the item's raster flag, 1 comes from the map button and
     * disables online raster maps, 2 comes from the satellite button and enables them.
     * initOnEngine applies the choice after recreation.
     */
    private int mMapLayer = 0;
    private MapSaveFragment.CacheListenerImpl mProgressListener = null;
    SavedMapsListItem mSM_Item = null;
    /**
     * Created on first use in requestSearchWaypointMedia and kept for later requests. Its adapter
     * and listener are replaced on each call.
     */
    private WaypointMediaDownloader mMediaDownloader = null;

    public JournalActivity.SwitchState getCallerState() {
        return mTCCallerState;
    }

    /**
     * Builds the bundle that configureActivity cases 1 and 8 read. showWaypointInfo and
     * refreshWaypointInfo call it only to obtain that bundle; the Intent itself is never started.
     */
    public static Intent getWaypointInfoIntent(Context context, int WaypointId, int trailId, int trailNumber, String backButtonText, boolean editable, int type, boolean fromMap) {
		Bundle args = new Bundle();
		args.putInt(TYPE, type);
		args.putInt(WAYPOINT_ID, WaypointId);
		args.putInt(TRAIL_ID, trailId);
		args.putInt(TRAIL_NUMBER, trailNumber);
		args.putString(BACK_BUTTON_TEXT, backButtonText);
		args.putBoolean(EDITABLE, editable);
		args.putBoolean(FROM_MAP, fromMap);
		
		Intent it = new Intent(context, ORVMapPreviewActivity.class);
		it.putExtras(args);
		return it;
	}
	
	/**
	 * Writes TYPE 1, and puts the id under the key that onCreate hands to
	 * RestorableHolder.restoreNew for the waypoint search result. WAYPOINT_ID is absent, so case 1
	 * reads -1 and takes the search-result branch.
	 */
	public static Intent getWaypointInfoIntentEx(Context context, long WaypointId, String backButtonText, int type) {

        final Intent it = new Intent(context, ORVMapPreviewActivity.class);
        it.putExtra(TYPE, 1);
        it.putExtra(BACK_BUTTON_TEXT, backButtonText);
        it.putExtra(INTENT_EXTRA_WAYPOINT_SEARCH_RESULT, WaypointId);

		return it;
	}

    /**
     * Type 10, the web search. The trip id goes under INTENT_EXTRA_SEARCH_TRIP, the key
     * mTripSearchResultHolder is registered with in onCreate. The back text is optional:
     * onItemSelected falls back to the Search label when it is null or empty.
     */
    public static Intent getTrailWebSearchIntent(Context context, long lid, String backText) {
		final Intent it = new Intent(context, ORVMapPreviewActivity.class);
		it.putExtra(TYPE, 10);
		it.putExtra(INTENT_EXTRA_SEARCH_TRIP, lid);
        if (backText != null) it.putExtra(INTENT_EXTRA_SEARCH_BACK_TEXT, backText);
		
		return it;
	}
	
	/**
	 * Type 2, the trail view. The SwitchState extra decides editability in configureActivity: only
	 * LOG_STATE makes the trail editable.
	 */
	public static Intent getTrailViewIntent(Context context, String backBtnText, int nTrackId, JournalActivity.SwitchState cstate) {
		Intent it = new Intent(context, ORVMapPreviewActivity.class);
		it.putExtra(TYPE, 2);
		it.putExtra(BACK_BUTTON_TEXT, backBtnText);
		it.putExtra(TRACK_ID, nTrackId);
        it.putExtra("SwitchState", cstate);
		return it;	
	}
	
	/**
	 * Type 50, the trip content list. The caller's SwitchState is stored in mTCCallerState by
	 * onCreate and is also forwarded to the list.
	 */
	public static Intent getTripContentIntent(Context context, int tripId, String tripName, JournalActivity.SwitchState sstate) {

        Intent it = new Intent(context, ORVMapPreviewActivity.class);
        it.putExtra(TYPE, 50);
        it.putExtra(TRIP_ID, tripId);
        it.putExtra(TRIP_NAME, tripName);
        it.putExtra("SwitchState", sstate);
        return it;
	}
	
	/**
	 * Type 45, a trip shown as route content. On devices where OdUtils.isPND is true,
	 * configureActivity starts a type-3 activity instead of adding the list.
	 */
	public static Intent getTripAsRouteContentIntent(Context context, int nTripId, String tripName, JournalActivity.SwitchState cstate) {
		Intent it = new Intent(context, ORVMapPreviewActivity.class);
        it.putExtra(TYPE, 45);
        it.putExtra(TRIP_ID, nTripId);
        it.putExtra(TRIP_NAME, tripName);
		it.putExtra("SwitchState", cstate);
		return it;
	}

	/**
	 * Type 3, the route panel. onCreate switches to a custom map layout for this type before
	 * super.onCreate runs.
	 */
	public static Intent getRouteIntent(Context context, int tripId, JournalActivity.SwitchState cstate) {
		Intent it = new Intent(context, ORVMapPreviewActivity.class);
        it.putExtra(TYPE, 3);
        it.putExtra(TRIP_ID, tripId);
        it.putExtra("SwitchState", cstate);

		return it;
	}
	
	/**
	 * Type 51, details of a saved map. The item travels as a parcelable and is read back in
	 * configureActivity and initOnEngine.
	 */
	public static Intent getSavedMapIntent(Context context, String backButtonText, SavedMapsListItem item) {
		Intent it = new Intent(context, ORVMapPreviewActivity.class);
		
		it.putExtra(TYPE, 51);
		it.putExtra(BACK_BUTTON_TEXT, backButtonText);
        it.putExtra(OBJECT, item);
		
		return it;
	}

	/**
	 * Type 40, the go-info panel. configureActivity case 40 hands the TRIP_ID value to the
	 * fragment under TRAIL_ID.
	 */
	public static Intent getTrailToGoContentIntent(Context context, int tripId, String tripName, boolean isRouteContent) {
		Intent it = new Intent(context, ORVMapPreviewActivity.class);
		it.putExtra(TYPE, 40);
        it.putExtra(TRIP_ID, tripId);
        it.putExtra(TRIP_NAME, tripName);

		it.putExtra(TYPE, 40);
        it.putExtra(TAG_IS_ROUTE_CONTENT, isRouteContent);
		
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        use2DMapOnly();
        // The trip search result is registered for saving before super.onCreate, under the same
        // key the web-search factory uses for the trip id.
        addSpecObjectSaver(mTripSearchResultHolder, "mTripSearchResult", INTENT_EXTRA_SEARCH_TRIP);

        // The layout choice reads the raw intent because mArgs is only set later in this method,
        // when configureActivity runs.
        if (getIntent().getIntExtra(TYPE, -1) == 3) {
            useCustomMapLyaout(R.layout.fragment_view_map);
        }
		super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            // A missing SwitchState leaves mTCCallerState null, so the checks against
            // WISH_LIST_STATE later treat it as the non-wish-list case.
            mTCCallerState = (JournalActivity.SwitchState) bundle.getSerializable("SwitchState");
            //getting map position
            double lat = bundle.getDouble(getString(R.string.ID_KEY_MAP_LATITUDE), 500);
            double lon = bundle.getDouble(getString(R.string.ID_KEY_MAP_LONGTITUDE), 500);
            // 500 marks a missing coordinate, since real latitudes and longitudes stay well below
            // it. Both values must be present: with only latitude 47.5 given, lon stays 500 and
            // the default coordinate is kept.
            boolean mapPointDefined = lat < 500 && lon < 500;
            if (mapPointDefined) {
                mMapPosition.setLatitude(lat);
                mMapPosition.setLongitude(lon);
            }
            mElevation = bundle.getFloat(getString(R.string.ID_KEY_MAP_ELEVATION), -20000.0F);	
        }
		
		// Saved state takes priority over the launch extras, so after recreation the holders come
		// back with what the activity held, not with what started it.
		Bundle bundleWrapper = (savedInstanceState != null) ? savedInstanceState : bundle;
		mTrailSearchResultHolder = RestorableHolder.restoreNew(getMainApp().getReferenceCountableDrop(), INTENT_EXTRA_TRAIL_SEARCH_RESULT, bundleWrapper);
        mWSTripResultList = RestorableHolder.restoreNew(getMainApp().getReferenceCountableDrop(), INTENT_EXTRA_TRIP_SEARCH_RESULT_LIST, bundleWrapper);
        mWaypointSearchResultHolder = RestorableHolder.restoreNew(getMainApp().getReferenceCountableDrop(), INTENT_EXTRA_WAYPOINT_SEARCH_RESULT, bundleWrapper);
		if (savedInstanceState != null) {
			mbWSTripTrailSearchDone = savedInstanceState.getBoolean(INTENT_EXTRA_TRIP_TRAIL_SEARCH_DONE);
            setTitle(savedInstanceState.getString(TITLE_KEY));
            // Saved map position and layer override the values just read from the intent, so a
            // rotation keeps the point the user last chose.
            mMapPosition = savedInstanceState.getParcelable(MAP_POSITION);
            mMapLayer = savedInstanceState.getInt(MAP_LAYER_SWITCH);
		}
		
        // isFirst is true, so the first panel goes in without a back-stack entry and Back leaves
        // the activity instead of emptying the panel.
        configureActivity(bundle, true, false);

        searchWaypointOnTap(true);

        mNeedRestartAfterSync = true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			// The highlight index and the paused flag are restored here rather than in onCreate.
			// The index defaults to UNDEFINED_TRIP_ID, so no trail is highlighted when the key is
			// missing.
			mnWSHighlightedTrailId = savedInstanceState.getInt(INTENT_EXTRA_HILIGHTED_TRAIL_ITEM, UNDEFINED_TRIP_ID);
            m_bPaused = savedInstanceState.getBoolean("PAUSED", false);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(INTENT_EXTRA_TRIP_TRAIL_SEARCH_DONE, mbWSTripTrailSearchDone);
		outState.putInt(INTENT_EXTRA_HILIGHTED_TRAIL_ITEM, mnWSHighlightedTrailId);

        // Title, map position and layer are saved so that onCreate can reapply them when the
        // activity is recreated.
        outState.putString(TITLE_KEY, (String) getTitle());
        outState.putParcelable(MAP_POSITION, mMapPosition);
        outState.putInt(MAP_LAYER_SWITCH, mMapLayer);

        // Each holder writes itself under its own key. These match the keys onCreate passes to
        // restoreNew.
        mTrailSearchResultHolder.store(outState);
        mWSTripResultList.store(outState);
        mWaypointSearchResultHolder.store(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // show bottom margin considering the orientation.
        View bottom = findViewById(R.id.fragment_map_bottom_margin);
        if (bottom != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bottom.setVisibility(View.VISIBLE);
            } else {
                bottom.setVisibility(View.GONE);
            }
        }

        bottom = findViewById(R.id.fragment_map_bottom_margin_1);
        if (bottom != null) {
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    || (getRightFragment() == null)) {
                bottom.setVisibility(View.VISIBLE);
            } else {
                bottom.setVisibility(View.GONE);
            }
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && getRightFragment() != null) {
            bottom = findViewById(R.id.fragment_map_top_margin_1);
            if (bottom != null) {
                bottom.setVisibility(View.VISIBLE);
            }
        }

		// Runs only when coming back from a pause with the engine ready. It reapplies
		// data-provider visibility, and for the web search it redraws the search trails if
		// WSearchFragment is still the panel on top.
		if (isEngineReady() && m_bPaused) {
			switch (mArgs.getInt(TYPE, -1)) {
				case 1:
					if (null != mWaypointSearchResultHolder && mWaypointSearchResultHolder.isValid()) {
						TrackDataProvider.SetVisibility(0);
						WaypointDataProvider.SetVisibility(0);						
					}
				break;
				case 10:
					Fragment frag = getRightFragment();
					if (frag != null && frag instanceof WSearchFragment) {
						addWSTrailsUserData();
					}
                    showAllTripItemsOnMap(null);

					TrackDataProvider.SetVisibility(0);
					WaypointDataProvider.SetVisibility(0);						
				break;				
			}
		}
	}
	
	/**
	 * Central screen switch. Reads TYPE, builds a new argument bundle and adds the matching
	 * fragment; unknown types add nothing. isFirst false pushes a back-stack entry.
	 * recreateFragment goes to the five-argument addRightFragment. Callers that bail out early
	 * skip the final wish-list progress check.
	 */
	private void configureActivity(Bundle bundle, boolean isFirst, boolean recreateFragment) {
		mArgs = bundle;
		Bundle args = new Bundle();
		int type = bundle.getInt(TYPE, -1);
		switch (type) {
			case 1:
			// Type 8 comes from onWaypointSelectedById and from map taps in point-on-map mode;
			// type 1 comes from list and search selections. Both open WaypointDetailsFragment, and
			// the type is forwarded in its arguments.
			case 8: {
				type = bundle.getInt(TYPE, -1);

                boolean bIsRouteContent = bundle.getBoolean(TAG_IS_ROUTE_CONTENT, false);

                int playerCurPos = bundle.getInt(WaypointDetailsFragment.AUDIO_CURRENT_POSITION_KEY, 0);

				int waypointId = bundle.getInt(WAYPOINT_ID, -1);
				int trailId = bundle.getInt(TRAIL_ID, -1);
				String backBtnText = bundle.getString(BACK_BUTTON_TEXT);
				boolean editable = bundle.getBoolean(EDITABLE);
                boolean fromMap = bundle.getBoolean(FROM_MAP);
                int trailNumber = bundle.getInt(TRAIL_NUMBER);
				// A positive id loads the local waypoint and passes it as an EditObjectData. If
				// loading fails, nothing is shown. Without an id, the waypoint search result is
				// used if valid; otherwise the fragment gets neither WAYPOINT nor
				// TRIP_LIST_ITEM_INFO.
				if (waypointId != -1) {
					Waypoint waypoint = new Waypoint();

					if (!WaypointDataProvider.GetObjectById(waypointId, waypoint)) {
						Log.d(TAG, "The engine is still unitialized or we can't get waypoint with this id");
						return;
					}
					
					EditObjectData editObjectData = new EditObjectData();
					editObjectData.set(waypoint);
					editObjectData.setIndex(waypointId);
					editObjectData.setType(type);
					args.putParcelable("WAYPOINT", editObjectData);
				} else {
                    if (mWaypointSearchResultHolder.isValid()) {
                        TTWListItemHelper tth = new TTWListItemHelper();
                        TTWListItem osTTW = tth.getWSearchItem(mWaypointSearchResultHolder.get(), this, 0);
                        if (osTTW == null) return;

                        args.putParcelable("TRIP_LIST_ITEM_INFO", osTTW);
                    }
				}
					
				args.putInt(TYPE, type);
				args.putString("BACK_TEXT", backBtnText);
				args.putBoolean(EDITABLE, editable);
				args.putInt("WAYPOINT_TRAIL_ID", trailId);
				args.putInt(WAYPOINT_ID, waypointId);
				args.putInt("WAYPOINT_TRAIL_NUMBER", trailNumber);
                args.putInt(WaypointDetailsFragment.AUDIO_CURRENT_POSITION_KEY, playerCurPos);
				args.putBoolean("FROM_MAP_TAP", fromMap);
                args.putBoolean("IS_FIRST", isFirst);
                args.putBoolean(TAG_IS_ROUTE_CONTENT, bIsRouteContent);

				boolean addToBackStack = !isFirst;
				// Map taps get their own tag. onBackPressed treats both tags alike, and restores
				// the point center-me listener when either is on top.
				String tag = fromMap ? WAYPOINT_DETAILS_FROM_MAP_TAG : WAYPOINT_DETAILS_TAG;

				WaypointDetailsFragment fragment = addRightFragment(WaypointDetailsFragment.class, addToBackStack, tag, args, recreateFragment);
			}
				break;
			case 2: {
                // is_parent_route and the route-content flag are passed through so the trail view
                // knows it was opened from a route.
                boolean bIsParentRoute = bundle.getBoolean("is_parent_route", false);
                args.putBoolean("is_parent_route", bIsParentRoute);

                boolean bIsRouteContent = bundle.getBoolean(TAG_IS_ROUTE_CONTENT, false);
                args.putBoolean(TAG_IS_ROUTE_CONTENT, bIsRouteContent);

                String backBtnText = bundle.getString(BACK_BUTTON_TEXT);
                int trailId = bundle.getInt(TRACK_ID, -1);
                JournalActivity.SwitchState switchState = (JournalActivity.SwitchState) bundle.getSerializable("SwitchState");
                // Editable only for LOG_STATE. A wish-list or missing state gives a read-only
                // trail.
                boolean editable = switchState == JournalActivity.SwitchState.LOG_STATE ? true : false;

                // A positive track id loads the stored track. -1 means the trail comes from the
                // web search held in mTrailSearchResultHolder.
                if (trailId != -1) {
                    Track trail = new Track();

                    if (!TrackDataProvider.GetObjectById(trailId, trail)) {
                        Log.d(TAG, "The engine is still unitialized or we can't get trail with this id");
                        return;
                    }

                    EditObjectData editObjectData = new EditObjectData();
                    editObjectData.setIndex(trailId);
                    editObjectData.setType(2);
                    editObjectData.setTrail(trail, getApplicationContext());
                    args.putParcelable("TRAIL", editObjectData);
                } else {
                    TTWListItem oTTW;

                    if (mTrailSearchResultHolder.isValid()) {
                        mMapFragment.setDefaultCenterMeOnClickListener();
                        TTWListItemHelper tth = new TTWListItemHelper();
                        oTTW = tth.getTrailItem(mTrailSearchResultHolder.get(), this, 0);
                        if (oTTW == null) return;

                        args.putParcelable("TRIP_LIST_ITEM_INFO", oTTW);
                        // The save button is hidden when the searched trip is not a trip trail, or
                        // is already saved. For example, a trail trip that has not been saved yet
                        // keeps the button.
                        args.putBoolean("HIDE_SAVE_BUTTON", !SearchResultUtils.isTripTrail(mTripSearchResultHolder.get())
                                || SearchResultUtils.isTripAlreadySaved(mTripSearchResultHolder.get()));
                    }
                }

                args.putString("BACK_TEXT", backBtnText);
                args.putBoolean(EDITABLE, editable);
                args.putBoolean("IS_FIRST", isFirst);

                boolean addToBackStack = !isFirst;

                TrailViewFragment fragment = addRightFragment(TrailViewFragment.class, addToBackStack, TRAIL_VIEW_TAG, args, recreateFragment);
                // The rectangle listener is set after addRightFragment, because the override of
                // that method has just installed the default center-me listener.
                if (mMapFragment != null) {
                    mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForRect);
                }
            }
                break;
			case 3: {
                int nRTripId = bundle.getInt(TRIP_ID, -1);
                if (nRTripId != -1){
                    String backText;
                    // The route panel's back text names the caller's list: Log for LOG_STATE,
                    // otherwise Wish list. A missing trip id adds no panel.
                    if (mTCCallerState == JournalActivity.SwitchState.LOG_STATE) {
                        backText = getString(R.string.ID_LOG);
                    } else {
                        backText = getString(R.string.ID_WISH_LIST);
                    }
                    boolean addToBackStack = !isFirst;
                    addRightFragment(RouteFragment.class, addToBackStack,
                            "ROUTE_FRAGMENT",
                            RouteFragment.getBundle(args, nRTripId, backText));
                }
            }
			break;
			case 5: {
                //this is another way to detect current map position(not by map click on map but a click onto graphic form).
                setMapPosition(mMapPosition, false, true);
                args.putDouble("LATITUDE", mMapPosition.getLatitude());
                args.putDouble("LONGITUDE", mMapPosition.getLongitude());
                args.putInt(TYPE, 5);
                args.putBoolean(INTENT_EXTRA_POINT_ON_MAP_, getIntent().getBooleanExtra(INTENT_EXTRA_POINT_ON_MAP_, false));
                args.putFloat("ELEVATION", mElevation);

                CurrentLocationFragment fragment = this.addRightFragment(CurrentLocationFragment.class, true, "CURRENT_LOCATION_POINT", args);
                //set onClick listener for CenterMe button.
                if (mMapFragment != null){
                    mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForPoint);
                }
            }
			break;
            // Point-on-map mode adds no panel yet. It enables map shift mode and installs toolbars
            // and a click handler. The CurrentLocationFragment appears when the handler gets a map
            // click.
            case 6:
                m_nWaypointInfoCalledFrom = 6;
                getMapController().setMapShiftMode(true);
                setPointOnMapToolBars();
                mMapPoint = null;
                mMapFragment.setDefaultCenterMeOnClickListener();
			    mMapFragment.restoreUserActivityMapState();
			break;
            case 51: {
                // The saved map item is kept in mSM_Item for the layer buttons, the Done button
                // and the rectangle drawing.
                mSM_Item = bundle.getParcelable(OBJECT);
                if (mSM_Item != null) {
                    String backBtnText = bundle.getString(BACK_BUTTON_TEXT);
                    args.putString(BACK_BUTTON_TEXT, backBtnText);
                    args.putString(TITLE, getString(R.string.ID_INFO));
                    // TYPE is reused here as a boolean raster flag. It is filled from the item
                    // only while no layer has been picked; after a pick,
                    // updateSavedMapDetailsFragment writes the flag instead.
                    if (mMapLayer == 0)
                        args.putBoolean(TYPE, mSM_Item.isRasterMapEnable());
                    args.putParcelable(OBJECT, mSM_Item);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    // Imperial is the default when the preference is unset and selects square
                    // miles; any other stored value selects square kilometres.
                    String units = settings.getString(getString(R.string.PREF_KEY_UNITS), LocaleManager.UNITS_IMPERIAL);
                    args.putString(UNITS, units.equals(LocaleManager.UNITS_IMPERIAL) ?
                            getString(R.string.ID_MAP_SAVE_AREA_UNIT_SQ_MILES) :
                            getString(R.string.ID_MAP_SAVE_AREA_UNIT_SQ_KMS));

                    // The details panel is added without a back-stack entry. The map then hides
                    // the zoomer and outlines the saved area without any padding.
                    SavedMapDetailsFragment fragment = addRightFragment(SavedMapDetailsFragment.class, false, "SAVED_MAP_DETAILS", args);

                    //hide the zoomer and set map rectangle
                    if (mMapFragment != null) {
                        mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForRect);
                        mMapFragment.setZoomerVisible(false);
                        setSavedMapRectangle(false);
                    }
                }
            }
            break;
            case 40: {
                // GoInfoFragment expects the trip id under TRAIL_ID, so the key is translated
                // here.
                args.putInt(TRAIL_ID, bundle.getInt(TRIP_ID));
                args.putBoolean(TAG_IS_ROUTE_CONTENT, bundle.getBoolean(TAG_IS_ROUTE_CONTENT, false));

                boolean addToBackStack = !isFirst;
                GoInfoFragment fragment = this.addRightFragment(GoInfoFragment.class, addToBackStack, GO_TO_TAG, args);
                //set onClick listener for CenterMe button.
                if (mMapFragment != null){
                    mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForRect);
                }
                break;
            }
            case 45: {
                int TripAsRouteId = bundle.getInt(TRIP_ID, -1);
                if (TripAsRouteId != -1) {
                    args.putInt("trip_id", TripAsRouteId);
                    String TVTripName = bundle.getString(TRIP_NAME);
                    args.putString("trip_name", TVTripName);
                    args.putSerializable("SwitchState", mTCCallerState);

                    // On devices where OdUtils.isPND is true, the route content opens as a
                    // separate type-3 activity with CLEAR_TOP and wish-list state instead of the
                    // list panel.
                    if (!OdUtils.isPND(this)) {
                        boolean addToBackStack = !isFirst;
                        addRightFragment(RouteContentList.class, addToBackStack, "ROUTE_CONTENT_LIST_FRAGMENT", args);
                    } else {
                        Intent intent = ORVMapPreviewActivity.getRouteIntent(this, TripAsRouteId, JournalActivity.SwitchState.WISH_LIST_STATE);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        this.startActivityForResult(intent, 6000);
                    }
                    if (null != mMapFragment) {
                        mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForRect);
                    }
                }
                break;
            }
            case 50: {
                int TCTripId = bundle.getInt(TRIP_ID, -1);
                if (TCTripId != -1) {
                    args.putInt("trip_id", TCTripId);
                    String TVTripName = bundle.getString(TRIP_NAME);
                    args.putString("trip_name", TVTripName);
                    String mBackButtonText = bundle.getString(BACK_BUTTON_TEXT);
                    args.putString("mBackButtonText", mBackButtonText);
                    // HALF is always true for the trip content list shown beside the map.
                    boolean bHalf = true;
                    args.putBoolean("HALF", bHalf);
                    args.putSerializable("SwitchState", mTCCallerState);

                    boolean addToBackStack = !isFirst;

                    TripContentList list = addRightFragment(TripContentList.class, addToBackStack, "TRIP_CONTENT_LIST_FRAGMENT", args);
                    if (null != mMapFragment) {
                        mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForRect);
                    }
                }
                break;
            }
			case 10:
				// The search panel is added once. After onResultsUpdated has auto-opened the
				// trail, mbWSTripTrailSearchDone stops it coming back, for example after
				// recreation.
				if (!mbWSTripTrailSearchDone) {
					args.putBoolean("HALF_SCREEN", true);
                    args.putString("BACK_TEXT", bundle.getString(INTENT_EXTRA_SEARCH_BACK_TEXT));
					if (mTripSearchResultHolder != null && mTripSearchResultHolder.isValid()) {
						args.putString("WSearchFragment_title", mTripSearchResultHolder.get().getName());
					}
					addRightFragment(WSearchFragment.class, false, "WAYPOIN_SEARCH", args);

                    if (null != mMapFragment) {
                        mMapFragment.setDefaultCenterMeOnClickListener();
					}
				}
			    break;
		}

        // Reopens the raster-download progress dialog if a wish-list download is still running,
        // for example after rotation.
        checkForSaveToWishList(true);
	}
	
    /**
     * Center-me for panels that show an area. It refreshes the user position, sets the camera to
     * SHOW, fits the stored map rectangle, then tells the camera-mode listener so the button state
     * follows.
     */
    private final View.OnClickListener mMapCenterMeOnClickListenerForRect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMapFragment.refreshUserActivityMapPosition();
            mMapFragment.getMapController().setDefaultCameraMode(CameraMode.SHOW);
            positionToMapRect();
            mMapFragment.getCameraModeChangeListener().onCameraModeChange(CameraMode.SHOW);
        }
    };

    /**
     * Same sequence as the rectangle listener, but it returns to the stored map point instead of
     * the rectangle.
     */
    private final View.OnClickListener mMapCenterMeOnClickListenerForPoint = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMapFragment.refreshUserActivityMapPosition();
            mMapFragment.getMapController().setDefaultCameraMode(CameraMode.SHOW);
            positionToMapPoint();
            mMapFragment.getCameraModeChangeListener().onCameraModeChange(CameraMode.SHOW);
        }
    };

    /**
     * Draws the saved area as a closed outline: the four corners, then the first corner again to
     * close it. With bExtended, padding is added around the area before the map is fitted to it.
     */
    private void setSavedMapRectangle(boolean bExtended) {
        GeographicRect rect = mSM_Item.getBoundingBox();

        List<GeographicCoord> points = new ArrayList<GeographicCoord>();
        points.add(new GeographicCoord(rect.getLatMax(), rect.getLongMin()));
        points.add(new GeographicCoord(rect.getLatMax(), rect.getLongMax()));
        points.add(new GeographicCoord(rect.getLatMin(), rect.getLongMax()));
        points.add(new GeographicCoord(rect.getLatMin(), rect.getLongMin()));
        points.add(new GeographicCoord(rect.getLatMax(), rect.getLongMin()));
        getMapController().addTrackUserData(points, "SAVE_MAP_RECT");

        if (bExtended) {
            double height = rect.getLatMax() - rect.getLatMin();
            double width = rect.getLongMax() - rect.getLongMin();
            int orient = getResources().getConfiguration().orientation;
            // In landscape the width is padded by a quarter and the height by a half on each side;
            // in portrait the other way round. Example in landscape: width 0.4° gives 0.1° each
            // side, height 0.2° gives 0.1° each side.
            int heightFactor = orient == Configuration.ORIENTATION_LANDSCAPE ? 2 : 4;
            int widthFactor = orient == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2;
            // The constructor here takes longitude min, latitude min, longitude max, latitude max.
            rect = new GeographicRect(rect.getLongMin() - width / widthFactor,
                    rect.getLatMin() - height / heightFactor,
                    rect.getLongMax() + width / widthFactor,
                    rect.getLatMax() + height / heightFactor);
        }
        setMapRectangle(rect, true);
    }

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

        // Compass, 2D camera and margins are set only once the engine is ready. initOnEngine then
        // applies the per-type map state.
        this.getMapFragment().setCompassVisible();
		
		// Keep the map in 2D mode.
		getMapController().getCamera().set3DMode(false);
		getMapController().getCamera().setUseVehicleHeadingInFollowMode(false);

        // Set margins if fragment is shown.
        if(mIsMapIconsContainersSpecialProportionsShouldBeSet)
        {
            this.setMarginsForDualViewWithFragment();
        }

        initOnEngine();
	}
	
	/**
	 * Created by setPointOnMapToolBars and registered with the map controller. initOnEngine also
	 * calls it directly to rebuild the point panel.
	 */
	private Handler mHandler;
    /**
     * Two toolbar variants. With INTENT_EXTRA_POINT_ON_MAP_ set, the left action is labelled
     * Search and there is no cancel. Without it, the left action is labelled Mark waypoint and a
     * Cancel action is added. Button 6 finishes with result 8, button 1 with result 7.
     */
    private void setPointOnMapToolBars(){
        setTitle(R.string.ID_POINT_ON_MAP);

        //set the toolbars
        ControlBar topBar = getBarManager().createStandardTopBar(false);
        topBar.setTitle(getString(R.string.ID_POINT_ON_MAP));

        if (getIntent().getBooleanExtra(INTENT_EXTRA_POINT_ON_MAP_, false)) {
            topBar.addAction(getString(R.string.ID_SEARCH), R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 6, this));

            getBarManager().createStandardBottomBar();
        } else {
            topBar.addAction(getString(R.string.ID_MARK_WAYPOINT), R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 6, this));
            ControlBar bottomBar = getBarManager().createStandardBottomBar();
            bottomBar.addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), ControlBar.Alignment.LEFT,
                    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 1, this));
        }

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // what 0 is a map click and takes the clicked position. Other values, such as the
                // 1 sent by initOnEngine, reuse mMapPosition, for example the point restored after
                // rotation.
                if (msg.what == 0) {
                    mMapPosition = getMapController().getMapPositionByClick();
                }

                double dLat = mMapPosition.getLatitude();
                double dLon = mMapPosition.getLongitude();


                // Elevation stays -20000 when no engine manager or engine is available, the same
                // marker mElevation uses.
                int nElevation = -20000;
                EngineManager engineManager = EngineManager.getEngineManager();
                if (engineManager != null) {
                    Engine engine = engineManager.getEngine();
                    if (engine != null) {
                        nElevation = engine.getTopoElev(dLat, dLon);
                    }
                }

                Bundle args = new Bundle();

                args.putFloat("ELEVATION", nElevation);
                args.putDouble("LATITUDE", dLat);
                args.putDouble("LONGITUDE", dLon);
                args.putInt(TYPE, 6);
                args.putBoolean(INTENT_EXTRA_POINT_ON_MAP_, getIntent().getBooleanExtra(INTENT_EXTRA_POINT_ON_MAP_, false));
                // Not added to the back stack, so each new tap replaces the point panel instead of
                // stacking another one.
                CurrentLocationFragment fragment = (CurrentLocationFragment) addRightFragment(CurrentLocationFragment.class, false, "CURRENT_LOCATION_POINT", args);
                mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForPoint);
                mMapFragment.getMapController().setDefaultCameraMode(CameraMode.SHOW);
            }
        };

        getMapController().setActivityHandler(mHandler);
    }
	
	/**
	 * TYPE is read without a default, so a missing type gives 0, which matches no case. Case 10
	 * starts the trail search; its results arrive in onResultsUpdated.
	 */
	private void initOnEngine() {
		switch (mArgs.getInt(TYPE)) {
			case 1:
				if (null != mWaypointSearchResultHolder && mWaypointSearchResultHolder.isValid()) {
					TrackDataProvider.SetVisibility(0);
					WaypointDataProvider.SetVisibility(0);						
				}
			break;
			case 10:
				Fragment frag = getRightFragment();
				if (frag instanceof WSearchFragment) {
					((WSearchFragment) frag).searchTrails(mTripSearchResultHolder.get());
				}

				TrackDataProvider.SetVisibility(0);
				WaypointDataProvider.SetVisibility(0);						
			break;
            case 6:
                // After recreation the point panel is still present, so it is rebuilt from the
                // restored mMapPosition rather than from a new click.
                if (getRightFragment() != null) mHandler.handleMessage(mHandler.obtainMessage(1));
            break;
            case 51:
                if (null == mSM_Item) {
                    mSM_Item = mArgs.getParcelable(OBJECT);
                }

                EngineManager engineManager = EngineManager.getEngineManager();
                OnlineRasterMapsManager OrManager = engineManager.getEngine().getOnlineRasterMapsManager();
                if ( OrManager != null ) {
                    // Applies the layer choice: 0 follows the saved map's raster flag, 1 disables
                    // online raster maps, and any other value (2) enables them.
                    switch ( mMapLayer ) {
                        case 0 :
                            if (mSM_Item.isRasterMapEnable()) {
                                OrManager.Enable();
                            } else {
                                OrManager.Disable();
                            }
                        break;
                        case 1 :
                            OrManager.Disable();
                        break;
                        default :
                            OrManager.Enable();
                    }
                }
            break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes all four holders when the activity is destroyed.
		mTripSearchResultHolder.close();
        mTrailSearchResultHolder.close();
        mWaypointSearchResultHolder.close();
        mWSTripResultList.close();
	}
	
	@Override
	public void onBackPressed() {
        try {
            if (!checkForSaveToWishList(false)) {
                super.onBackPressed();
                doOnBack(mArgs.getInt(TYPE));

                String tag = getRightFragment().getTag();
                if (tag.equals(TRAIL_VIEW_TAG) || tag.equals(GO_TO_TAG)) {
                    mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForRect);
                } else if (tag.equals(WAYPOINT_DETAILS_TAG) || tag.equals(WAYPOINT_DETAILS_FROM_MAP_TAG)) {
                    mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForPoint);
                }
            }
        } catch (Exception e) {}
	}
	
	/**
	 * Type 5 finishes with result 16. Type 6 recenters on the current GPS location and clears the
	 * preview.
	 */
	private void doOnBack(int type) {
		switch (type) {
            case 5: {
                Intent intent = new Intent();
                setResult(16, intent);
                this.finish();
            }
            break;
			case 6: {
                getMapController().setMapShiftMode(true);
                GPSLocation location = null;
                try {
                    location = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
                    mMapPosition = location.getPosition();
                    setMapPosition(mMapPosition, true, false);
                    getMapController().clearPreviewUserData();
                } finally {
                    if (location != null) {
                        location.release();
                    }
                }
            }
			break;
		}
	}
	
	/**
	 * Result 12 carrying the changed object's id. Each call replaces the previous result, so the
	 * caller sees the last change made.
	 */
	private void setResultForChangedObject(int id) {
		Intent intent = new Intent();
		intent.putExtra(OBJECT_ID, id);
		setResult(12, intent);
	}

    /**
     * Writes the raster flag into the details fragment's arguments under TYPE, then repopulates
     * the fragment so its size figures follow the chosen layer.
     */
    protected void updateSavedMapDetailsFragment(boolean isRaster) {

        FragmentManager frManager = getFragmentManager();
        frManager.findFragmentByTag("SETTINGS");

        SavedMapDetailsFragment svFragment = (SavedMapDetailsFragment)frManager.findFragmentByTag("SAVED_MAP_DETAILS");
        if (svFragment != null) {
            Bundle args = svFragment.getArguments();
            if (args != null) {
                args.putBoolean(TYPE,isRaster);
            }
            svFragment.populate();
        }
    }

    /**
     * Removing the headless "SETTINGS" fragment makes checkForSaveToWishList return false again,
     * so Back works once the save has finished or failed.
     */
    private void toDoAfterSaveMapToWishList() {

        setDialogBarVisibility(false);

        hideCoullisse();

        FragmentManager frManager = getFragmentManager();
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        if (headlessFragment != null) {
            frManager.beginTransaction().remove(headlessFragment).commit();
        }
    }

	/**
	 * Ids 1 and 6 come from the point-on-map toolbar. OK and Cancel on the dialog bar are told
	 * apart by the id of the message shown.
	 */
	@Override
	public void onClick(int idButton, int idDialogBar) {
		switch (idButton) {
			case 1:
				setResult(7);
				this.finish();
			break;
			case 6:
				setResult(8);
				this.finish();
			break;
			case ID_WI_BACK:
				onBackPressed();
				break;
			case ID_DASHBOARD_TEXT:
				goToFirstActivity();
				break;
            case ID_SAVED_MAP_DONE: {
                getMapController().clearPreviewUserData();
                Intent intent = new Intent();
                intent.putExtra(OBJECT, mSM_Item);
                setResult(12, intent);
                this.finish();
            }
			break;
            case ID_LAYER_SATELITE: {
                EngineManager engineManager = EngineManager.getEngineManager();
                OnlineRasterMapsManager manager = engineManager.getEngine().getOnlineRasterMapsManager();
                // The layer choice is kept in mMapLayer so initOnEngine can reapply it after
                // recreation.
                manager.Enable();
                mMapLayer = 2;
                updateSavedMapDetailsFragment(true);
            }
            break;
            case ID_LAYER_MAP: {
                EngineManager engineManager = EngineManager.getEngineManager();
                OnlineRasterMapsManager manager = engineManager.getEngine().getOnlineRasterMapsManager();
                manager.Disable();
                mMapLayer = 1;
                updateSavedMapDetailsFragment(false);
            }
            break;
            case ID_WS_SAVE: {
                EngineManager engineManager = EngineManager.getEngineManager();
                // Without a login the reminder opens first. Its result comes back through
                // REQUEST_CODE_LOGIN_REMINDER, then 26000, which saves once the user is logged in.
                if (engineManager.getEngine().IsLoggedIn()) {
                    onSaveButtonPressed();
                } else {
                    startUserAccountActivity();
                }
            }
            break;
			case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID:
			case BaseUserInteractionManager.ID_OK_BUTTON_ID:
				switch (idDialogBar) {
					case R.string.ID_ORV_SEARCH_RESULTS_SAVED_TEXT:
						showSavedToWishlist(false);
						break;
                    case R.string.ID_ORV_SEARCH_RESULTS_TRAIL_SAVED_TEXT:
						showSavedToWishlist(false);
						break;
                    // Delete confirmations belong to the panel, so the click is forwarded when the
                    // panel implements the click interface.
                    case R.string.ID_DELETE_SELECTED_ENTRIES:
                    case R.string.ID_VIEW_TRAIL_WAYPOINTS_DELETION_MESSAGE: {
						Fragment frag = getRightFragment();
						if (frag != null && frag instanceof BaseUserInteractionManager.ORVActivityOnClick) {
							((BaseUserInteractionManager.ORVActivityOnClick)frag).onClick(idButton, idDialogBar);
						}
					}
					break;
                    case R.string.ID_POI_SAVED_TO_WISHLIST_TEXT: {
                        saveWishListToRaster();
                    }
                        break;
                    case R.string.ID_POI_SAVE_TO_WISHLIST_FAILED_TEXT:
                        break;
                    case R.string.ID_MAP_SAVE_COMPLETE_MESSAGE:
                    case R.string.ID_MAP_SAVE_FAILED_MESSAGE: {
                        toDoAfterSaveMapToWishList();
                    }
                        break;
                    case R.string.ID_SETTINGS_LOADING_VECTOR_MAPS:
                    // Cancel on the raster progress dialog stops the download and removes the
                    // headless fragment.
                    case R.string.ID_SETTINGS_LOADING_RASTER_MAPS: {
                        cancelFromMapSaveToWishList();
                    }
                        break;
                    default:
                        clickDefaultProcessor(idDialogBar, idButton);
                        break;
				}
			break;
			default:
				clickDefaultProcessor(idDialogBar, idButton);
			break;
		}
	}

    /**
     * Takes the dialog id first and the button id second, the reverse of onClick. Results go to
     * the raster save, to cleanup after a map save, or to the panel.
     */
    private void clickDefaultProcessor(int idDialogBar, int idButton) {
        if (idDialogBar == R.string.ID_POI_SAVED_TO_WISHLIST_TEXT) {
            saveWishListToRaster();
        } else if (idDialogBar == R.string.ID_MAP_SAVE_COMPLETE_MESSAGE
                || idDialogBar == R.string.ID_MAP_SAVE_FAILED_MESSAGE) {
            toDoAfterSaveMapToWishList();
        } else {
            Fragment frag = getRightFragment();
            if (frag != null && frag instanceof BaseUserInteractionManager.ORVActivityOnClick) {
                ((BaseUserInteractionManager.ORVActivityOnClick) frag).onClick(idButton, idDialogBar);
            }
        }
    }

    /**
     * Reuses the waypoint factory to build the bundle, then pushes the panel. recreateFragment
     * equals fromMap, so each map tap makes a new details fragment.
     */
    private void showWaypointInfo(int waypointId, int trailId, int trailNumber, String backText, int type,
                                  boolean fromMap, boolean editable, boolean isRouteContent) {

        Intent intent = getWaypointInfoIntent(getApplicationContext(), waypointId,
                trailId, trailNumber, backText, editable, type, fromMap);
        Bundle args = intent.getExtras();
        args.putBoolean(TAG_IS_ROUTE_CONTENT, isRouteContent);

        configureActivity(args, false, fromMap);
    }

    /**
     * Called after an edit (request 2000, result 12). Rebuilds the details panel from the current
     * fragment's arguments, keeping the audio position and IS_FIRST, and forces a new instance so
     * the edited data shows.
     */
    private void refreshWaypointInfo() {
        WaypointDetailsFragment frag = (WaypointDetailsFragment) getRightFragment();
        if (frag != null) {
            Bundle wpArgs = frag.getArguments();
            if (wpArgs != null) {
                EditObjectData eood = wpArgs.getParcelable("WAYPOINT");
                Intent intent = getWaypointInfoIntent(getApplicationContext(), eood.getIndex(),
                        wpArgs.getInt("WAYPOINT_TRAIL_ID"), wpArgs.getInt("WAYPOINT_TRAIL_NUMBER"),
                        wpArgs.getString("BACK_TEXT"), wpArgs.getBoolean(EDITABLE, false),
                        wpArgs.getInt(TYPE, -1), wpArgs.getBoolean("FROM_MAP_TAP", false));
                Bundle args = intent.getExtras();
                args.putInt(WaypointDetailsFragment.AUDIO_CURRENT_POSITION_KEY,
                        wpArgs.getInt(WaypointDetailsFragment.AUDIO_CURRENT_POSITION_KEY, 0));

                configureActivity(args, wpArgs.getBoolean("IS_FIRST", false), true);
            }
        }
    }

    /**
     * Rebuilds the trail panel after an edit (request 5000, result 12), taking the SwitchState
     * from the launch intent so editability stays the same.
     */
    private void refreshTrailInfo() {
        TrailViewFragment frag = (TrailViewFragment) getRightFragment();
        if (frag != null) {
            Bundle trailArgs = frag.getArguments();
            if (trailArgs != null) {
                EditObjectData eoot = trailArgs.getParcelable("TRAIL");
                JournalActivity.SwitchState state = (JournalActivity.SwitchState) getIntent().getExtras().getSerializable("SwitchState");
                Intent intent = getTrailViewIntent(getApplicationContext(), trailArgs.getString("BACK_TEXT"), eoot.getIndex(), state);
                Bundle args = intent.getExtras();
                configureActivity(args, trailArgs.getBoolean("IS_FIRST", false), true);
            }
        }
    }
	
    /**
     * With killPrevious, the search panel is popped and the intent's TYPE becomes 20. The trail
     * view then goes in without a back-stack entry. Later getIntent reads, such as in request
     * 25000, see 20 instead of 10.
     */
    private void showTrailView(String backBtnText, int nTrackId, boolean killPrevious, boolean bIsParentRoute, boolean isRouteContent) {

        if (killPrevious) {
            getFragmentManager().popBackStack();
            getIntent().putExtra(TYPE, 20);
        }

        JournalActivity.SwitchState state = (JournalActivity.SwitchState) getIntent().getExtras().getSerializable("SwitchState");
        Intent intent = ORVMapPreviewActivity.getTrailViewIntent(getApplicationContext(), backBtnText, nTrackId, state);
		Bundle args = intent.getExtras();
        args.putBoolean("is_parent_route", bIsParentRoute);
        args.putBoolean(TAG_IS_ROUTE_CONTENT, isRouteContent);
        configureActivity(args, killPrevious, false);
    }

    /**
     * A null result is ignored. The old waypoint result is closed before the new one is stored.
     */
    private void storeWaypoint(SearchResult result) {
		if (result != null) {
			clearStoredWaypoint();
			mWaypointSearchResultHolder.set(result);
		}
	}
    private void clearStoredWaypoint() {
		mWaypointSearchResultHolder.close();
	}

	/**
	 * Draws the trail as persistent user data. If the trail has no valid rectangle, the camera
	 * centres on its location point instead.
	 */
	private void showTrail(SearchResult result) {
		if (result != null) {
			getMapController().addPersistentTripUserData(result, true, true, true, "");

            GeographicRect rect = SearchResultUtils.getTrailRectangle(result);
            if (rect.isValid()) {
                setMapRectangle(rect, true);
                this.getMapFragment().setDefaultCameraMode(CameraMode.SHOW, rect);
            } else {
                GeographicCoord coord = SearchResultUtils.getPositionByLocation(result);
                setMapPosition(coord, true, true);
                this.getMapFragment().setDefaultCameraMode(CameraMode.SHOW, new GeographicRect(coord.getLatitude(), coord.getLongitude()));
            }
        }
	}
	
	/**
	 * The list only gates the call: a null list does nothing. The rectangle comes from the trip
	 * held in mTripSearchResultHolder.
	 */
	private void showAllTripItemsOnMap(SearchResultList resultList) {
        if (resultList != null) {
            GeographicRect rect = SearchResultUtils.getTripRectangle(mTripSearchResultHolder.get());
            if (rect.isValid()) {
                setMapRectangle(rect, true);
                this.getMapFragment().setDefaultCameraMode(CameraMode.SHOW, rect);
            }
        }
	}

    /**
     * Replaces the preview with all search trails and highlights the selected one. Index -1 means
     * none is highlighted.
     */
    private void addWSTrailsUserData(){
		if (mWSTripResultList.isValid()) {
			getMapController().clearPreviewUserData();
			getMapController().addTripsUserData(mWSTripResultList.get(), true, true, true, "");
			if (mnWSHighlightedTrailId > -1) {
				getMapController().highlightTrip(mnWSHighlightedTrailId);
			}
		}
	}
	
	/**
	 * Trip trails get their own saved message; with no valid trip result the generic text is
	 * shown.
	 */
	private void showSavedToWishlist(boolean bShow) {
		if (bShow) {
			int textId = R.string.ID_ORV_SEARCH_RESULTS_SAVED_TEXT;
			if (mTripSearchResultHolder.isValid()) {
				if (SearchResultUtils.isTripTrail(mTripSearchResultHolder.get())) {
                    textId = R.string.ID_ORV_SEARCH_RESULTS_TRAIL_SAVED_TEXT;
				}
			}
            getBarManager().showOkDialog(textId, 8);
		} else {
            getBarManager().setDialogBarVisibility(false);
		}
	}
	
	/**
	 * The delete button is enabled only when the trail panel exists and at least one waypoint is
	 * selected; otherwise it is disabled.
	 */
	private void UpdateEnabledState() {
        ControlBar barView = getBarManager().getBottomBar();
        Button button = (Button) barView.findViewById(R.id.btnDeleteWaypoints);
        TrailViewFragment fragment = (TrailViewFragment)getRightFragment();
		if ( button != null ) {
			if (fragment != null && fragment.getNumOfSelectedWaypoints() > 0) {
				button.setEnabled(true);
			} else {
				button.setEnabled(false);
			}
		}
	}
	
	private void showTrip(int tripId) {
		getMapController().clearPreviewUserData();

        int nMnemonic = 0;
        // Mnemonic 1 for wish-list callers, 0 otherwise.
        if (mTCCallerState == JournalActivity.SwitchState.WISH_LIST_STATE) nMnemonic = 1;
        Trip trip = new Trip();
        if (TripDataProvider.GetObjectById(tripId, trip)) {
            if (trip != null) {
                String strType = trip.FindValue("Type2");
                // A trip whose "Type2" value is "Route" is drawn as a highlighted route. Any other
                // trip is drawn as a trip preview.
                if (strType != null && strType.equals("Route")) {
                    RouteHighlight routeHighlight = new RouteHighlight(getMapController());
                    Destinations.IRoute iRoute = TripBasedRoute.fromTripId(tripId);
                    routeHighlight.highlight(iRoute.actual(), 0);
                } else {
                    getMapController().addUgdsTripPreviewUserData(tripId, nMnemonic, 1, true, true);
                }
            }
        }
	}

	/**
	 * Replaces the preview with a single highlighted coordinate.
	 */
	public void setWPVisibility(GeographicCoord coord, int mnemonic, boolean isPOI) {

        getMapController().clearPreviewUserData();
        getMapController().addHighlightPointUserData(coord, mnemonic, isPOI, 1);
	}

	/**
	 * Draws a stored waypoint, optionally with a line from the current position to it, and the
	 * track it belongs to if it has a track UUID. Any exception, such as another panel on top, is
	 * ignored.
	 */
	public void setWPVisibility(int wptUgdsID, boolean isLineToWP) {
		try {
			getMapController().clearPreviewUserData();
			WaypointDetailsFragment frag = (WaypointDetailsFragment)getRightFragment();
			if ( isLineToWP ) {
				GeographicCoord pos = frag.getWaypointPosition();
				getMapController().addPosToDestUserData(pos, "WPT_INFO_LINE");	
			}
			
			String wptTrackUUID = frag.getWptTrackUUID();
			if ( wptTrackUUID != null && !wptTrackUUID.isEmpty() ) {
                TrackInfo trk = new TrackInfo();
				TrackDataProvider.GetObjInfoById(TrackDataProvider.GetObjIdByUUID(wptTrackUUID), trk);
				getMapController().addUgdsTrackPreviewUserData(trk.GetID(), 
                        (mTCCallerState != JournalActivity.SwitchState.WISH_LIST_STATE)? 0 : 1, 0, false);
			}
			getMapController().addUgdsPointUserData(wptUgdsID, 1);
			getMapController().forceRedraw();
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes depend on the request code. Request 2000 handles waypoint edits: result 3
		// forwards the edited object and finishes, result 12 refreshes the panel, result 5
		// finishes with result 7.
		switch (requestCode) {
		case 2000:
			switch (resultCode) {
				case 3: {
					EditObjectData editObjectData = data.getParcelableExtra("EDIT_OBJECT");
					data.putExtra("EDIT_OBJECT", editObjectData);
					setResult(3, data);
					this.finish();
				}
				break;
				case 12:	
					this.setResultForChangedObject(data.getIntExtra("EDIT_OBJECT_ID",-1));
					this.refreshWaypointInfo();
				break;
                case 5:
                    setResult(7);
                    this.finish();
                break;
			}
		break;
		case 5000:
			switch (resultCode) {
				case 12:	
					this.setResultForChangedObject(data.getIntExtra("EDIT_OBJECT_TRIP_ID", -1));
					this.refreshTrailInfo();
				break;				
			}
		break;
        // Adding entries to a trip. Result 3 redraws the trip and refreshes the list out of edit
        // mode; result 14 only leaves edit mode.
        case OdUtils.REQUEST_CODE_ADD_ENTRIES_TO_TRIP: {
            TripContentList fragment = (TripContentList)getFragmentManager().findFragmentByTag("TRIP_CONTENT_LIST_FRAGMENT");

            switch (resultCode) {
                case 3: {
                    int id = data.getIntExtra("EDIT_OBJECT_ID", -1);
                    this.setResultForChangedObject(id);
                    showTrip(id);
                    if (fragment != null) {
                        fragment.setEditMode(false);
                        fragment.completelyListUpdate();
                    }
                }
                    break;
                case 14: {
                    if (fragment != null) fragment.setEditMode(false);
                    break;
                }
            }
        }
            break;
        case OdUtils.REQUEST_CODE_RENAME_TRIP: {
            switch (resultCode) {
                case 3:
                    TripContentList frag = (TripContentList) getFragmentManager().findFragmentByTag("TRIP_CONTENT_LIST_FRAGMENT");
                    if (frag != null) {
                        String name = data.getStringExtra(getString(R.string.ID_NAME));
                        // The list and the activity result are updated only when the rename
                        // actually saved.
                        if (renameTrip(frag.getTripId(), name)) {
                            frag.updateTripName(name);
                            this.setResultForChangedObject(frag.getTripId());
                        }
                    }
                break;
            }
        }
		break;
        case OdUtils.REQUEST_IMAGES_LIST_FOR_WAYPOINT:
        switch (resultCode) {
            case SelectPhotoActivity.RESULT_SELECTED:
                try {
                    ArrayList<String> imagesPath = data.getStringArrayListExtra("PAHT_LIST_RESULT");
                    WaypointDetailsFragment frg = (WaypointDetailsFragment) getRightFragment();
                    frg.addImagesToWaypoint(imagesPath);
                } catch (Exception e) {}
            break;
        }
            break;
        // Returning from login. With the user logged in, the saved item depends on the launch
        // TYPE: 10 saves the searched trip, anything else saves the searched waypoint.
        case 25000:
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    EngineManager engineManager = EngineManager.getEngineManager();
                    if (engineManager.getEngine().IsLoggedIn()) {
                        if ( getIntent().getExtras().getInt(TYPE, -1) == 10 ) {
                            onSaveButtonPressed();
                        } else {
                            onSaveSearchResult();
                        }
                    }
                }
                break;
            }
        break;
        case 26000: {
            EngineManager engineManager = EngineManager.getEngineManager();
            if (engineManager.getEngine().IsLoggedIn()) {
                onSaveButtonPressed();
            }
        }
        break;
        // On RESULT_OK the save buttons are hidden. The raster download starts from the trail
        // panel if it is present, or from the search panel through updateSavedMapDetailsFragment's
        // sibling updateWSearchFragment.
        case 245683:
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    UIUtils.hideView(getBarManager().getBottomBar(), R.id.btnSaveTrail);
                    TrailViewFragment frg = (TrailViewFragment)getFragmentManager().findFragmentByTag(TRAIL_VIEW_TAG);
                    if (frg != null) {
                        frg.hideSaveButton();
                        saveWishListToRaster();
                    }
                    updateWSearchFragment(true);
                }
                break;
            }
        break;
        // Login reminder choices: result 0 skips and sets RESULT_CANCELED, 17 opens sign-up, 18
        // opens sign-in. Both of the latter come back as request 26000.
        case OdUtils.REQUEST_CODE_LOGIN_REMINDER:
            switch (resultCode) {
                case 0:
                    skip();
                    break;
                case 17:
                    startSignUp();
                    break;
                case 18:
                    startSignIn();
                    break;
            }
        break;
		}
	}

    /**
     * Returns false for a null name, an id of zero or less, a trip that cannot be loaded, an
     * unchanged name or a failed save. Example: renaming "Hike" to "Hike" returns false, so
     * nothing is updated.
     */
    private boolean renameTrip(int tripId, String newName) {
        if (newName != null && tripId > 0) {
            Trip trip = new Trip();
            if (TripDataProvider.GetObjectById(tripId, trip)) {
                String currentName = trip.GetName();
                if (currentName != null && !currentName.equals(newName)) {
                    trip.SetName(newName);
                    TripDataProvider provider = new TripDataProvider();
                    if (provider.SaveObject(trip)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
	
	@Override
	public void onWaypointSelectedById(int waypointId) {
		int nMapStringID = 0;
		Bundle extras = getIntent().getExtras();
		// The back text names the launch screen: Coordinates for type 5, otherwise the point
		// label.
		switch (extras.getInt(TYPE, -1)) {
			case 5:
				nMapStringID = R.string.ID_COORDINATES;
				break;
			default:
				nMapStringID = R.string.ID_POINT_LABEL;
				break;
		}
		showWaypointInfo(waypointId, -1, -1, getString(nMapStringID), 8, false, false, false);
	}

    /**
     * Leaves map shift mode, centres on mMapPosition and marks it with the NEW_WAYPOINT mnemonic.
     */
    @Override
    public void showCurrentLocation() {
        getMapController().setMapShiftMode(false);
        mMapFragment.getMapController().setDefaultCameraMode(CameraMode.SHOW);
        setMapPosition(mMapPosition, false, true);
        mMapFragment.getCameraModeChangeListener().onCameraModeChange(mMapFragment.getMapController().getCamera().getMode());
        setWPVisibility(mMapPosition, NEW_WAYPOINT, false);
    }

    @Override
    public void onBackCurrentLocationFragment() {
        onClick(6, 0);
    }

    /**
     * Removes the point panel, recentres on the GPS location in follow mode, re-enables shift mode
     * and rebuilds the point-on-map toolbars and click handler.
     */
    @Override
    public void onClearPoint() {
        removeRightFragmentFromFragmentManager();
        GPSLocation loc = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
        try {
            mMapPosition = loc.getPosition();
            setMapPosition(mMapPosition, false, false);
        } finally {
            loc.release();
        }
        mMapFragment.getMapController().setDefaultCameraMode(CameraMode.FOLLOW);
	    this.mMapFragment.resetCameraMode();
        getMapController().setMapShiftMode(true);
        getMapController().clearPreviewUserData();

        setPointOnMapToolBars();
    }

    @Override
	public void onWaypointSelected(boolean isWebSearchTrail, SearchResult wpt, String name, TrailViewFragment.WaypointDescription waypointDescription, boolean editable) {
		// Search waypoints are stored in the holder first, because the details panel reads them
		// from it. The passed result is released in finally in every case.
		if (isWebSearchTrail) {
			try {
				storeWaypoint(wpt);
				showWaypointInfo(-1, -1, -1, name, 1, false, editable, false);
			} finally {
				if (wpt != null) {
					wpt.release();
				}
			}
		} else {
			getMapController().clearPreviewUserData();
			showWaypointInfo(waypointDescription.ID, waypointDescription.trailID, waypointDescription.trailPointNumber, name, 1, false, editable, false);
		}
	}

	@Override
	public void onWaypointCheckedDeleted(int trailId, int waypointID, boolean isChecked, boolean isDeleted) {
		// After a deletion the trail is redrawn and the parent trip is reported as changed.
		// Checking a waypoint only restyles it and refreshes the delete button.
		if (isDeleted) {
			setTrailVisible(trailId, true, 0);
			TrackInfo trail = new TrackInfo();	
			if (TrackDataProvider.GetObjInfoById(trailId, trail)) {
				setResultForChangedObject(trail.GetTripId());	
			}
		} else {
			getMapController().addUgdsPointUserData(waypointID, isChecked ? getSelectedWaypointSkin(): 1);
			getMapController().forceRedraw();
			UpdateEnabledState();
		}
	}

	@Override
	public void onWaypointSearchDone(TrailViewFragment tvfrag, SearchResultList list) {
		addWaypointsResultToPreview(list);
	}

    /**
     * Nothing is drawn for a null or empty list.
     */
    private void addWaypointsResultToPreview(SearchResultList list) {
        if (list != null && list.getResultCount() > 0) {
            getMapController().addPersistentTripsUserData(list, true, false, true, "");
        }
    }

    @Override
    public void onUpdateEnabledState() {
    	UpdateEnabledState();
    }

    @Override
    public void showTrail(boolean fromSearch, GeographicRect rect, int trailId, SearchResultList waypointList) {
        // A searched trail is drawn from the holder, together with all search trails when one is
        // highlighted, or with its waypoints otherwise. A stored trail is fitted to its rectangle
        // and drawn with the wish-list mnemonic when that is the caller state.
        if ( fromSearch ) {
            showTrail(mTrailSearchResultHolder.get());
            if (mnWSHighlightedTrailId != -1) {
                addWSTrailsUserData();
            } else {
                addWaypointsResultToPreview(waypointList);
            }
        } else {
            setMapRectangle(rect, true);
            setTrailVisible(trailId, true, (mTCCallerState != JournalActivity.SwitchState.WISH_LIST_STATE) ?  0: 1);
        }
    }

    /**
     * Opens the go-info panel on top of the current one for the given trip.
     */
    @Override
    public void onCreateRoute(int id, boolean isRouteContent) {
        getMapController().clearPreviewUserData();

        Intent intent = getTrailToGoContentIntent(getApplicationContext(), id, "", isRouteContent);
        Bundle args = intent.getExtras();

        configureActivity(args, false, false);
    }

	@Override
	public void onBackTrailViewFragment() {
		// Leaving the trail view releases the searched trail.
		mTrailSearchResultHolder.close();
	}

	@Override
	public void onDestroyViewTrailViewFragment(int trailId) {		
		Log.e(TAG, "onDestroyViewTrailViewFragment");
		getMapController().clearPersistentUserData();
	}

	/**
	 * Always clears the preview; the track is redrawn only when visible is true.
	 */
	private void setTrailVisible(int trackId, boolean visible, int nTrailLineMnemonic) {
		getMapController().clearPreviewUserData();

		if (visible) {
			getMapController().addUgdsTrackPreviewUserData(trackId, nTrailLineMnemonic, 1, false);
		}
	}
	
	@Override
	public void searchWaypoints() {
		TrailViewFragment fragment = (TrailViewFragment) getFragmentManager().findFragmentByTag(TRAIL_VIEW_TAG);
		if (fragment != null) {
			fragment.searchWaypoints(mTrailSearchResultHolder);
		}
	}
	
	@Override
	public void showWaypoint(GeographicCoord coord, int waypointId, int waypointType, int mnemonicId, boolean isPOI) {

        try {
            setMapPosition(coord, false, true);
            if (mMapFragment != null) {
                mMapFragment.setCenterMeOnClickListener(mMapCenterMeOnClickListenerForPoint);
            }
            if (waypointId == 0) {
                setWPVisibility(coord, mnemonicId, isPOI);
            } else {
                setWPVisibility(waypointId, 1 == waypointType);
            }
        } catch (Exception e) {

        }
	}
	
	@Override
	public void onBackWaypointDetailsFragment() {
	    // The search waypoint is released when the details panel is left.
	    if ( mWaypointSearchResultHolder.isValid() ) {
            clearStoredWaypoint();
	    }
	}

	/**
	 * Without a login, the login reminder opens and false is returned. OK on the success message
	 * then starts the raster download through onClick.
	 */
	@Override
	public boolean onSaveSearchResult() {
        boolean isSaved = false;
		EngineManager engineManager = EngineManager.getEngineManager();
        if (engineManager.getEngine().IsLoggedIn()) {
            int textId = R.string.ID_POI_SAVED_TO_WISHLIST_TEXT;
            if(SearchResultUtils.addWaypointFromSearchResult(mWaypointSearchResultHolder.get())){
                AnalitycsTools.reportEvent("SaveToWishlist_5.5", AnalitycsTools.GAAction.SAVE);
                isSaved = true;
            }else{
                textId = R.string.ID_POI_SAVE_TO_WISHLIST_FAILED_TEXT;
            }

            getBarManager().showOkDialog(textId, 8);
        } else {
            startUserAccountActivity();
        }
        return isSaved;
	}

    /**
     * True when the map-layer preference is either the both value or the satellite value; an unset
     * preference gives false.
     */
    private boolean isMapLayerBoth() {
        boolean res = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String curValue = settings.getString(getString(R.string.PREF_KEY_MAP_LAYER), null);
        if (curValue != null && (curValue.equals(getString(R.string.ID_MAP_SAVE_BOTH)) || curValue.equals(getString(R.string.ID_MAP_SAVE_SATELLITE)))) {
            res = true;
        }
        return res;
    }

    /**
     * Returns early unless the layer preference includes raster and a connection exists. Marker
     * 117 in the headless fragment means a download is already running, so it returns again.
     */
    public void saveWishListToRaster() {
        if (!isMapLayerBoth() || !checkInternetConnection()) return;

        try {
            FragmentManager frManager = getFragmentManager();
            Fragment headlessFragment = frManager.findFragmentByTag("SETTINGS");
            Bundle args;
            if (headlessFragment == null){
                args = new Bundle();
            } else {
                args = headlessFragment.getArguments();
                int key = args.getInt("SETTINGS");
                if (key == 117) {
                    return;
                }
            }

            setDialogBarVisibility(false);

            showCoullisse();
            // The progress dialog starts at 0%. onUpdated replaces the title as bytes arrive.
            getBarManager().showCancelDialog(R.string.ID_SETTINGS_LOADING_RASTER_MAPS, 0);
            String mes = getString(R.string.ID_SETTINGS_LOADING_RASTER_MAPS);
            mes = String.format(mes, String.valueOf(0) + "%.");
            getBarManager().getDialogBar().setTitle(mes);

            args.putInt("SETTINGS", 117);
            OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();
            // The current viewport-clipping state is saved in the arguments, so onCompleted and
            // the cancel path can turn clipping back on.
            boolean vc_enabled = orm_manager.IsViewportClippingEnabled();
            args.putBoolean("IS_VIEWPORT_CLIPPING_ENABLED", vc_enabled);

            // A new headless fragment starts the download when added; an existing one is asked to
            // load again. Any exception shows the failure dialog.
            if (headlessFragment == null) {
                Fragment newFragment = new SettingsHeadLessFragment();
                newFragment.setArguments(args);

                frManager.beginTransaction().add(newFragment, "SETTINGS").commit();
            } else {
                ((SettingsHeadLessFragment)headlessFragment).executeLoadMap();
            }
        } catch (Exception e) {
            getBarManager().showOkDialog(R.string.ID_MAP_SAVE_FAILED_MESSAGE, 8);
        }
    }

	@Override
	public ISearchResult getWaypointSearchResult() {
        return (mWaypointSearchResultHolder != null) ? mWaypointSearchResultHolder.get() : null;
	}
	
	/**
	 * Does nothing unless a search waypoint is held and has media. Downloaded sound is handed to
	 * the details panel as a file path, and download progress toggles its spinner.
	 */
	@Override
	public void requestSearchWaypointMedia(WaypointImagesGridAdapter adapter) {
		if (mWaypointSearchResultHolder.isValid()) {
			if (SearchResultUtils.hasMedia(mWaypointSearchResultHolder.get())) {
                WaypointDetailsFragment waypointDetailsfrag = (WaypointDetailsFragment) getRightFragment();
				Log.e("WaypointMedia", "Waypoint " + mWaypointSearchResultHolder.get().getName() + " has media. Start downloading");

				if (mMediaDownloader == null) {
					mMediaDownloader = new WaypointMediaDownloader(WaypointMediaDownloader.getMediaDownloadPath(this));
				}

				mMediaDownloader.setWaypointImagesGridAdapter(adapter);
                mMediaDownloader.setWaypointMediaReadyListener(new WaypointMediaDownloader.WaypointMediaReadyListener() {
                    @Override
                    public void onMediaReady(SearchResultUtils.MediaType type, Object tag, String path, Bitmap bmp) {
                        Log.e("WaypointMedia", "Download completed for tag: " + tag + " type: " + type + " file path: " + path);

                        if (type == SearchResultUtils.MediaType.SOUND && null != waypointDetailsfrag) {
                            waypointDetailsfrag.setSearchAudioWaypointPath(path);
                        }
                    }

                    @Override
                    public void onMediaDownloadProcess(boolean bStarted) {
                        if (null != waypointDetailsfrag) {
                            waypointDetailsfrag.showProgressSpiner(bStarted);
                        }
                    }
                });

				if (mMediaDownloader.requestMedia(mWaypointSearchResultHolder.get())) {
					Log.e("WaypointMedia","Media requested.");
				} else {
					Log.e("WaypointMedia", "Can not request media!");
				}
			} else {
				Log.e("WaypointMedia", "Waypoint " + mWaypointSearchResultHolder.get().getName() + " has NO media.");
			}
		}
	}
	
	@Override
	public void onItemSelected(SearchResult result, int index, boolean hasTripTrail, String tripName) {
		// Trail results highlight the trail, store it and open the trail view. Waypoint results
		// are stored and open the details panel.
		switch (result.getType()) {
			case SEARCH_RESULT_TRAIL:
				getMapController().highlightTrip(index);
				mnWSHighlightedTrailId = index;
				mTrailSearchResultHolder.set(result);

                String searchBackBtnText = null;
                if (mArgs != null) searchBackBtnText = mArgs.getString(INTENT_EXTRA_SEARCH_BACK_TEXT);
				// When the trip has a trail, the back text is the search back text or Search, and
				// the search panel is replaced. Otherwise the trip name is used as the back text.
				showTrailView(hasTripTrail ? ((searchBackBtnText == null || searchBackBtnText.isEmpty()) ? getString(R.string.ID_SEARCH) : searchBackBtnText) : tripName, -1, hasTripTrail, false, false);
				break;
			case SEARCH_RESULT_WAYPOINT:
				storeWaypoint(result);
				showWaypointInfo(-1, -1, -1, tripName, 1, false, false, false);
				break;
		}	
	}

	/**
	 * Ignores null or empty lists. For a trip with a trail, it opens the first trail found, pops
	 * the search panel and sets the done flag; otherwise it stores the first result as the current
	 * trail.
	 */
	@Override
	public void onResultsUpdated(SearchResultList searchResults) {
        if (searchResults != null && searchResults.getResultCount() > 0) {
            Log.i("onResultsUpdated", "found list size : " + searchResults.getResultCount());
            WSearchFragment frag = (WSearchFragment) getRightFragment();
            mnWSHighlightedTrailId = -1;
            mWSTripResultList.set(searchResults);
            addWSTrailsUserData();
            showAllTripItemsOnMap(searchResults);
            if (frag.hasTripTrail()) {
				int trailIndx = SearchResultUtils.getFirstTrailIndex(searchResults);
				if (trailIndx != -1) {
					onItemSelected(searchResults.getResultItem(trailIndx), trailIndx, true, null);
					getFragmentManager().popBackStack();
					mbWSTripTrailSearchDone = true;
				}
            } else {
                mTrailSearchResultHolder.set(searchResults.getResultItem(0));
            }
        }
	}

	@Override
	public void onWSearchFragmentDestroyView() {

	}

	/**
	 * Returns null until both the trip result and the engine are ready, so the fragment waits.
	 */
	@Override
	public SearchResult onReadyToSearch(WSearchFragment frag) {
        return (mTripSearchResultHolder.isValid() && isEngineReady()) ? mTripSearchResultHolder.get() : null;
	}

    /**
     * Saves the searched trip to the wish list and hides every save button it can find, in the
     * panel and in the bars.
     */
    @Override
    public void onSaveButtonPressed(){
        AnalitycsTools.reportEvent("SaveToWishlist_5.5", AnalitycsTools.GAAction.SAVE);
        ORVSynchronizeActivity.saveToWishlist(this, this.mTripSearchResultHolder.get());

        Fragment frag = getRightFragment();
        if (frag instanceof TrailViewFragment) {
            ((TrailViewFragment)frag).hideSaveButton();
        }
        View btnSave = findViewById(R.id.btnSaveTrail);
        if (null != btnSave) {
            btnSave.setVisibility(View.GONE);
        }
    }

	@Override
	public void onTrailSelected(int trailID, String tripName) {
		showTrailView(tripName, trailID, false, false, false);	
	}

    @Override
    public void onRouteSelected(int trailID, String tripName) {
        showTrailView(tripName, trailID, false, true, true);
    }

	@Override
	public void onWaypointSelected(int waypointID, String tripName, boolean editable, boolean isRouteContent) {
		showWaypointInfo(waypointID, -1, -1, tripName, 1, false, editable, isRouteContent);
	}

    @Override
    public void selectionChanged(boolean isAnySelected, boolean isChecked, int id) {

        // A negative id only refreshes the delete button. Checked points use skin 2, unchecked
        // points skin 1.
        if (id >= 0) {
            this.getMapController().addUgdsPointUserData(id, isChecked ? 2 : 1);
            getMapController().forceRedraw();
        }

        ControlBar barView = getBarManager().getBottomBar();
        if (null != barView) {
            View button = barView.findViewById(R.id.bottom_bar_trip_journal_edit_delete_btn);
            if (button != null) {
                button.setEnabled(isAnySelected);
            }
        }
    }

    @Override
    public void showTrip(int tripId, GeographicRect rect) {
        showTrip(tripId);
        if (rect != null) {
            setMapRectangle(rect, true);
        }
    }

    @Override
    public void onBackPressedTripList() {
        getMapController().clearPreviewUserData();
    }

    @Override
    public void onTripChanged(int tripID) {
        this.setResultForChangedObject(tripID);
    }

    /**
     * Go trails always use mnemonic 1.
     */
    @Override
    public void showGoTrail(int trailId, GeographicRect rect) {
        setMapRectangle(rect, true);
        setTrailVisible(trailId, true, 1);
    }

    @Override
    public void OnBackGoInfoFragment() {
        getMapController().clearPreviewUserData();
    }
	
	/**
	 * True while the top panel is a point screen (TYPE 5 or 6), so map taps do not open other
	 * objects. Any exception, such as no panel, gives false.
	 */
	private boolean isMapInspectionShouldBeDisabled() {
		boolean retValue = false;

		try {
			if(5 == getRightFragment().getArguments().getInt(TYPE, -1)
					|| 6 == getRightFragment().getArguments().getInt(TYPE, -1)) {
				retValue = true;
			}
		} catch (Exception e) {}
		
		return retValue;
	}

    @Override
	protected void onWaypointSelectedFromMap(Waypoint wpt) {
		
		try {
            int type = 1;
			boolean isTypePointOnMap = false; 
			if (!isMapInspectionShouldBeDisabled()) {

				if (null != wpt) {
                    // Waypoints with mnemonic 0xF8 open only their media through UIUtils, and only
                    // when they have any. Other waypoints open the details panel, read-only when
                    // their trip is on the wish list.
                    if (wpt.GetMnemonic() == 0xF8) {
                        Waypoint waypoint = new Waypoint();
                        WaypointDataProvider.GetObjectById(wpt.GetID(), waypoint);
                        if (waypoint.GetMediaCount() > 0) {
                            UIUtils.showInstagramWaypoint(this, waypoint);
                        }
                    } else {
                        isTypePointOnMap = (6 == m_nWaypointInfoCalledFrom);
                        boolean editable = true;

                        if (wpt.GetTripId() != -1) {
                            Trip trip = new Trip();
                            if (TripDataProvider.GetObjectById(wpt.GetTripId(), trip) &&
                                    WPTrailTripManager.isTripWishList(trip)
                                    ) {
                                editable = false;
                            }
                        }

                        boolean fromMap = true;
                        showWaypointInfo(wpt.GetID(), -1, -1, isTypePointOnMap ? "" : getTitle().toString(), isTypePointOnMap ? 8 : type, fromMap, editable, false);
                    }
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public SearchResult getTrailSearchResult() {
        return mTrailSearchResultHolder.isValid() ? mTrailSearchResultHolder.get() : null;
	}
	
	@Override
	public boolean isOnlineSearch() {
		boolean bResult = false;
		if (mTripSearchResultHolder.isValid()) {
			bResult = SearchResultUtils.isOnlineResult(mTripSearchResultHolder.get());
		}
		
		return bResult;
	}

    /**
     * Map presses reach the base class only when no search results are held.
     */
    @Override
    public void onPress(float x, float y) {
        if (!mWSTripResultList.isValid() && !mWaypointSearchResultHolder.isValid()) {
            super.onPress(x, y);
        }
    }

    @Override
    public void startUserAccountActivity() {
        ORVLoginReminderActivity.open(this, OdUtils.REQUEST_CODE_LOGIN_REMINDER, getString(R.string.ID_REMINDER_LOGIN_SIGNUP_WISH_LIST_TITLE), null);
    }

    private void startSignUp() {
        Intent intent = new Intent(this, ORVTextItemsGroupListActivity.class);
        intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
        if (getBarManager().getTopBar() != null) {
            intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), getBarManager().getTopBar().getTitle());
        }
        intent.putExtra("KEY", 33);
        FlowHandler.startActivityForResultOnClick(this, intent, 26000);
    }

    private void startSignIn() {
        Intent intent = new Intent(this, ORVTextItemsGroupListActivity.class);
        intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
        intent.putExtra("KEY", 9);
        FlowHandler.startActivityForResultOnClick(this, intent, 26000);
    }

    private void skip() {
        setResult(RESULT_CANCELED);
    }

    private void updateWSearchFragment(boolean startMapSave) {

        FragmentManager fm = getFragmentManager();
        Fragment frag = fm.findFragmentByTag("WAYPOIN_SEARCH");
        if (frag != null && frag instanceof WSearchFragment) {
            boolean saveButtonHidden = ((WSearchFragment)frag).hideOrShowSaveButton();
            if (startMapSave && saveButtonHidden) {
                saveWishListToRaster();
            }
        }
    }

    /**
     * Both overrides set the margins and the default center-me listener before adding the panel.
     * Callers that need another listener set it afterwards.
     */
    @Override
    protected <T extends Fragment> T addRightFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag,
                                                      Bundle args) {
        try{
            setMarginsForDualViewWithFragment();
            mMapFragment.setDefaultCenterMeOnClickListener();
        }catch (Exception e){
            // Ignore if crash.
        }

        return super.addRightFragment(f, bAddToBackStack, tag, args);
    }

    @Override
    protected <T extends Fragment> T addRightFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag,
                                                      Bundle args, boolean forceRecreation) {
        try{
            setMarginsForDualViewWithFragment();
            mMapFragment.setDefaultCenterMeOnClickListener();
        }catch (Exception e){
            // Ignore if crash.
        }

        return super.addRightFragment(f, bAddToBackStack, tag, args, forceRecreation);
    }


    /**
     * Tracks with a public id above 0 open in wish-list state, others in log state. The panel is
     * forced to be recreated. Exceptions are ignored.
     */
    @Override
    protected void onTrackSelectedFromMap(Track trk, List<String> onlineTripIDs, List<String> preloadedTripsUUIDs) {
        try {
            if (!isMapInspectionShouldBeDisabled()) {
                if (null != trk) {
                    Intent intent = getTrailViewIntent(getApplicationContext(), getTitle().toString(), trk.GetID(),
                            (trk.GetPublicId() > 0)? JournalActivity.SwitchState.WISH_LIST_STATE : JournalActivity.SwitchState.LOG_STATE);
                    Bundle args = intent.getExtras();
                    configureActivity(args, false, true);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * When several objects are tapped, the first waypoint wins, then the first track.
     */
    @Override
    protected void onMultiUgdsObjectsTap(int[] waypoint_ids, int[] track_ids, List<String> onlineTripIDs, List<String> preloadedTripsUUIDs) {
        try {
            if (!isMapInspectionShouldBeDisabled()) {
                if (null != waypoint_ids && waypoint_ids.length > 0) {
                    Waypoint wpt = new Waypoint();
                    if (WaypointDataProvider.GetObjectById(waypoint_ids[0], wpt)) {
                        onWaypointSelectedFromMap(wpt);
                    }
                } else if (null != track_ids && track_ids.length > 0) {
                    TrackInfo trk = new TrackInfo();
                    if (TrackDataProvider.GetObjInfoById(track_ids[0], trk)) {
                        Intent intent = getTrailViewIntent(getApplicationContext(), getTitle().toString(), track_ids[0],
                                (trk.GetPublicId() > 0)? JournalActivity.SwitchState.WISH_LIST_STATE : JournalActivity.SwitchState.LOG_STATE);
                        Bundle args = intent.getExtras();
                        configureActivity(args, false, true);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Route content opens read-only: waypoints as details, trails as the route trail view.
     */
    @Override
    public void onRouteFragmentShowDetails(int Id, boolean isWaypoint, String routeName) {
        if ( isWaypoint ) {
            showWaypointInfo(Id, -1, -1, routeName, 1, false, false, true);
        } else {
            showTrailView(routeName, Id, false, true, true);
        }
    }

    /**
     * Starts guidance before opening the tracking activity with the route content. This activity
     * is not finished.
     */
    @Override
    public void onRouteFragmentGo(Trip trip, ArrayList<TripContentItemInfo> routeContentList, boolean isReversed) {
        GuidanceAndAlarmNotifier.startRoute(this, trip.GetID(), isReversed);
        Intent intent = new Intent(this, ORVTrackMeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra("ROUTE_CONTENT", routeContentList);

        startActivity(intent);
    }

    /**
     * Progress is stored in the headless fragment's arguments for checkForSaveToWishList. The
     * percentage is truncated: 250 of 1000 gives 25.
     */
    @Override
    public void onUpdated(long total, long loaded) {
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        boolean isReady = false;

        if (headlessFragment != null) {
            Bundle args = headlessFragment.getArguments();
            args.putLong("DOWNLOAD_VALUE", loaded);
            args.putLong("TOTAL_VALUE", total);
            isReady = ((SettingsHeadLessFragment)headlessFragment).isWishListReady();
        }

        if (!isReady && loaded > 0){
            String mes = getString(R.string.ID_SETTINGS_LOADING_RASTER_MAPS);
            mes = (String.format(mes, String.valueOf((int)((double)loaded/(double)total*100)))) + "%.";
            getBarManager().bringDialogBarToFront();
            getBarManager().getDialogBar().setTitle(mes);

            getMapController().forceRedraw();
            updateSavedMapDetailsFragment(false);
        }
    }

    /**
     * Clears the stored progress, turns viewport clipping back on when it was enabled (a missing
     * key counts as enabled) and shows the result. OK on that dialog removes the headless
     * fragment.
     */
    @Override
    public void onCompleted(boolean bSuccess) {
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");

        if (headlessFragment != null) {
            Bundle args = headlessFragment.getArguments();

            args.putLong("DOWNLOAD_VALUE", 0);
            args.putLong("TOTAL_VALUE", 0);

            boolean bIsVCE = args.getBoolean("IS_VIEWPORT_CLIPPING_ENABLED", true);
            if (bIsVCE) {
                OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();
                orm_manager.EnableViewportClipping();
            }
        }

        int textId = bSuccess ? R.string.ID_MAP_SAVE_COMPLETE_MESSAGE : R.string.ID_MAP_SAVE_FAILED_MESSAGE;
        getBarManager().showOkDialog(textId, 8);
    }

    /**
     * Stops the download thread, marks the headless fragment stopped, cancels the engine download,
     * restores clipping and removes the fragment.
     */
    protected void cancelFromMapSaveToWishList() {

        FragmentManager frManager = getFragmentManager();
        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        if (headlessFragment != null) {
            ((SettingsHeadLessFragment)headlessFragment).stopDownloadMapToCashTread();
            ((SettingsHeadLessFragment)headlessFragment).setStatus(SettingsHeadLessFragment.STATUS_STOP);
            EngineManager engineManager = EngineManager.getEngineManager();
            NamedRasterCacheManager mngr = engineManager.getEngine().getNamedRasterCacheManager();
            mngr.cancelDownloadForWishList();

            Bundle args = headlessFragment.getArguments();
            if (args != null) {
                args.putLong("DOWNLOAD_VALUE", 0);
                args.putLong("TOTAL_VALUE", 0);

                boolean bIsVCE = args.getBoolean("IS_VIEWPORT_CLIPPING_ENABLED", true);
                if (bIsVCE) {
                    OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();
                    orm_manager.EnableViewportClipping();
                }
            }
            frManager.beginTransaction().remove(headlessFragment).commit();

            hideCoullisse();
            setDialogBarVisibility(false);
        }
    }

    /**
     * True while a download is marked 117, which blocks Back. Each call zeroes the stored
     * progress. The dialog is redrawn only when asked to and when both values are positive: 300 of
     * 600 shows 50.
     */
    protected boolean checkForSaveToWishList(boolean showDialog) {

        boolean res = false;

        Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
        if (headlessFragment != null) {
            Bundle args= headlessFragment.getArguments();
            if (args.getInt("SETTINGS") == 117) {
                res = true;
                long loaded = args.getLong("DOWNLOAD_VALUE");
                long total = args.getLong("TOTAL_VALUE");
                args.putLong("DOWNLOAD_VALUE", 0);
                args.putLong("TOTAL_VALUE", 0);

                if (showDialog && loaded > 0 && total > 0) {
                    showCoullisse();
                    String str = getString(R.string.ID_SETTINGS_LOADING_RASTER_MAPS);
                    getBarManager().showCancelDialog(R.string.ID_SETTINGS_LOADING_RASTER_MAPS, 0);
                    String mes = String.format(str, String.valueOf((int)((double)loaded/(double)total*100))) + "%.";
                    getBarManager().bringDialogBarToFront();
                    getBarManager().getDialogBar().setTitle(mes);
                }
            }
        }
        return res;
    }
}
