/*
 * Runs the track-recording map screen: the user records the active track, marks waypoints, follows
 * or cancels routes and inspects tapped map objects in bubbles. Route-state and arrival broadcasts
 * from guidance drive route highlighting, dialogs and control-bar modes, and dialog button presses
 * return through onClick(idButton, idDialogBar). Waypoint and trail creation goes out to editor
 * activities and comes back in onActivityResult, with mEditObjectData carrying the pending object
 * between those calls until refreshEditObject replaces it after a save. While resumed, a
 * main-looper handler refreshes position, bar data and the waypoint button, and a paired camera is
 * kept recording in step with the trail. Bar mode, popups, the menu state and inspection bubbles
 * are written to the saved-instance bundle and rebuilt in onCreate, onEngineReady and
 * onViewportInitialized.
 */
package com.melvera.ORV.Trip;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.Activity.TransparentActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.MapPreview.EditNameDescriptionActivity;
import com.melvera.ORV.MapPreview.EditObjectActivity;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.MapPreview.Route.RouteHighlight;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.TTWListItemHelper;
import com.melvera.ORV.Search.TransparentProgressDialog;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.SimulationControlsManager;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Synchronization.SocialPost;
import com.melvera.ORV.Synchronization.SyncServiceHelper;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.ISO8601DateParser;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.VehicleProfile.VehicleProfileListAdapter;
import com.melvera.ORV.WaypointType.WaypointSelectTypeActivity;
import com.melvera.ORV.WaypointType.WaypointTypeActivity;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.GoProClient;
import com.quanotra.EML.GoProStatusAndError;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.NamedRasterCache;
import com.quanotra.EML.NamedRasterCacheManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Outdoor.PublishedDataProvider;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Acts as the listener for dialog-bar buttons, the waypoint action menu, audio-recorder ticks, map
 * viewport readiness, the map options fragment and license updates, so most UI callbacks of this
 * screen end up in methods of this class.
 */
public class ORVTrackMeActivity extends BaseORVMapActivity implements
	BaseUserInteractionManager.ORVActivityOnClick,
	ActionMenuFragment.ActionMenuListener,
	RecordAudio.RecordStatusUpdater,
	AnalitycsTools.GAMetricTrackable,
	MapController.ViewportInitialized,
	MapOptionsFragment.MapOptionsFragmentController,
	BaseStoreInstance.UpdateLicensesHandler {

    /**
     * Filled by updateAchivements with only the achievements gained by the trail just saved, then
     * passed to the trail-complete screen by startTrailCompleteActivity.
     */
    private SortedSet<ORVLiveDBManager.Achivement> mAchivements;
    /**
     * Created in onCreate, from the saved bundle when there is one. It supplies the elapsed time
     * shown in the bottom bar, receives the pause, resume, save and destroy calls, and shows the
     * next queued message after the user closes a waypoint popup.
     */
    private AlarmThreadActivityCommunication mAlarms;
    /**
     * Stays null until createSimulationControls inflates the controls, either at engine start when
     * the preference is on or on the first SHOW_VIEW broadcast.
     */
    private SimulationControlsManager mSimulationControlsManager;

	//===========================================================
	// Broadcast Receivers
	//===========================================================

    public class ActivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    if(intent != null) {
		// The action is read without a null check because the filter only admits
		// ACTION_SCREEN_OFF.
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		    mIsSleepMode = true;
		    if(mWptFragment != null) {
			finish();
			Intent restartIntent = new Intent(ORVTrackMeActivity.this, ORVTrackMeActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP starts a fresh copy of this screen, so it comes back without
			// the waypoint popup fragment.
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(restartIntent);
		    }

		}
	    }
	}
    }

    /**
     * Base for the route-state receiver: the public flag gates its work, so broadcasts delivered
     * before onEngineReady sets it, or after onDestroy clears it, are dropped.
     */
    private class StoppableBroadcastReceiver extends BroadcastReceiver {
	public boolean mReceiverFinished = false;

	@Override
	public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Private members
     */
    private static final float DEFAULT_ZOOM_LEVEL = 30.0f;
    private static final String LOG_TAG = "ORVTrackMeActivity";
    private static final int MAP_OBJECTS_SWITCH = 4;
    private static final String WPT_ACTION_MENU_WAS_SHOWN = "WPT_ACTION_MENU_WAS_SHOWN";
    public static final String TAG_ROUTE_CONTENT = "ROUTE_CONTENT";

    /**
     * Static, so it outlives instances of this screen; route state 9 puts it in place of
     * ###Dest### in the external-navigation prompt.
     */
    public static String m_strObjectToRoutToName = "";

    /**
     * Set only by runDelayedHighlight and cleared when that timer stops itself; onDestroy cancels
     * it if it is still running.
     */
    private Timer mTimer = null;
    /**
     * Counts highlight-timer ticks; once it passes 1 the timer cancels itself, so each schedule
     * produces two updates.
     */
    private int m_nHighliteUpdateCounter = 0;
    private ActivityReceiver mActivityReceiver = null;
    /**
     * Keeps route state 2 from clearing and re-highlighting the route more than once; it is reset
     * to false whenever states 3 or 10 drop the highlight.
     */
    private boolean m_bHiliteCleared = false;

    /** Closes the VoiceNavigation reached window after 20 sec if the user do not close it manually. */
    VNPopupAutoClosing mVNPopupAutoClosingThread = null;

    /**
     * Opens a waypoint popup as soon as the Activity is not paused, checking every 100 ms up to 100 times.
     */
    DeferredWaypointPopupOpening mDeferredWaypointPopupOpening = null;

    // Closes the waypoint popup automatically after 20 seconds unless interrupted
    private class VNPopupAutoClosing extends Thread {
    	/**
    	 * The sleep gives the 20-second delay; an interrupt during the sleep throws
    	 * InterruptedException, which the outer catch swallows, so interrupt() cancels the close.
    	 */
    	@Override
    	public void run() {
	    try {
		Thread.sleep(20000);

		// Covers an interrupt that arrives after the sleep has ended but before the close is
		// posted.
		if(!this.isInterrupted()) {

		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    try {
				// Passing false keeps closeWptFragment from showing the next alarm message,
				// because an automatic close is not a user action.
				closeWptFragment(false);

				// Clearing the reference tells closeWptFragment and onSaveInstanceState that no
				// auto-close is pending any more.
				mVNPopupAutoClosingThread = null;
	    		    } catch(Exception e) {}
				}});
		}
	    } catch(Exception e) {
	    	// ignore
	    }	
    	}
    }

    /**
     * Set when the user resumes recording with the track-me button and cleared when the user
     * pauses it; tryPauseTrackRecord and tryResumeTrackRecord do nothing unless it is true.
     */
    public boolean mTrackRecordStartedByUser = false;

    /*
    * Members related to active route
    * */
    public boolean mbIsRouteStarted = false;
    /**
     * Created lazily by route states 6 and 1; states 3 and 10 clear it and set it to null, and
     * onStart and the delayed-highlight timer call update on it while it exists.
     */
    public RouteHighlight mRouteHighlight = null;

    /**
     * Registered with LocalBroadcastManager in onEngineReady for the route-state action. It reads
     * an int state extra and dispatches on its value; a value that matches no branch, including
     * the default 0 when the extra is missing, does nothing.
     */
    private final StoppableBroadcastReceiver mRouteStateReceiver = new StoppableBroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (mReceiverFinished) {
		int state = intent.getIntExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_STATE", 0);
		// State 8 carries a destination; one whose origin is a point gets a continue-route
		// request, and a waypoint destination also opens the waypoint popup with a fresh 20-second
		// auto-close.
		if (state == 8) {
		    Destinations.IDestination dest = GuidanceAndAlarmNotifier.getDestination(intent);
		    if (dest.getOrigin() == Destinations.EntityOrigin.POINT) {
			if (dest.getType() == Destinations.EntityType.WAYPOINT) {
			    // we must enter in the Waypoint menu
			    openWptFragmentFirst(dest.getId());
			    
			    // Only the newest auto-close timer may run, so a timer left over from an earlier
			    // popup is interrupted before the new one starts.
			    if(null != mVNPopupAutoClosingThread) {
			    	mVNPopupAutoClosingThread.interrupt();
			    }
			    mVNPopupAutoClosingThread = new VNPopupAutoClosing();
			    mVNPopupAutoClosingThread.start(); 
			}
			// Sent for every point-origin destination, waypoint or not, after the popup has been
			// opened.
			GuidanceAndAlarmNotifier.sendContinueRoute(ORVTrackMeActivity.this);
		    }
		} else if (state == 6) {

		    // the route has changed
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    // State 6 re-highlights the route, creating the highlighter on first use.
		    int destIndex = GuidanceAndAlarmNotifier.getDestinationIndex(intent);

		    if (mRouteHighlight == null) {
			mRouteHighlight = new RouteHighlight(getMapController());
		    }
		    
		    if (route != null) {
			    // A reached destination shifts the highlight one step forward: destIndex 2 with
			    // the reached flag set highlights from index 3, otherwise from 2.
			    if (GuidanceAndAlarmNotifier.getIsReached(intent))
				mRouteHighlight.highlight(route, destIndex + 1);
			    else
				mRouteHighlight.highlight(route, destIndex);
		    }
		} else if (state == 5) {
		    // nothing to do
		} else if (state == 7) {

		    // State 7 only moves the highlighter's current index one past the index in the intent;
		    // without a highlighter nothing happens.
		    int destIndex = GuidanceAndAlarmNotifier.getDestinationIndex(intent);
		    if (mRouteHighlight != null) {
			mRouteHighlight.setCurrentDestIndex(destIndex + 1);
		    }
		    
		    // handle progress state
		} else if (state == 1) {
		    // a route is started
		    int destIndex = GuidanceAndAlarmNotifier.getDestinationIndex(intent);
		    // State 1 highlights like state 6 but with the extra true argument, then marks the
		    // route as started and switches the bars to VN_NAVIGATION.
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    if (route != null) {
		    	if(null == mRouteHighlight)
		    		mRouteHighlight = new RouteHighlight(getMapController());
			if (GuidanceAndAlarmNotifier.getIsReached(intent))
				mRouteHighlight.highlight(route, destIndex + 1, true);
			else
			    mRouteHighlight.highlight(route, destIndex, true);
		    }
		    mbIsRouteStarted = true;
		    updateControlBars(ControlBarMode.VN_NAVIGATION);
		} else if (state == 2) {
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    // Route id -100 is the id startBackTrack gives its route, so the back-track route gets
		    // the trail-enter Yes/No prompt with dialog id 400 instead of the route-start message.
		    if ((route != null) && (route.getId() == -100)) {
			playPopupSound();
			getBarManager().showYesNoDialog(
				getString(R.string.ID_ROUTE_TRAIL_ENTER), 400, -1);
		    } else {
			Destinations.IDestination dest = GuidanceAndAlarmNotifier.getDestination(intent);
			if (dest != null) {
			    // For other routes the message depends on recording: with the track paused it asks
			    // to start tracking with dialog id 300, whose Yes resumes the track; otherwise it
			    // is an OK dialog.
			    boolean isPaused = ORVTrackMeActivity.isActiveTrackPaused();
			    String message = getString(R.string.ID_YOU_HAVE_ARRIVED_AT_ROUTE_START);
			    if (isPaused) {
			    	message += " " + getString(R.string.ID_START_TRACKING_QUESTION);
			    	getBarManager().showYesNoDialog(message, 300, -1);
			    } else {
			    	getBarManager().showOkDialog(message, 300, 8);
			    }
			    // The highlight is cleared and restarted at the first item only once, guarded by
			    // m_bHiliteCleared, and only when a highlighter exists.
			    if ((mRouteHighlight != null) && !m_bHiliteCleared) {
				m_bHiliteCleared = true;
				mRouteHighlight.clear();
				// highlight the start of the route - first item.

				if ((route != null) && (route.size() > 0)) {
				    mRouteHighlight.highlight(route, 1);
				}

			    }
			}
		    }
		} else if (state == 3) {
		    // State 3 finishes the route: the highlight is dropped, the route cancelled, the
		    // navigation bars restored and an arrival dialog shown with the route name, or the
		    // generic text for a null or back-track route.
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    if (mRouteHighlight != null) {
			m_bHiliteCleared = false;
			mRouteHighlight.clear();
			mRouteHighlight = null;
		    }
		    cancelRoute();

		    exitFromVNNavigationUI();

		    if ((route != null) && (route.getId() != -100)) {
			arrivingActions(route.getName());
		    }
		    else {
		    	arrivingActions(null);
		    }
		    
		    mbIsRouteStarted = false;
		} else if (state == 10) {
		    // State 10 drops the highlight and returns to the navigation UI without cancelling the
		    // route or showing an arrival dialog.
		    mbIsRouteStarted = false;
		    if (mRouteHighlight != null) {
			m_bHiliteCleared = false;
			mRouteHighlight.clear();
			mRouteHighlight = null;
		    }

		    exitFromVNNavigationUI();

		} else if (state == 4) {
		    // State 4 reads the destination without a null check and shows an OK dialog with
		    // dialog id 200.
		    Destinations.IDestination destination = GuidanceAndAlarmNotifier.getDestination(intent);

		    getBarManager().showOkDialog("Error while routing to: " + destination.getName(),
			    200, -1);
		} else if (state == 11){
		    // States 11 and 12 show and remove the same deviation dialog, keyed by
		    // R.string.ID_ROUTE_DEVIATION_TEXT.
		    showLeaveRouteMessageBox();
		} else if (state == 12) {
		    hideLeaveRouteMessageBoxIfAny();
		} else if (state == 13) {
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    // State 13 gives special routes the same trail-enter prompt as the back-track route;
		    // other routes get a route-enter prompt with dialog id 300300, whose Yes only requests
		    // a route to the closest point and does not resume recording.
		    if (Destinations.isSpecialRoute(route)) {
			playPopupSound();
			getBarManager().showYesNoDialog(
				getString(R.string.ID_ROUTE_TRAIL_ENTER), 400, -1);
		    } else {
			    String message = getString(R.string.ID_ROUTE_ENTER);

			    getBarManager().showYesNoDialog(message, 300300, -1);
		    }
		} else if (state == 9) {
			// State 9 offers external navigation only when the navigation preference is set and is
			// not the "none" value; the prompt gets the app name and the target name in place of
			// its placeholders, and OK sends the external-navigation request through onClick.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ORVTrackMeActivity.this);
			String pack = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
			if(pack != null && !pack.isEmpty() && !getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(pack)) {
			    String strTitle = getString(R.string.ID_USE_MAPS_TO_GET_DIRECTIONS);
			    String str3rdPartyAppName = settings.getString(getString(R.string.PREF_NAVIGATION_APP_NAME), "");

			    strTitle = strTitle.replace("###App###", str3rdPartyAppName);
			    strTitle = strTitle.replace("###Dest###", m_strObjectToRoutToName);
			    
			    getBarManager().showOkCancelDialog(strTitle, R.string.ID_USE_MAPS_TO_GET_DIRECTIONS, 0);
			}	
		    }
		}
	    }
    };

    /**
     * Registered in onEngineReady for the active-route point-reached broadcast and unregistered in
     * onDestroy.
     */
    private final MyBroadcastReceiver mArrivalBroadcastReceiver = new MyBroadcastReceiver();
	public final long MAGELLAN_OFFROAD_POST_MESSAGE_AUTOCLOSE_PERIOD = 8000;

	private final int mBtnWaypoint = R.id.btn_waypoint_white;
	private final int mBtnTrackFinish = R.id.btn_finish;

    private static final long UPDATE_INTERVAL_WHEN_MOVEMENT = 1000;

    /**
     * These key constants hold the same text as the string literals that onSaveInstanceState and
     * onCreate pass to the bundle, and those methods use the literals, so the two must be kept in
     * step by hand.
     */
    private static final String BAR_MODE = "BAR_MODE";
    private static final String BAR_MODE_BUF = "BAR_MODE_BUF";

    private static final String DO_WE_HAVE_VN_POPUP = "doWeHaveVNPopup";

    private static final String BUBBLE_COORD="mBubbleCoord";
    private static final String BUBBLE_TYPE="mBubbleType";
    private static final String BUBBLE_LIST_DATA="mBubbleListData";
    private static final String BUBBLE_SEARCH_RESULTS="mBubbleSearchResults";
    private static final String BUBBLE_SEARCH_RESULTS_START="mBubbleSearchResultsStart";
    private static final String BUBBLE_ITEM="mBubbleItem";
    private static final String BUBBLE_IS_UGDS_TRACK="mBubbleIsUGDSTrack";
    private static final String BUBBLE_UGDS_TRACK_RAW_IDS="mBubbleUGDSTrackRawIds";
    private static final String BUBBLE_UGDS_WAYPOINT_RAW_IDS="mBubbleUGDSWaypointRawIds";
    private static final String BUBBLE_ONLINE_TRACK_RAW_IDS="mBubbleOnlineTrackRawIds";
    private static final String BUBBLE_PRELOADED_TRACK_RAW_IDS="mBubblePreloadedTrackRawIds";
    private static final String BUBBLE_LIST_SELECTED_ITEM_INDEX="mBubbleListSelectedItemIndex";
    private static final String BUBBLE_CURRENT_ONLINE_TRAIL_ID="mBubbleCurrentOnlineTrailID";
    private static final String IS_SLEEP_MODE="mIsSleepMode";

    private static final String CURRENT_POSITION = "mCurrentPosition";

    private static final String SAVE_AUDIO_WAYPOINT_POSITION = "ORVTrackMeActivity.mCurrentAudioPosition";
    private static final String SAVE_AUDIO_WAYPOINT_ELEVATION = "ORVTrackMeActivity.mCurrentAudioElevation";

    private static final String SAVE_WAYPOINT_STATE = "WP_CREATION_STATE";
    private static final String SAVE_IS_AUDIO_WAYPOINT = "IS_AUDIO_WP";
    private static final String SAVE_IS_SAVED_TO_LOG = "IS_SAVED_TO_LOG";

    private static final String EDITNAME_WAYPOINT_STATE = "WP_EDITNAME_STATE";
    private static final String WAYPOINT_POPUP_FRAGMENT_STATE = "WAYPOINT_ALARM";
    private static final String WAYPOINT_POPUP_MODE = "WAYPOINT_POPUP_MODE";
    private static final String WAYPOINT_ID = "mWptId";
    private static final String SOCIAL_WAYPOINT_ID = "mSocialWptId";

    /**
     * Registered by setupSimulationControls and unregistered in onDestroy;
     * IllegalArgumentException from unregistering is caught.
     */
    private BroadcastReceiver mSimulationControlsReceiver;
	/**
	 * Created on the main looper in onResume and, in onPause, emptied of callbacks and set to
	 * null, so the periodic runnables and the delayed dialog actions only run while the screen is
	 * resumed.
	 */
	private Handler mHandler = null;

	/**
	 * The trip the active track is recorded into; restoreCreatedTrip, checkTripActivite and the
	 * finish editor request load it, and saveTrack writes it back.
	 */
	private Trip mCurTrip = null;

    /**
     * Dialog id for notifications shown by showOKButtonNotificationDialog; onClick forwards its OK
     * to the stored listener.
     */
    private static final int ID_DIALOG_SOCIAL_POST = 834876247;

    /**
     * These ids equal the button codes that onClick(idButton, ...) switches on, but that switch
     * uses the numbers as literals, so changing a value here does not change the handling.
     */
    static final int ID_BACK = 3;

    static final int ID_DASHBOARD_TEXT = 4;

    static final int ID_DIALOG_BAR_CLOSE = 5;

    static final int ID_BACKTRACK_OK = 6;

    static final int ID_ROUTE_DEVIATION_CANCEL_YES = 7;

    static final int ID_ROUTE_TRAIL_ENETER_YES = 8;

    static final int ID_NAVIGATION_BAR_CLOSE = 9;

    static final int ID_WAYPOINT_ARRIVED_VN_DIALOG_BAR_CLOSE = 10;
	private TripDataProvider mTripDataProvider = new TripDataProvider();
	/**
	 * Scratch record carried between the start* helpers, the editor activities and
	 * onActivityResult; results replace it with the returned parcel, and addWaypoint and
	 * refreshEditObject reset it to a new empty object.
	 */
	private EditObjectData mEditObjectData = new EditObjectData();

	/**
	 * The waypoint popup or details fragment; it is non-null while shown and closeWptFragment
	 * removes it and sets it back to null.
	 */
	private WaypointDetailsFragment mWptFragment = null;

	/**
	 * Refreshed by getCurrentLocation(false), once a second while resumed. Many calls read its
	 * latitude without a null check, and getRawGPSPosition falls back to it.
	 */
	private GeographicCoord mCurrentPosition = null;
	private GeographicCoord mCurrentAudioPosition = null;
	/**
	 * Both elevations start at -20000.0f, the same value startWptPreview passes when no
	 * topographic elevation can be read.
	 */
	private float mCurrentAudioElevation = -20000.0f;
	private float mCurrentElevation = -20000.0f;
	public WaypointDataProvider mWptDataProvider = new WaypointDataProvider();
	/**
	 * Holds 0, 7 or 8. perfomWPClick sets 8 while the waypoint action menu is open, and it is
	 * saved as WPT_ACTION_MENU_WAS_SHOWN; onActivityResult sets 7, which makes onResume call
	 * onBackPressed and reset it to 0.
	 */
	private int mCurrentState = 0;
	/**
	 * Picks the branch in addWaypoint: true attaches the new waypoint to the active track's trip;
	 * false adds it to the separate waypoint trip. addWaypoint clears it after an active-track
	 * save.
	 */
	private boolean mSaveWptToActiveTrack = false;

    /** Audio recording state. */
	private RecordAudio mAudioRecorder = null;
	/**
	 * Set by waypoint results so that onResume dismisses the action menu once and then clears the
	 * flag.
	 */
	private boolean mIsHideMenuOnResume = false;
	/**
	 * Set when the name editor is opened for an audio waypoint, so a saved result attaches the
	 * recorded file and forces the active-track branch.
	 */
	private boolean mIsAudioWaypoint = false;
	/**
	 * Set when the popup's waypoint has been copied into the trip; it disables the save-to-log
	 * controls, and openWptFragmentFirst clears it for each new popup.
	 */
	private boolean mIsSavedToLog = false;

    /**
     * Selects how updateControlBars builds the bars; UNDEFINED falls to the default branch and
     * builds nothing. The ordinal is saved in the bundle, so reordering the constants changes how
     * saved state is read back.
     */
    private enum ControlBarMode {
	UNDEFINED,

	NAVIGATION,

	SOCIAL,

	WP_DETAILS_FROM_POPUP,

	VN_NAVIGATION,
    }
    /**
     * Its ordinal is saved as WAYPOINT_POPUP_MODE and restored with values()[n]; a missing key
     * reads as 0, which is NONE.
     */
    private enum WPPopupMode {
    	NONE,
    	
    	POPUP,
    	
    	DETAILS_FROM_POPUP
    }

    /** Current visibility state of control bar GUI. */
	private ControlBarMode mBarMode = ControlBarMode.UNDEFINED;

    /**
     * WAYPOINT_SAVED_TO_LOG makes onResume show the waypoint-saved dialog once and reset this to
     * NONE.
     */
    private enum ReturnState {
    	NONE,

		WAYPOINT_SAVED_TO_LOG
    }

	private SocialPost mSocialPost = null;
	/**
	 * Background worker that builds bubble items for tapped map objects.
	 * interruptObjectsListThread interrupts it and sets the field to null, and the worker polls
	 * isMapObjectsThreadInterrupted, which reports true once the field is null.
	 */
	private Thread mMapObjectsListThread = null;
	/**
	 * Set by showOKButtonNotificationDialog; when present it receives the OK of the social-post
	 * dialog, otherwise that OK closes the social waypoint details.
	 */
	private BaseUserInteractionManager.ORVActivityOnClick mORVActivityOnClickListener = null;
	/**
	 * Id of the waypoint in the popup, -1 when none is open. It is saved in the bundle, and
	 * onEngineReady rebuilds the popup content from it.
	 */
	private int mWptId = -1;

    // That id will be used only when mWptId is not used ( for example ) when the wpt details is opened
    // By clicking on the social network wpt
    // ID of the waypoint to be posted to a social network
	private int mSocialWptId = -1;

    private ReturnState m_return_state = ReturnState.NONE;

    private WPPopupMode mWPPopupMode = WPPopupMode.NONE;

	private String IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG = "mIsMenuItemsDisabledForAudioRecording";
	private boolean mIsMenuItemsDisabledForAudioRecording = false;

	ORVTrackMeActivityGuidanceUIUpdate mORVTrackMeActivityGuidanceUIUpdate = null;
	ORVTrackMeGudanceBarController mGuidanceBarController = null;

	private OverlayViewController mOverlayViewController = null;
	/**
	 * Bubble type read from the saved bundle; onViewportInitialized rebuilds the bubble from it
	 * and the mBubble* fields, then sets it back to eNone.
	 */
	private OverlayViewController.TBubbleType mBubbleType = OverlayViewController.TBubbleType.eNone;

	/**
	 * The mBubble* fields are what onSaveInstanceState writes and onViewportInitialized uses to
	 * rebuild a single-item or list bubble, including the raw ids needed to restart an online list
	 * search.
	 */
	private GeographicCoord mBubbleCoord = null;
	private ReferenceParcelable mBubbleListData = null;
	private ReferenceParcelable mBubbleSearchResults = null;
	private int mBubbleSearchResultsStart = -1;

	private TTWListItem mBubbleItem = null;
	private boolean mBubbleIsUGDSTrack = false;
	/**
	 * Set when onSaveInstanceState stored bubble data; onDestroy passes its negation to the
	 * bubble's clear call, so saved bubble state survives the destroy.
	 */
	private boolean mBubbleIsInformationSaved = false;

	private ReferenceParcelable mBubbleUGDSTrackRawIds = null;
	private ReferenceParcelable mBubbleUGDSWaypointRawIds = null;
	private ReferenceParcelable mBubbleOnlineTrackRawIds = null;
	private ReferenceParcelable mBubblePreloadedTrackRawIds = null;
	private int mBubbleListSelectedItemIndex = -1;
	private String mBubbleCurrentOnlineTrailID = "";

	private TransparentProgressDialog mProgress = null;

	/**
	 * True after screen-off until the next onResume; while it is true openWptFragmentFirst opens
	 * no popup.
	 */
	private boolean mIsSleepMode = false;

	/**
	 * These two hold a finished save while the camera disconnects; the connection listener acts
	 * only when the trip id is above -1 and shows the trail-complete screen only when the trail id
	 * is too.
	 */
	private int mSavedTrailId = -1;
	private int mSavedTripId = -1;

	private final GoProUtils mGoProUtils = new GoProUtils(this);

	/**
	 * After a disconnect, a connection timeout or the earlier network coming back, a pending save
	 * is completed: a saved trail id leads to the trail-complete screen, otherwise the screen
	 * returns to the main activity.
	 */
	private final GoProUtils.OnGoProConnectionStateListener mGoProListener = new GoProUtils.OnGoProConnectionStateListener() {

		@Override
		public void onGoProDisconnected(boolean connectingToPrevious) {
			// A disconnect that is only a reconnection to the earlier network is ignored here;
			// onPreviousNetworkRestored handles that case.
			if ( !connectingToPrevious &&  mSavedTripId > -1 ) {
				if ( mSavedTrailId > -1 ) {
					startTrailCompleteActivityAndFinish(mSavedTrailId,
							mSavedTripId);
				} else {
					close();
				}
			}
			
		}

		@Override
		public void onGoProConnected(String goProIp) {
			// A new connection immediately starts video recording if the camera is paired,
			// connected and has at least a minute of space.
			startGoProRecord(goProIp);

		}

		@Override
		public void onGoProConnectionTimout() {
			if ( mSavedTripId > -1 ) {
				if ( mSavedTrailId > -1 ) {
					startTrailCompleteActivityAndFinish(mSavedTrailId,
							mSavedTripId);
				} else {
					close();
				}
			}

		}

		@Override
		public void onPreviousNetworkRestored() {
			if ( mSavedTripId > -1 ) {
				if ( mSavedTrailId > -1 ) {
					startTrailCompleteActivityAndFinish(mSavedTrailId,
							mSavedTripId);
				} else {
					close();
				}
			}
			
		}
	};

	/**
	 * Replaced by a new controller each time createNavigationBottomBar runs; several callers check
	 * it for null because it does not exist until the first navigation bar build.
	 */
	private TrackMeBarController mBarController = null;

	/**
	 * Registered for connectivity changes in onEngineReady and unregistered in onDestroy; each
	 * change re-applies track and trail visibility from the preference, default 2, hiding them
	 * when an inspection bubble is shown.
	 */
	private final BroadcastReceiver networkConnectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			UIUtils.updateTracksTrailsVisibility(EngineManager
					.getEngineManager().getEngine(), getMapController(),
					prefs.getInt(
							context.getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY),
							2),
					!haveInspection(), mRouteContentList);
		}
	};

	/**
	 * Tells the location provider that the track start has been passed, doing nothing when the
	 * engine manager or engine is missing.
	 */
	private final Runnable mSetTrackStartPassedRunnable = new Runnable() {
		@Override
		public void run() {
			EngineManager EMng = EngineManager.getEngineManager();
			if (EMng != null) {
				Engine Eng = EMng.getEngine();
				if (Eng != null)
					Eng.getLocationProvider().SetTrackStartPassed();
			}
		}
	};

	/**
	 * Runs once a second: it refreshes position, bar data and popup distance, then reposts itself.
	 * onResume starts it and onPause stops it by removing all handler callbacks.
	 */
	private final Runnable mUpdateWhenMooving = new Runnable() {

		@Override
		public void run() {
			updateData();
			mHandler.postDelayed(mUpdateWhenMooving, 1000);
			moveMapOptionsButtonFromUnderTheTopBar();
		}
	};

	/**
	 * Every 10 seconds it refreshes the waypoint button state, but only while recording and
	 * outside the details-from-popup mode; it reposts itself even when it skips the refresh.
	 */
	private final Runnable mUpdateWaypointIcon = new Runnable() {
		private Track mActiveTrack = new Track();

		@Override
		public void run() {
			if (mBarController != null && !ORVTrackMeActivity.isActiveTrackPaused() && mBarMode != ControlBarMode.WP_DETAILS_FROM_POPUP) 
				mBarController.refreshWpButtonStatus();
				
			
			mHandler.postDelayed(mUpdateWaypointIcon, 10000);
		}
	};
	/**
	 * Cached camera status overlay; getGoProStatusView fills it from the layout when null.
	 */
	private View mGoProStatusView = null;

	private GoProStatusUpdateHandler mGoProUpdate = new GoProStatusUpdateHandler(

	);


    // Schedules a single delayed refresh of the GoPro record status
    private final class GoProStatusUpdateHandler extends Handler {
    	/**
    	 * The set flag limits this handler to one pending refresh. set() ignores calls while a
    	 * message is queued, handleMessage clears the flag before refreshing, and the refresh
    	 * calls set() again while the camera stays connected, giving a repeat every 10 seconds
    	 * until reset().
    	 */
    	private static final int MESSAGE_UPDATE_GOPRO_STATUS = 5748659;

    	private boolean mbIsSet = false;

    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case MESSAGE_UPDATE_GOPRO_STATUS:
    			mbIsSet = false;
    			updateGoProRecordStatus();
    			break;
    		}
    	}

    	public void set() {
    		if(!mbIsSet) {
    			mbIsSet = true;
    			sendEmptyMessageDelayed(MESSAGE_UPDATE_GOPRO_STATUS, 10000);
    		}
    	}

    	public void reset() {
    		mbIsSet = false;
    		removeMessages(MESSAGE_UPDATE_GOPRO_STATUS);
    	}
    }

	/**
	 * Long-press on the waypoint icon. Outside developer mode it does nothing; otherwise it flips
	 * the simulation-controls preference, broadcasts show or hide and, when turning off, a
	 * stop-simulation request. It always returns true so the long press is consumed.
	 */
	View.OnLongClickListener mShowSimulationListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (!isDeveloperMode())
				return true;

			conditionallyHideActionMenu();

			boolean newEmulatorStatus = getPrefs().getBoolean(
					getString(R.string.PREF_KEY_SIMULATION_CONTROLS), false);
			newEmulatorStatus = !newEmulatorStatus;

			getPrefs()
					.edit()
					.putBoolean(
							getString(R.string.PREF_KEY_SIMULATION_CONTROLS),
							newEmulatorStatus).apply();
			v.getContext()
					.sendBroadcast(
							new Intent(
									newEmulatorStatus ? "com.melvera.ORV.Util.SimulationControlsManager.SHOW_VIEW"
											: "com.melvera.ORV.Util.SimulationControlsManager.HIDE_VIEW"));

			if (!newEmulatorStatus)
				v.getContext()
						.sendBroadcast(
								new Intent(
										"com.melvera.ORV.Util.SimulationControlsManager.STOP_SIMULATION"));

			Toast.makeText(v.getContext(),
					newEmulatorStatus ? "Simulation ON" : "Simulation OFF",
					Toast.LENGTH_LONG).show();

			updateControls();
			return true;
		}
	};

	public ORVTrackMeActivity() {
		// The camera helper is a final field initialised before this body runs, so the listener is
		// in place before any lifecycle method can connect.
		mGoProUtils.setOnGoProConnectionStateListener(mGoProListener);
	}

	@Override
	public void setTryToMapsUpdateFlag(boolean val) {
		super.setTryToMapsUpdateFlag(val);
	}

	/**
	 * Closes the action menu only while mCurrentState is 8, the value perfomWPClick sets when it
	 * opens the menu.
	 */
	protected void conditionallyHideActionMenu() {
		if (mCurrentState == 8) {
			mCurrentState = 0;
			hideActionMenu();
		}
	}

	@Override
	protected MapFragment createMapFragment() {
		// The map fragment gets zoom level 30 and its explore timer switched off, and receives the
		// engine at once when the application already has one.
		Bundle bu = new Bundle();
		bu.putFloat("com.melvera.ORV.MapFragment.mDefaultZoomLevel", 30.0f);
		bu.putBoolean("com.melvera.ORV.MapFragment.mEnableExploreTimer", false);
		mMapFragment = (MapFragment) addLeftFragment(MapFragment.class, false,
				BASE_ORV_MAP_ACTIVITY_MAP_FRAGMENT_TAG, bu);
		if (((MainApplication) getApplication()).getEngine() != null)
			mMapFragment.onEngineReady(((MainApplication) getApplication())
					.getEngine(), EngineManager.getEngineManager()
					.getLocationListener());
		return mMapFragment;
	}

	//===========================================================
	// Activity lifecycle
	//===========================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the engine is not ready nothing below runs, so no bars, receivers, recorder or
		// alarm helper are created in this pass.
		super.onCreate(savedInstanceState);
		
		if(EngineManager.isEngineReady() != true){
			return;
		}
		
		// Keeps the screen on while this activity exists; onDestroy clears the flag through
		// clearWakeLock.
		powerSwitchManager(true);
						
		boolean bActionBarWasShown = false;		
		ControlBarMode restoredBarMode = ControlBarMode.NAVIGATION;

		// An active virtual-navigation route forces VN_NAVIGATION, and a saved bar mode cannot
		// override it.
		if(OdUtils.isVNRouteActivate(this) && OdUtils.isVNRoute())
			restoredBarMode = ControlBarMode.VN_NAVIGATION;		

		if (savedInstanceState != null) 
		{
			
			mSaveWptToActiveTrack 	= savedInstanceState.getBoolean("WP_CREATION_STATE", false);
			mIsAudioWaypoint	  	= savedInstanceState.getBoolean("IS_AUDIO_WP", false);
			mIsSavedToLog		  	= savedInstanceState.getBoolean("IS_SAVED_TO_LOG", false);
			// The edit record is taken from the bundle as is; a missing key gives null.
			mEditObjectData	  	= savedInstanceState.getParcelable("WP_EDITNAME_STATE");
			
			mWptId 				= savedInstanceState.getInt( "mWptId", -1);
			mSocialWptId 		= savedInstanceState.getInt( "mSocialWptId", -1);
			
			// Bundle.getInt without a default returns 0 for a missing key, which restores NONE.
			mWPPopupMode = WPPopupMode.values()[ savedInstanceState.getInt( "WAYPOINT_POPUP_MODE" ) ];			
			bActionBarWasShown = savedInstanceState.getBoolean( "WPT_ACTION_MENU_WAS_SHOWN", false );
			
			if(ControlBarMode.VN_NAVIGATION != restoredBarMode)
				restoredBarMode = ControlBarMode.values()[ savedInstanceState.getInt( "BAR_MODE", ControlBarMode.NAVIGATION.ordinal() ) ];
			
			mAlarms = new AlarmThreadActivityCommunication( this, savedInstanceState);		

			mIsMenuItemsDisabledForAudioRecording = savedInstanceState.getBoolean(IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG, false);
			
			mCurrentAudioPosition = savedInstanceState.getParcelable("ORVTrackMeActivity.mCurrentAudioPosition");
			mCurrentAudioElevation = savedInstanceState.getFloat("ORVTrackMeActivity.mCurrentAudioElevation", -20000.0f);

			
			mGoProUtils.restore(savedInstanceState);			
			
			// Any exception while restoring the bubble or position skips the rest of this block,
			// including the popup auto-close restart and the sleep flag.
			try
			{			
				mBubbleType = OverlayViewController.TBubbleType.getEnumValue(savedInstanceState.getInt("mBubbleType"));
				
				if(OverlayViewController.TBubbleType.eNone != mBubbleType)
				{		
					mBubbleSearchResults = savedInstanceState.getParcelable("mBubbleSearchResults");
											
					if(OverlayViewController.TBubbleType.eList == mBubbleType)
					{				
						mBubbleCoord = savedInstanceState.getParcelable("mBubbleCoord");
						mBubbleUGDSTrackRawIds = savedInstanceState.getParcelable("mBubbleUGDSTrackRawIds");
						mBubbleListSelectedItemIndex = savedInstanceState.getInt("mBubbleListSelectedItemIndex", -1);	
						mBubbleListData = savedInstanceState.getParcelable("mBubbleListData");
						mBubbleSearchResultsStart = savedInstanceState.getInt("mBubbleSearchResultsStart");
						
						if(mBubbleUGDSTrackRawIds != null)
						{
							mBubbleUGDSWaypointRawIds = savedInstanceState.getParcelable("mBubbleUGDSWaypointRawIds");
							mBubbleOnlineTrackRawIds = savedInstanceState.getParcelable("mBubbleOnlineTrackRawIds");
							mBubblePreloadedTrackRawIds = savedInstanceState.getParcelable("mBubblePreloadedTrackRawIds");
							mBubbleCurrentOnlineTrailID = savedInstanceState.getString("mBubbleCurrentOnlineTrailID");
						}
					}
					else
					{				
						mBubbleItem = savedInstanceState.getParcelable("mBubbleItem");
						mBubbleIsUGDSTrack = savedInstanceState.getBoolean("mBubbleIsUGDSTrack");
					}
				}	
				
				// onSaveInstanceState always wraps the position in a ReferenceParcelable, so it is
				// unwrapped here.
				mCurrentPosition = (GeographicCoord) ((ReferenceParcelable) savedInstanceState.getParcelable("mCurrentPosition")).get();
				
				// A popup that had an auto-close pending gets a fresh 20-second timer, not the
				// time that was left.
				if(savedInstanceState.getBoolean("doWeHaveVNPopup", false))
				{
					mVNPopupAutoClosingThread = new VNPopupAutoClosing();
					mVNPopupAutoClosingThread.start();
				}
												
				mIsSleepMode = savedInstanceState.getBoolean("mIsSleepMode", false);
			}catch(Exception e){};
		}
		else
		{
			mAlarms = new AlarmThreadActivityCommunication( this);
		}	
		
		// The recorder comes from a headless fragment attached to this activity.
		mAudioRecorder = AudioRecorderHeadlessFragment.attach(this).getRecorder();				
		
		// The guidance bar must exist before updateControlBars runs, because VN_NAVIGATION mode
		// calls into it.
		mGuidanceBarController =  new ORVTrackMeGudanceBarController((ViewGroup) findViewById(R.id.ORVDualLayoutRoot));
		mGuidanceBarController.setMapFragment(getMapFragment());
		mGuidanceBarController.addGuidanceBar();
		
		updateControlBars( restoredBarMode );			
		
		try
		{
			// With a saved popup id the fragment is recovered from the fragment manager; its
			// content is rebuilt later in onEngineReady.
			if( mWptId != -1 )
			{
					mWptFragment = (WaypointDetailsFragment) getOverlappedFragment();
			}
			else
			{
				if( savedInstanceState != null )
				{
					// A deferred popup that had not opened yet is restarted with the saved
					// waypoint id.
					int wptID = savedInstanceState.getInt(DeferredWaypointPopupOpening.THREAD_WPT_ID_TAG, -1);
			
					if( -1 != wptID )
					{
						mDeferredWaypointPopupOpening = new DeferredWaypointPopupOpening( wptID, this );
						mDeferredWaypointPopupOpening.start();
					}
				}
			}
			
			if(bActionBarWasShown)
			{
				// Reopens the waypoint action menu that was open when the state was saved.
				perfomWPClick();
			}
			
			if( savedInstanceState == null )
			{
				// Recording and camera connection are started only on a fresh launch, not when the
				// activity is recreated from saved state.
				resumeActiveTrack();
			}

			getCurrentLocation(false);
			
			updateBottomBarTimeLength();
			
			searchWaypointOnTap(true);
			
		}catch(NullPointerException e){}	
				
		if (mMapFragment != null)
			mMapFragment.restoreUserActivityMapState();
		
		try
		{
			if(savedInstanceState != null)
			{
				ControlBar dialogBar = getBarManager().getDialogBar();		
				
				if( dialogBar != null )
				{							
					// The dialog bar is brought to the front after recreation so restored
					// fragments do not cover a visible dialog.
					if( dialogBar.getVisibility() == View.VISIBLE )
						dialogBar.bringToFront();
				}
			}
			
			// Social waypoint details restored with the activity close themselves after 8 seconds;
			// the worker thread posts the close to the UI thread.
			if(doWeHaveSocialNetworkWaypointDetails()) // close this in 8 sec
			{
				class socialNetworkWaypointDetailsAutoclose extends Thread
				{	
					private BaseORVActivity mActivity = null;
					
					public void setActivity(BaseORVActivity aActivity)
					{
						mActivity = aActivity;
					}
					
					public void run()
					{
						try
						{
							Thread.sleep(8000);
							mActivity.runOnUiThread( new Runnable()
							{ public void run()
								{
									closeSocialNetworkWaypointDetails();
									mActivity.getBarManager().setDialogBarVisibility(false);
								}
							} );
						}
						catch(Exception e){}
					}	
				}
				
				socialNetworkWaypointDetailsAutoclose thread = new socialNetworkWaypointDetailsAutoclose();
				thread.setActivity(this);
				thread.start();
			}
		}catch(Exception e){}
		
		if( mBarController != null )		
			if( doWeHaveMapOptionsSaveFragment() )						
			{
				mBarController.hideBar();
			}			
		
		// The route content list comes from the saved bundle when recreating, otherwise from the
		// launching intent's extras.
		if(savedInstanceState != null)
		{
			mRouteContentList = savedInstanceState.getParcelableArrayList( "ROUTE_CONTENT" );
		}
		else
		{
			Bundle bundle = getIntent().getExtras();
			if(bundle != null)
				mRouteContentList = bundle.getParcelableArrayList("ROUTE_CONTENT");
		}
		
		showHideBottomMargin(bActionBarWasShown);
		
		mActivityReceiver = new ActivityReceiver ();
		// Registered last; onDestroy unregisters it and swallows any exception.
		registerReceiver(mActivityReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
	}

	//===========================================================
	// Top bar
	//===========================================================

	private void createMainTopBar()
	{
		// Does nothing while the map options or save fragment is shown. An existing top bar is
		// reused with its left and right actions cleared, so repeated calls do not stack buttons.
		if( false == doWeHaveMapOptionsSaveFragment() )
		{		
			ControlBar topbar = null;	
			topbar = getBarManager().getTopBar();
			if (topbar == null ) 
			{
				topbar = getBarManager().createStandardTopBar(false);
			}
			else
			{
				topbar.clearAction(ControlBar.Alignment.LEFT);
				topbar.clearAction(ControlBar.Alignment.RIGHT);
			}
			
			// The Dashboard action is built with code 4, the value of ID_DASHBOARD_TEXT, which is
			// the close case in onClick.
			topbar.addAction( getString(R.string.ID_DASHBOARD), ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner( 0, 4, this));
					
			if( mGuidanceBarController != null )
				mGuidanceBarController.setTopBar( topbar);			
			
			showTopBar( isActiveTrackPaused() );
		}
	}

	private void showTopBar( boolean paused )
	{
		if( getBarManager().getTopBar() != null )
		{
			if( !paused)
			{
				getBarManager().getTopBar().setTitle( getString(R.string.ID_RESUME) );
				if( mGuidanceBarController != null )
					mGuidanceBarController.moveBarUp();
			}
			else
			{
				getBarManager().getTopBar().setTitle( getString(R.string.ID_PAUSED ));				
				if( mGuidanceBarController != null )
					mGuidanceBarController.moveBarDown();
			}	
		}
	}

	private void moveMapOptionsButtonFromUnderTheTopBar()
	{
	}

	private void createNavigationBottomBar() {

		// In details-from-popup mode the details bottom bar is popped first so the navigation bar
		// replaces it.
		if (mWPPopupMode == WPPopupMode.DETAILS_FROM_POPUP) {
			getBarManager().popBottomBar();
		}

		mBarController = new TrackMeBarController() {

			@Override
			protected boolean getIsActiveTrackValid() {
				// Reads mCurrentPosition without a null check, so it needs a position fix from
				// getCurrentLocation.
				return OdUtils.isActiveTrackValid( mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude() );
			}

		};
		
		mBarController.setBaseLayoutAndAddTrackMe(getRootView(), R.layout.view_trackme_bottom_bar, this);
		
		// The new bar is added to the root view, so the dialog bar is raised above it.
		getBarManager().bringDialogBarToFront();
		
		mBarController.addTrackMeAction(new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{				
				conditionallyHideActionMenu();
				
				// The button toggles recording: a paused track resumes and is marked as started by
				// the user, a running one pauses and loses that mark.
				if( null != mBarController )
					if( mBarController.isPaused() )
					{       
						pauseTrack(false);
						mTrackRecordStartedByUser = true;
					}
					else
					{
						pauseTrack(true);
						mTrackRecordStartedByUser = false;
					}
				
				updateControls();
			}
		});

		mBarController.setWaypointIconOnLongClickListener(mShowSimulationListener);
		
		mBarController.setJeepwaveOnClickListener( new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{
				magellanOffroadPost();
				
				conditionallyHideActionMenu();
			}
		});
		
		View.OnClickListener btn_waypoint_on_click_listenter = new View.OnClickListener()	{
			public void onClick(View v) {
				
				perfomWPClick();
			};
		};
		
		// The open-menu and quick-add buttons share one listener, so both go through
		// perfomWPClick.
		mBarController.setOpenMenuListener( btn_waypoint_on_click_listenter );
		mBarController.setQuickAddWaypointListener( btn_waypoint_on_click_listenter );
		
		mBarController.setFinishOnClickListener( new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{			
				// Finishing opens the name editor with request 5000, whose results save, resume or
				// discard the trail in onActivityResult.
				startEditNameActivity( 5000, false );
			}
		});
		
        mBarController.setBackTrackOnClickListener( new View.OnClickListener() 
        {           
            public void onClick(View v) 
            {                                          
            	conditionallyHideActionMenu();
            	
            	// Only asks; the OK of that dialog starts the backtrack in onClick.
            	showBacktrackDialog();                                                                                           
            }
        }); 
        
		// With the map options fragment shown the new bar is hidden; otherwise the bar manager's
		// own bottom bar is removed so only the track-me bar remains.
		if( doWeHaveMapOptionsSaveFragment() )
			mBarController.hideBar();
		else
			getBarManager().removeBottomBar();
		
		if( mWPPopupMode == WPPopupMode.DETAILS_FROM_POPUP )
			updateControlBars( ControlBarMode.WP_DETAILS_FROM_POPUP );
	}

	private void perfomWPClick()
	{
		if (isActiveTrackPaused())
		{
            if( mCurrentState == 8 )
            {
            	mCurrentState = 0;
            	getBarManager().getTopBar().setTitle(getString(R.string.ID_PAUSED));
            	
            	hideActionMenu();
            }
            else
            {
            	mCurrentState = 8;
            	getBarManager().getTopBar().setTitle(getString(R.string.ID_MARK_WAYPOINT));
            	
	            FragmentManager fragmentManager = getFragmentManager();
	            ActionMenuFragment.showWithBackStack(fragmentManager, TrackMeBarController.getActionMenuContainerId(), "ORVTrackMeActivity", true, R.layout.view_action_menu_land_fragment, R.layout.view_action_menu_land_fragment);
            }
        }
        else
        {
        	startWaypointSelectTypeActivity();
        }
	}

	public static boolean isActiveTrackPaused() 
	{    
	    boolean toReturn = true; 
	    
	    if (EngineManager.getEngineManager() != null) 
	    {
	        EngineManager.ActiveTrackManager mActiveTrackManager = EngineManager.getEngineManager().getActiveTrack();
	        
	        if (mActiveTrackManager != null && mActiveTrackManager.isActive()) 
	        {
	            toReturn = mActiveTrackManager.isPaused();
	        }
	    }
	    return toReturn;
	}

    private void hideActionMenu() 
    {
        // The menu is found by the tag it was shown with in perfomWPClick.
        ActionMenuFragment fragment = (ActionMenuFragment) getFragmentManager().findFragmentByTag("ORVTrackMeActivity");
        if (fragment != null)
        {
            fragment.dismiss();
        }
    }

	TripComputerManager getTripComputerManager() 
	{
		// Assumes the engine manager and engine exist; a missing one throws.
		return EngineManager.getEngineManager().getEngine().getTripComputerManager();
	}

	void tryPauseTrackRecord()
	{
			if(mTrackRecordStartedByUser )
			{
				pauseTrack( true );
				updateControls();
			}
	}

	void tryResumeTrackRecord()
	{
			if(mTrackRecordStartedByUser )
			{
				pauseTrack(false);
				updateControls();
			}

	}

	void pauseTrack(boolean pause)
	{
		EngineManager.ActiveTrackManager Mng = EngineManager.getEngineManager().getActiveTrack();	

		if( pause )
		{
			if( Mng != null )
				Mng.pause();
		}
		else
		{
			if(Mng != null)
				Mng.resume();
		}
		
		showHideBottomMargin( pause );
		
		TripComputerManager tripComputerManager = getTripComputerManager();
		tripComputerManager.setCurrentTripPauseBit( pause );
	}

	void showHideBottomMargin(boolean bPause)
	{
		final View fragment_map_bottom_margin_1 = findViewById(R.id.fragment_map_bottom_margin_1);
		if( fragment_map_bottom_margin_1 != null )
		{	
			if( (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) && bPause )
			{	
				fragment_map_bottom_margin_1.setVisibility( View.VISIBLE );
			}
			else
			{	
				fragment_map_bottom_margin_1.setVisibility( View.GONE );
			}
		}
	}

    @Override
    public void onHideActionMenu(ActionMenuFragment menu) {
        if (mBarController != null) {
            mBarController.menuClosed();
        }
    }

    @Override
    public void onCreateActionMenu(final ActionMenuFragment menu) {
        ControlBar bottomControlBarMenuOpened = menu.getControlBar();
        if (null != bottomControlBarMenuOpened) {
            int btn_id = bottomControlBarMenuOpened.addAction(R.drawable.orv_waypoint_button_state_selector,
                        ControlBar.Alignment.LEFT, new View.OnClickListener() {
                            public void onClick(View v) {
                                getBarManager().getTopBar().setTitle(
                                        getString(R.string.ID_PAUSED));
                                menu.dismiss();
                            }
                        });
            ImageButton button = (ImageButton) bottomControlBarMenuOpened.findViewById(btn_id);
            int padding = getResources().getDimensionPixelOffset(R.dimen.action_menu_bar_btn_padding);
            button.setPadding(padding, 0, padding, 0);
        }

        HashMap<Integer, android.view.View.OnClickListener> map = new HashMap<Integer, android.view.View.OnClickListener>(2);
        map.put(R.id.audio_button_item, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The audio item toggles recording: a running recording pauses; otherwise the raw
                // position and elevation are captured for the audio waypoint before recording
                // starts, and the other items are disabled.
                if (mAudioRecorder.isRecording()) {
                    mAudioRecorder.pause();
                } else {
                    getCurrentLocation(true);
                    mAudioRecorder.startRecord(v.getContext(), mCurrentAudioPosition);
                    disableMenuItemsForAudioRecording(true);
                }
                AudioItemText itemText = new AudioItemText(mAudioRecorder.isRecording(),
                                                                mAudioRecorder.isRecordedFile(),
                                                                ((View)v.getParent()).getContext());
                itemText.enableSaveTextChangeItemText(menu, true);
            }
        });

        map.put(R.id.save_text_item, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving pauses a running recording first and shows the label as paused with a
                // recorded file, then opens the name editor as an audio waypoint under request
                // REQUEST_CODE_WAYPOINT_INFO.
                if (mAudioRecorder.isRecording()) {
                    mAudioRecorder.pause();
                    AudioItemText itemText = new AudioItemText(false,
                                                                    true,
                                                                    ((View)v.getParent()).getContext());
                    itemText.enableSaveTextChangeItemText(menu, false);
                }
                mEditObjectData.setWaypointTripID(OdUtils.getWaypointTripID(true));
                startEditNameActivity(OdUtils.REQUEST_CODE_WAYPOINT_INFO, true);
            }
        });

        // Re-attaches the recorder when it is null, which happens when onCreate returned before
        // attaching it.
        if (mAudioRecorder == null) {
            mAudioRecorder = AudioRecorderHeadlessFragment.attach(this).getRecorder();
        }

        AudioItemText itemText = new AudioItemText(mAudioRecorder.isRecording(),
                                                    mAudioRecorder.isRecordedFile(),
                                                    this);

        menu.addItem(itemText.getText(), R.layout.view_menulist_item_audio, map, mAudioRecorder.isRecording(), mAudioRecorder.getDuration());


        menu.addItem(R.string.ID_CREATE_BY_POSITION_BUTTON, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEditObjectData.setType(8);
                // Type 8 set here survives startWaypointTypeActivity, which otherwise forces type
                // 1.
                mEditObjectData.setWaypointTripID(OdUtils.getWaypointTripID(true));
                startWaypointTypeActivity(OdUtils.REQUEST_CODE_WAYPOINT_INFO);
            }
        });
        menu.addItem(R.string.ID_POINT_ON_MAP, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the map preview at the current position with request 7000, without
                // attaching the waypoint to the active track.
                startWptPreview(6, true, false);
            }
        });
        menu.addItem(R.string.ID_COORDINATES, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentEdit = new Intent(ORVTrackMeActivity.this, EditNameDescriptionActivity.class);
                if (null != intentEdit) {
                    // The coordinates editor starts from the raw GPS position, saves outside the
                    // active track, and returns under request 2100.
                    mSaveWptToActiveTrack = false;
                    getCurrentLocation(false);
                    mEditObjectData.setPosition(getRawGPSPosition());
                    mEditObjectData.setElevation(getRawElevation());
                    mEditObjectData.setType(1);
                    mEditObjectData.setWaypointTripID(OdUtils.getWaypointTripID(true));
                    intentEdit.putExtra("com.melvera.ORV.EditNameDescriptionActivity", mEditObjectData);
                    FlowHandler.startActivityForResultOnClick(ORVTrackMeActivity.this, intentEdit, 2100);
                }
            }
        });

        // The close handler only puts the title back to ID_PAUSED; the dismissal itself is left to
        // the menu.
        menu.addCloseAction(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                getBarManager().getTopBar().setTitle(getString(
                        R.string.ID_PAUSED));
            }
        });
    }

    @Override
    public void onShowActionMenu(final ActionMenuFragment menu) {
        // Item enabling depends on the active track being valid at the current position, which
        // must not be null; item 0 is then set again from the recorder state with both trailing
        // flags true.
        menu.setItemEnabled(0, OdUtils.isActiveTrackValid(mCurrentPosition.getLatitude(),
                                                        mCurrentPosition.getLongitude()),
                                                        false, false);

        menu.setItemEnabled(1, OdUtils.isActiveTrackValid(mCurrentPosition.getLatitude(),
                mCurrentPosition.getLongitude()),
                false, false);

        menu.setItemEnabled(0, (mAudioRecorder.isRecording() || mAudioRecorder.isRecordedFile()), true, true);
        // Re-applies the disabled state after recreation, since the flag is saved in the bundle.
        if (mIsMenuItemsDisabledForAudioRecording) {
            disableMenuItemsForAudioRecording(true);
        }
    }

    private void startWaypointSelectTypeActivity() {
        // Quick waypoints go to the active track at the raw GPS position with the track-point
        // values attached; the picker's result code 15 in onActivityResult names and saves the
        // waypoint.
        mEditObjectData.setmIconMnemonic(-1);
        mSaveWptToActiveTrack = true;
        getCurrentLocation(false);
        mEditObjectData.setPosition(getRawGPSPosition());
        setTrkParsToEditObjectData(getRawGPSPosition());
        mEditObjectData.setElevation(getRawElevation());

        mEditObjectData.setType(1);

        Intent intent = new Intent(this, WaypointSelectTypeActivity.class);
        intent.putExtra("waypoint_types_template_id", R.xml.waypoint_types2);
        intent.putExtra("title",
                getString(R.string.ID_VIEW_QUICK_WAYPOINT_SELECT_TYPE));

        FlowHandler.startActivityForResultOnClick(this, intent,
                OdUtils.REQUEST_CODE_WAYPOINT_INFO);
    }

    private void startWaypointTypeActivity(int requestCode) {
        mEditObjectData.setmIconMnemonic(-1);
        // Only request REQUEST_CODE_WAYPOINT_INFO captures a fresh GPS fix and marks the waypoint for the active track;
        // other codes keep the position already held in mEditObjectData.
        if (requestCode == OdUtils.REQUEST_CODE_WAYPOINT_INFO){
            mSaveWptToActiveTrack = true;
            getCurrentLocation(false);
            mEditObjectData.setPosition(getRawGPSPosition());
            setTrkParsToEditObjectData(getRawGPSPosition());
            mEditObjectData.setElevation(getRawElevation());
        }

        if (mEditObjectData.getType() != 8) {
            mEditObjectData.setType(1);
        }

        Intent intent = new Intent(this, WaypointTypeActivity.class);
        intent.putExtra("EDIT_OBJECT", mEditObjectData);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("BACK_BUTTON_TEXT",
                getString(R.string.ID_MARK_WAYPOINT));

        FlowHandler.startActivityForResultOnClick(this, intent,
                requestCode);
    }

    /**
     * Starts the screen to edit the name of a selected item
     */
    private void startEditNameActivity(int requestCode, boolean isAudiWP) {
        // Handles two requests: the waypoint-info request prepares a waypoint, either audio or at
        // the current fix, and 5000 prepares the finished trail. Any other code passes
        // mEditObjectData unchanged to the editor.
        try {
            Intent intent = new Intent(this, EditObjectActivity.class);
            if (null != intent) {
                switch (requestCode) {
                    case OdUtils.REQUEST_CODE_WAYPOINT_INFO: {
                        if (isAudiWP) {
                            // An audio waypoint uses the position and elevation captured when
                            // recording started, not the current fix, and gets icon mnemonic ID_AUDIO_WAYPOINT_MNEMONIC
                            // and a default audio name.
                            mIsAudioWaypoint = true;
                            mEditObjectData.setmIconMnemonic(EditObjectActivity.ID_AUDIO_WAYPOINT_MNEMONIC);
                            mEditObjectData.setPosition(mCurrentAudioPosition);
                            mEditObjectData.setElevation(mCurrentAudioElevation);
                            setTrkParsToEditObjectData(mCurrentAudioPosition);
                        } else {
                            mEditObjectData.setmIconMnemonic(-1);
                            if (requestCode == OdUtils.REQUEST_CODE_WAYPOINT_INFO){
                                mSaveWptToActiveTrack = true;
                                getCurrentLocation(false);
                                mEditObjectData.setPosition(getRawGPSPosition());
                                mEditObjectData.setElevation(getRawElevation());
                            }
                        }

                        mEditObjectData.setType(1);
                        mEditObjectData.setName(isAudiWP ?
                                WaypointDataProvider.GetDefName(getString(R.string.ID_EDIT_NAME_DEFAULT_AUDIO_WAYPOINT)) : "");
                        break;
                    }
                    case 5000: {
                        // The trail gets type 4 and a default track name, and the active trip is
                        // loaded into mCurTrip so the save has a trip to update.
                        mEditObjectData.setType(4);

                        mEditObjectData.setName(TrackDataProvider.GetDefName(getString(
                                R.string.ID_EDIT_NAME_DEFAULT_TRACK)));
                        intent.putExtra("BACK_BUTTON_TEXT",
                                        getString(R.string.ID_RESUME));

                        if (TripDataProvider.GetActiveTripId() != 0) {
                            if (mCurTrip == null) {
                                mCurTrip = new Trip();
                            }

                            TripDataProvider.GetObjectById(
                                    TripDataProvider.GetActiveTripId(),
                                    mCurTrip);
                        }
                    }
                }
                intent.putExtra("com.melvera.ORV.Test.EditNameActivity", mEditObjectData);
                intent.putExtra("IS_TYPE_EDITABLE", true);
                FlowHandler.startActivityForResultOnClick(this, intent, requestCode);
            }
        } finally {
        }
    }

    /**
     * Reads the edit data for the new screen before refreshEditObject clears it, then finishes
     * this activity.
     */
    private void startTrailCompleteActivityAndFinish(int trailID, int tripId) {
        startTrailCompleteActivity(trailID, tripId);
        refreshEditObject();
        finish();
    }

    private void startTrailCompleteActivity(int trailID, int tripId) {
        // Reads the trail name and difficulty from mEditObjectData, so it must run before
        // refreshEditObject. The trip computer values are read and then the current trip data is
        // reset.
        String trailName = mEditObjectData.getName();
        String tripDifficulty = mEditObjectData.getDifficulty();
        double distanceMeters = 0.0;
        int hashTagsQnty = 0;
        TripComputerManager tripComputerManager = getTripComputerManager();
        if (tripComputerManager != null) {
            distanceMeters = tripComputerManager.getCurrentTripDirtMiles();
            hashTagsQnty = tripComputerManager.getCurrentTripMagellanOffroad();
            tripComputerManager.resetCurrentTripData();
        }

        Intent intent = new Intent(this, TrailCompleteActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("TrailName", trailName);
        bundle.putString("Difficulty", tripDifficulty);
        bundle.putDouble("LengthValue", distanceMeters);
        bundle.putInt("HasTagsQnty", hashTagsQnty);
        bundle.putInt(TrailCompleteActivity.TRAIL_ID, trailID);
        bundle.putInt("TRIPID", tripId);
        intent.putParcelableArrayListExtra("Achivmenet",
                SyncServiceHelper.convertAchivementsDirtMilesExclusive(mAchivements, this));
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case 5000:
                    switch(resultCode){
                        case 3: {
                            if (data != null) {
                                mEditObjectData = data.getParcelableExtra("EDIT_OBJECT");
                            }
                            // A failed save returns -1 and stops here: the screen stays open and
                            // the edit data is kept.
                            int TrailID = saveTrack();
                            if (TrailID < 0) {
                                break;
                            }
                            // With a connected camera, recording stops first; if a disconnect is
                            // needed the trail-complete step is left to the connection listener
                            // using the saved ids.
                            if (mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()) {
                                stopGoProRecord();
                                if (mGoProUtils.disconnectIfNeeded()) {
                                    mSavedTrailId = TrailID;
                                    mSavedTripId = mCurTrip.GetID();
                                    getBarManager().showNotificationDialog(R.string.ID_WARNING_PREPARING_SAVE_TRAIL_DATA, 0);
                                    break;
                                }
                            }
                            // An id of 0 skips the trail-complete screen, but the activity still
                            // finishes.
                            if (TrailID > 0) {
                                startTrailCompleteActivity(TrailID, mCurTrip.GetID());
                            }

                            refreshEditObject();
                            finish();

                        }break;
                        case 0: {
                            //Resume recording
                            resumeActiveTrack();
                            updateControls();
                        }
                        break;

                        case 5:
                            // Discarding with a camera that must disconnect stores trail id -1 and
                            // trip id 1, which send the listener down its close path.
                            discardTrail();
                            if (mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()) {
                                stopGoProRecord();
                                if (mGoProUtils.disconnectIfNeeded()) {
                                    mSavedTrailId = -1;
                                    mSavedTripId = 1;
                                    getBarManager().showNotificationDialog(R.string.ID_CAMERA_RESTORING_CONNECTION, 0);
                                    break;
                                }
                            }
                            close();
                            break;
                        default:
                            break;
                    }
                    break;

                // Results from the map-preview request started by startWptPreview.
                case 7000:
                    switch(resultCode){
                        case 5:
                            mIsHideMenuOnResume = mIsAudioWaypoint;
                            refreshEditObject();
                            break;
                        case 7:
                            // Results 7 and 8 only set the menu state; 7 makes onResume call
                            // onBackPressed.
                            mCurrentState = 7;
                            mSaveWptToActiveTrack = false;
                            break;
                        case 8:
                            mCurrentState = 8;
                            mSaveWptToActiveTrack = false;
                            break;
                        case 3: {
                            if (data != null) {
                                mEditObjectData = data.getParcelableExtra("EDIT_OBJECT");
                            }
                            // A saved preview waypoint is added, and the saved-to-log dialog and
                            // menu dismissal are left to onResume.
                            addWaypoint(null);
                            m_return_state = ReturnState.WAYPOINT_SAVED_TO_LOG;
                            mIsHideMenuOnResume = true;
                            mCurrentState = 7;
                            break;
                        }
                        case 16:
                            // Result 16 reopens the coordinates editor with the current data under
                            // request 2100 and keeps the waypoint trip id.
                            Intent intentEdit = new Intent(this, EditNameDescriptionActivity.class);
                            if (null != intentEdit) {
                                intentEdit.putExtra("com.melvera.ORV.EditNameDescriptionActivity", mEditObjectData);
                                FlowHandler.startActivityForResultOnClick(this, intentEdit, 2100);
                            }
                            break;
                    }
                    if (16 != resultCode) {
                        mEditObjectData.setWaypointTripID(-1);
                    }
                    break;

                case OdUtils.REQUEST_CODE_WAYPOINT_INFO:
                    switch (resultCode) {
                        case 3:
                            if (data != null) {
                                mEditObjectData = data.getParcelableExtra("EDIT_OBJECT");
                            }
                            // An audio waypoint is always saved to the active track, whatever the
                            // flag held before.
                            if (mIsAudioWaypoint) {
                                mSaveWptToActiveTrack = true;
                                addWaypoint(null);
                                mIsAudioWaypoint = false;
                            } else {
                                addWaypoint(null);
                            }
                            m_return_state = ReturnState.WAYPOINT_SAVED_TO_LOG;
                            // If the action menu is still attached, 7 makes onResume pop it;
                            // otherwise the state returns to 0.
                            mCurrentState = getFragmentManager().findFragmentByTag("ORVTrackMeActivity") != null ? 7 : 0;
                            mIsHideMenuOnResume = true;
                            mIsMenuItemsDisabledForAudioRecording = false;
                            break;

                        case 5:
                            // Cancelling finalises any recorded audio file; the menu is hidden on
                            // resume only for the audio case.
                            if (mAudioRecorder.isRecordedFile()) {
                                mAudioRecorder.finalizeRecord();
                            }
                            mIsHideMenuOnResume = mIsAudioWaypoint;
                            refreshEditObject();
                            mIsMenuItemsDisabledForAudioRecording = false;
                            // A cancel reported through the back-button text resets the state to 0
                            // instead of making onResume pop the menu.
                            if (data != null && data.getIntExtra(
                                    "BACK_BUTTON_TEXT", -1) == R.string.ID_COMMON_CANCEL_BUTTON) {
                                mCurrentState = 0;
                            } else {
                                mCurrentState = 7;
                            }
                            break;
                        case 12:
                            try {
                                // Result 12 reloads the popup's waypoint; an exception, such as no
                                // popup being open, is ignored.
                                mWptFragment.reloadWaypoint();
                                mWptFragment.update(WaypointDetailsFragment.ScreenLooking.SELECTED_WAYPOINT, true);
                            } catch (Exception e) {
                            }
                            break;
                        case 15: {
                            if (data != null) {
                                int type = data.getIntExtra("TYPE", -1);
                                // Result 15 comes from the type picker: the type becomes the icon
                                // and the default name is built from that type's name, or from the
                                // generic default name when the type is negative.
                                mEditObjectData.setmIconMnemonic(type);

                                String defName = getString(
                                        R.string.ID_DEFAULT_WAYPOINT_NAME);
                                if (type >= 0) {
                                    String name = UIUtils.getWPTypeName(type, defName,ORVTrackMeActivity.this);
                                    defName = WaypointDataProvider.GetDefName(name);
                                } else {
                                    defName = WaypointDataProvider.GetDefName(defName);
                                }
                                mEditObjectData.setName(defName);
                                addWaypoint(null);
                                m_return_state = ReturnState.WAYPOINT_SAVED_TO_LOG;

                                mCurrentState = getFragmentManager().findFragmentByTag("ORVTrackMeActivity") != null ? 7
                                        : 0;
                                mIsHideMenuOnResume = true;
                            }
                        }
                            break;
                    }
                    // After any result from request REQUEST_CODE_WAYPOINT_INFO the waypoint trip id is cleared to -1,
                    // including cancels and unknown codes.
                    mEditObjectData.setWaypointTripID(-1);
                    break;
                case 2100:
                    switch (resultCode) {
                        case 3:
                            // The editor's extra is read without a null check on data, and the
                            // preview opens at the edited position under type 5.
                            mEditObjectData = data.getParcelableExtra(
                                    "com.melvera.ORV.EditNameDescriptionActivity");
                            startWptPreview(5, false, false);
                            break;
                        default:
                            break;
                    }
                    if (3 != resultCode) {
                        mEditObjectData.setWaypointTripID(-1);
                    }
                    break;
                case OdUtils.REQUEST_CODE_BUBBLE_WAYPOINT:
                    // After a waypoint inspection from a bubble, the bubble is refreshed: a single
                    // bubble is rebuilt from the stored waypoint, and a list bubble replaces the
                    // item at the saved selection index in both adapter and list.
                    if (12 == resultCode) {
                        Waypoint wpt = new Waypoint();

                        if (OverlayViewController.TBubbleType.eSingle ==
                                (mOverlayViewController.getBubbleType())) {

                            WaypointDataProvider.GetObjectById(mBubbleItem.GetID(), wpt);

                            onWaypointSelectedFromMap(wpt);
                        } else {

                            ArrayList<TTWListItem> listData = (ArrayList) mBubbleListData.get();

                            WaypointDataProvider.GetObjectById(listData.get(mBubbleListSelectedItemIndex).GetID(), wpt);

                            TTWListItem newItem = getTTWListItemForBubble(wpt, new GeographicCoord(
                                    wpt.GetLat(), wpt.GetLon()));
                            mOverlayViewController.getListAdapter().updateData(mBubbleListSelectedItemIndex, newItem);
                            listData.set(mBubbleListSelectedItemIndex, newItem);
                        }
                    }
                    break;
                case 34000:
                    switch(resultCode) {
                        case 17:
                            // Results 17 and 18 open the text-items list with KEY 33 or 9 under
                            // request 26000.
                            Intent intent = new Intent(this, ORVTextItemsGroupListActivity.class);
                            intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
                            intent.putExtra("KEY", 33);
                            intent.putExtra("mIsStandaloneScreen", true);
                            startActivityForResult(intent, 26000);
                            break;
                        case 18: {
                            intent = new Intent(this, ORVTextItemsGroupListActivity.class);
                            intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
                            intent.putExtra("KEY", 9);
                            startActivityForResult(intent, 26000);
                        }
                        break;
                    }
                    break;
                default:
                    // Unknown request codes go to the base class, and the active-track flag is
                    // cleared.
                    super.onActivityResult(requestCode, resultCode, data);
                    mSaveWptToActiveTrack = false;
                    break;
            }
        } catch (Exception e) {

        }
    }

    private boolean doWeHaveMapOptionsSaveFragment()
    {
        boolean retValue = false;

        try
        {
            if (!isRightViewVisible())
                return retValue;

            Fragment frag = getRightFragment();

            if (frag instanceof MapOptionsFragment || frag instanceof MapSaveFragment)
                retValue = true;
        }
        catch (Exception e) {}

        return retValue;
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mArrivalBroadcastReceiver,
                new IntentFilter("com.quanotra.SmartEco.EngineManager.ActiveRouteUpdateThread.INTENT_ACTIVE_ROUTE_POINT_REACHED"));

        // setup receiver
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRouteStateReceiver, new IntentFilter(
                        "GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_STATE"));
        // The flag is set after registration so broadcasts from now on are handled by the route
        // receiver.
        mRouteStateReceiver.mReceiverFinished = true;

        mMapFragment.getMapController().setTracksTrailsVisibility(true, true, false);

        setupSimulationControls();
        getCurrentLocation(false);

        if (-1 != mWptId) {
            try {
                // Rebuilds the popup saved in onSaveInstanceState; the fragment itself was
                // restored by the fragment manager.
                initWptFragment(mWptId, mWPPopupMode, -1);

                // initialize cursor position after map is ready
                TypedValue value = new TypedValue();
                mWptFragment.getView().getContext().getResources()
                        .getValue(R.dimen.map_fragment_cursor_position_for_popup, value, true);
                float cursorPosition = value.getFloat();

                // Only a positive dimension value moves the cursor; a missing resource or fragment
                // view is caught and ignored.
                if(cursorPosition > 0.0f){
                    mMapFragment.getMapController().setHorizontalCursorPosition(cursorPosition);
                }
            } catch (Resources.NotFoundException e) {
                // do nothing
            } catch (NullPointerException e) {
                // do nothing
            }
        }

        try {
            if (-1 != mSocialWptId) {
                WaypointDetailsFragment frag = (WaypointDetailsFragment)getOverlappedFragment();

                // A ClassCastException, when the overlapped fragment is not a waypoint details
                // fragment, skips the restore.
                initSocialNetworkWaypoint(mSocialWptId, frag);
            }
        } catch (ClassCastException e) { }

        Log.d("multistates", "onEngineReady");
        try
        {
            View v = findViewById(R.id.btnMapOptions);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        ORVTrackMeActivity.this
                                .addRightFragment(MapOptionsFragment.class, false, "MAP_OPTIONS");
                    }
                    catch (Exception e){}
                }
            });
            // Map options open across recreation get their layout adjustments applied again.
            if (doWeHaveMapOptionsSaveFragment())
                onCreateMapOptionsFragment();
        }
        catch (Exception e) {}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String keyTracksTrailsVisibility = getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY);
        // 2 is the fallback visibility value, the same default used by every other read of this
        // preference.
        int state = 2;
        try{
            state = prefs.getInt(keyTracksTrailsVisibility, state);
            UIUtils.updateTracksTrailsVisibility(
                    EngineManager.getEngineManager().getEngine(), getMapController(), state, !haveInspection(), mRouteContentList);
        }catch (IllegalStateException e){
            Log.w("multistates", String.format(Locale.getDefault(),
                    "illegal state: %d", state));
        }

        mMapFragment.setStateChangeListener(new MapFragment.OnChangeStateListener() {
            // Map motion and scale changes refresh the save fragment's region values, and presses
            // and zoom buttons stop its estimation thread; a missing or different right fragment
            // fails the cast and is ignored.
            @Override
            public void onScaleChanged() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    frag.updateMapRegionDependentValues(null);
                } catch (Exception e){}
            }

            @Override
            public void onMotionComplete() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    frag.updateMapRegionDependentValues(null);
                } catch (Exception e){}
            }

            @Override
            public void onMapPressDown() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    if (frag != null) {
                        frag.terminateEstimationThread();
                    }
                } catch (Exception e){
                    mTimer = null;
                }
            }

            @Override
            public void onZoomInButton() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    frag.terminateEstimationThread();
                } catch (Exception e){}
            }

            @Override
            public void onZoomOutButton() {
                try
                {
                    MapSaveFragment frag = (MapSaveFragment)getRightFragment();
                    frag.terminateEstimationThread();
                } catch (Exception e){}
            }
        });

        registerReceiver(networkConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mMapFragment.getMapController().setViewportInitializedListener(this);

        // Sent after both local receivers are registered, so a state the notifier sends back is
        // received.
        GuidanceAndAlarmNotifier.sendUpdateState(this);
    }

    protected void getCurrentLocation(boolean audioWPOnly) {
        // With audioWPOnly true only the audio position and elevation are taken, from raw GPS.
        // Otherwise the map's vehicle position is replaced by the engine's map-matched or raw
        // location, and the elevation comes from the raw location; each GPSLocation is released in
        // a finally block.
        MapController controller = getMapFragment().getMapController();
        if (audioWPOnly) {
            mCurrentAudioPosition = getRawGPSPosition();
            mCurrentAudioElevation = getRawElevation();
        } else {
            mCurrentPosition = controller.getVehiclePosition();
            EngineManager EMng = EngineManager.getEngineManager();
            if (null != EMng) {
                Engine Eng = EMng.getEngine();
                if (null != Eng) {
                    LocationProvider locProv = Eng.getLocationProvider();
                    GPSLocation location = null;
                    try {
                        location = locProv.getMapMatchedOrRawLocation();
                        mCurrentPosition = location.getPosition();
                    } finally {
                        if (null != location)
                            location.release();
                        location = null;
                    }
                    try {
                        location = locProv.getLocation();
                        mCurrentElevation = location.getAltitude();
                    } finally {
                        if (null != location)
                            location.release();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(int idButton, int idDialogBar)
    {
        switch (idButton)
        {
            case 3:
                onBackPressed();
                break;
            case 4:
                // Closing stops camera recording and disconnects before returning to the main
                // activity.
                if (mGoProUtils.havePairedGoPro() && mGoProUtils.isConnectedToGoPro()) {
                    stopGoProRecord();
                    mGoProUtils.disconnectIfNeeded();
                    close();
                } else {
                    close();
                }
                break;
            case 10:
                // Code 10 leaves the virtual-navigation UI and then falls into code 5, which hides
                // the dialog bar.
                exitFromVNNavigationUI();
                // fall through

            case 5:
                getBarManager().setDialogBarVisibility(false);
            break;

            case 6:
            {
                // Starts the backtrack, then applies the map-matched recording preference, default
                // true, to the location provider.
                startBackTrack();
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(this);
                boolean isRecordMmPositions = settings.getBoolean(getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS), true);
                Engine engine = EngineManager.getEngineManager().getEngine();
                engine.getLocationProvider().setFlagUseMMPosForTripAndTrack(isRecordMmPositions);
                break;
            }

            case 7:
                cancelRoute();
                getBarManager().setDialogBarVisibility(false);
                break;

            case 8:
            {
                // Code 8 restarts guidance along the current destination trail with its reversed
                // flag negated, resumes recording and leaves the virtual-navigation UI; the dialog
                // bar is hidden even when no trail is found.
                int trackID = OdUtils.getCurrentDestinationTrackId();

                if ( -1 != trackID )
                {
                    Track track = new Track();
                    if ( TrackDataProvider.GetObjectById(trackID, track))
                    {
                        boolean bIsReversed = OdUtils.getCurrentDestinationTrackReversed();

                        cancelRoute();

                        OdUtils.startRouteAlongTrail
                                (
                                    track,
                                    !bIsReversed, -1,
                                    0, 0, 0, 0,
                                    track.GetName(),
                                    false,
                                    true
                                );
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(this);
                        boolean isRecordMmPositions = settings.getBoolean(getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS), true);
                        Engine engine = EngineManager.getEngineManager().getEngine();
                        engine.getLocationProvider().setFlagUseMMPosForTripAndTrack(isRecordMmPositions);

                        resumeActiveTrack();
                        exitFromVNNavigationUI();
                    }
                }
                getBarManager().setDialogBarVisibility(false);
                break;
            }

            case 9:
                // Code 9 cancels the route, resumes recording and returns to the navigation bars.
                cancelRoute();
                resumeActiveTrack();
                exitFromVNNavigationUI();
            break;

            case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID:
            break;

            case BaseUserInteractionManager.ID_OK_BUTTON_ID:

                switch (idDialogBar)
                {
                    case 250:

                        final ORVTrackMeActivity that = this;

                        // The continue-route request is posted one second later, through the
                        // handler that exists only while resumed.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                GuidanceAndAlarmNotifier.sendContinueRoute(that);

                            }
                        }, 1000);

                    break;

                    case ID_DIALOG_SOCIAL_POST :
                        if (mORVActivityOnClickListener != null)
                            mORVActivityOnClickListener.onClick(idButton, idDialogBar);
                        else
                            closeSocialNetworkWaypointDetails();
                    break;

                    case R.string.ID_USE_MAPS_TO_GET_DIRECTIONS:

                        GuidanceAndAlarmNotifier.sendUseExternalNavigation(this);

                    break;

                    case R.string.ID_ARRIVING_NOTIFICATION_TEXT:

                        // Unless an inspection bubble is shown, the preview data and route content
                        // list are cleared and visibility is re-applied with the inspection flag
                        // false.
                        if (!haveInspection())
                        {
                            this.getMapController().clearPreviewUserData();

                            if (mRouteContentList!=null)
                              mRouteContentList.clear();

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            UIUtils.updateTracksTrailsVisibility(EngineManager.getEngineManager().getEngine(), this.getMapController(),
                                    prefs.getInt(getContext().getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY),
                                            2), false,
                                            mRouteContentList);

                        }

                        break;

                    case R.string.ID_BACKTRACK_INVITATION:
                        startBackTrack();
                    break;

                    case  R.string.ID_ROUTE_VN_ARRIVED_TO_WAYPOINT:
                        exitFromVNNavigationUI();
                        break;

                    case R.string.ID_WAYPOINT_SAVED_TO_LOG:

                        // Closes the popup only if it still shows the saved waypoint, since mWptId
                        // is both the argument and the compared id.
                        closeWptFragment(mWptId, true);

                    break;

                    default:
                    break;
                }
            break;

            case BaseUserInteractionManager.ID_YES_BUTTON_ID:

                switch (idDialogBar)
                {
                    case 400:

                        // Dialog 400 requests a route to the closest point and falls through to
                        // the 300 case, so both resume recording 200 ms later.
                        GuidanceAndAlarmNotifier.sendRouteToClosest(this);
                        // fall through

                    case 300:

                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                pauseTrack(false);
                                updateControls();
                            }
                        }, 200);

                    break;

                    case 300300:

                        // Dialog 300300 only requests a route to the closest point; recording is
                        // not resumed.
                        GuidanceAndAlarmNotifier.sendRouteToClosest(this);

                    break;

                    case R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE_SHORT:

                        // With a started route the cancel goes to guidance; otherwise the UI just
                        // leaves navigation mode. Both fall through to the local cancelRoute.
                        if (mbIsRouteStarted )
                            GuidanceAndAlarmNotifier.sendCancelRoute(this);
                        else {
                            exitFromVNNavigationUI();
                        }
                        // fall through

                    case R.string.ID_ROUTE_DEVIATION_TEXT:

                        cancelRoute();

                    break;

                    case R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD:

                        // Yes at the trailhead resumes recording and returns to the navigation
                        // bars without cancelling the route.
                        resumeActiveTrack();
                        exitFromVNNavigationUI();

                    break;

                    default:
                    break;
                }
            break;

            case BaseUserInteractionManager.ID_NO_BUTTON_ID:

                switch (idDialogBar)
                {
                    case 400:

                        // This re-dispatches as the cancel-route button of ID_YES_BUTTON_ID, so the same
                        // fall-through into cancelRoute applies.
                        onClick(BaseUserInteractionManager.ID_YES_BUTTON_ID,
                                R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE_SHORT);
                    break;

                    case  R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD:
                        // No at the trailhead cancels the route before leaving the navigation UI.
                        cancelRoute();
                        exitFromVNNavigationUI();
                    break;

                    default:
                    break;
                }
            break;

            default:
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("WP_CREATION_STATE", mSaveWptToActiveTrack);
        outState.putBoolean("IS_AUDIO_WP", mIsAudioWaypoint);
        outState.putBoolean("IS_SAVED_TO_LOG", mIsSavedToLog);
        outState.putParcelable("WP_EDITNAME_STATE", mEditObjectData);
        outState.putInt("mWptId", mWptId);
        outState.putInt("mSocialWptId", mSocialWptId);
        outState.putInt("WAYPOINT_POPUP_MODE", mWPPopupMode.ordinal());
        outState.putInt("BAR_MODE", mBarMode.ordinal());
        // Only whether the menu was open is saved; onCreate reopens it through perfomWPClick.
        outState.putBoolean("WPT_ACTION_MENU_WAS_SHOWN", mCurrentState == 8);
        outState.putParcelableArrayList("ROUTE_CONTENT", mRouteContentList);
        mAlarms.onSaveInstanceState(outState);
        outState.putBoolean(IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG, mIsMenuItemsDisabledForAudioRecording);

        outState.putParcelable("ORVTrackMeActivity.mCurrentAudioPosition", mCurrentAudioPosition);
        outState.putFloat("ORVTrackMeActivity.mCurrentAudioElevation", mCurrentAudioElevation);

        mGoProUtils.save(outState);
        // Save the bubble type
        final int bubbleType = mOverlayViewController != null ?
                mOverlayViewController.getBubbleType().getValue() : OverlayViewController.TBubbleType.eNone.getValue();
        outState.putInt("mBubbleType", bubbleType);

        final OverlayViewController.TBubbleType enumBubbleType = OverlayViewController.TBubbleType.getEnumValue(bubbleType);
        // If the bubble has some information
        if(OverlayViewController.TBubbleType.eNone != enumBubbleType) {
            // Save the current search results
            outState.putParcelable("mBubbleSearchResults", mBubbleSearchResults);

            // If we have to display a bubble list
            if(OverlayViewController.TBubbleType.eList == enumBubbleType) {
                // Save all the usefull contents
                outState.putParcelable("mBubbleCoord", mBubbleCoord);
                outState.putInt("mBubbleListSelectedItemIndex", mBubbleListSelectedItemIndex);
                outState.putParcelable("mBubbleListData", mBubbleListData);
                outState.putInt("mBubbleSearchResultsStart", mBubbleSearchResultsStart);
                if(null != mBubbleUGDSTrackRawIds) {
                    outState.putParcelable("mBubbleUGDSTrackRawIds", mBubbleUGDSTrackRawIds);
                    outState.putParcelable("mBubbleUGDSWaypointRawIds", mBubbleUGDSWaypointRawIds);
                    outState.putParcelable("mBubbleOnlineTrackRawIds", mBubbleOnlineTrackRawIds);
                    outState.putParcelable("mBubblePreloadedTrackRawIds", mBubblePreloadedTrackRawIds);
                    outState.putString("mBubbleCurrentOnlineTrailID", mBubbleCurrentOnlineTrailID);
                }
            }else {
                // Else save other parameters
                outState.putParcelable("mBubbleItem", mBubbleItem);
                outState.putBoolean("mBubbleIsUGDSTrack", mBubbleIsUGDSTrack);
            }

            mBubbleIsInformationSaved = true;
        }
        // Always written, even with a null position, because onCreate unwraps this key without
        // checking for it.
        outState.putParcelable("mCurrentPosition", new ReferenceParcelable(mCurrentPosition));
        if (mVNPopupAutoClosingThread != null) {
            outState.putBoolean("doWeHaveVNPopup", true);
        }

        if (mDeferredWaypointPopupOpening != null) {
            outState.putInt(DeferredWaypointPopupOpening.THREAD_WPT_ID_TAG,
                    mDeferredWaypointPopupOpening.getWptID());
        }

        outState.putBoolean("mIsSleepMode", mIsSleepMode);
    }

    @Override
    protected void onPause()
    {
        if(mGuidanceBarController != null){
            mGuidanceBarController.pause();
        }
        TripComputerManager tripComputerManager = getTripComputerManager();
        tripComputerManager.saveCumulativeTripcomputer();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }


        mGoProUpdate.reset();
        mAlarms.onPause();

        super.onPause();
    }

    @Override
    protected void onStart(){

        super.onStart();

        restoreCreatedTrip();

        if (isRightViewVisible()) {
            prepareMapFragmentToAddingRightFragment();
        }

        if (isEngineReady() && mRouteHighlight != null) {
            mRouteHighlight.update();
        }

    }

    @Override
    protected void onStop(){
        super.onStop();
        if (mSocialPost != null) {
            mSocialPost.stopThread();
        }
    }
    private void resumeActiveTrack() {
        // Only acts when the track is not paused. An inactive track outside a virtual-navigation
        // route is started and then paused at once; an active track during such a route is paused.
        // The camera connects only outside such a route.
        boolean vnRoute = OdUtils.isVNRouteActivate(this) && OdUtils.isVNRoute();
        EngineManager.ActiveTrackManager activeTrack = EngineManager.getEngineManager().getActiveTrack();

        // Do not record virtual navigation routes
        if (activeTrack != null && !activeTrack.isPaused()) {
            if (!activeTrack.isActive()) {
                if (!vnRoute) {
                    if (activeTrack.start()) {
                        pauseTrack(true);
                    }
                }
            } else {
                if (vnRoute) {
                    pauseTrack(true);
                }
            }
        }
        if (!vnRoute) {
            mGoProUtils.connect();
        }
    }

    private void restoreCreatedTrip() {
        // An active trip id of 0 means none has started yet, so the manager's active trip, if any,
        // is restarted in the data provider.
        if (TripDataProvider.GetActiveTripId() == 0) {
            mCurTrip = WPTrailTripManager.getActiveTrip();
            if (null != mCurTrip) {
                TripDataProvider.StartTrip(mCurTrip.GetID());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        adjustTopRowIcons(2, this);
        mAlarms.onResume();
        updateControls();

        runDelayedHighlight();

        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
        }

        // Removing before posting keeps a second resume from starting duplicate update loops.
        mHandler.removeCallbacks(mUpdateWhenMooving);
        mHandler.removeCallbacks(mUpdateWaypointIcon);
        mHandler.post(mUpdateWhenMooving);
        mHandler.post(mUpdateWaypointIcon);

        if (mGuidanceBarController != null) {
            mGuidanceBarController.resume();
        }

        if (mCurrentState == 7) {
            onBackPressed();
        }

        if (m_return_state == ReturnState.WAYPOINT_SAVED_TO_LOG)
        {
            getBarManager().showOkDialog(R.string.ID_WAYPOINT_SAVED_TO_LOG, 8);
            m_return_state = ReturnState.NONE;
        }

		if (mIsHideMenuOnResume) {
			hideActionMenu();
			mIsHideMenuOnResume = false;
		}

        updateGoProRecordStatus();
        showProgressSpinner(false);
        Log.d("multistates","onResume");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        UIUtils.updateTracksTrailsVisibility(EngineManager.getEngineManager().getEngine(), getMapController(), settings.getInt(getContext().getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY), 2), !haveInspection(), mRouteContentList);
        restorePurchases();
        if (mGuidanceBarController != null) {
            mGuidanceBarController.resume();
        }

        mIsSleepMode = false;


	}

    public static void adjustTopRowIcons(int nisSplitScreen,
            BaseORVActivity mainActivity) {
        View fragment_map_top_margin = mainActivity
                .findViewById(R.id.fragment_map_top_margin);

        if (fragment_map_top_margin != null) {
            ControlBar top_bar = mainActivity.getBarManager().getTopBar();
            if ((top_bar != null) && (top_bar.getVisibility() == View.VISIBLE)) {
                fragment_map_top_margin.setVisibility(View.VISIBLE);
            } else {
                fragment_map_top_margin.setVisibility(View.GONE);
            }
        }

        View fragment_map_bottom_margin = mainActivity
                .findViewById(R.id.fragment_map_bottom_margin);
        View fragment_map_bottom_margin_1 = mainActivity
                .findViewById(R.id.fragment_map_bottom_margin_1);

        if (mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            View fragment_map_top_margin_1 = mainActivity
                    .findViewById(R.id.fragment_map_top_margin_1);
            if (fragment_map_top_margin_1 != null) {
                if (nisSplitScreen != 0
                        && mainActivity.getRightFragment() != null) {
                    fragment_map_top_margin_1.setVisibility(View.VISIBLE);
                } else {
                    fragment_map_top_margin_1.setVisibility(View.GONE);
                }
            }

            if (fragment_map_bottom_margin != null) {
                if (nisSplitScreen != 0
                        && mainActivity.getRightFragment() != null) {
                    fragment_map_bottom_margin.setVisibility(View.GONE);
                } else {
                    fragment_map_bottom_margin.setVisibility(View.VISIBLE);
                }
            }

            if (fragment_map_bottom_margin_1 != null) {
                if (nisSplitScreen != 0
                        && mainActivity.getRightFragment() != null) {
                    fragment_map_bottom_margin_1.setVisibility(View.GONE);
                } else {
                    fragment_map_bottom_margin_1.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (fragment_map_bottom_margin != null) {
                fragment_map_bottom_margin.setVisibility(View.VISIBLE);
            }

            if (fragment_map_bottom_margin_1 != null) {
                fragment_map_bottom_margin_1.setVisibility(View.VISIBLE);
            }
        }
    }

    void updateAchivements(Track track){
        // Only for a logged-in user: the trail length is recorded as dirt miles for the trip and
        // active vehicle, achievements are reloaded, the count is stored when it changed, and only
        // the achievements that are new remain in mAchivements.
        if (EngineManager.getEngineManager().getEngine().IsLoggedIn()){
            ORVLiveDBManager db_manager = new ORVLiveDBManager();
            SortedSet<ORVLiveDBManager.Achivement> olderAchivements = db_manager.getAchivements();

            PublishedDataProvider publishdata = new PublishedDataProvider();
            String vehicleID = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .getString(VehicleProfileListAdapter.ActiveVehiclePreferenceName, "");
            publishdata.SetTripDirtMiles(mCurTrip.GetUUID(), vehicleID, track.GetLength());
            mAchivements = db_manager.getAchivements();

            if (mAchivements.size() != olderAchivements.size()) {
                int achivementsCount = mAchivements.size();
                if (achivementsCount >= 0) {
                    PreferenceManager.getDefaultSharedPreferences(ORVTrackMeActivity.this).
                            edit().putString(SyncServiceHelper.ACHIVEMENTS_COUNT, String.valueOf(achivementsCount)).apply();
                }
            }
            mAchivements.removeAll(olderAchivements);
        }
    }
    private String removeAmpSymbols(String input){
        // Removes every ampersand from the input.
        return input.replaceAll("&","");
    }
    /**
     * Returns the saved trail's ID, or -1 when no trip data provider exists or the save fails.
     */
    private int saveTrack() {
        // Stops the active track, saves it as a trail named after the edit data with a .gpx
        // suffix, closes the trip with its times, distance and ratings, enables sync and stops the
        // active trip.
        int track_id = -1;

        EngineManager.getEngineManager().getActiveTrack().stop();

        TrackDataProvider provider = new TrackDataProvider();
        Track trail = new Track();

        if (mTripDataProvider != null && provider != null) {
            mEditObjectData.setName(mEditObjectData.getName());

            // When a trip was already active it is reloaded from the provider before being renamed
            // to the trail name.
            if (checkTripActivite()) {
                TripDataProvider.GetObjectById(TripDataProvider.GetActiveTripId(), mCurTrip);
                mCurTrip.SetName(mEditObjectData.getName());
            }

            mEditObjectData.getTrail(trail);
            TripComputerManager tripCompManager = getTripComputerManager();
            if (tripCompManager != null) {
                // The count from the trip computer is stored as text on both the trail and the
                // trip under the same key.
                int miles = tripCompManager.getCurrentTripMagellanOffroad();
                String milesStr = String.valueOf(miles);
                trail.SetKeyValue(OdUtils.MAGELLAN_OFFROAD_KEY, milesStr);
                mCurTrip.SetKeyValue(OdUtils.MAGELLAN_OFFROAD_KEY, milesStr);
            }


            String userName = com.melvera.ORV.UserProfile.ORVLiveDBManager
                    .getUserNameLocally(ORVTrackMeActivity.this);
            trail.SetKeyValue("Author", userName);

            WPTrailTripManager.setVehicleForTrail(trail, ORVTrackMeActivity.this);
            WPTrailTripManager.setIntsagramUpdate(trail, false, false);
            // A failed save is logged and returns -1, so the active track is not cleared and the
            // trip is not saved below.
            if (!TrackDataProvider.SaveActiveTrack(mEditObjectData.getName() + ".gpx",
                    trail)) {
                Log.d("ORVTrackMeActivity", "Can't save trail");
                return track_id;
            } else {
                WPTrailTripManager.saveElevation(trail);
                WPTrailTripManager.saveRecordTime(trail);
                WPTrailTripManager.saveLength(trail);
                new TrackDataProvider().SaveObject(trail);
            }

            TrackDataProvider.ClearActiveTrack();

            String difficulty = mEditObjectData.getDifficulty();
            String rating = mEditObjectData.getRating();
            if (difficulty != null && !difficulty.isEmpty())
                mCurTrip.SetDifficulty(difficulty);

            if (rating != null && !rating.isEmpty())
                mCurTrip.SetRating(rating);

            mCurTrip.SetDescription(mEditObjectData.getDescription());

            // The trip starts at the trail's start time and ends now, written in ISO 8601 form.
            String timeBegin = trail.GetStartTime();

            // Assign time/date values to trip
            mCurTrip.SetTimeBegin(timeBegin);
            timeBegin = ISO8601DateParser.toString(new Date());
            mCurTrip.SetTimeEnd(timeBegin);

            mCurTrip.SetDistance(trail.GetLength());

            WPTrailTripManager.setTripActive(mCurTrip, false);
            mCurTrip.SetKeyValue("Author", userName);

            mTripDataProvider.SaveObject(mCurTrip);

            updateAchivements(trail);

            // enable synchronization for trip
            if (!TripDataProvider.IsSyncEnabled(mCurTrip.GetID())) {
                // checkTripActivite switches sync off for a new trip while it records; it is
                // switched on only here, once the trail is saved.
                TripDataProvider.EnableSync(mCurTrip.GetID(), true);
            }

            TripDataProvider.StopActiveTrip();

            track_id = trail.GetID();

        }
        // Runs after a save and when the provider check fails: the trail count goes up, and the
        // trail length becomes the current trip distance and is added to the cumulative one, so
        // 120.5 plus a 10.0 trail stores 130.5.
        TripComputerManager tripCompManager = getTripComputerManager();
        if (tripCompManager != null) {
            tripCompManager.addTrails();
            double tripLength = trail.GetLength();
            double tripComputerLength = tripCompManager.getCumulativeTripDirtMiles();
            tripCompManager.setCurrentTripDirtMiles(tripLength);
            tripCompManager.setCumulativeTripDirtMiles(tripComputerLength
                    + tripLength);
            tripCompManager.saveCumulativeTripcomputer();
        }
        return track_id;
    }

    protected void discardTrail() {
        discardTrailByPoints(0);
    }

    protected boolean checkTripActivite() {
        // Returns true when a trip was already active. Otherwise it restarts the manager's active
        // trip or creates, registers and starts a new one named after the edit data or the default
        // name, with sync switched off.
        boolean alreadyHas = true;
        if (TripDataProvider.GetActiveTripId() == 0) {
            alreadyHas = false;
            mCurTrip = WPTrailTripManager.getActiveTrip();
            if (mCurTrip == null) {
                mCurTrip = new Trip();
                mCurTrip.SetName(mEditObjectData.getName() == null ? OdUtils.CURRENT_TRIP_NAME_FOR_ACTIVE_TRACK
                        : mEditObjectData.getName());
                WPTrailTripManager.setTrailType(mCurTrip);
                WPTrailTripManager.setTripActive(mCurTrip, true);
                if (mTripDataProvider.AddObject(mCurTrip)) {
                    TripDataProvider.StartTrip(mCurTrip.GetID());
                    if (TripDataProvider.IsSyncEnabled(mCurTrip.GetID()))
                        TripDataProvider.EnableSync(mCurTrip.GetID(), false);
                }
            } else {
                TripDataProvider.StartTrip(mCurTrip.GetID());
            }
        } else {
            if (mCurTrip == null) {
                mCurTrip = new Trip();
                TripDataProvider.GetObjectById(
                        TripDataProvider.GetActiveTripId(), mCurTrip);
            }
        }
        return alreadyHas;
    }

    private void restorePurchases() {
        // Called on every resume; onLicensesUpdated, the callback, does nothing with the result.
        getMainApp().getStoreInstance().updateLicensesFromLicenseServer(this);
    }

    void updateControls() {
        // Skipped in details-from-popup mode and while map options are open. The top bar title is
        // left alone while the action menu is open, so the menu keeps its own title.
        if (!(mBarMode == ControlBarMode.WP_DETAILS_FROM_POPUP || doWeHaveMapOptionsSaveFragment())) {
            if (isActiveTrackPaused()) {
                if (mCurrentState != 8){
                    showTopBar(true);
                }
                if (mBarController != null) {
                    // Status 1 shows the paused look and 0 the recording look; the compass is only
                    // forced visible while recording.
                    mBarController.setTrackMeActionStatus(1);
                }

                getMapFragment().moveTrackMeUp(true);
            } else {
                if (mCurrentState != 8){
                    showTopBar(false);
                }
                getMapFragment().setCompassVisible(true);
                if (mBarController != null) {
                    mBarController.setTrackMeActionStatus(0);
                }

                getMapFragment().moveTrackMeUp(false);
            }
        }
    }

    private void updateWPItem(boolean fourceEnable, boolean setUnChecked) {
        // The waypoint button is enabled when forced or when the active track is valid at the
        // current position.
        CheckBox btn_waypoint_white = (CheckBox) getBarManager().getBottomBar().findViewById(R.id.btn_waypoint_white);
        btn_waypoint_white.setEnabled(fourceEnable || OdUtils.isActiveTrackValid(mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude()));
        if (setUnChecked)
            btn_waypoint_white.setChecked(false);

    }

    private void updateData() {
        // Each one-second tick refreshes the position, updates the bar's length and time only
        // while recording, and refreshes the popup distance.
        Engine theEngine = EngineManager.getEngineManager().getEngine();
        if (theEngine != null) {
            getCurrentLocation(false);

            if (!isActiveTrackPaused())
                updateBottomBarTimeLength();

            updateWptFragment();
        }
    }

    private void updateBottomBarTimeLength() {
        // The bar shows the active track length measured to the current position plus the alarm
        // helper's time; it is skipped in details-from-popup mode.
        if (mBarController != null && mBarMode != ControlBarMode.WP_DETAILS_FROM_POPUP) {
            mBarController.setTrackMeActionData(TrackDataProvider.GetActiveTrackLength(mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude()), mAlarms.getTime());
        }
    }

    int showLeaveRouteMessageBox() {
        playPopupSound();
        return getBarManager().showYesNoDialog(R.string.ID_ROUTE_DEVIATION_TEXT, 0);
    }

    private void hideLeaveRouteMessageBoxIfAny() {
        getBarManager().removeDialog(R.string.ID_ROUTE_DEVIATION_TEXT);
    }

    int showLeavTrailMessageBox() {
        // Shown only when no route is running; otherwise it returns 0 and shows nothing.
        int result = 0;
        if (!mbIsRouteStarted) {
            playPopupSound();
            result = getBarManager().showYesNoDialog(R.string.ID_ROUTE_DEVIATION_TEXT, 0);
        }
        return result;
    }

    int showEnterTrailDialog() {
        int result = 0;
        if (!mbIsRouteStarted) {
            playPopupSound();
            result = getBarManager().showYesNoDialog(R.string.ID_ROUTE_TRAIL_ENTER, 0);
        }
        return result;
    }

    int showCancelRouteMessageBox() {
        return getBarManager().showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE_SHORT, 0);
    }

    private void close() {
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainORVActivity in the
        // task, which removes this screen when it sits above it.
        Intent intent = new Intent(this, MainORVActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {

        // Back only pops the menu in states 7 and 8, or closes the popup in details mode; in every
        // other state it is ignored and the screen stays open.
        if (mCurrentState == 7 || mCurrentState == 8) {
            super.onBackPressed();
            getBarManager().getTopBar().setTitle(getString(R.string.ID_PAUSED));
            mCurrentState = 0;
        } else if (mWPPopupMode == WPPopupMode.DETAILS_FROM_POPUP)
            closeWptFragment(true);
    }

    @Override
    protected void onDestroy() {


        if (mGuidanceBarController != null) {
            mGuidanceBarController.destroy();
            mGuidanceBarController = null;
        }

        clearWakeLock();

        Engine theEngine = EngineManager.getEngineManager().getEngine();
        // The local receivers were registered in onEngineReady, so they are only unregistered when
        // an engine exists, and the route receiver's gate is closed.
        if (theEngine != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mArrivalBroadcastReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRouteStateReceiver);
            mRouteStateReceiver.mReceiverFinished = false;

            try {
                if (mSimulationControlsReceiver != null)
                    unregisterReceiver(mSimulationControlsReceiver);
            } catch (IllegalArgumentException e) {

            }
        }

        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if (mAlarms != null) {
            mAlarms.onDestroy();
        }
        if (mGoProUtils != null) {
            mGoProUtils.release();
        }
        if (mOverlayViewController != null) {
            // Passing the negation of the saved flag keeps bubble data that onSaveInstanceState
            // stored for the next instance.
            mOverlayViewController.clear(!mBubbleIsInformationSaved);
        }
        interruptObjectsListThread();

        try
        {
            unregisterReceiver(networkConnectionReceiver);
        } catch (IllegalArgumentException e)
        {

        }
        mVNPopupAutoClosingThread = null;
        mDeferredWaypointPopupOpening = null;
        if(null != mTimer) {
            mTimer.cancel();
            mTimer.purge();
        }
        try{
            unregisterReceiver(mActivityReceiver);
        }catch (Exception e){

        }
        super.onDestroy();
    }

    protected void clearWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void powerSwitchManager(boolean charging) {
        // Only true is passed in this class, from onCreate; false would clear the keep-screen-on
        // flag.
        if (charging) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            clearWakeLock();
        }
    }

    private void createSimulationControls() {
        // The simulation layout is inflated through a ViewStub added to the root view, and its
        // container is handed to the controls manager with the engine.
        ViewStub stub = new ViewStub(getApplication().getBaseContext(), R.layout.view_simulation_controls);
        ViewGroup root = getRootView();

        if (root == null)
        {
            Log.d("ORVTrackMeActivity", "createSimulationControls(), I can't get root view");
            return;
        }

        root.addView(stub);

        int viewLayoutId = R.id.simulationControlsContainer;
        ViewGroup container = (ViewGroup) stub.inflate();
        ViewGroup viewGroup = (ViewGroup) container.findViewById(viewLayoutId);
        mSimulationControlsManager = new SimulationControlsManager(viewGroup, ((MainApplication) getApplication()).getEngine());
    }

    private void setupSimulationControls() {
        // The controls are created now when the preference is on; the receiver creates them later
        // on SHOW_VIEW, while HIDE_VIEW assumes they already exist.
        if (getPrefs().getBoolean(getString(R.string.PREF_KEY_SIMULATION_CONTROLS), false)) {
            createSimulationControls();
        }

        //create and register broadcast receiver
        mSimulationControlsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.melvera.ORV.Util.SimulationControlsManager.SHOW_VIEW")) {
                    if (mSimulationControlsManager == null)
                        createSimulationControls();
                    mSimulationControlsManager.getViewGroup().setVisibility(View.VISIBLE);
                    mSimulationControlsManager.updateControls();
                } else if (action.equals("com.melvera.ORV.Util.SimulationControlsManager.HIDE_VIEW")) {
                    mSimulationControlsManager.getViewGroup().setVisibility(View.GONE);
                } else if (action.equals("com.melvera.ORV.Util.SimulationControlsManager.STOP_SIMULATION")) {
                    ((MainApplication) getApplication()).getEngine().getLocationProvider().toggleSimulation(true);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melvera.ORV.Util.SimulationControlsManager.HIDE_VIEW");
        filter.addAction("com.melvera.ORV.Util.SimulationControlsManager.SHOW_VIEW");
        filter.addAction("com.melvera.ORV.Util.SimulationControlsManager.STOP_SIMULATION");
        // From API level 33 a context-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mSimulationControlsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API level 33 senders must hold the named permission for the broadcast to be
            // delivered.
            registerReceiver(mSimulationControlsReceiver, filter, getPackageName() + ".permission.SIMULATION_CONTROLS_NOT_USED", null);
        }
    }

    private void arrivingActions(String name) {
        playPopupSound();

        String text;
        // A null or empty name shows the generic arrival text; otherwise the name is formatted
        // into the finished message. OK is handled under the arrival text id in onClick.
        if (name == null || name.length() <= 0) {
            text = getString(R.string.ID_ARRIVING_NOTIFICATION_TEXT);
        } else {
            text = String.format(getString(R.string.ID_YOU_HAVE_FINISHED_WITH_NAME), name);
        }
        getBarManager().showOkDialog(text, R.string.ID_ARRIVING_NOTIFICATION_TEXT, 0);
    }

    public void arrivingActions() {
        playPopupSound();
        getBarManager().showOkDialog(R.string.ID_ARRIVING_NOTIFICATION_TEXT, 0);
    }

    public void arrivingWaypointAcions(String name) {
        // OK on this dialog leaves the virtual-navigation UI in onClick.
        playPopupSound();
        String text = String.format(getString(R.string.ID_ROUTE_VN_ARRIVED_TO_WAYPOINT), name);
        getBarManager().showOkDialog(text, R.string.ID_ROUTE_VN_ARRIVED_TO_WAYPOINT, 0);
    }

    private void showBacktrackDialog() {
        getBarManager().showOkCancelDialog(R.string.ID_BACKTRACK_INVITATION, 0);
    }

    private void startBackTrackEx(){
        // Starts a back route along the active track through OdUtils.startRouteAlongTrail and
        // marks the track start as passed; startBackTrack builds the route for the guidance
        // notifier instead.
        getBarManager().setDialogBarVisibility(false);
        cancelRoute();
        getMapController().clearPreviewUserData();
        Log.d("duck", "Hit startBackTrack() " + java.lang.Thread.currentThread().getId());
        Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine != null) {
            Track activeTrack = new Track();
            TrackDataProvider.GetActiveTrack(activeTrack);
            OdUtils.startRouteAlongTrail(activeTrack, false, -1, 0.0, 0.0, 0.0, 0.0, this, "Back Track");
            engine.getLocationProvider().SetTrackStartPassed();
            pauseTrack(true);
            onResume();
        }
    }

    private void startBackTrack() {
        // Builds a route with id -100 named Back Track from the active track and starts it through
        // the guidance notifier; route state 2 and state 3 treat that id specially.
        getBarManager().setDialogBarVisibility(false);
        cancelRoute();
        getMapController().clearPreviewUserData();
        Log.d("duck", "Hit startBackTrack() " + java.lang.Thread.currentThread().getId());
        Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine != null) {
            Track activeTrack = new Track();
            TrackDataProvider.GetActiveTrack(activeTrack);
            activeTrack.SetName("Back Track");
            Destinations.IDestination dest = Destinations.fromActivetTrack(activeTrack);
            Destinations.IRoute backtrackRoute = Destinations.asRoute(-100, "Back Track", dest);
            GuidanceAndAlarmNotifier.startRoute(getContext(), backtrackRoute, true);
            pauseTrack(true);
            // onResume is called directly to rebuild the bars and restart the update loops after
            // the route start.
            onResume();
        }
    }

    private void startWptPreview(int type, boolean setCurrentPosition, boolean setWayPointToTrack) {
        // Elevation comes from the current fix when the position was just taken, otherwise from
        // the engine's topographic lookup at the stored position, with -20000 when no engine is
        // available; results arrive under request 7000.
        if (setCurrentPosition) {
            getCurrentLocation(false);
            mEditObjectData.setPosition(mCurrentPosition);
            mEditObjectData.setElevation(mCurrentElevation);
        }

        mIsAudioWaypoint = false;
        mSaveWptToActiveTrack = setWayPointToTrack;
        mEditObjectData.setType(1);
        mEditObjectData.setmIconMnemonic(-1);

        Intent intent = new Intent(ORVTrackMeActivity.this, ORVMapPreviewActivity.class);
        if (intent != null) {
            intent.putExtra("TYPE", type);
            intent.putExtra(this.getString(R.string.ID_KEY_MAP_LATITUDE), mEditObjectData.getPosition().getLatitude());
            intent.putExtra(this.getString(R.string.ID_KEY_MAP_LONGTITUDE), mEditObjectData.getPosition().getLongitude());
            if (setCurrentPosition) {
                intent.putExtra(this.getString(R.string.ID_KEY_MAP_ELEVATION), mCurrentElevation);
            } else {
                int nElevation = -20000;
                EngineManager engineManager = EngineManager.getEngineManager();
                if (engineManager != null) {
                    Engine engine = engineManager.getEngine();
                    if (engine != null) {
                        nElevation = engine.getTopoElev(mEditObjectData.getPosition().getLatitude(), mEditObjectData.getPosition().getLongitude());
                    }
                }
                intent.putExtra(this.getString(R.string.ID_KEY_MAP_ELEVATION), (float) nElevation);
            }
            intent.putExtra("com.melvera.ORV.Test.EditNameActivity", mEditObjectData);
            FlowHandler.startActivityForResultOnClick(this, intent, 7000);
        }
    }

    private void magellanOffroadPost() {
        // Posts from the raw GPS position with the active track length measured at
        // mCurrentPosition and the current destination name.
        GeographicCoord rawGPSPosition = getRawGPSPosition();
        SocialPost twitter = new SocialPost(rawGPSPosition.getLatitude(), rawGPSPosition.getLongitude(),
                getRawElevation(),
                TrackDataProvider.GetActiveTrackLength(mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude()),
                UIUtils.getCurrentDestinationObjectName(),
                this);
        twitter.startSocialPostingProcess();
    }

    public void showOKButtonNotificationDialog(String text, BaseUserInteractionManager.ORVActivityOnClick listener) {
        mORVActivityOnClickListener = listener;
        // Make some ID for that message.
        getBarManager().showOkDialog(text, ID_DIALOG_SOCIAL_POST, 0);
    }

    private void refreshEditObject() {
        mEditObjectData = null;
        mEditObjectData = new EditObjectData();
    }

    void openWptFragmentFirst(int wptId) {
        // Opens only when no popup is up or a popup, not a details view, is shown, and never in
        // sleep mode; the saved-to-log flag is reset for each new popup.
        if (mWPPopupMode == WPPopupMode.NONE || mWPPopupMode == WPPopupMode.POPUP) {
            if(mIsSleepMode){
                return;
            }
            mIsSavedToLog = false;
            openWptFragment(wptId, WPPopupMode.POPUP, -1);
            playPopupSound();
        }
    }

    void openWptFragment(int wptId, WPPopupMode mode, int trailID) {
        // If the turn list screen is in front and resumed it is finished, and the popup is opened
        // later by a thread that waits for this activity to resume. Otherwise the fragment is
        // created once with tag WAYPOINT_ALARM and filled in.
        try {
            if (mWptFragment == null) {
                if (mDeferredWaypointPopupOpening == null) {
                    BaseActivity activity = TurnListActivity.getInstance();
                    if (activity != null && !activity.isActivityPaused()) {
                        activity.finish();
                        mDeferredWaypointPopupOpening = new DeferredWaypointPopupOpening(wptId, this);
                        mDeferredWaypointPopupOpening.start();
                        return;
                    }
                }

                mWptFragment = (WaypointDetailsFragment) addOverlappedFragment(WaypointDetailsFragment.class, false, "WAYPOINT_ALARM");
            }
            initWptFragment(wptId, mode, trailID);
            mWptId = wptId;
        } catch (NullPointerException e) {
            // Intentionally ignoring the exception.
        }
    }

    private void initWptFragment(int wptId, WPPopupMode mode, int trailID) {
        // Fills the fragment for the waypoint and mode: POPUP uses the popup look, and
        // details-from-popup switches the bars to WP_DETAILS_FROM_POPUP. The guidance bar is
        // paused while it is shown.
        try {
            mWPPopupMode = mode;
            mWptFragment.hideScrollbar();
            mWptFragment.setWaypoint(wptId, trailID, -1, -1);
            mWptFragment.update(mode != WPPopupMode.POPUP ? WaypointDetailsFragment.ScreenLooking.SELECTED_WAYPOINT :
                    WaypointDetailsFragment.ScreenLooking.WAYPOINT_POPUP, (WPPopupMode.POPUP == mode || WPPopupMode.DETAILS_FROM_POPUP == mode));
            mWptFragment.enableSaveToLog(!mIsSavedToLog);

            ControlBarMode controlBarMode = ControlBarMode.NAVIGATION;
            if (WPPopupMode.DETAILS_FROM_POPUP == mode) {
                controlBarMode = ControlBarMode.WP_DETAILS_FROM_POPUP;
            }
            updateControlBars(controlBarMode);

            if (mGuidanceBarController != null) {
                mGuidanceBarController.pause();
            }

            final SafetyAlertsManager alertMgr = EngineManager.getEngineManager().getEngine().getSafetyAlertsManager();
            mWptFragment.addFragmentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap closes the popup unless the action menu is open, and the waypoint's
                    // alert is skipped only when no auto-close timer is running.
                    if (mCurrentState != 8) {
                        if (mVNPopupAutoClosingThread == null) {
                            alertMgr.skipWaypoint(mWptId);
                        }
                        closeWptFragment(true);
                    }
                    else {
                        conditionallyHideActionMenu();
                    }
                }
            });

            mWptFragment.addToLogButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a copy into the trip the alert is skipped and save-to-log is disabled;
                    // portrait shows the notice inside the fragment and landscape in the dialog
                    // bar.
                    if (copyWPToCurentTrip(mWptId)) {
                        Runnable doOnDialogOkPress = new Runnable() {
                            @Override
                            public void run() {
                                closeWptFragment(mWptId, true);
                            }
                        };
                        alertMgr.skipWaypoint(mWptId);
                        mWptFragment.enableSaveToLog(false);
                        if (!isOrientationLandscape()) {
                            mWptFragment.showNotification(doOnDialogOkPress);
                        } else {
                            getBarManager().showOkDialog(R.string.ID_WAYPOINT_SAVED_TO_LOG, 8);
                        }
                    }
                }
            });
            mWptFragment.addMoreInforListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // More info reopens the same waypoint in details-from-popup mode.
                    initWptFragment(wptId, WPPopupMode.DETAILS_FROM_POPUP, -1);
                }
            });
        } catch (Exception e) {
            // Intentionally ignoring the exception.
        }
    }

    private boolean copyWPToCurentTrip(int wptId) {
        // Makes sure a trip is active before copying; success marks the waypoint as saved to the
        // log.
        checkTripActivite();
        if (TripDataProvider.CopyWaypointAndAttachToActiveTrack(TripDataProvider.GetActiveTripId(), wptId)) {
            mSaveWptToActiveTrack = false;
            mIsSavedToLog = true;
            return true;
        }
        return false;
    }

    private void updateWptFragment() {
        try {
            // Called every second; any exception from a fragment that is not in a usable state is
            // ignored.
            if (mWptFragment != null && mWptFragment.isAdded()) {
                mWptFragment.updateDistance();
            }
        } catch (Exception e) {
            // Intentionally ignoring the exception.
        }
    }

    public void closeWptFragment(boolean userAction) {
        try {
            // Passing -1 closes whatever popup is open; IllegalStateException from the fragment
            // transaction is ignored.
            closeWptFragment(-1, userAction);
        } catch (IllegalStateException e) {
            // Intentionally ignoring the exception.
        }
    }

    void closeWptFragment(int wpID, boolean userAction) {
        // The fragment's static status can block closing; RELEASE_ON_TIMER moves it to
        // CLOSE_ON_TIMER and releases a details fragment on the right instead. Otherwise the popup
        // closes when either id is negative or the ids match.
        if (WaypointDetailsFragment.m_nCanCloseStatus != WaypointDetailsFragment.can_close_status.CAN_NOT_CLOSE) {
            if (WaypointDetailsFragment.m_nCanCloseStatus == WaypointDetailsFragment.can_close_status.RELEASE_ON_TIMER) {
                WaypointDetailsFragment.m_nCanCloseStatus = WaypointDetailsFragment.can_close_status.CLOSE_ON_TIMER;
                Fragment frag = getRightFragment();
                if (frag instanceof WaypointDetailsFragment) {
                    ((WaypointDetailsFragment) frag).releaseOnTimer();
                }
            } else if ((wpID < 0 || mWptId < 0 || wpID == mWptId) && mWptFragment != null) {
                try {
                    getFragmentManager().beginTransaction().remove(mWptFragment).commit();
                    hideOverlappedView(true);
                    mWptFragment = null;
                    mWptId = -1;
                    mWPPopupMode = WPPopupMode.NONE;
                    updateControlBars(mbIsRouteStarted ? ControlBarMode.VN_NAVIGATION : ControlBarMode.NAVIGATION);

                    // The next alarm message is shown only for a user close with no auto-close
                    // timer pending.
                    if (userAction && mVNPopupAutoClosingThread == null) {
                        mAlarms.showNextMessage();
                    }
                    mCurrentState = 0;
                } catch (IllegalStateException e) {
                    // Ignoring it
                }
                // With map options open, their bottom bar is rebuilt because the popup bars
                // replaced it.
                if (doWeHaveMapOptionsSaveFragment()) {
                    Fragment frag = getRightFragment();
                    if (frag instanceof MapOptionsFragment) {
                        ((MapOptionsFragment) frag).createBottomBar(this);
                    }
                }
            }
        }
    }

    private int addWaypoint(GeographicCoord coord) {
        // A given coordinate replaces the stored position and track-point values; the waypoint is
        // built from the edit data and the stored name is cleared.
        if (coord != null) {
            mEditObjectData.setPosition(coord);
            setTrkParsToEditObjectData(coord);
        }
        Waypoint waypoint = new Waypoint();
        mEditObjectData.get(waypoint);
        mEditObjectData.setName(null);

        if (mSaveWptToActiveTrack) {
            checkTripActivite();

            // A recorded audio file is finalised and attached as Sound media to the trip folder.
            if (mIsAudioWaypoint && mAudioRecorder.isRecordedFile()) {
                mAudioRecorder.finalizeRecord();
                mEditObjectData.addMediaToWaypoint(mAudioRecorder.getFileName(), mCurTrip.GetPath(), waypoint, mAudioRecorder.getFileExt(), "Sound", true);
            }

            mEditObjectData.addMedia(mCurTrip.GetPath(), waypoint);
            WaypointDataProvider.SetActiveTrackPtId(waypoint);

            // Without a coordinate, the track-point values captured earlier in the edit data are
            // copied onto the waypoint.
            if (coord == null) {
                waypoint.SetTrkPtLat(mEditObjectData.getTrkPtLat());
                waypoint.SetTrkPtLon(mEditObjectData.getTrkPtLon());
                waypoint.SetTrkPtDist(mEditObjectData.getTrkPtDist());
            }
            mWptDataProvider.AddObject(waypoint);
            mSaveWptToActiveTrack = false;
        } else {
            // Outside the active track the waypoint goes into the separate waypoint trip, with its
            // media stored under that trip's folder.
            WPTrailTripManager wpTrailTripManager = new WPTrailTripManager();
            int wpTripID = wpTrailTripManager.getWPTripID(false);
            Trip wpTrip = new Trip();
            TripDataProvider.GetObjectById(wpTripID, wpTrip);
            mEditObjectData.addMedia(wpTrip.GetPath(), waypoint);
            mWptDataProvider.AddToTrip(waypoint, wpTripID);
        }
        // The edit data is replaced after each save, so the next waypoint starts empty.
        refreshEditObject();
        return waypoint.GetID();
    }

    private void showSocialNetworkWaypoint(int ID) {
        // Closes any popup first, then shows the waypoint in a SOCIAL_WAYPOINT fragment; -1 means
        // there is nothing to show.
        if (-1 != ID) {
            try {
                closeWptFragment(false);
                WaypointDetailsFragment frag = (WaypointDetailsFragment) addOverlappedFragment(WaypointDetailsFragment.class, false, "SOCIAL_WAYPOINT");
                initSocialNetworkWaypoint(ID, frag);
                mSocialWptId = ID;
            } catch (Exception e) {
            }
        }
    }

    private void initSocialNetworkWaypoint(int ID, WaypointDetailsFragment frag) {
        try {
            frag.hideScrollbar();
            frag.setWaypoint(ID, -1, -1, -1);
            frag.update(WaypointDetailsFragment.ScreenLooking.SOCIAL_NETWORK_WAYPOINT, true);
            frag.addFragmentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSocialNetworkWaypointDetails();
                }
            });
        } catch (Exception e) {
            // Intentionally ignoring the execption.
        }
    }

    private boolean doWeHaveSocialNetworkWaypointDetails() {
        // True when a waypoint details fragment is overlapped and it is not the popup fragment.
        boolean retValue = false;
        try {
            WaypointDetailsFragment frag = (WaypointDetailsFragment) getOverlappedFragment();
            if (frag != null && frag != mWptFragment) {
                return true;
            }
        } catch (Exception e) {
            // Intentionally ignoring the execption.
        }
        return retValue;
    }

    public void closeSocialNetworkWaypointDetails() {
        try {
            WaypointDetailsFragment frag = (WaypointDetailsFragment) getOverlappedFragment();
            // Only the fragment tagged SOCIAL_WAYPOINT is removed; the bars return to NAVIGATION
            // in every case.
            if (frag != null && frag != mWptFragment && frag.getTag().equals("SOCIAL_WAYPOINT")) {
                getFragmentManager().beginTransaction().remove(frag).commit();
                hideOverlappedView(true);
            }
        } catch (Exception e) {
            // Intentionally ignoring the exception.
        }
        updateControlBars(ControlBarMode.NAVIGATION);
    }

    /**
     * @param isAddedToTwitter true - if it is added to twitter otherwise will not.
     */
    public boolean addSocialNetworkWaypoint(double latitude, double longitude, float elevation, long distance, int mnemonic, String name, String description, String destName, boolean isAddedToTwitter) {
        // Returns false when there is no edit record or the same post already exists for that
        // distance and destination. The active-track flag is forced for the save and restored
        // afterwards.
        if (mEditObjectData == null) {
            return false;
        }
        if (WPTrailTripManager.haveSameTwitterWaypoint(distance, destName)) {
            refreshEditObject();
            return false;
        }
        boolean saveWptToActiveTrackOld = mSaveWptToActiveTrack;
        mSaveWptToActiveTrack = true;
        mEditObjectData.setType(1);
        mEditObjectData.setName(name);
        mEditObjectData.setElevation(elevation);
        mEditObjectData.setDescription(description);
        mEditObjectData.setJeepwaveDistance(distance);
        mEditObjectData.setJeepWaveDestName(destName);
        // The sync flag is the opposite of isAddedToTwitter, and the sent status records whether
        // the post already went out.
        mEditObjectData.setSyncWithTwitter(!isAddedToTwitter);
        if (isAddedToTwitter) {
            mEditObjectData.setSentStatus(EditObjectData.STATUS_YES_TAG);
        } else {
            mEditObjectData.setSentStatus(EditObjectData.STATUS_NO_TAG);
        }
        mEditObjectData.setmIconMnemonic(mnemonic);
        GeographicCoord coord = new GeographicCoord(latitude, longitude);
        showSocialNetworkWaypoint(addWaypoint(coord));
        mSaveWptToActiveTrack = saveWptToActiveTrackOld;
        updateControlBars(ControlBarMode.SOCIAL);
        return true;
    }

    private void updateControlBars(ControlBarMode mode) {

        // Closing the pusher
        showHideMapOptionsPusher(View.GONE);

        mBarMode = mode;
        switch (mode) {
            case VN_NAVIGATION: {
                // Full guidance controls appear only without map options and without a waypoint
                // popup; otherwise the guidance bar is hidden.
                m_nTopMargin = getApplicationContext().getResources().getInteger(R.integer.navigation_top_margin_percent);
                if (!doWeHaveMapOptionsSaveFragment() && -1 == mWptId) {
                    mGuidanceBarController.showAll();
                    mGuidanceBarController.setOnTurnIconClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ORVTrackMeActivity.this, TurnListActivity.class);
                            startActivity(intent);
                        }
                    });
                    mGuidanceBarController.setOnCancelRouteClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCancelRouteMessageBox();
                        }
                    });
                    mGuidanceBarController.setOnCancelRouteLongClick(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            GuidanceAndAlarmNotifier.sendContinueRoute(ORVTrackMeActivity.this);
                            return true;
                        }
                    });
                } else {
                    mGuidanceBarController.hide();
                }
                createMainTopBar();
                createNavigationBottomBar();
                conditionallyHideActionMenu();
                if (!doWeHaveMapOptionsSaveFragment() && -1 == mWptId) {
                    mGuidanceBarController.setTopBar(getBarManager().getTopBar());
                    mGuidanceBarController.resume();
                }
                getCurrentLocation(false);
                updateBottomBarTimeLength();
                updateControls();
                setMarginsForDualViewWithFragment();
                showHideMapOptionsPusher(View.VISIBLE);
                break;
            }
            case NAVIGATION:
                createMainTopBar();
                getRootView().requestLayout();
                if (mGuidanceBarController != null) {
                    // Without the waypoint popup fragment only the guidance dropdown is shown;
                    // with it the guidance bar is hidden.
                    if (getFragmentManager().findFragmentByTag("WAYPOINT_ALARM") == null) {
                        mGuidanceBarController.showGuidanceDropdownOnly();
                    } else {
                        mGuidanceBarController.hide();
                    }
                }
                createNavigationBottomBar();
                getCurrentLocation(false);
                updateBottomBarTimeLength();
                updateControls();
                break;
            case SOCIAL: {
                if (mGuidanceBarController != null) {
                    mGuidanceBarController.hide();
                }
                getBarManager().createStandardTopBar(false);
                getBarManager().getTopBar().setTitle(getString(R.string.ID_VIEW_WAYPOINT_SOCIAL_NETWORK_TITLE));
                updateControls();
                break;
            }
            case WP_DETAILS_FROM_POPUP: {
                if (mBarController != null) {
                    mBarController.hideBar();
                }
                mGuidanceBarController.hide();
                // The details mode hides the track-me and guidance bars and shows an info top bar
                // with a back label.
                getBarManager().createStandardTopBar(true);
                getBarManager().getTopBar().setTitle(getString(R.string.ID_INFO));
                getBarManager().getTopBar().setBackText(getString(R.string.ID_COMMON_MAP_TEXT));
                createWPDetailsPopupBottomBar();
                break;
            }
            default:
                break;
        }
    }

	private void createWPDetailsPopupBottomBar()
	{
		getBarManager().createBottomBar(R.layout.trail_view_bottom_bar);
		
		ControlBar bottomBar = getBarManager().getBottomBar();
		
		UIUtils.hideView(bottomBar,R.id.btnEditTrail);
		
		UIUtils.hideView(bottomBar,R.id.btnFollowTrailButton);
		
		UIUtils.showView(bottomBar,R.id.btnSavePopup);
		
		View btnSave = bottomBar.findViewById(R.id.btnSavePopup);
		
		if (btnSave != null)
		{
			btnSave.setEnabled(!mIsSavedToLog);

			btnSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if (copyWPToCurentTrip(mWptId))
					{
						closeWptFragment(true);
						
						getBarManager().showOkDialog(R.string.ID_WAYPOINT_SAVED_TO_LOG, 8);
					}
					
				}
			});
		}
		
		// POI popups get no trail-attributes button; for others it is wired to the popup fragment
		// with code 33.
		if (mWptFragment != null && mWptFragment.isPOI())
		{
			UIUtils.hideView(bottomBar,R.id.btnTrailAttributes);
		}
		else
		{
			View view = bottomBar.findViewById(R.id.btnTrailAttributes);
			view.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, 33, mWptFragment));
		}
		
	}

	private void interruptObjectsListThread()
	{
		interruptObjectsListThread(true);
	}
	private void interruptObjectsListThread(boolean isUserDataToBeCleared)
	{
		try
{
			
			
			if (mMapObjectsListThread != null)
			{
				
				// remove spinner from list
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try
{
							showProgressSpinner(false);
							mOverlayViewController.getListAdapter().setLoadingSign(false);
						}
						catch(Exception e)
						{
						}
						
					}
				});
				
				
				mMapObjectsListThread.interrupt();
				
				// The cancel item in the list passes false to keep the trails already drawn for
				// the list.
				if (isUserDataToBeCleared)
				{
					
					getMapController().clearPersistentUserData();
				}
				mMapObjectsListThread = null;
				
			}
		}
		catch(Exception e)
		{}
		
		if(mRouteHighlight != null)
		{
			runDelayedHighlight();
		}
		
		
	}

	private void runDelayedHighlight() {
		// The timer fires after 1500 ms and then every 2000 ms, posting each tick to the UI
		// thread; after the second tick it cancels itself. Calling this while it runs resets the
		// counter, so two more ticks follow.
		if(mTimer==null)
		{
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The work is posted from the Timer thread to the UI thread, and the update is
					// skipped until the engine reports ready.
					runOnUiThread(new Runnable() {
					@Override
					public void run() {
					// The highlight update is skipped until the engine reports ready, but the tick
					// still counts.
					if(isEngineReady())
					{
						if(mRouteHighlight!=null)
						{
							mRouteHighlight.update();// show highlight
						}
					}
			
					m_nHighliteUpdateCounter ++;
					if(m_nHighliteUpdateCounter>1)
					{
						try
						{
							mTimer.cancel();
							mTimer.purge();
							m_nHighliteUpdateCounter = 0;
							mTimer = null;
						}catch (Exception e) {}
					}
					}
					});
				}//end run of TimerTask
		}, 1500, 2000);//end TimerTask
		
	}
	else
	{
		m_nHighliteUpdateCounter = 0;
	}
		

	}

	private boolean isMapObjectsThreadInterrupted()
	{
		boolean retValue = true;
		
		try
{
			retValue = mMapObjectsListThread.isInterrupted();
		}
		catch(Exception e)
		{}
		
		return retValue;
	}

	@Override
	protected void onWaypointSelectedFromMap(final Waypoint wpt)
	{
		// Waypoints with the special media mnemonic show their media instead of a bubble, and only
		// when they have at least one media item.
		if (wpt == null)
		{
			return;
		}
		
		if (wpt.GetMnemonic() == SyncServiceHelper.INSTAGRAM_MNEMONIC)
		{
			if (wpt.GetMediaCount() > 0)
			{
				UIUtils.showInstagramWaypoint(this, wpt);
			}
			return;
		}
		
		try
		{  
			// Any running list worker and the old bubble are removed before the new bubble is
			// built.
			interruptObjectsListThread();
			
			if(mOverlayViewController!=null )
			{
				mOverlayViewController.remove();
			}
			
			mBubbleItem = getTTWListItemForBubble(wpt, new GeographicCoord(wpt.GetLat(), wpt.GetLon()));
			 
			mOverlayViewController = new OverlayViewController(isWaypointShortInfo(mBubbleItem) ? 
					R.layout.view_overlay_map_item_waypoint_short_info : R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
			mOverlayViewController.put(mBubbleItem);
			mOverlayViewController.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{ 
					startWaypointInspection(wpt.GetID());
				} 
			});
		}
		catch(Exception e){}
	}

	public void trackBubblePressHandler(Track trk, Trip trip)
	{
		boolean isUserTrack = false;
		
		if(trk == null && trip == null)
		{
			SearchResult sr = mOverlayViewController.getSearchResult();
			final Intent intent = ORVMapPreviewActivity.getTrailWebSearchIntent(getApplication().getApplicationContext(), getMainApp().getReferenceCountableDrop().store(sr), "");
			intent.putExtra("WebSearch.backText",
					getString(R.string.ID_COMMON_MAP_TEXT));
			FlowHandler.startActivityOnClick(this, intent );
			return;
		}
		else if(trip != null )
		{		
			isUserTrack = trip.GetPublicId() == 0 ? false : true; 
			startTripInspection(trip.GetID(),!isUserTrack, trip.GetName());
		}else{
			isUserTrack = trk.GetPublicId() == 0 ? false : true; 
			startTrackInspection(trk.GetID(),!isUserTrack);
		}
	}

	private Trip getUserTripByTrack(Track trk){
		// Returns the track's trip only when it is not a trail trip; otherwise, or on any
		// exception, it returns null.
		Trip retValue = null;
		if(trk != null){
		try{
			Trip trip = new Trip();
			TripDataProvider.GetObjectById(trk.GetTripId(), trip);
			if(!WPTrailTripManager.isTripTrail(trip)){
				retValue = trip;
			}
			
		}catch (Exception e) {
		}}		
		return retValue;
	}

	@Override
	protected void onTrackSelectedFromMap(final Track trk, final List<String> onlineTripIDs, final List<String> preloadedTripsUUIDs)
	{
		
		interruptObjectsListThread();
				
		final Trip trip = getUserTripByTrack(trk);
		
		if(mOverlayViewController!=null )
		{
			mOverlayViewController.remove();
		}
		
		showProgressSpinner(true); 
		mMapObjectsListThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				TTWListItem bubbleItem = null;
				ArrayList<SearchResult> searchResults = null;
				SearchSession ss = null;
				try
				{
					MapController mc = getMapFragment().getMapController();
					if(trk != null)
					{
						if(trip == null)
						{
							bubbleItem = getTTWListItemForBubble(trk,mc.getMapPositionByClick());
						}else
						{
							bubbleItem = getTTWListItemForBubble(trip,mc.getMapPositionByClick(), new TrackDataProvider());
						}
					}
					else
					{
						ArrayList<TTWListItem> data = new ArrayList<TTWListItem>();
						searchResults = new ArrayList<SearchResult>(); 
						SearchFactory sf = EngineManager.getEngineManager().getEngine().getSearchFactory();
						
						ss = sf.createSearchSessionAddress(new GeographicCoord(0d,0d));
						
						if(onlineTripIDs!=null && onlineTripIDs.size()>0)
						{
							// Only the first online id is searched, and preloaded ids are used
							// only when there are no online ids.
							getSearchResultsTrailsItems(ss,onlineTripIDs.get(0),false,data,searchResults);
						}
						else if(preloadedTripsUUIDs!=null && preloadedTripsUUIDs.size()>0)
						{
							getSearchResultsTrailsItems(ss,preloadedTripsUUIDs.get(0),true,data,searchResults);
						}

						if(ss!=null)
						{
							ss.release();
						}
						
						if(data.size()>0)
						{
							bubbleItem = data.get(0);
							bubbleItem.setPosition(mc.getMapPositionByClick());
						}
					}

					// When no item could be built, the worker clears the spinner through
					// interruptObjectsListThread on the UI thread.
					if(bubbleItem == null)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{	
								interruptObjectsListThread();
							}
						});
					}
					else
					{
						final TTWListItem finalBItem = bubbleItem;
						final ArrayList<SearchResult> finalSearchResults = searchResults;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{

								
								GeographicRect itemBoundingBox = new GeographicRect();

								mBubbleItem = finalBItem;
								
								mOverlayViewController = new OverlayViewController(R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
								if(trk != null)
								{
									mOverlayViewController.put(finalBItem);
									mBubbleIsUGDSTrack = true;
								}
								else
								{
									// Search bubbles use the first search result and keep the
									// result list for saved state.
									SearchResult result = finalSearchResults.get(0);
									
									mOverlayViewController.put(finalBItem,result);
									mBubbleIsUGDSTrack = false;
									mBubbleSearchResults = new ReferenceParcelable(finalSearchResults);
								}
								
								getMapController().getCamera().setUseVehicleHeadingInFollowMode(false);
								
								mOverlayViewController.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										trackBubblePressHandler(trk, trip); 
									}
								});

								showProgressSpinner(false);
							}
						});
					
					}
				}
				catch (Exception e)
				{
					if ( ss != null)
					{
						ss.release();
					}
				}
			}
		});
		
		mMapObjectsListThread.start();
		
	}

	private TTWListItem getTTWListItemForBubble(Trip trip, GeographicCoord pos, TrackDataProvider provider) {
		// Private trips, those with public id 0, report completed as -1; any exception gives null.
		TTWListItem retValue = null;
		try
		{
			WPTrailTripManager.TripParameter par = WPTrailTripManager.getTripDetails(trip,provider);
			String[] dirtyMilesStrings = UIUtils.getDirtyMilesStrings((float) par.length, getApplicationContext());
			int completed;
			if (trip.GetPublicId() == 0)
			{
				completed = -1;
			}
			else
			{
				completed = par.completed;
			}

			retValue = new TTWListItem(0,TTWListItem.ItemType.TRIP_TYPE,trip.GetName(),"", par.difficulty
					,dirtyMilesStrings[0],dirtyMilesStrings[1]
					,"","",completed, 0, null ,pos,null, 0.0,"",255, 0,0,trip.GetID(),false,0,0, trip.GetPublicId() == 0);
		}
		catch(Exception e)
		{}
		
		return retValue;
	}

	private TTWListItem getTTWListItemForBubble(Track trk, GeographicCoord pos) 
	{
		TTWListItem retValue = null;
		try
		{
			String[] dirtyMilesStrings = UIUtils.getDirtyMilesStrings((float) WPTrailTripManager.getTrailLength(trk), getApplicationContext());
			
			int difficulty = -1; 
			
			String strDifficulty = trk.GetDifficulty();
			
			if(!strDifficulty.isEmpty())
			{
				difficulty = Integer.parseInt(strDifficulty);
			}
			
			Trip trip = new Trip();
			TripDataProvider.GetObjectById(trk.GetTripId(), trip);
			
			int completed;
			if (trk.GetPublicId() == 0)
			{
				completed = -1;
			}
			else
			{
				completed = WPTrailTripManager.getTripCompleted(trip);
			}
			
			String trackType = trk.FindValue("Type2");
			
			retValue = new TTWListItem(0
									,TTWListItem.ItemType.TRAIL_TYPE
									,trk.GetName()
									,""
									, difficulty
									,dirtyMilesStrings[0]
									,dirtyMilesStrings[1]				
									,"",""
									,completed
									,UIUtils.getRaitingFromString(trk.GetRating().trim())
									,null
									,pos,null,0.0,""
									,(trackType != null && trackType.equals("VerifiedTrail") ? WaypointDataProvider.GetMnemIdByName("TRAIL_ICON", false) : WaypointDataProvider.GetMnemIdByName("TRACK_ICON", false))
									,0,0, trk.GetID(), false,0,0, trk.GetPublicId() == 0);
		}
		catch(Exception e)
		{
			
		}
		return retValue;
	}

	private TTWListItem getTTWListItemForBubble(Waypoint wpt, GeographicCoord pos) 
	{
		TTWListItem retValue = null;
		
		int difficulty = -1;
		try
		{
			difficulty = Integer.parseInt(wpt.GetDifficulty());
		}
		catch(Exception e)
		{}
		
		int rating = 0;
		try
		{
			rating = Integer.parseInt(wpt.GetRating());
		}
		catch(Exception e)
		{}
		
		try
		{
			TTWListItem.ItemType itemType;
			if (Waypoint.SubType.ADDRESS == wpt.getSubtype())
			{
				itemType = TTWListItem.ItemType.ADDRESS_TYPE;
			}
			else
			{
				itemType = wpt.IsPOI() ? TTWListItem.ItemType.POI_TYPE : TTWListItem.ItemType.WAYPOINT_TYPE;
			}
			
			retValue = new TTWListItem(
					0,
					itemType,
					wpt.GetName(),				
					"",
					difficulty,
					"",
					"",				
					"","",-1,
					rating,
					null,
					pos,
					null,
					0.0,
					"",
					wpt.GetMnemonic(),
					0,
					0,
					wpt.GetID(),
					false,
					0,
					0,
					false);
		}
		catch(Exception e)
		{
			
		}
		return retValue;
	}

	/**
	 * Returns 'true' if short waypoint information is to be displayed (e.g. without difficulty icon,
	 * without elevation ruler)
	 */
	private boolean isWaypointShortInfo(TTWListItem waypoint) {
		// A waypoint with difficulty -1 and rating 0 uses the short layout; any set difficulty or
		// rating uses the full one.
		return waypoint.getDifficulty() <= -1 && waypoint.GetRating() <= 0;
	}

	@Override
	protected void onNonObjectMapTap()
	{
		try
		{
			interruptObjectsListThread();
			
			mOverlayViewController.remove();
			
			int nTrackId = OdUtils.getCurrentDestinationTrackId();
			if (nTrackId >= 0)
			{
				UIUtils.showWPS_AlongTrack(nTrackId, getMapController());
			}
		}
		catch(Exception e)
		{}
		
	}

	private  void startWaypointInspection(int ID)
	{
		showProgressSpinner(true); 
		
		final Intent intent = new Intent(getApplicationContext(), ORVMapPreviewActivity.class);
		intent.putExtra("TYPE", 1);
		intent.putExtra("BACK_BUTTON_TEXT",
				getString(R.string.ID_COMMON_MAP_TEXT));
		intent.putExtra("WaypointInfo.WaypointID", ID);
		intent.putExtra("SwitchState", JournalActivity.SwitchState.LOG_STATE);
		intent.putExtra("EDITABLE", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only waypoint inspection waits for a result (request code REQUEST_CODE_BUBBLE_WAYPOINT). Track and trip
		// previews use startActivity.
		startActivityForResult(intent, OdUtils.REQUEST_CODE_BUBBLE_WAYPOINT);
	}

	private  void startTrackInspection(int ID, boolean isJournalTrackLook)
	{
		showProgressSpinner(true);
		
		final Intent intent = new Intent(getApplicationContext(), ORVMapPreviewActivity.class);
		intent.putExtra("TYPE", 2);
		intent.putExtra("WebSearch.backText",
				getString(R.string.ID_COMMON_MAP_TEXT));
		intent.putExtra("TRACK_ID", ID);
		intent.putExtra("SwitchState",isJournalTrackLook ? JournalActivity.SwitchState.LOG_STATE : JournalActivity.SwitchState.WISH_LIST_STATE);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private  void startTripInspection(int ID, boolean isJournalTrackLook, String name)
	{
		showProgressSpinner(true);
		
		final Intent intent = new Intent(getApplicationContext(), ORVMapPreviewActivity.class);
		intent.putExtra("TYPE", 50);
		intent.putExtra("BACK_BUTTON_TEXT",
				getString(R.string.ID_COMMON_MAP_TEXT));
		intent.putExtra("TRIP_ID", ID);
		intent.putExtra("SwitchState",isJournalTrackLook ? JournalActivity.SwitchState.LOG_STATE : JournalActivity.SwitchState.WISH_LIST_STATE);
		intent.putExtra("TRIP_NAME", name);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}

	private boolean getSearchResultsTrailsItems(SearchSession ss, String ID, boolean isPreloadedTrails, ArrayList<TTWListItem> data, ArrayList<SearchResult> searchResults)
	{
		boolean retValue = false;
		SearchHandle sh = null;
		SearchResultList srl = null;
		try
		{
			ArrayList<String> IDPar = new ArrayList<String>();
			IDPar.add(ID);
			
			if(isPreloadedTrails)
			{
				sh = EngineManager.getEngineManager().getEngine().getSearchFactory().createPreloadedTripByUuidSearch(ss, IDPar);
			}
			else
			{
				sh = EngineManager.getEngineManager().getEngine().getSearchFactory().createTripByIdSearch(ss, IDPar);
			}
			
			srl = sh.executeSynchronously();
			SearchResult result = srl.getResultItem(0);
			
			synchronized (data)
			{
				searchResults.add(result);
				data.add(TTWListItemHelper.getWSearchItem(result, getApplication().getApplicationContext(), 0));
			}
			retValue = true;
			
			if(srl != null)	
			{
				srl.release();
			}
			
			if(sh != null)	
			{
				sh.release();
			}
		}
		catch(Exception e)
		{	
			if(srl != null)	
			{
				srl.release();
			}
			
			if(sh != null)	
			{
				sh.release();
			}
		}		
		
		return retValue;
	}

	private boolean doWeHaveList()
	{
		boolean retValue = false;
		final ArrayList<Boolean> res = new ArrayList<Boolean>();
		res.add(false);
		
		final Semaphore sem = new Semaphore(0);
		try
		{ 
			 runOnUiThread(new Runnable()
			 {
					@Override
					public void run()
					{
						try
						{
							res.set(0, mOverlayViewController != null && mOverlayViewController.getListAdapter() != null);
							sem.release();
						}
						catch(Exception e)
						{
							sem.release();
						}
					}}); 
			 
			sem.acquire();
			retValue = res.get(0);
		}
		catch(Exception e)
		{}
		
		return retValue;
	}

    private void processTrailsSearch(SearchSession ss, List<String> IDs, GeographicCoord coord, final ArrayList<TTWListItem> data, final ArrayList<SearchResult> searchResults)
    {
        try
        {
            final int searchResultStart = data.size();
            final int count = IDs.size();
            boolean doWeHaveList = doWeHaveList();

            if (doWeHaveList) {
                mOverlayViewController.getListAdapter().initSearchResults(searchResults, searchResultStart);
                mBubbleSearchResultsStart = searchResultStart;
                mBubbleSearchResults = new ReferenceParcelable(searchResults);
            }
            for (int i = 0; i < count; ++i) {
                // The worker stops at the next id once it has been interrupted or cleared.
                if( isMapObjectsThreadInterrupted() )
                    return;
                mBubbleCurrentOnlineTrailID = IDs.get(i);
                if (getSearchResultsTrailsItems(ss, mBubbleCurrentOnlineTrailID, false, data, searchResults)) {
                    if (doWeHaveList == false && 4 == data.size()) {
                        addMapObjectsList(coord, data, searchResults, searchResultStart, true, false);
                        doWeHaveList = true;
                    } else if (doWeHaveList == true) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    synchronized (data) {
                                        if( !isMapObjectsThreadInterrupted() &&
                                                null != searchResults && searchResults.size() > 0) {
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

    public void onMapObjectsListItemClick(AdapterView<?> inParent, View inView, int inPosition, long inID) {
        // Search results open the web preview; other rows open waypoint, trip or track inspection,
        // and the waypoint row index is kept so the result can update that list entry.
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

    private void addMapObjectsList(final GeographicCoord coord, final ArrayList<TTWListItem> data, final ArrayList<SearchResult> searchResults, final int searchResultsStart, final boolean loadingDataSign, final boolean isInterruptThread) {
        // Replaces the bubble with a list bubble on the UI thread and keeps the data for saved
        // state; the cancel row stops the worker without clearing drawn trails.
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
        mBubbleCurrentOnlineTrailID = "";
    }

    private void filterIDsList(List<String> origin, List<String> dataToBeRemoved) {
        // Removes from origin each entry of the second list; either list being null leaves origin
        // unchanged.
        if (null != origin && null != dataToBeRemoved) {
            for (int i = 0; i < dataToBeRemoved.size(); i++) {
                origin.remove(dataToBeRemoved.get(i));
            }
        }
    }

    /**
     * A worker builds list items for tapped waypoints and tracks, drops online and preloaded ids
     * that are already local, shows the list early when four or more items exist, then appends
     * online and preloaded search results. Callers may pass partial data to resume a saved list.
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
                    ArrayList<TTWListItem> data = dataPar == null ? new ArrayList<TTWListItem>() : dataPar;
                    ArrayList<SearchResult> searchResults = searchResultsPar == null ? new ArrayList<SearchResult>() : searchResultsPar;
                    // These collect the public ids and UUIDs of local trips so the same trails are
                    // not fetched again online.
                    ArrayList<String> localDataPublicIds = onlineTripIDs == null ? null : new ArrayList<String>();
                    ArrayList<String> localDataUUIDs = preloadedTripsUUIDs == null ? null : new ArrayList<String>();

                    if (null != waypoint_ids) {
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
                    final int searchResultStart = data.size();
                    filterIDsList(onlineTripIDs, localDataPublicIds);
                    filterIDsList(preloadedTripsUUIDs, localDataUUIDs);

                    final boolean doWeHaveOnlineTrails = ((null != onlineTripIDs && onlineTripIDs.size() > 0) || (null != preloadedTripsUUIDs && preloadedTripsUUIDs.size() > 0));
                    // Four or more local items show the list at once, with the loading sign on
                    // while online trails remain.
                    if (data.size() >= 4) {
                        addMapObjectsList(coord, data, null, -1, doWeHaveOnlineTrails, false);
                    }

                    SearchFactory sf = EngineManager.getEngineManager().getEngine().getSearchFactory();
                    ss = sf.createSearchSessionAddress(new GeographicCoord(0.0, 0.0));

                    if (null != onlineTripIDs && onlineTripIDs.size() > 0) {
                        processTrailsSearch(ss, onlineTripIDs, coord == null ? getMapFragment().getMapController().getMapPositionByClick() : coord, data, searchResults);
                    }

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
                        // If no list appeared during the searches, it is created now with
                        // everything found and the worker reference is cleared.
                        if (!doWeHaveList()) {
                            addMapObjectsList(mc.getMapPositionByClick(), data, searchResults, searchResultStart, false, true);
                        }
                    }
                } catch (Exception e) {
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
        // Disabling affects items 1 to 3 and records the flag for saved state; without an open
        // menu the exception is ignored.
        try
        {
            final ActionMenuFragment menu = (ActionMenuFragment) this.getFragmentManager().findFragmentByTag("ORVTrackMeActivity");
            final boolean enable = isDisabled ? false : true;
            mIsMenuItemsDisabledForAudioRecording = isDisabled;

            menu.setItemEnabled(1, enable, false, false);
            menu.setItemEnabled(2, enable, false, false);
            menu.setItemEnabled(3, enable, true, false);
        }
        catch (Exception ex)
        {
        }
    }

    private void setTrkParsToEditObjectData(GeographicCoord coord) {
        // Builds a temporary waypoint at the coordinate so the data provider can fill in the
        // active-track point values, which are copied into the edit data.
        Waypoint waypoint = new Waypoint();
        waypoint.SetLat(coord.getLatitude());
        waypoint.SetLon(coord.getLongitude());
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
        // Refreshes item 0 with the recorder's label and duration while the menu is visible.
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

    private void startGoProRecord(String goProIP){
        // Starts camera recording when paired and connected. No status releases the client and
        // returns; under one minute of space shows a warning and disconnects; otherwise the
        // overlay shows recording and the remaining time, and the periodic refresh is scheduled.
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
            mGoProUpdate.set();

            if( null != goProClient)
                goProClient.release();
            if( null != goProStatus.value)
                goProStatus.value.release();
        }
    }

    private void updateGoProRecordStatus(){
        // Each refresh re-reads the status and schedules the next one, so it repeats every 10
        // seconds while connected.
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
        // Stops recording if the camera reports it, shows the stopped state and cancels the
        // periodic refresh.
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

    private void addGoProStatusView(){
        // The overlay layout is inflated into the root view only when it is not found there
        // already.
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

    private View getGoProStatusView()
    {
        if( null == mGoProStatusView )
            mGoProStatusView = getRootView().findViewById(R.id.goproStatusRootView);
        return mGoProStatusView;
    }

    private void setGoProStatusViewTimeRemaining(int minutes){
        // Formats minutes as hh:mm with zero padding: 125 minutes gives 02:05, 9 minutes gives
        // 00:09.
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
        // Image level 1 shows recording and 0 not recording.
        if( null != image)
            image.setImageLevel(isRecording ? 1 : 0);
    }

    public void showArrivalToTrailhead(String destName) {

        // A null name uses the default trailhead name; Yes and No are handled in onClick under the
        // trailhead string id.
        String name=destName==null?getString(R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD_DEF_NAME):destName;

        getBarManager().showYesNoDialog(String.format(getString(R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD),name), R.string.ID_ROUTE_VN_ARRIVED_TO_TRAIL_HEAD, 0);
    }

    @Override
    public String getGAMetricTrakableName() {
        return "Track Me Map_2.0";
    }

    /**
     * Checks whether a map inspection bubble is shown at the moment.
     *
     * @return Are we in the inspection state.
     */
    public boolean haveInspection() {
        // True while a bubble of any type other than eNone is shown.
        return mOverlayViewController != null && OverlayViewController.TBubbleType.eNone != mOverlayViewController.getBubbleType();
    }

    /**
     * Polls every 100 ms, up to 100 times or about 10 seconds, for the parent activity to resume,
     * then opens the popup on the UI thread. The parent's reference is cleared afterwards whether
     * or not it opened.
     */
    private static class DeferredWaypointPopupOpening extends Thread {

        private int mThreadWptID = -1;
        private ORVTrackMeActivity mParent = null;
        public static String THREAD_WPT_ID_TAG = "mThreadWptID";

        DeferredWaypointPopupOpening(int wptID, ORVTrackMeActivity parent) {
            mThreadWptID = wptID;
            mParent = parent;
        }

        public int getWptID() {
            return mThreadWptID;
        }

        @Override
        public void run() {
            try {
                for (int currentIter = 0; currentIter < 100; currentIter++) {
                    if (!mParent.isActivityPaused()) {
                        mParent.runOnUiThread(new Runnable() {
                            public void run() {
                                mParent.openWptFragmentFirst(mThreadWptID);
                            }
                        });
                        break;
                    }
                    Thread.sleep(100);
                }

                mParent.mDeferredWaypointPopupOpening = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onViewportInitialized() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (OverlayViewController.TBubbleType.eNone == mBubbleType) {
                        int bubbleValue = mOverlayViewController != null ? mOverlayViewController.getBubbleType().getValue() : OverlayViewController.TBubbleType.eNone
                                .getValue();
                        if (mOverlayViewController != null) {
                            mOverlayViewController.remove(false);
                        }

                        mBubbleType = OverlayViewController.TBubbleType.getEnumValue(bubbleValue);
                    }

                    if (OverlayViewController.TBubbleType.eNone == mBubbleType) {
                        return;
                    }

                    if (OverlayViewController.TBubbleType.eSingle == mBubbleType) {
                        // Non-waypoint single bubbles reload their local trip or track when it was
                        // a local track, or reuse the first saved search result for online trails.
                        if (!doMapInspectionBubbleContainsWaypoint(mBubbleItem.GetType())) {
                            mOverlayViewController = new OverlayViewController(R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);

                            Track nextTrack = null;
                            Trip nextTrip = null;
                            if (mBubbleIsUGDSTrack) {
                                mOverlayViewController.put(mBubbleItem);

                                if (TTWListItem.ItemType.TRIP_TYPE == mBubbleItem.GetType()) {
                                    nextTrip = new Trip();
                                    TripDataProvider.GetObjectById(mBubbleItem.GetID(), nextTrip);
                                } else {
                                    nextTrack = new Track();
                                    TrackDataProvider.GetObjectById(mBubbleItem.GetID(), nextTrack);
                                }
                            } else {
                                ArrayList<SearchResult> searchResultsParcelable = (ArrayList<SearchResult>) mBubbleSearchResults.get();
                                SearchResult trailSearchResult = searchResultsParcelable.get(0);
                                mOverlayViewController.put(mBubbleItem, trailSearchResult);
                            }

                            final Track track = nextTrack;
                            final Trip trip = nextTrip;
                            mOverlayViewController.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trackBubblePressHandler(track, trip);
                                }
                            });

                        } else {
                            mOverlayViewController = new OverlayViewController(isWaypointShortInfo(mBubbleItem)
                                    ? R.layout.view_overlay_map_item_waypoint_short_info
                                    : R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
                            mOverlayViewController.put(mBubbleItem);

                            mOverlayViewController.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startWaypointInspection(mBubbleItem.GetID());
                                }
                            });
                        }
                    } else if (OverlayViewController.TBubbleType.eList == mBubbleType) {
                        final ArrayList<TTWListItem> listOfDataVector = (ArrayList<TTWListItem>) mBubbleListData.get();
                        final ArrayList<SearchResult> searchResults = (ArrayList<SearchResult>) mBubbleSearchResults.get();

                        // Lists without raw ids are rebuilt from saved data; lists with raw ids
                        // restart the worker, continuing from the online trail that was being
                        // fetched when saved.
                        if (mBubbleUGDSTrackRawIds == null) {
                            mOverlayViewController = new OverlayViewController(R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
                            mOverlayViewController.addList(mBubbleCoord,
                                                           listOfDataVector,
                                                           searchResults,
                                                           mBubbleSearchResultsStart,
                                                           new AdapterView.OnItemClickListener() {
                                                               @Override
                                                               public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inID) {
                                                                   onMapObjectsListItemClick(inParent, inView, inPosition, inID);
                                                               }
                                                           });
                        } else {
                            List<String> onlineTracks = (List<String>) mBubbleOnlineTrackRawIds.get();
                            List<String> preloadedTracks = (List<String>) mBubblePreloadedTrackRawIds.get();

                            int[] waypointIds = null;
                            int[] trackIds = null;
                            if (mBubbleCurrentOnlineTrailID != null && !mBubbleCurrentOnlineTrailID.isEmpty()) {
                                onlineTracks = onlineTracks.subList(onlineTracks.indexOf(mBubbleCurrentOnlineTrailID), onlineTracks.size());
                            } else {
                                waypointIds = (int[]) mBubbleUGDSWaypointRawIds.get();
                                trackIds = (int[]) mBubbleUGDSTrackRawIds.get();
                            }

                            onMultiUgdsObjectsTap(waypointIds,
                                                  trackIds,
                                                  onlineTracks,
                                                  preloadedTracks,
                                                  mBubbleCoord,
                                                  listOfDataVector,
                                                  searchResults);
                        }
                    }
                } catch (Exception e) {
                }

                mBubbleType = OverlayViewController.TBubbleType.eNone;
            }
        });

        // A map save still in progress gets its transparent activity opened again if it is not
        // already started.
        if (MapSaveFragment.isMapSaving()) {
            if (!TransparentActivity.isActivityStarted()) {
                MapSaveFragment.openTransparentActivity();
            }
        }
    }

    private boolean doMapInspectionBubbleContainsWaypoint(TTWListItem.ItemType bubbleType) {
        // Waypoint, POI and address bubbles count as waypoint bubbles, which open waypoint
        // inspection.
        return TTWListItem.ItemType.POI_TYPE == bubbleType ||
               TTWListItem.ItemType.WAYPOINT_TYPE == bubbleType ||
               TTWListItem.ItemType.ADDRESS_TYPE == bubbleType;
    }

    @Override
    public void onCloseMapOptionsFragment() {
        // Closing map options brings back the options button, removes the right view, restores
        // margins and rebuilds the bars for the current mode.
        try {
            findViewById(R.id.btnMapOptions).setVisibility(View.VISIBLE);
            super.hideRightView(true);

            MapSaveFragment.mActivity = null;

            restoreOldMargingForDualViewWithFragment();
            mGuidanceBarController.pause();
            updateControlBars(mBarMode);
            adjustTopRowIcons(0, ORVTrackMeActivity.this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateMapOptionsFragment() {
        try {
            findViewById(R.id.btnMapOptions).setVisibility(View.INVISIBLE);
            MapSaveFragment.mActivity = ORVTrackMeActivity.this;
            mGuidanceBarController.hide();
            adjustTopRowIcons(1, ORVTrackMeActivity.this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onChageMapObjectsVisibility(int spinnerPosition) {
        try {
            UIUtils.updateTracksTrailsVisibility(EngineManager.getEngineManager().getEngine(),
                                                 getMapController(),
                                                 spinnerPosition,
                                                 !haveInspection(),
                                                 mRouteContentList);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveMap() {
        addRightFragment(MapSaveFragment.class, true, "MAP_SAVE");
    }

    @SuppressLint("NewApi")
    public boolean getGeographicRect(GeographicRect rect) {
        boolean retValue = false;
        MapController mapController = getMapController();
        if (null != mapController) {
            GeographicRect gr = mapController.getVisibleWorldRect();
            if (null != gr) {
                rect.setLongMin(gr.getLongMin() < gr.getLongMax() ? gr.getLongMin() : gr.getLongMax());
                rect.setLatMin(gr.getLatMin() < gr.getLatMax() ? gr.getLatMin() : gr.getLatMax());
                rect.setLongMax(gr.getLongMax() > gr.getLongMin() ? gr.getLongMax() : gr.getLongMin());
                rect.setLatMax(gr.getLatMax() > gr.getLatMin() ? gr.getLatMax() : gr.getLatMin());
                retValue = true;
            }
        }
        return retValue;
    }

    /** Sets the compass pusher visibility; the map options pusher is always made visible. */
    public void showHideMapOptionsPusher(int nFlag) {
        View compassPusher = findViewById(R.id.compass_pusher);
        if (null != compassPusher) {
            compassPusher.setVisibility(nFlag);
        }

        View mapOptionsPusher = findViewById(R.id.map_options_pusher);
        if (null != mapOptionsPusher) {
            mapOptionsPusher.setVisibility(View.VISIBLE);
        }
    }

    private void prepareMapFragmentToAddingRightFragment() {
        // Moves the track-me control and margins for the split layout and hides the bottom bar,
        // which must already exist.
        getMapFragment().moveTrackMeUp(false);
        setMarginsForDualViewWithFragment();
        mBarController.hideBar();
    }

    @Override
    protected <T extends Fragment> T addRightFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag) {
        // Every right fragment added here first prepares the map layout for the split view.
        prepareMapFragmentToAddingRightFragment();
        return super.addRightFragment(f, bAddToBackStack, tag);
    }

    public boolean canWeSelectSatelliteMap() {
        // Satellite maps are allowed with an internet connection, or offline when at least one
        // named raster cache exists.
        boolean retValue = false;

        if(checkInternetConnection()) {
            retValue = true;
        } else {
            EngineManager engineManager = EngineManager.getEngineManager();
            if (null != engineManager) {
                Engine engine = engineManager.getEngine();
                if (null != engine) {
                    NamedRasterCacheManager mngr = engine.getNamedRasterCacheManager();
                    if (null != mngr) {
                        List<NamedRasterCache> list = mngr.getCachesList();
                        if (list.size() > 0) {
                            retValue = true;
                        } else {
                            retValue = false;
                        }
                    }
                }
            }
        }

        return retValue;
    }

    public boolean checkSatelliteMapPossibility() {
        // When satellite maps cannot be used, a two-page explanation dialog is shown and false is
        // returned.
        boolean retValue = true;
        if(false == canWeSelectSatelliteMap()) {
            addTwoPagesDialogBar(getResources().getColor(R.color.dlg_control_bar_background),
                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_NEXT),
                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE1),
                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_PREV),
                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE2), false);
            retValue = false;
        }

        return retValue;
    }

    @Override
    protected void createMultiPageBottomBar(int pageNumber) {
        // When satellite maps become possible the page number is set to -1; otherwise page 0 shows
        // the first page and higher pages the second.
        if (true == canWeSelectSatelliteMap()) {
            mMultiPageDialogBarPageNumber = -1;
        } else if (pageNumber >= 0) {
            if(pageNumber == 0) {
                addTwoPagesDialogBar(getResources().getColor(R.color.dlg_control_bar_background),
                                     getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_NEXT),
                                     getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE1),
                                     getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_PREV),
                                     getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE2), false);
            } else {
                addSecondPageOfTwoPagesDialogBar(getResources().getColor(R.color.dlg_control_bar_background),
                                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_NEXT),
                                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE1),
                                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE_PREV),
                                                 getString(R.string.ID_MAP_OPTIONS_NO_WIFI_FOR_SATELLITE2), false);
            }
        }
    }

    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {
    }

    private GeographicCoord getRawGPSPosition() {
        // Prefers the location listener's latest position and falls back to mCurrentPosition when
        // there is none.
        GeographicCoord retValue = null;
        GPSLocationListener locationListener = EngineManager.getEngineManager().getLocationListener();
        if (locationListener != null) {
            retValue = locationListener.getMostRecentPosition();
        }

        if (retValue == null) {
            retValue = mCurrentPosition;
        }

        return retValue;
    }

    @SuppressWarnings("unused")
    private float getRawElevation() {
        // Takes the listener's latest altitude, or mCurrentElevation when there is no listener.
        float retValue;
        GPSLocationListener locationListener = EngineManager.getEngineManager().getLocationListener();
        if (locationListener != null) {
            retValue = locationListener.getMostRecentAltitude();
        } else {
            retValue = mCurrentElevation;
        }

        return retValue;
    }

    class AudioItemText {
        final boolean mIsRecording;
        final boolean mIsAddTime;
        final String mText;

        /**
         * The label says in progress while recording, and gets the dots suffix while recording or
         * when a recorded file exists.
         */
        private AudioItemText(boolean isRecording, boolean addTime, Context context) {
            mIsRecording = isRecording;
            mIsAddTime = addTime;
            String itemText = context.getString(mIsRecording ? R.string.ID_CREATE_WP_AUIDO_BUTTON_PROGRESS : R.string.ID_CREATE_WP_AUIDO_BUTTON);
            if (mIsRecording || mIsAddTime)
                itemText += context.getString(R.string.ID_CREATE_WP_AUIDO_BUTTON_PROGRESS_DOTS);
            mText = itemText;
        }

        @SuppressWarnings("unused")
        private String getText() {
            return mText;
        }

        private void enableSaveTextChangeItemText(ActionMenuFragment menu, boolean bInvalidate) {
            // Item 0 is enabled when recording or a file exists, and its label and duration are
            // refreshed.
            menu.setItemEnabled(0, mIsRecording || mIsAddTime, false, true);
            menu.updateAudioItem(0, mText, mAudioRecorder.getDuration(), mIsRecording, bInvalidate);
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {

        /**
         * Holds the last state handled, so repeated broadcasts with the same state are ignored.
         */
        private ActiveGuidanceManager.State mState;

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing point type reads as STATE_NORMAL, which matches no case.
            ActiveGuidanceManager.State newState = ActiveGuidanceManager.State.values()[intent.getIntExtra("POINT_TYPE",
                                                               ActiveGuidanceManager.State.STATE_NORMAL.ordinal())];

            if(mState != newState) {
                mState = newState;
                switch (mState) {
                    case STATE_DESTINATION_REACHED:
                        // Arrival dialogs come from here only when no route was started; route
                        // routes are handled by the route-state receiver.
                        if (!mbIsRouteStarted) {
                            final boolean isVNRoute = OdUtils.isVNRoute();
                            cancelRoute();
                            if (isVNRoute) {
                                arrivingWaypointAcions(intent.getStringExtra("POINT_NAME"));
                            } else {
                                arrivingActions();
                            }

                            updateControlBars(ControlBarMode.NAVIGATION);
                        }
                        break;
                    case STATE_VIA_POINT_REACHED:
                        if(!mbIsRouteStarted) {
                            showArrivalToTrailhead(intent.getStringExtra("POINT_NAME"));
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
