/*
 * Runs a search screen that shows the results held by a headless data fragment either as markers
 * on a map or as a list. It lets the user switch views, enter a keyword, apply a filter and save
 * the visible map area to a cache. The data fragment runs the searches and calls back through
 * onListUpdated, onItemUpdated and the error methods, and the activity then fills the map or
 * forwards the update to the list fragment. Switching views takes two steps: the current map or
 * map preview is destroyed first, and the other view is built in the destroy callback. The map
 * download moves through startDownloadMap, CacheListenerImpl and the progress dialog's dismiss
 * listener, and its state is parked in the data fragment in onSaveInstanceState and picked up
 * again in onPostResume.
 */
package com.melvera.ORV.Search;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.TTWListItemHelper;
import com.melvera.ORV.Trial.TrailPeriodChecker;
import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.ICacheDownloadListener;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.UI.Viewport.Map.MapChangesListener;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapInteractionListener;

import java.util.List;

public class ORVWSearchActivity extends BaseORVMapActivity implements
		BaseUserInteractionManager.ORVActivityOnClick, WSearchListFragment.WSearchFragmentListener,
		WSearchHeadlessFragment.WSearchDataChangeListener, MapFragment.OnMapFragmentDestroyListener,
		WSearchHeadlessFragment.OnMapPreviewDestroyedListener, MapInteractionListener,
		MapChangesListener, AnalitycsTools.GAMetricTrackable {

	/**
	 * Bundle keys for the download progress position and total, so that a rebuilt progress dialog
	 * resumes at the same values.
	 */
	private static final String CACHE_POS_STATE_KEY = "ORVWSearchActivity.cache_pos";

	private static final String CACHE_TOTAL_STATE_KEY = "ORVWSearchActivity.cache_total_pos";

	private static final int ID_DASHBOARD_TEXT = 1;

	private static final int KEYWORD_SEARCH_BTN_ID = 762961;

	/**
	 * Request code used when the keyword screen is opened from the results back button; a discard
	 * then clears the current keyword.
	 */
	private static final int ORV_SEARCH_ON_KEYWORD_OR_RESET_RESULT = 2723891;

	/**
	 * Request code for the plain keyword entry; a discard here keeps the current keyword.
	 */
	private static final int ORV_SEARCH_ON_KEYWORD_RESULT = 2735193;

	private static final int RESULTS_BACK_BTN_ID = 371679;

	public static final String TAG = "ORVWSearchActivity";

	/**
	 * Largest distance, in pixels, between a tap and the nearest result's marker for onPress to
	 * open that result's popup.
	 */
	private static final int TAP_PIXEL_RADIUS = 60;

	private static final String WSEARCH_ACTIVITY_FILTER_FRAGMENT_OPENED_KEY = "ORVWSearchActivity.mbFilterFragmentOpened";

	private static final String WSEARCH_ACTIVITY_FILTER_MENU_FRAGMENT_KEY = "ORVWSearchActivity.FilterMenuFragment";

	private static final String WSEARCH_ACTIVITY_FILTER_STATE_KEY = "ORVWSearchActivity.mFilterState";

	private static final String WSEARCH_ACTIVITY_STATE_KEY = "ORVWSearchActivity.activity_state";

	private static final String WSEARCH_ACTIVITY_STORED_ITEM_INDEX_KEY = "ORVWSearchActivity.mStoredItemIndex";

	public static final String WSEARCH_DATA_FRAGMENT_TAG = "ORVWSearchActivity.dataFrgamentTag";

	private static final String WSEARCH_LIST_FRAGMENT_TAG = "ORVWSearchActivity.listFrgamentTag";

	/**
	 * Message code that onScaleChanged posts to mHandler.
	 */
	private static final int MSG_MAP_SCALE_CHANGED = 256;

	/**
	 * Outcome of the last map download. It is static so it outlives a recreated activity, and
	 * volatile so a write from the download callbacks is seen when showDownloadMapResult reads it.
	 */
	public static volatile TransparentProgressDialog.TResult DOWNLOAD_RESULT = TransparentProgressDialog.TResult.eSuccess;

	private PowerManager mPowerManager = null;

	/**
	 * Partial wake lock held while a map download runs; enableWakeLock creates it on first use.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Last known download progress, saved in the bundle and passed to createProgressDialog when
	 * continueDownloadMap rebuilds the dialog.
	 */
	private int mCacheDownloadPos = 0;

	private int mCacheDownloadTotal = 0;

	/**
	 * Progress dialog for the running download; onSaveInstanceState dismisses it and sets it to
	 * null so it does not outlive the window.
	 */
	private TransparentProgressDialog mProgress = null;

	private AlertDialog mAlert = null;

	private final int SQUARE_SIZE_INF = 70; // coeff for calc square

	private final int SQUARE_SIZE_INF_MAX = 250; // max size in square unit

	/**
	 * Read from a build-configuration boolean in onCreate. When it is false,
	 * customizeLookForViewMode hides the save-map button and the other save-button methods leave
	 * the button untouched.
	 */
	public boolean mIsSaveMapBtnVisible = false;

	/**
	 * Handler bound to the thread that constructs the activity, so a scale change updates the save
	 * button through this thread's message queue rather than inside the map callback.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MAP_SCALE_CHANGED: {
				setSaveMapButtonState();
			}
				break;
			}
		}
	};

	/**
	 * The map view is tied to LOG_STATE and the list view to WISH_LIST_STATE of the shared
	 * SwitchState enum.
	 */
	private boolean isMapState() {
		return (mSwitchState == JournalActivity.SwitchState.LOG_STATE);
	}

	private boolean isListState() {
		return (mSwitchState == JournalActivity.SwitchState.WISH_LIST_STATE);
	}

	/**
	 * Current view mode; it is saved as its ordinal and restored in onCreate, where a missing key
	 * gives ordinal 0.
	 */
	private JournalActivity.SwitchState mSwitchState = JournalActivity.SwitchState.LOG_STATE;

	/**
	 * Button ids for the map toggle, the list toggle and the save-map button, dispatched in
	 * onClick.
	 */
	private final int WSEARCH_MAP = 341;

	private final int WSEARCH_LIST = 313;

	private final int SAVE_MAP_2CACHE = 342;

	/**
	 * Cached reference filled by getDataFragment; haveDataFragment only tests this field.
	 */
	private WSearchHeadlessFragment mDataFragment = null;

	private WSearchListFragment mListFragment = null;

	/**
	 * Shows the info popup for the selected result over the map and holds the marker items.
	 */
	private OverlayViewController mOverlayViewController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mProgress = null;
		// Called before super.onCreate so the base activity builds its map in 2D from the start.
		use2DMapOnly(); // force 2D map always
		super.onCreate(savedInstanceState);
		mOverlayViewController = new OverlayViewController(
				R.layout.view_overlay_map_item_info, this);

		// restore the instance state,
		// first from saveInstanceState, then from intent extras
		Bundle restoredState = savedInstanceState;
		// Intent extras are read with the same keys, so the starting intent can set the initial
		// view mode, filter and download progress.
		if (restoredState == null) {
			restoredState = getIntent().getExtras();
		}
		if (null != restoredState) {
			// Ordinal lookup in which 0 is the first SwitchState constant; an ordinal outside the
			// enum's range throws.
			mSwitchState = JournalActivity.SwitchState
					.values()[restoredState.getInt(WSEARCH_ACTIVITY_STATE_KEY,
					0)];
			mStoredItemIndex = restoredState
					.getLong(WSEARCH_ACTIVITY_STORED_ITEM_INDEX_KEY, 0);
			mbFilterFragmentOpened = restoredState.getBoolean(
					WSEARCH_ACTIVITY_FILTER_FRAGMENT_OPENED_KEY, false);
			mFilterState = restoredState
					.getParcelable(WSEARCH_ACTIVITY_FILTER_STATE_KEY);
			mCacheDownloadPos = restoredState.getInt(CACHE_POS_STATE_KEY, 0);
			mCacheDownloadTotal = restoredState.getInt(CACHE_TOTAL_STATE_KEY, 0);
		}

		if (getResources() != null) {
			mIsSaveMapBtnVisible = getResources().getBoolean(
					R.bool.build_configuration_cash_map);
		}

		// Order matters: both bars must exist before a view is chosen, because showMap and
		// showList toggle buttons found in those bars. On first creation mDataFragment is still
		// null, so makeTopBar builds the bar without a keyword.
		makeTopBar();
		customizeLookForViewMode();
		showFragmentAcccordingToState();

		// showList does not register the activity with the data fragment, so in list state the
		// activity registers itself as the data fragment's listener here.
		if (isListState()) {
			getDataFragment().setListener(this);
		}
	}

	/**
	 * Rebuilds the top bar from scratch. With a keyword, the back button reopens keyword entry in
	 * reset mode; without one, a dashboard action goes to the first activity.
	 */
	private void makeTopBar() {
		if (getBarManager().getTopBar() != null) {
			getBarManager().removeTopBar();
		}

		boolean haveKeyword = false;
		if (haveDataFragment()) {
			haveKeyword = getDataFragment().haveSearchKeyword();
		}

		getBarManager().addStandardTopBar(haveKeyword);
		if (haveKeyword) {
			getBarManager().getTopBar().setBackText(
					getString(R.string.ID_ORV_SEARCH_BACK_TEXT_KEYBOARD));
			getBarManager()
					.getTopBar()
					.getBackButton()
					.setOnClickListener(
							new BaseUserInteractionManager.ORVActivityOnClickListner(0,
									RESULTS_BACK_BTN_ID, this));
		} else {
			getBarManager().getTopBar().addAction(
					getString(R.string.ID_DASHBOARD), ControlBar.Alignment.LEFT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0,
							ID_DASHBOARD_TEXT, this));
		}
		getBarManager().getTopBar().setTitle(getTitleString());
	}

	/**
	 * Returns the results title only once the data fragment exists and holds a keyword; otherwise
	 * it returns the plain search title.
	 */
	private int getTitleId() {
		int title = R.string.ID_SEARCH;
		if (haveDataFragment() && getDataFragment().haveSearchKeyword()) {
			title = R.string.ID_ORV_SEARCH_RESULTS_TITLE;
		}
		return title;
	}

	private String getTitleString() {
		return getString(getTitleId());
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		// Sets track and waypoint visibility to 0 on the engine's data providers; onResume repeats
		// the same calls after a pause.
		TrackDataProvider.SetVisibility(0);
		WaypointDataProvider.SetVisibility(0);
		// Starts the first search only if none has finished, so a recreated activity whose data
		// fragment already completed a search reuses its results.
		if (!getDataFragment().haveComplitedSearch()) {
			mbIsSearchInPogress = true;
			getDataFragment().doSearch();

			// update trial status
			TrailPeriodChecker.updateAsync(this);
			showProgressSpinner(true);
		}
	}

	@Override
	protected void onDestroy() {
		Log.w(ORVWSearchActivity.TAG, "OnDestroy!");

		// Detaches this activity from the map fragment and its controller so that late destroy or
		// map-change callbacks do not reach it.
		if (getMapFragment() != null) {
			getMapFragment().setOnDestroyListener(null);
			if (getMapFragment().getMapController() != null) {
				getMapFragment().getMapController().setMapChangesListener(null);
			}
		}
		// Clears the data fragment's listener for the same reason.
		getDataFragment().setListener(null);
		mOverlayViewController.clear();
		clearDownloadObjects(); 
		// Releases the download wake lock if it is still held.
		enableWakeLock(false);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open filter panel first; only a second back leaves the screen.
		if (mbFilterFragmentOpened) {
			closeFilterMenuFragment();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys that onCreate reads.
		outState.putInt(WSEARCH_ACTIVITY_STATE_KEY, mSwitchState.ordinal());
		outState.putLong(WSEARCH_ACTIVITY_STORED_ITEM_INDEX_KEY,
				mStoredItemIndex);
		outState.putBoolean(WSEARCH_ACTIVITY_FILTER_FRAGMENT_OPENED_KEY,
				mbFilterFragmentOpened);
		outState.putParcelable(WSEARCH_ACTIVITY_FILTER_STATE_KEY, mFilterState);
		outState.putInt(CACHE_POS_STATE_KEY, mCacheDownloadPos);
		outState.putInt(CACHE_TOTAL_STATE_KEY, mCacheDownloadTotal);

		// destroy dialogs on rotate, else they leak
		boolean running, alertVisible;
		// A download counts as running only if the data fragment's run flag is set and its cache
		// listener still exists.
		running = (getDataFragment().getDownloadMapRunState() && getDataFragment()
				.isCacheListenerExist());
		alertVisible = false;
		if (mAlert != null) {
			alertVisible = mAlert.isShowing();
			mAlert.dismiss();
			mAlert = null;
		}
		// Parks the download state in the data fragment with the saved flag set. runUndoneDownload
		// in the next onPostResume then either shows the result again, if the alert was visible,
		// or continues the download, if it was still running.
		getDataFragment().setDownloadMapState(running, alertVisible, true);
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
			Log.d(TAG, "OnSaveInstance, progress is destroyed");
		}
		clearDownloadObjects(); // destroy alert
		// Hands the data fragment null in place of the dismissed dialog; continueDownloadMap later
		// passes the rebuilt one.
		getDataFragment().updateCacheListenerUIInst(null);

		Log.d(TAG, "OnSaveInstance, is completed!");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the plain keyword entry: an edited name runs a keyword search, and a discard
		// only ends a pending spinner.
		if (requestCode == ORV_SEARCH_ON_KEYWORD_RESULT) {
			if (OdUtils.RESULT_EDITED == resultCode) {
				applyKeywordSearch(data.getStringExtra((getString(R.string.ID_NAME))));
				if (getMapFragment() != null) {
				}
			} else if (OdUtils.RESULT_DISCARD == resultCode) {
				// A search may finish while the keyword screen is open. If the fragment is idle
				// but the flag still says a search is in progress, hide the spinner and draw the
				// results.
				if (haveDataFragment() && !getDataFragment().isSearching()
						&& mbIsSearchInPogress) {
					mbIsSearchInPogress = false;
					showProgressSpinner(false);
					populateMapWithItems();
				}
			}
		} else if (requestCode == ORV_SEARCH_ON_KEYWORD_OR_RESET_RESULT) {
			// Result of entry opened from the results back button: a discard clears the keyword
			// with a null search and returns to the plain search.
			if (OdUtils.RESULT_EDITED == resultCode) {
				applyKeywordSearch(data.getStringExtra((getString(R.string.ID_NAME))));
			} else if (OdUtils.RESULT_DISCARD == resultCode) {
				if (getDataFragment().haveSearchKeyword()) {
					applyKeywordSearch(null);
				}
				if (getMapFragment() != null) {
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(int idButton, int idDialogBar) {
		switch (idButton) {
		case ID_DASHBOARD_TEXT:
			goToFirstActivity();
			break;
		case WSEARCH_MAP: {
			// changeSwitchState returns false when the mode is already map, so a repeated tap
			// neither rebuilds the view nor reports a screen view again.
			if (changeSwitchState(JournalActivity.SwitchState.LOG_STATE)) {
				showMap();
				// Shows the save-map button again and refreshes its enabled state for the map
				// view.
				setSaveMapButtonState(true, true);
				AnalitycsTools.reportActivityIfTrackable(this);
			}
			break;
		}
		case WSEARCH_LIST: {
			if (changeSwitchState(JournalActivity.SwitchState.WISH_LIST_STATE)) {
				showList();
				// The save-map button is hidden in list view.
				showSaveMapButton(false);
				AnalitycsTools.reportActivityIfTrackable(this);
			}
			break;
		}
		case SAVE_MAP_2CACHE:
			startDownloadMap();
			break;
		case RESULTS_BACK_BTN_ID:
			showKeyworkEnterActivity(true);
			break;
		case KEYWORD_SEARCH_BTN_ID:
			showKeyworkEnterActivity(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the name editor as a keyword form, prefilled with the current keyword. resetOnBack
	 * picks the request code, which tells onActivityResult whether a discard clears the keyword.
	 */
	private void showKeyworkEnterActivity(boolean resetOnBack) {
		Intent intent = new Intent(this, EditNameActivity.class);
		intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION),
				getString(R.string.ID_COMMON_MAP_TEXT));
		intent.putExtra(getString(R.string.ID_KEY_EDIT_TITLE),
				getString(R.string.ID_SEARCH));
		if (getDataFragment().haveSearchKeyword()) {
			intent.putExtra(getString(R.string.ID_NAME),
					getDataFragment().getSearchKeyword());
		}
		intent.putExtra(getString(R.string.ID_KEY_HINT),
				getString(R.string.ID_ORV_SEARCH_ENTER_SEARCH_HINT_TEXT));
		FlowHandler.startActivityForResultOnClick(this, intent,
				resetOnBack ? ORV_SEARCH_ON_KEYWORD_OR_RESET_RESULT
						: ORV_SEARCH_ON_KEYWORD_RESULT);
	}

	/**
	 * Sets the mode and reports whether it differed: LOG_STATE to WISH_LIST_STATE returns true,
	 * and LOG_STATE to LOG_STATE returns false.
	 */
	private boolean changeSwitchState(JournalActivity.SwitchState state) {
		boolean changed = mSwitchState != state;
		mSwitchState = state;
		return changed;
	}

	/**
	 * Index returned by the application's reference-countable store for the selected result; it is
	 * saved in the bundle and passed in the preview intent.
	 */
	private long mStoredItemIndex = 0;

	private void storeResult(SearchResult result) {
		mStoredItemIndex = getMainApp().getReferenceCountableDrop().store(
				result);
	}

	@Override
	public void onItemSelected(final SearchResult result, int position) {
		if (result != null) {
			storeResult(result);
			mItemSelectOnMapDestroyedListener = new WSearchHeadlessFragment.OnMapPreviewDestroyedListener() {

				@Override
				public void onMapPreviewDestroyed() {
					// The spinner stays up while a search is still running.
					if (!mbIsSearchInPogress) {
						showProgressSpinner(false);
					}
					Intent intent;
					// POI-type results open the waypoint info preview; all others open the trail
					// web search preview.
					if (TTWListItemHelper.isPOIType(result.getType())) {
						intent = ORVMapPreviewActivity
								.getWaypointInfoIntentEx(
										ORVWSearchActivity.this,
										mStoredItemIndex, getTitleString(), 0);
					} else {
						intent = ORVMapPreviewActivity
								.getTrailWebSearchIntent(ORVWSearchActivity.this,
										mStoredItemIndex, getTitleString());
					}
					FlowHandler.startActivityOnClick(ORVWSearchActivity.this,
							intent);
					SearchResultUtils.dumpResultValue(result);
					// Clears the field so the listener is not held after use.
					mItemSelectOnMapDestroyedListener = null;
				}
			};
			showProgressSpinner(true);
			getDataFragment().killMap(mItemSelectOnMapDestroyedListener);
		}
	}

	@Override
	public void onResultsUpdated(SearchResultList searchResults) {
	}

	private boolean mbIsSearchInPogress = false;

	private WSearchHeadlessFragment.OnMapPreviewDestroyedListener mItemSelectOnMapDestroyedListener = null;

	/**
	 * Unlike getDataFragment, this never looks up or creates the fragment.
	 */
	private final boolean haveDataFragment() {
		return mDataFragment != null;
	}

	/**
	 * Looks the fragment up by tag in the fragment manager first, which finds a fragment restored
	 * with the activity. If none is found, a new headless fragment is added under that tag. A
	 * tagged fragment of another type leaves the field null, so a new one is added.
	 */
	private WSearchHeadlessFragment getDataFragment() {
		if (mDataFragment == null) { // first time ask object
			try {
				mDataFragment = (WSearchHeadlessFragment) getFragmentManager()
						.findFragmentByTag(WSEARCH_DATA_FRAGMENT_TAG);
			} catch (ClassCastException ex) {
			}

			if (mDataFragment == null) {
				mDataFragment = new WSearchHeadlessFragment();
				getFragmentManager()
						.beginTransaction()
						.add(mDataFragment,
								ORVWSearchActivity.WSEARCH_DATA_FRAGMENT_TAG)
						.commit();
			}
		}
		return mDataFragment;
	}

	private boolean mbFilterFragmentOpened = false;

	/**
	 * Filter applied to searches; mNewFilterState collects edits from the open filter panel until
	 * the filter button closes it.
	 */
	private ORVWSearchFilterState mFilterState = new ORVWSearchFilterState();

	private ORVWSearchFilterState mNewFilterState = null; // temp state to
															// analyze

	private void customizeLookForViewMode() {
		// The bottom bar holds the map and list toggles, the filter button and the save-map button
		// that the rest of this method wires up.
		getBarManager().addBottomBar(R.layout.view_controlbar_bottom_search);
		try {
			// This listener does nothing; it is attached to both toggles and called for each of
			// them below.
			CompoundButton.OnCheckedChangeListener viewModeButtonsCheckedListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
				}
			};

			ControlBar controlBar = getBarManager().getBottomBar();
			TextView saveMapButton = (TextView) controlBar
					.findViewById(R.id.save_map_2cache);
			// When the build flag is off, the button is hidden and gets no click handler.
			if ((saveMapButton != null)) {
				if (mIsSaveMapBtnVisible) {
					saveMapButton.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(
							0, SAVE_MAP_2CACHE, this));
				} else {
					saveMapButton.setVisibility(View.GONE);
				}
			} else {
				Log.d(TAG, "customizeLook, saveMap Button is NULL or resources is NULL");

			}

			RadioButton mapButton = (RadioButton) controlBar
					.findViewById(R.id.search_map_selection);
			mapButton.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(
					0, WSEARCH_MAP, this));
			mapButton.setOnCheckedChangeListener(viewModeButtonsCheckedListener);
			mapButton.setText("Map");

			RadioButton listButton = (RadioButton) controlBar
					.findViewById(R.id.search_list_selection);
			listButton.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(
					0, WSEARCH_LIST, this));
			listButton
					.setOnCheckedChangeListener(viewModeButtonsCheckedListener);
			listButton.setText("List");

			// Checked state follows the restored view mode.
			mapButton.setChecked(isMapState());
			listButton.setChecked(isListState());
			viewModeButtonsCheckedListener.onCheckedChanged(mapButton,
					mSwitchState == JournalActivity.SwitchState.LOG_STATE);
			viewModeButtonsCheckedListener.onCheckedChanged(listButton,
					mSwitchState == JournalActivity.SwitchState.WISH_LIST_STATE);

			final RadioButton btnFilter = (RadioButton) controlBar
					.findViewById(R.id.journal_orv_search_filter_button);
			if (btnFilter != null) {
				// A filter panel that was open before recreation is rebuilt.
				// showFilterMenuFragment(true) resets the restored flag, which would otherwise
				// make it return early.
				if (mbFilterFragmentOpened) {
					btnFilter.setChecked(mbFilterFragmentOpened);
					showFilterMenuFragment(true);
				}
				btnFilter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (null != mMapFragment) {
							mMapFragment.refreshUserActivityMapPosition();
						}

						Fragment frag = getFragmentManager().findFragmentByTag(
								WSEARCH_ACTIVITY_FILTER_MENU_FRAGMENT_KEY);
						// No panel under the tag means this tap opens it and hides the save
						// button. Otherwise the tap closes it and, if the edited filter differs
						// from the applied one, runs a new filter search.
						if (null == frag) {
							setSaveMapButtonState(true, false); // set save map
																// button visbility
																// = false
							btnFilter.setChecked(true);
							showFilterMenuFragment();
						} else {
							btnFilter.setChecked(false);
							if (mNewFilterState != null) {
								if (!mNewFilterState.equals(mFilterState)) {
									mFilterState = mNewFilterState;
									applyFilterSearch();
								}
								// Cleared in both branches, so an unchanged edit is not compared
								// again on the next close.
								mNewFilterState = null;
							}
							closeFilterMenuFragment();
						}
					}
				});
			}
		} catch (Exception ex) {
			// Any exception during wiring, such as a missing toggle view, is printed and the rest
			// of the setup is skipped.
			ex.printStackTrace();
		}
	}

	/**
	 * Greys out both view toggles (alpha 0.4) while a view switch or the filter panel is in
	 * progress, and restores full opacity when they are enabled again.
	 */
	private void disableSwitch(boolean bDisable) {
		RadioButton mapButton = (RadioButton) findViewById(R.id.search_map_selection);
		if (null != mapButton) {
			mapButton.setEnabled(!bDisable);
			mapButton.setAlpha(bDisable ? 0.4f : 1.0f);
		}
		RadioButton listButton = (RadioButton) findViewById(R.id.search_list_selection);
		if (null != listButton) {
			listButton.setEnabled(!bDisable);
			listButton.setAlpha(bDisable ? 0.4f : 1.0f);
		}
	}

	private void showFilterMenuFragment() {
		showFilterMenuFragment(false);
	}

	/**
	 * bForce clears the open flag so the panel is added even when the restored state says it is
	 * open; without it, a call while the panel is open does nothing.
	 */
	private void showFilterMenuFragment(boolean bForce) {

		if (bForce) {
			mbFilterFragmentOpened = false;
		}

		if (mbFilterFragmentOpened) {
			return;
		}

		FilterMenuFragment filterFrag = new FilterMenuFragment();
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.bottomToolbarFrame, filterFrag,
						WSEARCH_ACTIVITY_FILTER_MENU_FRAGMENT_KEY).commit();
		// Edits reported by the panel go to mNewFilterState only; mFilterState changes when the
		// filter button closes the panel.
		filterFrag
				.setOnFilterStateChangedListener(new FilterMenuFragment.OnFilterStateChangedListener() {
					@Override
					public void onFilterStateChanged(
							ORVWSearchFilterState filterState) {
						mNewFilterState = filterState;
					}
				});
		filterFrag.setFilterState(mFilterState);
		mbFilterFragmentOpened = true;
		// The panel is told which view it covers; changeFilterMenuFragmentState updates this after
		// a view switch.
		filterFrag.setState(isMapState() ? FilterMenuFragment.State.MAP
				: FilterMenuFragment.State.LIST);
		disableSwitch(true);
	}

	/**
	 * Unchecks the filter button, removes the panel if present, re-enables the toggles, and shows
	 * the save button only in map view. Pending edits in mNewFilterState are not applied here.
	 */
	private void closeFilterMenuFragment() {
		RadioButton btnFilter = (RadioButton) findViewById(R.id.journal_orv_search_filter_button);
		if (null != btnFilter) {
			btnFilter.setChecked(false);
		}

		Fragment frag = getFragmentManager().findFragmentByTag(
				WSEARCH_ACTIVITY_FILTER_MENU_FRAGMENT_KEY);

		if (null != frag) {
			getFragmentManager().beginTransaction().remove(frag).commit();
		}
		disableSwitch(false);
		mbFilterFragmentOpened = false;
		if (mSwitchState == JournalActivity.SwitchState.LOG_STATE) {
			setSaveMapButtonState(true, true);
		} else {
			setSaveMapButtonState(true, false);
		}
	}

	private void changeFilterMenuFragmentState(FilterMenuFragment.State state) {
		// Only acts while the panel is open.
		if (!mbFilterFragmentOpened) {
			return;
		}
		FilterMenuFragment frag = (FilterMenuFragment) getFragmentManager()
				.findFragmentByTag(WSEARCH_ACTIVITY_FILTER_MENU_FRAGMENT_KEY);
		if (null != frag) {
			frag.setState(state);
		}
	}

	private void showFragmentAcccordingToState() {
		// A state other than these two builds no view.
		if (mSwitchState == JournalActivity.SwitchState.LOG_STATE) {
			showMap();
		} else if (mSwitchState == JournalActivity.SwitchState.WISH_LIST_STATE) {
			showList();
		}
	}

	/**
	 * When a data fragment exists, its map preview is torn down first, and killMap calls back
	 * onMapPreviewDestroyed on this activity, which builds the map. Without one, as on first
	 * creation, the map is built at once and the map fragment's restoreUserActivityMapState is
	 * called.
	 */
	private void showMap() {
		if (haveDataFragment()) {
			showProgressSpinner(true);
			disableSwitch(true);
			getDataFragment().killMap(this);
			Log.i(toString(),
					"Have map preview. Post task to kill it. Waiting...");
		} else {
			onMapPreviewDestroyed();
			if (mMapFragment != null) {
				mMapFragment.restoreUserActivityMapState();
			}
		}
	}

	/**
	 * Works in two passes. If a map fragment exists, it is removed and its destroy callback calls
	 * showList again; when getMapFragment then returns null, the else branch adds the list.
	 */
	private void showList() {
		if (getMapFragment() != null) {
			showProgressSpinner(true);
			mOverlayViewController.remove();
			disableSwitch(true);
			getMapFragment().setOnDestroyListener(this);
			getFragmentManager().beginTransaction()
					.remove(getMapFragment()).commit();
			clearMapFragmentRef();
			Log.i(toString(), "Destroying map fragment! Waiting....");
		} else {
			Log.i(toString(), "No map fragment. Adding List");
			mListFragment = (WSearchListFragment) addLeftFragment(
					WSearchListFragment.class, false,
					WSEARCH_LIST_FRAGMENT_TAG);
			// The list fragment reads from the data fragment and shares its adapter with the map
			// markers.
			mListFragment.setProvider(getDataFragment());
			mListFragment.setListener(this);

			ListAdapter adapter = getDataFragment().getListAdapter();
			mListFragment.setListAdapter(adapter);

			getDataFragment().notyfyDataSetChanged();
			changeFilterMenuFragmentState(FilterMenuFragment.State.LIST);
			// Toggles stay disabled while the filter panel is open.
			if (!mbFilterFragmentOpened) {
				disableSwitch(false);
			}

			if (!mbIsSearchInPogress) {
				showProgressSpinner(false);
			}
		}
	}

	/**
	 * Acts only in map view with a live controller: it clears old markers, adds one per adapter
	 * item, fits the camera to the results and opens the popup for the first result.
	 */
	private void populateMapWithItems() {
		if (!isListState() && getMapFragment() != null
				&& getMapController() != null) {
			ListAdapter mAdapter = getDataFragment().getListAdapter();
			if (mAdapter != null) {
				int nCount = mAdapter.getCount();
				if (nCount > 0) {
					getMapController().clearPreviewUserData();
					// The rectangle starts around the first item with the 0.005 coefficient and
					// grows to include later items.
					GeographicRect rect = SearchResultUtils.
							getRectFromCoord(((TTWListItem) mAdapter.getItem(0)).getPosition(), 0.005);// default coef
					/// extend rectangle to include marker
					int rectangeItemsCount = 0;
					for (int n = 0; n < nCount; n++) {
						TTWListItem item = (TTWListItem) mAdapter.getItem(n);
						if (item != null) {
							mOverlayViewController.addOneMapItem(item);
							// Items with a latitude or longitude of exactly 0 get a marker but do
							// not widen the rectangle.
							if ((item.getPosition().getLatitude() != 0)
									&& (item.getPosition().getLongitude() != 0)) {
								// The counter passes this test for values 0 through 10, so at most
								// 11 items widen the rectangle; later items are still marked.
								if (rectangeItemsCount <= 10) {
									rect.expandToIncludeCoord(item.getPosition());
									rectangeItemsCount++;
								}
							}
						}
					}
					mSelectedItem = (TTWListItem) mAdapter.getItem(0);
					// The overlay may return a replacement rectangle, which is used when it is not
					// null.
					GeographicRect newRect = mOverlayViewController.put(mSelectedItem, rect);
					if (newRect != null) {
						rect = newRect;
					}
					getMapController().getCamera().setUseVehicleHeadingInFollowMode(false);
					setMapRectangle(rect, true);
					// Tapping the popup opens the result behind mSelectedItem, which onPress can
					// later change.
					mOverlayViewController.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							onItemSelected(getDataFragment().getSearchResultFromLists(mSelectedItem), 0);
						}
					});
				}
			}
		}
	}
	
	private TTWListItem mSelectedItem = null;
	
	/**
	 * Moves the popup to the tapped item; the camera is centred on the item only when the overlay
	 * returns a rectangle.
	 */
	private void showPopupAndMoveMap(TTWListItem item) {
		if (item != null) {
			if (null != mMapFragment) {
				mMapFragment.refreshUserActivityMapPosition();
			}
			mSelectedItem = item;
			GeographicRect rect = SearchResultUtils.
					getRectFromCoord(mSelectedItem.getPosition(), 0.005);// default coef
			GeographicRect newRect = mOverlayViewController.put(item, rect);
			if (newRect != null) {
				getMapController().getCamera().setUseVehicleHeadingInFollowMode(false);
				getMapController().getCamera().setPosition(mSelectedItem.getPosition(), true);
			}
			mOverlayViewController.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onItemSelected(getDataFragment().getSearchResultFromLists(mSelectedItem), 0);
				}
			});
		}
	}

	private void clearMapItems() {
		// Uses the same view checks as populateMapWithItems; in list view there are no markers to
		// clear.
		if (!isListState() && getMapFragment() != null
				&& getMapController() != null) {
			getMapController().clearPreviewUserData();
			mOverlayViewController.clear();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
		// Re-applies the provider visibility only when returning from a pause with the engine
		// already up; on a first resume, onEngineReady sets it.
		if (isEngineReady() && m_bPaused) {
			TrackDataProvider.SetVisibility(0);
			WaypointDataProvider.SetVisibility(0);
		}
	}

	@Override
	public void onListUpdated(SearchResultList searchResults) {
		// The search has finished: clear the flag, hide the spinner and redraw markers if the map
		// is showing.
		mbIsSearchInPogress = false;
		showProgressSpinner(false);
		if (isMapState()) {
			populateMapWithItems();
		}

	}

	@Override
	public void onItemUpdated(int position, TTWListItem info, int jobId) {
		// Item updates go to the list fragment only in list view.
		if (isListState() && (mListFragment != null)) {
			mListFragment.onItemUpdated(position, info, jobId);
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// WSearchDataChangeListener
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void onNothingFound() {
		getBarManager().showOkDialog(
				R.string.ID_ORV_SEARCH_RESULTS_NOTHING_FOUND_TEXT,
				8);
	}

	@Override
	public void onErrorDuringSearch() {
		getBarManager().showOkDialog(R.string.ID_SEARCH_NO_RESULTS,
				8);
	}

	// //////////////////////////////////////////////////////////////////////
	// end of WSearchDataChangeListener
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onMapFragmentDestroyed() {
		Log.i(toString(), "onMapFragmentDestroyed()");
		// Posted rather than run inline, so showList runs after this destroy callback has
		// returned.
		mOverlayViewController.mDelayChangeHandler.post(new Runnable() {
			public void run() {
				showList();
			}
		});
	}

	@Override
	public void onMapPreviewDestroyed() {
		Log.i(toString(), "onMapPreviewDestroyed()");
		Log.i(toString(), "No map preview. Opening map fragment");
		createMapFragment();

		getMapFragment().setCompassVisible(false);

		getDataFragment().setListener(this);
		if (!getDataFragment().haveSearchKeyword()) {
		}
		populateMapWithItems();
		changeFilterMenuFragmentState(FilterMenuFragment.State.MAP);
		if (!mbFilterFragmentOpened) {
			disableSwitch(false);
		}

		if (!mbIsSearchInPogress) {
			showProgressSpinner(false);
		}
	}

	private void applyFilterSearch() {
		// Old markers are removed before the new search starts; onListUpdated draws the new ones.
		clearMapItems();
		mbIsSearchInPogress = true;
		showProgressSpinner(true);
		getDataFragment().doSearch(mFilterState);
	}

	private void applyKeywordSearch(String keyword) {
		// doSearch's return value decides whether anything changes. A refused search leaves the
		// markers, spinner and top bar as they were; an accepted one rebuilds the top bar for the
		// new keyword state.
		if (getDataFragment().getSearchKeyword() != keyword) {
			if (getDataFragment().doSearch(keyword)) {
				clearMapItems();
				mbIsSearchInPogress = true;
				showProgressSpinner(true);
				makeTopBar();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////
	// MapInteractionListener
	///////////////////////////////////////////////////////////////////////

	@Override
	public void onLongPress(float x, float y) {
	}

	@Override
	public void onMapIconPress(MapIcon mapIcon) {}

	@Override
	public void onCarIconPress() {
	}

	@Override
	public void onMapObjectsPress(int[] waypoint_ids, int[] track_ids,
			List<String> onlineTripIDs, List<String> preloadedTripsUUIDs) {
	}

	@Override
	public void onPress(float x, float y) {
		// Maps the tap to a coordinate, asks the data fragment for the nearest result and converts
		// that result's position back to pixels.
		GeographicCoord tapCoord = getMapController().getGeographicCoordFromXY(x, y);
		TTWListItem item = getDataFragment().findClosestItem(tapCoord);
		if (item != null) {
			Pair<Float, Float> point = getMapController().getXYFromGeographicCoord(
					item.getPosition());
			if (point == null) return; // the map has no viewport
			double pixelDist = UIUtils.calculatePixelDistance(point.first.intValue(), point.second
					.intValue(), (int) x, (int) y);
			Log.i("SearchResult", "Distance to first waypoint (id = " + item.GetID() + ", name = "
					+ item.getName() + ")  pixel distance is " + pixelDist);
			// For example, a computed distance of 45 pixels opens the popup, while 75 pixels
			// removes it.
			if (pixelDist <= TAP_PIXEL_RADIUS) {
				showPopupAndMoveMap(item);
			} else {
				mOverlayViewController.remove();
			}
		}
	}

	@Override
	public boolean onListScrolledToEnd() {
		// List paging is handed to the data fragment, and its boolean is passed back to the list
		// fragment.
		return getDataFragment().searchNext();
	}

	private void showDownloadMapResult() {
		int resourceId = 0;
		// Maps the shared DOWNLOAD_RESULT to a message; eFault and any other value show the
		// failure text.
		switch (DOWNLOAD_RESULT) {
		case eSuccess:
			resourceId = R.string.ID_SAVE_MAP_SUCCESS;
			break;
		case eCancelled:
			resourceId = R.string.ID_SAVE_MAP_CANCELLED;
			break;
		case eFault:
		default:
			resourceId = R.string.ID_SAVE_MAP_FAILURE;
			break;
		}

		mAlert = TransparentProgressDialog.createAlertBox(resourceId, this);
		mAlert.show();
	}

	private final TransparentProgressDialog createProgressDialog(int position,
			int total) {
		// Recording position and total here lets onSaveInstanceState store the values the dialog
		// started with.
		mCacheDownloadPos = position; // set progress
		mCacheDownloadTotal = total;
		final TransparentProgressDialog dlg = new TransparentProgressDialog(
				this, position, total);
		dlg.setCancelable(false); // don't accept back press
		// On dismiss, nothing happens unless the run flag is set. A download that is still running
		// means the dialog was closed without finishing, as onSaveInstanceState does. Otherwise
		// the dialog's result is copied to DOWNLOAD_RESULT and the download is completed.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG, "createProgress,OnDismiss, RUNSTATE="
						+ Boolean
								.toString(getDataFragment()
										.getDownloadMapRunState()));
				if (getDataFragment().getDownloadMapRunState()) {
					if (getDataFragment().isDownloadRunning()) {
						Log.d(TAG, "createProgress,OnDismiss,dialog is not showed, INT is exists!");
					} else {
						DOWNLOAD_RESULT = dlg.getResult();
						completeDownloadMap();
						Log.d(TAG, "createProgress,OnDismimss,dialog is destroyed!");
					}
				} else {
					Log.d(TAG, "createProgress,OnDismiss, is skipped");

				}
			}
		});

		// Cancelling the dialog tells the engine's cache logging manager to stop the download.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				EngineManager
						.getEngineManager()
						.getEngine()
						.getCacheLoggingManager().cancelDownload();
			}
		});
		return dlg;
	}

	// wake lock

	private void enableWakeLock(boolean state) {
		// Obtains the power manager and a partial wake lock on first use; a partial lock keeps the
		// CPU running with the screen off. The lock is acquired only if not held and released only
		// if held, so repeated calls with the same state are harmless.
		if (state) {
			if (mPowerManager == null) {
				mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			}
			if (mWakeLock == null) {
				mWakeLock = mPowerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "Magellan.SaveMap");
			}
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} else {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	/**
	 * With no arguments, only the enabled state is refreshed. With exactly two, the first says
	 * whether to change visibility and the second gives the visibility: (true, false) hides the
	 * button, and (false, true) leaves visibility alone.
	 */
	public void setSaveMapButtonState(boolean... args) {
		if (mIsSaveMapBtnVisible) {
			// The rectangle only serves as an output buffer for isDownloadMapSizeAllowed and is
			// not used afterwards.
			GeographicRect rect = new GeographicRect();
			if (isDownloadMapSizeAllowed(rect)) { // lat and lon limits
				enableSaveMapButton(true);
			} else {
				enableSaveMapButton(false);
			}
			if (args.length == 2) {
				if (args[0]) {
					showSaveMapButton(args[1]);
				}
			}
		}

	}

	private void enableSaveMapButton(boolean enabled) {
		if (mIsSaveMapBtnVisible && getBarManager().getBottomBar() != null) {
			Log.w(TAG, "enableSaveMapButtonDM, state=" + Boolean.toString(enabled));
					TextView saveButton = (TextView) getBarManager()
							.getBottomBar().findViewById(R.id.save_map_2cache);
					if (saveButton != null) {
						saveButton.setEnabled(enabled);
					} else {
						Log.w(TAG, "enableSaveMapButtonDM, f(1)");
					}
		} else {
			Log.w(TAG, "enableSaveMapButtonDM, f(2)");
		}
	}

	@SuppressWarnings("unused")
	private void changeSaveMapButtonStates(boolean enabled, boolean visible) {
		if (mIsSaveMapBtnVisible && getBarManager().getBottomBar() != null) {
			TextView saveButton = (TextView) getBarManager().getBottomBar()
					.findViewById(R.id.save_map_2cache);
			if (saveButton != null) {
				if (visible) {
					saveButton.setVisibility(View.VISIBLE);
				} else {
					saveButton.setVisibility(View.GONE);
				}
				saveButton.setEnabled(enabled);
			}
		}
	}

	private void showSaveMapButton(boolean visibility) {
		if (mIsSaveMapBtnVisible && getBarManager().getBottomBar() != null) {
			TextView saveButton = (TextView) getBarManager().getBottomBar()
					.findViewById(R.id.save_map_2cache);
			if (saveButton != null) {
				if (visibility) {
					saveButton.setVisibility(View.VISIBLE);
				} else {
					saveButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Handles only the result alert; the progress dialog is dismissed separately.
	 */
	private void clearDownloadObjects() {
		if (mAlert != null && mAlert.isShowing()) {
			mAlert.dismiss();
		}
	}

	/**
	 * Single switch for a download: it stores the run flag in the data fragment, disables the save
	 * button while running, and holds the wake lock for the same span.
	 */
	private void setDownloadMapState(boolean state) {
		Log.d(TAG, "setDownloadMapState, set IsDownloadRunning to "
				+ Boolean.toString(state));
		getDataFragment().setDownloadMapRunState(state);
		enableSaveMapButton(!state);
		enableWakeLock(state);
	}

	private void completeDownloadMap() {
		// Order: show the result, drop the fragment's cache listener, then clear the run flag and
		// release the wake lock.
		showDownloadMapResult();
		getDataFragment().clearCacheListenerImplement();
		setDownloadMapState(false);
	}

	private void runUndoneDownload() {
		// Acts only after onSaveInstanceState has set the saved flag, and clears that flag first
		// so recovery happens once. A visible alert is shown again through completeDownloadMap; a
		// running download goes to continueDownloadMap.
		Log.d(TAG, "runUndoneDownload");
		if (getDataFragment() != null
				&& getDataFragment().getDownloadMapSaveState()) {
			Log.d(TAG, "runUndoneDownload, is activated");
			getDataFragment().setDownloadMapSaveState(false);
			if (getDataFragment().getDownloadMapAlertState()) {
				completeDownloadMap();
			} else if (getDataFragment().getDownloadMapRunState()) {
				Log.d(TAG, "runUndoneDownload, continue download");
				continueDownloadMap();
			}
		}
	}

	private void continueDownloadMap() {
		// Three outcomes. No cache listener means the stored state is stale, so it is reset. A
		// listener whose download has finished shows the result. A live download gets a new
		// progress dialog at the saved position, which is handed to the listener.
		if (getDataFragment() != null) {
			if (!getDataFragment().isCacheListenerExist()) {
				Log.d(TAG, "continuedownloadMap,INVALID STATE OF INT ");
				setDownloadMapState(false);
			} else if (!getDataFragment().isDownloadRunning()) {
				Log.d(TAG, "continuedownloadMap, show result");
				completeDownloadMap();
			} else {
				Log.d(TAG, "continueDownloadMap,start progress dialog");
				mProgress = createProgressDialog(mCacheDownloadPos,
						mCacheDownloadTotal);
				getDataFragment().updateCacheListenerUIInst(mProgress);
				// If the listener stopped before the dialog appeared, the dialog is dismissed, and
				// the dismiss listener then decides whether to complete.
				mProgress.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						if (!getDataFragment().isCacheListenerRunning()) {
							Log.d(TAG, "continueDownloadMap,listener is empty, dismiss progress");
							mProgress.dismiss();
						}
					}
				});
				enableWakeLock(true);
				mProgress.show();
			}
		}
	}

	private void startDownloadMap() {
		// Runs only from map view with the filter panel closed. The visible area is checked and
		// captured into rect, and the download itself starts once the progress dialog is shown,
		// using the listener the data fragment builds around that dialog.
		if (mSwitchState == JournalActivity.SwitchState.LOG_STATE
				&& !mbFilterFragmentOpened) {
			final GeographicRect rect = new GeographicRect();
			if (!isDownloadMapSizeAllowed(rect)) {
				Log.d(TAG, "startDownloadMap is skipped, too large");
			} else {
				setDownloadMapState(true);
				mProgress = createProgressDialog(0, 0);
				final CacheListenerImpl cacheImpl = getDataFragment()
						.getCacheListenerImplement(mProgress);
				mProgress.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Log.d(TAG, "startDownloadMap,DOWNLOAD IS STARTED, RUNSTATE= "
								+ Boolean.toString(getDataFragment().getDownloadMapRunState()));
						EngineManager
								.getEngineManager()
								.getEngine()
								.getCacheLoggingManager()
								.Download(rect,
										cacheImpl);
					}
				});
				mProgress.show();
			}
		}
	}

	@Override
	public void onPostResume() {
		// After each resume: refresh the save button, re-apply the stored run flag (button state
		// and wake lock), and resume any download parked by onSaveInstanceState.
		super.onPostResume();
		setSaveMapButtonState();
		MapDownloadState download = getDataFragment().getDownloadMapState();
		setDownloadMapState(download.getRunning());
		runUndoneDownload();
	}

	/**
	 * Converts the top-left and bottom-right pixels of the map view to coordinates and orders them
	 * into min/max bounds in rect. The download is allowed when the area in square degrees times
	 * SQUARE_SIZE_INF, truncated to int, is at most SQUARE_SIZE_INF_MAX. Returns true without
	 * filling rect when there is no viewport view, and false when a corner cannot be converted.
	 */
	@SuppressLint("NewApi")
	private boolean isDownloadMapSizeAllowed(GeographicRect rect) {
		boolean allowed = true;
		if (getViewportView() == null) {
			return true;
		}
		Rect rectf = new Rect();
		getViewportView().getLocalVisibleRect(rectf);
		GeographicCoord leftCorner = getMapController()
				.getGeographicCoordFromXY(rectf.left, rectf.top);
		GeographicCoord rightCorner = getMapController()
				.getGeographicCoordFromXY(rectf.right, rectf.bottom);
		if (leftCorner != null && rightCorner != null) {
			rect.setLongMin(leftCorner.getLongitude() < rightCorner.getLongitude() ? leftCorner.getLongitude(): rightCorner.getLongitude());
			rect.setLatMin(leftCorner.getLatitude() < rightCorner.getLatitude() ? leftCorner.getLatitude(): rightCorner.getLatitude());
			rect.setLongMax(leftCorner.getLongitude() < rightCorner.getLongitude() ? rightCorner.getLongitude(): leftCorner.getLongitude());
			rect.setLatMax(leftCorner.getLatitude() < rightCorner.getLatitude() ? rightCorner.getLatitude(): leftCorner.getLatitude());
			// calculate square
			double lngSize = Math.abs(rect.getLongMax() - rect.getLongMin());
			double latSize = Math.abs(rect.getLatMax() - rect.getLatMin());
			// Example: 2 degrees of longitude by 1.5 of latitude gives 2*1.5*70 = 210, which is
			// allowed; 2 by 2 gives 280, which is refused. The cast truncates, so 3.58 square
			// degrees gives 250.6, cast to 250 and still allowed.
			allowed = ((int) (lngSize * latSize * SQUARE_SIZE_INF) <= SQUARE_SIZE_INF_MAX);
		} else {
			allowed = false;
		}
		return allowed;
	}

	/**
	 * Listener passed to the engine's cache download. It forwards progress to its dialog and, on
	 * completion, records the result and dismisses the dialog; updateUIInst swaps in a different
	 * dialog.
	 */
	public static class CacheListenerImpl implements
			ICacheDownloadListener {
		private ICacheDownloadListener.NativeAdapter mNativeAdapter = null;

		private TransparentProgressDialog mDialog = null;

		/**
		 * True from construction until completion; read through isRunning.
		 */
		private boolean mIsRunning;

		public boolean isRunning() {
			return mIsRunning;
		}

		public CacheListenerImpl(TransparentProgressDialog dialog) {
			mDialog = dialog;
			mNativeAdapter = new ICacheDownloadListener.NativeAdapter(this);
			mIsRunning = true;
		}

		/**
		 * Success maps to eSuccess; a failure becomes eCancelled if the dialog was cancelled,
		 * otherwise eFault. The result is written to DOWNLOAD_RESULT and to the dialog before
		 * dismissal, so the dismiss listener can read it. Without a dialog, only the running flag
		 * is cleared.
		 */
		private void destroyDialog(boolean result) {

			if (mDialog != null) {
				Log.d(TAG, "destroyDialog, destroy from interface!");
				TransparentProgressDialog.TResult iresult = TransparentProgressDialog.TResult.eSuccess;
				if (!result) {
					if (mDialog.isCancelled()) {
						iresult = TransparentProgressDialog.TResult.eCancelled;
					} else {
						iresult = TransparentProgressDialog.TResult.eFault;
					}
				}
				DOWNLOAD_RESULT = iresult;
				mDialog.setResult(iresult);
				mIsRunning = false;
				mDialog.dismiss();
				mDialog = null;
			} else {
				mIsRunning = false;
			}
		}

		public void updateUIInst(TransparentProgressDialog newInst) {
			mDialog = newInst;
		}

		/**
		 * Progress that arrives while no dialog is attached is dropped.
		 */
		public void updateProgressPos(int loaded, int total) {
			if (mDialog != null) {
				mDialog.updateProgress(loaded, total);
			}
		}

		@Override
		public void onCompleted(boolean bSuccess) {
			Log.d(TAG, "OnCompleted, result=" + Boolean.toString(bSuccess));
			destroyDialog(bSuccess);
		}

		@Override
		public void onUpdated(long total, long loaded) {
			Log.d(TAG, "OnUpdate, total=" + Long.toString(total) + " loaded="
					+ Long.toString(loaded));
			// The long values are narrowed to int for the dialog; counts above Integer.MAX_VALUE
			// wrap.
			updateProgressPos((int) loaded, (int) total);
		}

		@Override
		public ICacheDownloadListener.NativeAdapter getNativeAdapter() {
			return mNativeAdapter;
		}
	}
	
	/**
	 * Snapshot of the download recorded in onSaveInstanceState: whether it was running, whether
	 * its alert was visible, and whether the state was saved for recovery in onPostResume.
	 */
	static class MapDownloadState {
		private boolean mRunning; // manager is running, process or thread exists
		private boolean mAlertVisible; // is alert or progress visibible
		private boolean mSaved; // is progress saved and stopped

		MapDownloadState(boolean running, boolean alertVisible, boolean saved) {
			mRunning = running;
			mAlertVisible = alertVisible;
			mSaved = saved;
		}

		public boolean getRunning() {
			return mRunning;
		}

		public boolean getAlert() {
			return mAlertVisible;
		}

		public boolean getSaved() {
			return mSaved;
		}

		public void setRunning(boolean running) {
			mRunning = running;
		}

		public void setAlert(boolean alert) {
			mAlertVisible = alert;
		}

		public void setSaved(boolean saved) {
			mSaved = saved;
		}
	}

	@Override
	public String getGAMetricTrakableName() {
		// The screen name reported to analytics depends on the current view, which is why view
		// switches report again.
		return (isMapState() ? "Search.Map_5.0" : "Search.List_5.0.1");
	}

	@Override
	public void onScaleChanged(int nativeScale) {
		// Defers the save-button update to mHandler.
		mHandler.sendEmptyMessage(MSG_MAP_SCALE_CHANGED);
	}

}
