/*
 * Base activity for screens that host a map fragment. onCreate restores or creates the fragment,
 * then createMapFragment passes it the engine if one exists; otherwise onEngineReady does so later
 * and also applies auto zoom, trail visibility and satellite settings from shared preferences. The
 * map reference, last map point, pause flag and top margin survive recreation through the
 * saved-state bundle. onMapObjectsPress sorts the objects found under a tap into one waypoint, one
 * track, nothing or several, and calls an overridable hook for each case. setMapPosition and
 * setMapRectangle share one rule: a saved user map position, when checked and present, wins over
 * the requested target.
 */
package com.melvera.ORV.Activity;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UGDSSearchHelper;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapInteractionListener;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;

import java.lang.ref.WeakReference;
import java.util.List;

public class BaseORVMapActivity extends BaseORVActivity implements MapInteractionListener {

	private static final String LOG_TAG = BaseORVMapActivity.class.getSimpleName();
	private static final int TAP_PIXEL_RADIUS = 40;

	/**
	 * Bundle key for mMapPoint, so the last requested point outlives activity recreation.
	 */
	private final String MAP_POINT = "MAP_POINT";
	/**
	 * Bundle key for m_bPaused, read back in onRestoreInstanceState.
	 */
	public static final String PAUSED = "PAUSED";
	private Uri AlertSound;
	protected MapFragment mMapFragment;
	private SharedPreferences mPrefs;
	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;

	/**
	 * Comes from a resource integer on first creation and from the saved bundle afterwards.
	 */
	public int m_nTopMargin = 0;
	protected String BASE_ORV_MAP_ACTIVITY_MAP_FRAGMENT_TAG = "MapFragmentTagNothingMore"; 
	private boolean mbUse2dMapOnly = false;
	private int mCustomMapLayout = 0;
	private float mDefaultMapZoomLevel = 0;
	private GeographicRect mMapRect = null;
	protected GeographicCoord mMapPoint = null;
	private boolean mbShowActiveRoute = true;
	protected boolean mIsMapIconsContainersSpecialProportionsSet = false;
	protected boolean mIsMapIconsContainersSpecialProportionsShouldBeSet = false;
	protected boolean m_bPaused = false;
	
	/**
	 * -1 means no old weights are stored; restoreOldMargingForDualViewWithFragment tests the top
	 * value against it.
	 */
	private float mMapTopPartWeightOldValue = -1;
	private float mMapMediumPartWeightOldValue = -1;
	private float mMapBottomPartWeightOldValue = -1;
	
	/**
	 * The setters below only shape the arguments built in createMapFragment, which runs inside
	 * onCreate, so a subclass must call them before super.onCreate. The zoom, layout and route
	 * options are applied only when 2D-only mode is on.
	 */
	public void use2DMapOnly(){
		mbUse2dMapOnly = true;
	}

	public void useCustomMapLyaout(int layout){
		mCustomMapLayout = layout;
	}
	
	public void showActiveRoute(boolean bShow){
		mbShowActiveRoute = bShow;
	}

	public void setDefaultZoomLevel(float zoomlevel){
		mDefaultMapZoomLevel = zoomlevel;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Taking the fragment back from the bundle leaves mMapFragment non-null, so
			// createMapFragment reuses it instead of adding a second one.
			mMapFragment = (MapFragment) getFragmentManager().getFragment(savedInstanceState, "mMapFragment");
			mMapPoint = (GeographicCoord) savedInstanceState.getParcelable(MAP_POINT);
			m_nTopMargin = savedInstanceState.getInt("TopMargin", m_nTopMargin);
		} else
		{
			m_nTopMargin = getApplicationContext().getResources().getInteger(R.integer.fragment_map_at_dual_layout_top_margin_percent);
		}
		createMapFragment();

		// The listener is empty; it is registered in onEngineReady and unregistered in onDestroy.
		mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			}
		};

		AlertSound = UIUtils.getStandardAlarmSound(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks that the next onResume follows a pause, not the first start.
		m_bPaused = true;
	
	}
	
	// onResume is called even if Engine is not ready
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("multistates", "BaseORVMapActivity.onResume");
		// Trail visibility and margins are refreshed only on a resume after a pause with the
		// engine ready; on first start onEngineReady does this work. Visibility defaults to 2 when
		// the preference is unset.
		if (isEngineReady() && m_bPaused) {
			setMarginsForDualViewWithFragment();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			UIUtils.updateTracksTrailsVisibility(EngineManager.getEngineManager().getEngine(), getMapController(),
					prefs.getInt(getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY), 2), false, null);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			m_bPaused = savedInstanceState.getBoolean(PAUSED, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapFragment != null) {
			getFragmentManager().putFragment(outState, "mMapFragment", mMapFragment);
		}
		// mMapPoint may be null; it is stored as is and read back the same way.
		outState.putParcelable(MAP_POINT, mMapPoint);
		outState.putBoolean(PAUSED, m_bPaused);
		outState.putInt("TopMargin", m_nTopMargin);

	}

	protected MapFragment createMapFragment() {
		// Stays null unless 2D-only mode is on, so the fragment then gets no arguments.
		Bundle MapFragmentArg = null;
		if (mbUse2dMapOnly) {
			MapFragmentArg = new Bundle();
			MapFragmentArg.putBoolean("com.melvera.ORV.MapFragment.mForce2DMode", true);
			// Zero, the default, means no zoom override and is not passed.
			if (mDefaultMapZoomLevel > 0) {
				MapFragmentArg.putFloat("com.melvera.ORV.MapFragment.mDefaultZoomLevel", mDefaultMapZoomLevel);
			}

			if (mCustomMapLayout > 0) {
				MapFragmentArg.putInt("com.melvera.ORV.MapFragment.MAP_FRAGMENT_CUSTOM_LAYOUT", mCustomMapLayout);
			}
		
			MapFragmentArg.putBoolean("com.melvera.ORV.MapFragment.MAP_FRAGMENT_SHOW_ROUTE", mbShowActiveRoute);
		}
		if (mMapFragment == null) {// createFragment if null
			mMapFragment = (MapFragment) addLeftFragment(MapFragment.class, false, BASE_ORV_MAP_ACTIVITY_MAP_FRAGMENT_TAG, MapFragmentArg);
		}

		// If the engine already exists the fragment gets it at once; otherwise onEngineReady hands
		// it over when it arrives.
		if ((((MainApplication) getApplication()).getEngine() != null)) {
			mMapFragment.onEngineReady(((MainApplication) getApplication()).getEngine(), EngineManager.getEngineManager().getLocationListener());
		}

		return mMapFragment;
	}

	protected void clearMapFragmentRef() {
		mMapFragment = null;
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		// mPrefs is assigned only here, so getPrefs returns null until the engine is ready.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

		UIUtils.updateTracksTrailsVisibility(EngineManager.getEngineManager().getEngine(), getMapController(),
				mPrefs.getInt(getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY), 2), false, null);

		if (mMapFragment != null) {
			mMapFragment.onEngineReady(((MainApplication) getApplication()).getEngine(), EngineManager.getEngineManager().getLocationListener());

			// Apply auto zoom setting on engine ready
			boolean autoZoomSetting = mPrefs.getBoolean(getString(R.string.PREF_KEY_AUTOZOOM), false);
			MapController mapController = mMapFragment.getMapController();
			mapController.getCamera().setAutoZoomEnabled(autoZoomSetting);
			
			EngineManager EM = EngineManager.getEngineManager();
			
			OnlineRasterMapsManager OnlineRasterMapsManager = EM.getEngine().getOnlineRasterMapsManager();
			
			// The satellite preference is an int: only 1 enables online raster maps; the default 0
			// or any other value disables them.
			if(1 == mPrefs.getInt(this.getString(R.string.PREF_KEY_IS_SATELLITE_MAP), 0))
			{
				OnlineRasterMapsManager.Enable();	
			}
			else
			{
				OnlineRasterMapsManager.Disable();
			}
		}
	}

	public final MapFragment getMapFragment() {
		return mMapFragment;
	}

	protected final ViewportView getViewportView() {
		// Both accessors return null while there is no map fragment, so callers must check the
		// result.
		return ((getMapFragment() != null) ? getMapFragment().getViewportView() : null);
	}

	protected final MapController getMapController() {
		return ((getMapFragment() == null) ? null : getMapFragment().getMapController());
	}

	protected void setMapPosition(double latitude, double longitude) {
		setMapPosition(new GeographicCoord(latitude, longitude));
	}

	protected void setMapPosition(GeographicCoord gc) {
		setMapPosition(gc, false, false);
	}
	
	/**
	 * With checkUserActivityMapPosition true and a saved user position present, that position is
	 * restored and the camera follows it; gc is not shown. Otherwise gc is shown, then the camera
	 * either explores or switches to SHOW. mMapPoint records gc in both branches. A null fragment
	 * or controller throws a NullPointerException, which is logged, and mMapPoint is left
	 * unchanged.
	 */
	protected void setMapPosition(GeographicCoord gc, boolean isExplore, boolean checkUserActivityMapPosition) {
		try {
			MapController mapController = mMapFragment.getMapController();
			if (checkUserActivityMapPosition && !mMapFragment.isNullUserActivityMapPosition()) {
				mMapFragment.restoreUserActivityMapState();
				mapController.setDefaultCameraMode(CameraMode.FOLLOW);
			} else {
				mMapFragment.refreshUserActivityMapPosition(); // Save MapPosition for next check/restoring from background
				
				mapController.getCamera().showPoint(gc);
				if(isExplore)
				{
					mapController.getCamera().explore();
				}
				else
				{
					mapController.setDefaultCameraMode(CameraMode.SHOW);
				}
				
			}
			mMapPoint = gc;
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "NullPointerException at " + getLocalClassName());
		}
	}

	// Key function for map positioning
	public void setMapRectangle(GeographicRect bbox, boolean checkUserActivity) {
		try {
			MapController mapController = mMapFragment.getMapController();
			if (checkUserActivity && !mMapFragment.isNullUserActivityMapPosition()) {
				mMapFragment.restoreUserActivityMapState();
				mapController.setDefaultCameraMode(CameraMode.FOLLOW);
			} else {
				mMapFragment.refreshUserActivityMapPosition(); // Save MapPosition for next check/restoring from background
				mapController.getCamera().showRectangle(bbox);
				mapController.setDefaultCameraMode(CameraMode.SHOW);
			}

			mMapRect = bbox;
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "NullPointerException at " + getLocalClassName());
		}
	}
	
	/**
	 * Passing true turns half-screen emulation off, false turns it on, before the parent hides the
	 * overlapped view.
	 */
	public void hideOverlappedView(boolean bSwitchMapModeShow)
	{
		mMapFragment.setHalfScreenEmulationMode(!bSwitchMapModeShow);
		
		super.hideOverlappedView(bSwitchMapModeShow);
	}
	
	protected <T extends Fragment> T addOverlappedFragment(Class<? extends Fragment> fragmentClass, boolean addToBackstack, String tag) {
		// Half-screen emulation is switched on before the overlapped fragment is added.
		mMapFragment.setHalfScreenEmulationMode(true);
		
		return super.addOverlappedFragment(fragmentClass, addToBackstack, tag);
	}
	
	protected SharedPreferences getPrefs(){
		return mPrefs;
	}

	@Override
	protected void onDestroy() {
		if (mPrefs != null) {
			mPrefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		}
		super.onDestroy();
	}

	private UGDSSearchHelper mUgdsSearchHelper = null;

	/**
	 * Creates the helper only when enabling with none present and drops it when disabling; a
	 * repeat call with the same value leaves it as is.
	 */
	protected void searchWaypointOnTap(boolean search) {
		if (search && mUgdsSearchHelper == null) {
			mUgdsSearchHelper = new UGDSSearchHelper();
		} else if (!search && mUgdsSearchHelper != null) {
			mUgdsSearchHelper = null;
		}
	}

	protected boolean isMapInspectionAllowed() {
		// shall be overriden by subclasses to decide if interaction with map is
		// enabled or not
		return true;
	}

	protected void onWaypointSelectedFromMap(Waypoint new_waypoint) {
		// subclasses may want to override this method to do something pertinent
		// with the selected wpt
	}

	protected void onTrackSelectedFromMap(Track new_track, List<String> onlineTripIDs, List<String> preloadedTripsUUIDs) {
		// subclasses may want to override this method to do something pertinent
		// with the selected trk
	}

	protected void onNonObjectMapTap() {
		// subclasses may want to override this method to do something pertinent
		// with a tap out of any object
	}

	protected void onMultiUgdsObjectsTap(int[] waypoint_ids, int[] track_ids, List<String> onlineTripIDs, List<String> preloadedTripsUUIDs) {
		// subclasses may want to override this method to do something pertinent
		// with a tap over multiple objects
	}

	// //
	// MapInteractionListener
	// /////

	@Override
	public void onPress(float pixelX, float pixelY) {
		// Trail visibility defaults to 2; together with a missing connection and the offline-trail
		// build flag it decides whether offline trails are inspected.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int visibility = 2;
		if (prefs != null) {
			visibility = prefs.getInt(getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY), 2);
		}

		boolean doWeHaveConnection = UIUtils.checkNetworkConnection(this);
		// The search radius scales with display density, so 25 becomes 50 pixels at density 2.0.
		mMapFragment.getMapController().inspectMapObjects((int) pixelX, (int) pixelY, (int) (25 * EngineServiceParameters.getInstance().getDisplayDensity()),
				true,
				true, doWeHaveConnection, !doWeHaveConnection && getResources().getBoolean(R.bool.build_configuration_offline_trail)
						&& (2 == visibility));
	}

	@Override
	public void onLongPress(float pixelX, float pixelY) {
		// no op
	}

	@Override
	public void onCarIconPress() {
		// no op
	}

	@Override
	public void onMapIconPress(MapIcon mapIcon) {
		// no op
	}

	@Override
	public void onMapObjectsPress(int[] waypoint_ids, int[] track_ids, List<String> onlineTripIDs, List<String> preloadedTripsUUIDs) {
		try // just in case when the NPE occurs during tap processing
		{
			if (isMapInspectionAllowed()) {
				// Every track source counts toward the track total. Example: waypoint_ids empty,
				// track_ids null, one online trip ID gives numberOfTracks 1, so the tap counts as
				// one track.
				int numberOfTracks = (track_ids == null ? 0 : track_ids.length) + (onlineTripIDs == null ? 0 : onlineTripIDs.size())
						+ (preloadedTripsUUIDs == null ? 0 : preloadedTripsUUIDs.size());
				
				// A null waypoint_ids throws here and is logged by the catch below.
				final boolean isOnlyOneWaypoint = (1 == waypoint_ids.length) && (0 == numberOfTracks);
				final boolean isOnlyOneTrack = (0 == waypoint_ids.length) && (1 == numberOfTracks);
				final boolean isNoObjects = (0 == waypoint_ids.length) && (0 == numberOfTracks);

				if (isNoObjects) {
					onNonObjectMapTap();
				} else if (isOnlyOneWaypoint) {
					// If the waypoint ID no longer resolves, the tap is treated as empty map.
					Waypoint wp = new Waypoint();

					boolean getObjByIdOK = WaypointDataProvider.GetObjectById(waypoint_ids[0], wp);
					if (getObjByIdOK) {
						onWaypointSelectedFromMap(wp);
					} else {
						onNonObjectMapTap();
					}
				} else if (isOnlyOneTrack) {
					// trk stays null when the single track is an online or preloaded trip, so
					// onTrackSelectedFromMap must accept a null track and read the ID lists.
					Track trk = null;
					if (track_ids != null && track_ids.length > 0) {
						trk = new Track();
						if (!TrackDataProvider.GetObjectById(track_ids[0], trk)) {
							// A track ID that no longer resolves is treated as a tap on empty map.
							onNonObjectMapTap();
							return;
						}
					}
					onTrackSelectedFromMap(trk, onlineTripIDs, preloadedTripsUUIDs);
				} else { // different objects around...
					// Reached for two or more objects of any kind, such as two waypoints, or one
					// waypoint plus one track.
					onMultiUgdsObjectsTap(waypoint_ids, track_ids, onlineTripIDs, preloadedTripsUUIDs);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while handling map objects tap", e);
		}
	}

	@Override
	public void onTouchMotionEvent(MotionEvent event) {
		// no op
	}

	public void playPopupSound() {
		if (AlertSound != null) {
			// Each call starts a new thread; nothing is played while no alert sound was found.
			new Thread(new PlaySound(this)).start();
		}
	}

	// Holds the context weakly so the sound thread does not keep the activity alive
	private class PlaySound implements Runnable{
		private final WeakReference<Context> mContext;
		PlaySound(Context context){
				mContext = new WeakReference<Context>(context);
		}
		
		public void run(){
		    if (mContext.get() != null){
			// create returns null when the sound cannot be loaded, so play is skipped.
			MediaPlayer mp = MediaPlayer.create(mContext.get(), AlertSound);
					if (mp != null) {
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// Frees the player after it finishes, since nothing else holds it.
							player.release();
						}
					});
					mp.start();
				}
		    }
			
		}
	}



	protected void positionToMapRect() {
		// mMapRect is null unless setMapRectangle ran earlier, and the user position check is off
		// here.
		setMapRectangle(this.mMapRect, false);
	}

	protected void positionToMapPoint() {
		// Does nothing until a point was set or restored; the check flag lets a saved user
		// position win over it.
		if(null != mMapPoint)
		{
			setMapPosition(mMapPoint, false, true);
		}
	}

	public int getSelectedWaypointSkin()
	{
		return 2;
	}
	/**
	 * Empty hook; the no-argument overload below, called from onResume, is also empty here.
	 */
	protected void setMarginsForDualViewWithFragment(float topPart, float mediumPart, float bottomPart) {
		
	}
	
	protected void setMarginsForDualViewWithFragment() {

	}
	
	protected void restoreOldMargingForDualViewWithFragment()
	{
		if(-1 != (int) mMapTopPartWeightOldValue)
		{
			// Clears the flag so the stored weights are applied again through the hook above.
			mIsMapIconsContainersSpecialProportionsSet = false;
			setMarginsForDualViewWithFragment(mMapTopPartWeightOldValue,mMapMediumPartWeightOldValue, mMapBottomPartWeightOldValue);
		}
	}
	
	
}
