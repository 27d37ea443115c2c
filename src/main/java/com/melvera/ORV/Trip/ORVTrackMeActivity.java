package com.melvera.ORV.Trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapPreview.Route.RouteHighlight;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.TransparentProgressDialog;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.SimulationControlsManager;
import com.melvera.ORV.Synchronization.SocialPost;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import java.util.SortedSet;
import java.util.Timer;

public class ORVTrackMeActivity extends BaseORVMapActivity implements
	BaseUserInteractionManager.ORVActivityOnClick,
	ActionMenuFragment.ActionMenuListener,
	RecordAudio.RecordStatusUpdater,
	AnalitycsTools.GAMetricTrackable,
	MapController.ViewportInitialized,
	MapOptionsFragment.MapOptionsFragmentController,
	BaseStoreInstance.UpdateLicensesHandler {

    private SortedSet<ORVLiveDBManager.Achivement> mAchivements;
    private AlarmThreadActivityCommunication mAlarms;
    private SimulationControlsManager mSimulationControlsManager;

    /**
     * On screen-off this marks sleep mode and restarts the activity if waypoint details are
     * showing.
     */
    public class ActivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    if(intent != null) {
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		    // This is set on every screen-off, whether or not the activity restarts below.
		    mIsSleepMode = true;
		    if(mWptFragment != null) {
			finish();
			// When the screen turns off with waypoint details open, the activity finishes and is
			// started again. FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance
			// instead of stacking another copy.
			Intent restartIntent = new Intent(ORVTrackMeActivity.this, ORVTrackMeActivity.class);
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(restartIntent);
		    }

		}
	    }
	}
    }

    /**
     * Receivers built on this class carry the mReceiverFinished flag. The base onReceive does
     * nothing.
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
     * This is static, so it outlives any single activity instance. State 9 reads it to fill
     * ###Dest###.
     */
    public static String m_strObjectToRoutToName = "";

    private Timer mTimer = null;
    private int m_nHighliteUpdateCounter = 0;
    private ActivityReceiver mActivityReceiver = null;
    private boolean m_bHiliteCleared = false;
    
    VNPopupAutoClosing mVNPopupAutoClosingThread = null;
    DeferredWaypointPopupOpening mDeferredWaypointPopupOpening = null;

    // Closes the waypoint popup automatically after 20 seconds unless interrupted
    private class VNPopupAutoClosing extends Thread {
    	@Override
    	public void run() {
	    try {
		Thread.sleep(20000);

		// This check catches an interrupt that arrives after the sleep finished but before the UI
		// work is posted. An interrupt during the sleep ends the thread through the catch below
		// instead.
		if(!this.isInterrupted()) {

		    // closeWptFragment works on the fragment UI, so it is posted to the main thread rather
		    // than run on this one.
		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    try {
				closeWptFragment(false);

				mVNPopupAutoClosingThread = null;
	    		    } catch(Exception e) {}
				}});
		}
	    } catch(Exception e) {
	    	// ignore
	    }	
    	}
    }

    public boolean mTrackRecordStartedByUser = false;
    public boolean mbIsRouteStarted = false;
    public RouteHighlight mRouteHighlight = null;
			    
    private final StoppableBroadcastReceiver mRouteStateReceiver = new StoppableBroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Broadcasts are acted on only while mReceiverFinished is true. It starts false, so every
	    // route state is dropped until something sets it.
	    if (mReceiverFinished) {
		// A missing extra yields 0, which matches no branch below, so such an intent is ignored.
		int state = intent.getIntExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_STATE", 0);
		if (state == 8) {
		    Destinations.IDestination dest = GuidanceAndAlarmNotifier.getDestination(intent);
		    if (dest.getOrigin() == Destinations.EntityOrigin.POINT) {
			if (dest.getType() == Destinations.EntityType.WAYPOINT) {
			    // we must enter in the Waypoint menu
			    openWptFragmentFirst(dest.getId());
			    
			    // Only the newest popup keeps a close timer. Interrupting the old thread stops it
			    // from closing this popup early. Its sleep then ends in an exception that is
			    // swallowed.
			    if(null != mVNPopupAutoClosingThread) {
			    	mVNPopupAutoClosingThread.interrupt();
			    }
			    mVNPopupAutoClosingThread = new VNPopupAutoClosing();
			    mVNPopupAutoClosingThread.start(); 
			}
			// Continue is sent for every POINT-origin destination, waypoint or not, after any
			// popup and timer are set up.
			GuidanceAndAlarmNotifier.sendContinueRoute(ORVTrackMeActivity.this);
		    }
		} else if (state == 6) {

		    // the route has changed
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    int destIndex = GuidanceAndAlarmNotifier.getDestinationIndex(intent);

		    // The highlight is created lazily here and in state 1. States 3 and 10 clear it and
		    // set it to null.
		    if (mRouteHighlight == null) {
			mRouteHighlight = new RouteHighlight(getMapController());
		    }
		    
		    if (route != null) {
			    // Once the current destination is reached, highlighting starts at the next one.
			    // For example, destIndex 2 reached highlights from 3.
			    if (GuidanceAndAlarmNotifier.getIsReached(intent))
				mRouteHighlight.highlight(route, destIndex + 1);
			    else
				mRouteHighlight.highlight(route, destIndex);
		    }
		} else if (state == 5) {
		    // nothing to do
		} else if (state == 7) {

		    int destIndex = GuidanceAndAlarmNotifier.getDestinationIndex(intent);
		    if (mRouteHighlight != null) {
			// The highlight moves one past the reported destination index, so 0 becomes 1. Nothing
			// happens while no highlight exists.
			mRouteHighlight.setCurrentDestIndex(destIndex + 1);
		    }
		    
		    // handle progress state
		} else if (state == 1) {
		    // a route is started
		    int destIndex = GuidanceAndAlarmNotifier.getDestinationIndex(intent);
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    if (route != null) {
		    	// The highlight is created here only when a route arrived. Otherwise any existing
		    	// one is kept as is.
		    	if(null == mRouteHighlight)
		    		mRouteHighlight = new RouteHighlight(getMapController());
			if (GuidanceAndAlarmNotifier.getIsReached(intent))
				mRouteHighlight.highlight(route, destIndex + 1, true);
			else
			    mRouteHighlight.highlight(route, destIndex, true);
		    }
		    // This is set, and the control bar switched to navigation mode, even when the intent
		    // carried no route.
		    mbIsRouteStarted = true;
		    updateControlBars(ControlBarMode.VN_NAVIGATION);
		} else if (state == 2) {
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    if ((route != null) && (route.getId() == -100)) {
			playPopupSound();
			getBarManager().showYesNoDialog(
				getString(R.string.ID_ROUTE_TRAIL_ENTER), 400, -1);
		    } else {
			Destinations.IDestination dest = GuidanceAndAlarmNotifier.getDestination(intent);
			if (dest != null) {
			    // When the active track is paused, arrival asks whether to start tracking.
			    // Otherwise it only shows an OK notice.
			    boolean isPaused = ORVTrackMeActivity.isActiveTrackPaused();
			    String message = getString(R.string.ID_YOU_HAVE_ARRIVED_AT_ROUTE_START);
			    if (isPaused) {
			    	message += " " + getString(R.string.ID_START_TRACKING_QUESTION);
			    	getBarManager().showYesNoDialog(message, 300, -1);
			    } else {
			    	getBarManager().showOkDialog(message, 300, 8);
			    }
			    // m_bHiliteCleared limits the clear-and-rehighlight to once per route. States 3
			    // and 10 reset it so the next route can do it again.
			    if ((mRouteHighlight != null) && !m_bHiliteCleared) {
				m_bHiliteCleared = true;
				mRouteHighlight.clear();
				// highlight the start of the route - first item.

				if ((route != null) && (route.size() > 0)) {
				    // This runs only when the route has at least one item. It restarts the
				    // highlight at index 1 after the clear above.
				    mRouteHighlight.highlight(route, 1);
				}

			    }
			}
		    }
		} else if (state == 3) {
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    if (mRouteHighlight != null) {
			// The highlight and its flag are dropped before cancelRoute and the UI exit, so a
			// later route starts with a fresh highlight.
			m_bHiliteCleared = false;
			mRouteHighlight.clear();
			mRouteHighlight = null;
		    }
		    cancelRoute();

		    exitFromVNNavigationUI();

		    // The route name is passed only for a route whose id is not -100. That route and a
		    // missing route both report null.
		    if ((route != null) && (route.getId() != -100)) {
			arrivingActions(route.getName());
		    }
		    else {
		    	arrivingActions(null);
		    }
		    
		    mbIsRouteStarted = false;
		} else if (state == 10) {
		    mbIsRouteStarted = false;
		    if (mRouteHighlight != null) {
			m_bHiliteCleared = false;
			mRouteHighlight.clear();
			mRouteHighlight = null;
		    }

		    exitFromVNNavigationUI();

		} else if (state == 4) {
		    Destinations.IDestination destination = GuidanceAndAlarmNotifier.getDestination(intent);

		    getBarManager().showOkDialog("Error while routing to: " + destination.getName(),
			    200, -1);
		} else if (state == 11){
		    showLeaveRouteMessageBox();
		} else if (state == 12) {
		    hideLeaveRouteMessageBoxIfAny();
		} else if (state == 13) {
		    Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
		    if (Destinations.isSpecialRoute(route)) {
			playPopupSound();
			getBarManager().showYesNoDialog(
				getString(R.string.ID_ROUTE_TRAIL_ENTER), 400, -1);
		    } else {
			    String message = getString(R.string.ID_ROUTE_ENTER);

			    getBarManager().showYesNoDialog(message, 300300, -1);
		    }
		} else if (state == 9) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ORVTrackMeActivity.this);
			String pack = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
			// A navigation app is offered only when one is configured. The preference must be
			// non-empty and differ, ignoring case, from the ID_NAVIGATION_NONE text.
			if(pack != null && !pack.isEmpty() && !getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(pack)) {
			    String strTitle = getString(R.string.ID_USE_MAPS_TO_GET_DIRECTIONS);
			    // An unset app name defaults to an empty string, so the ###App### placeholder is
			    // then removed.
			    String str3rdPartyAppName = settings.getString(getString(R.string.PREF_NAVIGATION_APP_NAME), "");

			    strTitle = strTitle.replace("###App###", str3rdPartyAppName);
			    strTitle = strTitle.replace("###Dest###", m_strObjectToRoutToName);
			    
			    getBarManager().showOkCancelDialog(strTitle, R.string.ID_USE_MAPS_TO_GET_DIRECTIONS, 0);
			}	
		    }
		}
	    }
    };

    private final MyBroadcastReceiver mArrivalBroadcastReceiver = new MyBroadcastReceiver();

    public final long MAGELLAN_OFFROAD_POST_MESSAGE_AUTOCLOSE_PERIOD;
    private final int mBtnWaypoint;
    private final int mBtnTrackFinish;

    private static final long UPDATE_INTERVAL_WHEN_MOVEMENT = 1000;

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

    private BroadcastReceiver mSimulationControlsReceiver;

    private Handler mHandler;
    
    private Trip mCurTrip;

    private static final int ID_DIALOG_SOCIAL_POST = 834876247;

    static final int ID_BACK = 3;

    static final int ID_DASHBOARD_TEXT = 4;

    static final int ID_DIALOG_BAR_CLOSE = 5;

    static final int ID_BACKTRACK_OK = 6;
    
    static final int ID_ROUTE_DEVIATION_CANCEL_YES = 7;
    
    static final int ID_ROUTE_TRAIL_ENETER_YES = 8;

    static final int ID_NAVIGATION_BAR_CLOSE = 9;
    
    static final int ID_WAYPOINT_ARRIVED_VN_DIALOG_BAR_CLOSE = 10;

    private TripDataProvider mTripDataProvider;

    private EditObjectData mEditObjectData;

    private WaypointDetailsFragment mWptFragment;

    private GeographicCoord mCurrentPosition;

    private GeographicCoord mCurrentAudioPosition;
    private float mCurrentAudioElevation;
    private float mCurrentElevation;

    public WaypointDataProvider mWptDataProvider;

    private int mCurrentState;

    private boolean mSaveWptToActiveTrack;

    private RecordAudio mAudioRecorder;

    private boolean mIsHideMenuOnResume;

    private boolean mIsAudioWaypoint;
    private boolean mIsSavedToLog;

    private enum ControlBarMode {
	UNDEFINED,

	NAVIGATION,

	SOCIAL,

	WP_DETAILS_FROM_POPUP,

	VN_NAVIGATION,
    }
    private enum WPPopupMode {
    	NONE,
    	
    	POPUP,
    	
    	DETAILS_FROM_POPUP
    }
    
    private ControlBarMode mBarMode;
    
    private enum ReturnState {
    	NONE,

		WAYPOINT_SAVED_TO_LOG
    }
    
    private SocialPost mSocialPost;

    private Thread mMapObjectsListThread;

    private BaseUserInteractionManager.ORVActivityOnClick mORVActivityOnClickListener;

    private int mWptId;

    // ID of the waypoint to be posted to a social network
    private int mSocialWptId;

    private ReturnState m_return_state = ReturnState.NONE;
    
    private WPPopupMode mWPPopupMode = WPPopupMode.NONE;
    
    private String IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG;
    private boolean mIsMenuItemsDisabledForAudioRecording;
    
    ORVTrackMeActivityGuidanceUIUpdate mORVTrackMeActivityGuidanceUIUpdate;
   
    
    ORVTrackMeGudanceBarController mGuidanceBarController;

    private OverlayViewController mOverlayViewController;

    private OverlayViewController.TBubbleType mBubbleType;
    private GeographicCoord mBubbleCoord;
    private ReferenceParcelable mBubbleListData;
    private ReferenceParcelable mBubbleSearchResults;
    private int mBubbleSearchResultsStart;
    private TTWListItem mBubbleItem;

    private boolean mBubbleIsUGDSTrack;
    private boolean mBubbleIsInformationSaved;
    private ReferenceParcelable mBubbleUGDSTrackRawIds;
    private ReferenceParcelable mBubbleUGDSWaypointRawIds;
    private ReferenceParcelable mBubbleOnlineTrackRawIds;
    private ReferenceParcelable mBubblePreloadedTrackRawIds;
    private int mBubbleListSelectedItemIndex;
    private String mBubbleCurrentOnlineTrailID;

    private TransparentProgressDialog mProgress;

    private boolean mIsSleepMode;
    
    private int mSavedTrailId;
    
    private int mSavedTripId;

	private final GoProUtils mGoProUtils;
	
	private final GoProUtils.OnGoProConnectionStateListener mGoProListener;
	
    private TrackMeBarController mBarController;

    private final BroadcastReceiver networkConnectionReceiver;

	private final Runnable mSetTrackStartPassedRunnable;

    private final Runnable mUpdateWhenMooving;

    private final Runnable mUpdateWaypointIcon;

    private View mGoProStatusView;

    private GoProStatusUpdateHandler mGoProUpdate;
    
    // Schedules a single delayed refresh of the GoPro record status
    private final class GoProStatusUpdateHandler extends Handler {
    	private static final int MESSAGE_UPDATE_GOPRO_STATUS = 5748659;

    	private boolean mbIsSet = false;

    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case MESSAGE_UPDATE_GOPRO_STATUS:
    			// The flag is cleared before the update, so any set() made from now on schedules a
    			// new refresh.
    			mbIsSet = false;
    			updateGoProRecordStatus();
    			break;
    		}
    	}

    	/**
    	 * Requests are coalesced. While one refresh is pending, further calls are ignored, so the
    	 * status refreshes at most once per 10 seconds.
    	 */
    	public void set() {
    		if(!mbIsSet) {
    			mbIsSet = true;
    			sendEmptyMessageDelayed(MESSAGE_UPDATE_GOPRO_STATUS, 10000);
    		}
    	}

    	/**
    	 * Any pending refresh is dropped and the flag cleared, so the next set() schedules again.
    	 */
    	public void reset() {
    		mbIsSet = false;
    		removeMessages(MESSAGE_UPDATE_GOPRO_STATUS);
    	}
    }

    View.OnLongClickListener mShowSimulationListener;
}
