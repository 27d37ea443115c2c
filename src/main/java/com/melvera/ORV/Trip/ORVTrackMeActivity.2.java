package com.melvera.ORV.Trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.TransparentProgressDialog;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Synchronization.SocialPost;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

public class ORVTrackMeActivity extends BaseORVMapActivity implements
		BaseUserInteractionManager.ORVActivityOnClick,
		ActionMenuFragment.ActionMenuListener, RecordAudio.RecordStatusUpdater,
		AnalitycsTools.GAMetricTrackable, MapController.ViewportInitialized,
		MapOptionsFragment.MapOptionsFragmentController, BaseStoreInstance.UpdateLicensesHandler {

	private enum ControlBarMode {
		UNDEFINED, NAVIGATION, SOCIAL, WP_DETAILS_FROM_POPUP, VN_NAVIGATION
	}

	private final int mBtnWaypoint = R.id.btn_waypoint_white;
	private final int mBtnTrackFinish = R.id.btn_finish;
	public final long MAGELLAN_OFFROAD_POST_MESSAGE_AUTOCLOSE_PERIOD = 8000;
	private Handler mHandler = null;

	private Trip mCurTrip = null;
	private TripDataProvider mTripDataProvider = new TripDataProvider();
	private EditObjectData mEditObjectData = new EditObjectData();

	private WaypointDetailsFragment mWptFragment = null;

	private GeographicCoord mCurrentPosition = null;
	private GeographicCoord mCurrentAudioPosition = null;
	private float mCurrentAudioElevation = -20000.0f;
	private float mCurrentElevation = -20000.0f;
	public WaypointDataProvider mWptDataProvider = new WaypointDataProvider();
	private int mCurrentState = 0;
	private boolean mSaveWptToActiveTrack = false;
	private RecordAudio mAudioRecorder = null;
	private boolean mIsHideMenuOnResume = false;
	private boolean mIsAudioWaypoint = false;
	private boolean mIsSavedToLog = false;
	private ControlBarMode mBarMode = ControlBarMode.UNDEFINED;

	private SocialPost mSocialPost = null;
	private Thread mMapObjectsListThread = null;
	private BaseUserInteractionManager.ORVActivityOnClick mORVActivityOnClickListener = null;
	private int mWptId = -1;
	private int mSocialWptId = -1;

	private String IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG = "mIsMenuItemsDisabledForAudioRecording";
	private boolean mIsMenuItemsDisabledForAudioRecording = false;

	ORVTrackMeActivityGuidanceUIUpdate mORVTrackMeActivityGuidanceUIUpdate = null;
	ORVTrackMeGudanceBarController mGuidanceBarController = null;

	private OverlayViewController mOverlayViewController = null;
	private OverlayViewController.TBubbleType mBubbleType = OverlayViewController.TBubbleType.eNone;
	private GeographicCoord mBubbleCoord = null;
	private ReferenceParcelable mBubbleListData = null;
	private ReferenceParcelable mBubbleSearchResults = null;
	private int mBubbleSearchResultsStart = -1;

	private TTWListItem mBubbleItem = null;
	private boolean mBubbleIsUGDSTrack = false;
	private boolean mBubbleIsInformationSaved = false;

	private ReferenceParcelable mBubbleUGDSTrackRawIds = null;
	private ReferenceParcelable mBubbleUGDSWaypointRawIds = null;
	private ReferenceParcelable mBubbleOnlineTrackRawIds = null;
	private ReferenceParcelable mBubblePreloadedTrackRawIds = null;
	private int mBubbleListSelectedItemIndex = -1;
	private String mBubbleCurrentOnlineTrailID = "";

	private TransparentProgressDialog mProgress = null;

	private boolean mIsSleepMode = false;

	private int mSavedTrailId = -1;
	private int mSavedTripId = -1;

	private final GoProUtils mGoProUtils = new GoProUtils(this);

	private final GoProUtils.OnGoProConnectionStateListener mGoProListener = new GoProUtils.OnGoProConnectionStateListener() {

		@Override
		public void onGoProDisconnected(boolean connectingToPrevious) {
			// A saved trip id above -1 means the activity is only waiting for the GoPro before it
			// leaves. While connectingToPrevious is true, nothing happens here, and
			// onPreviousNetworkRestored performs the same exit later.
			if ( !connectingToPrevious &&  mSavedTripId > -1 ) {
				if ( mSavedTrailId > -1 ) {
					// The trail-complete screen is shown only when a trail id was also saved;
					// otherwise the activity just closes.
					startTrailCompleteActivityAndFinish(mSavedTrailId,
							mSavedTripId);
				} else {
					close();
				}
			}
			
		}

		@Override
		public void onGoProConnected(String goProIp) {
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

	private TrackMeBarController mBarController = null;

	/**
	 * Field initializers run before this body in declaration order, so both mGoProUtils and
	 * mGoProListener already exist here.
	 */
	public ORVTrackMeActivity() {
		mGoProUtils.setOnGoProConnectionStateListener(mGoProListener);
	}

	@Override
	public void setTryToMapsUpdateFlag(boolean val) {
		super.setTryToMapsUpdateFlag(val);
	}

	View.OnLongClickListener mShowSimulationListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Outside developer mode the long click is still consumed, so it does nothing visible.
			if (!isDeveloperMode())
				return true;

			conditionallyHideActionMenu();

			boolean newEmulatorStatus = getPrefs().getBoolean(
					getString(R.string.PREF_KEY_SIMULATION_CONTROLS), false);
			// Flips the stored simulation flag. The new value is saved with apply() before the
			// show or hide broadcast goes out.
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

			// The stop broadcast is sent only when simulation is switched off, not when it is
			// switched on.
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

	private final Runnable mSetTrackStartPassedRunnable = new Runnable() {
		@Override
		public void run() {
			EngineManager EMng = EngineManager.getEngineManager();
			// Either the engine manager or the engine may not exist yet, and in that case the
			// track start is not marked.
			if (EMng != null) {
				Engine Eng = EMng.getEngine();
				if (Eng != null)
					Eng.getLocationProvider().SetTrackStartPassed();
			}
		}
	};

	/**
	 * Reschedules itself every 1000 ms until it is removed from mHandler. Posting it a second time
	 * without removing it doubles the rate. mHandler must be set before the first run.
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
	 * Re-posts every 10 000 ms even when the refresh is skipped. The waypoint button is left as it
	 * is while the active track is paused or the bar shows waypoint details from a popup.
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

	protected void conditionallyHideActionMenu() {
		// Acts only in state 8. The state is reset to 0 before the menu is hidden, so repeated
		// calls hide it only once.
		if (mCurrentState == 8) {
			mCurrentState = 0;
			hideActionMenu();
		}
	}

	@Override
	protected MapFragment createMapFragment() {
		Bundle bu = new Bundle();
		bu.putFloat("com.melvera.ORV.MapFragment.mDefaultZoomLevel", 30.0f);
		bu.putBoolean("com.melvera.ORV.MapFragment.mEnableExploreTimer", false);
		mMapFragment = (MapFragment) addLeftFragment(MapFragment.class, false,
				BASE_ORV_MAP_ACTIVITY_MAP_FRAGMENT_TAG, bu);
		// If the application engine is still null, onEngineReady is not called here.
		if (((MainApplication) getApplication()).getEngine() != null)
			mMapFragment.onEngineReady(((MainApplication) getApplication())
					.getEngine(), EngineManager.getEngineManager()
					.getLocationListener());
		return mMapFragment;
	}

	private GoProStatusUpdateHandler mGoProUpdate = new GoProStatusUpdateHandler(

	);

	/**
	 * Coalesces GoPro status refreshes: at most one update message is pending at a time, and
	 * updateGoProRecordStatus runs once per 10 000 ms window however often set() is called.
	 */
	private class GoProStatusUpdateHandler extends Handler {
		private static final int MESSAGE_UPDATE_GOPRO_STATUS = 5748659;

		private boolean mbIsSet = false;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_UPDATE_GOPRO_STATUS) {
				// Clear the flag before updating so that updateGoProRecordStatus can call set()
				// again to schedule the next refresh.
				mbIsSet = false;
				updateGoProRecordStatus();
			}
		}

		public void set() {
			if (!mbIsSet) {
				mbIsSet = true;
				sendEmptyMessageDelayed(MESSAGE_UPDATE_GOPRO_STATUS, 10000);
			}
		}

		/**
		 * Drops any pending refresh; the next set() starts a fresh 10 000 ms delay.
		 */
		public void reset() {
			mbIsSet = false;
			removeMessages(MESSAGE_UPDATE_GOPRO_STATUS);
		}
	};
	private View mGoProStatusView = null;
}
