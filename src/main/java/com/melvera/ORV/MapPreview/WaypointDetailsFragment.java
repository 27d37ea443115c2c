/*
 * Shows the details of one waypoint, POI, address or search result: its name, type, rating,
 * difficulty, elevation, distance, phone, address, photos and an optional audio clip. It also
 * offers editing, attribute editing and starting a route. Data comes from the argument bundle in
 * onStart → init, which takes either a TTWListItem or a Waypoint loaded by ID; update() then fills
 * the views in the mode chosen by ScreenLooking. The host must be a BaseORVActivity and may
 * implement WaypointDetailsListener, without which init fills nothing. Bar and dialog buttons all
 * end in onClick(int,int) keyed by action ID, and audio uses one MediaPlayer plus a Timer that
 * refreshes progress once a second.
 */
package com.melvera.ORV.MapPreview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager.ORVActivityOnClickListner;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.NavigationManager;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.SearchDestinations;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.Photo.PhotoViewerActivity;
import com.melvera.ORV.Photo.SelectPhotoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.TTWListItemHelper;
import com.melvera.ORV.Search.WaypointImagesGridAdapter;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Synchronization.SocialPost;
import com.melvera.ORV.Trial.TrailLimiter;
import com.melvera.ORV.Trial.TrailPeriodChecker;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.FileDownloader;
import com.melvera.ORV.Util.MediaInfo;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ExpandableHeightGridView;
import com.melvera.ORV.Widget.HeaderScrollView;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.TrackInfo;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class WaypointDetailsFragment extends Fragment implements BaseUserInteractionManager.ORVActivityOnClick, View.OnKeyListener, MediaPlayer.OnPreparedListener, View.OnTouchListener, AdapterView.OnItemClickListener, WaypointImagesHandlingAsyncTask.WaypointImagesProcessingListener {
  private static final String LOG_TAG = "WaypointDetailsFragment";
  public static final String TAG = "WaypointDetailsFragment";
  /**
   * Callbacks the host activity supplies; onAttach casts the activity to this type and silently
   * leaves mListener unset when the cast fails, in which case init skips filling the screen and
   * the map callback.
   */
  public interface WaypointDetailsListener {
    void showWaypoint(GeographicCoord position, int WaypointID, int type, int nMnemonic, boolean isPOI);
    ISearchResult getWaypointSearchResult();
    boolean onSaveSearchResult();
    void onBackWaypointDetailsFragment();
    void startUserAccountActivity();
    void requestSearchWaypointMedia(WaypointImagesGridAdapter aSetSearchResultSource);
  }
  /**
   * Close policy read by releaseOnTimer; because m_nCanCloseStatus is static, one value is shared
   * by every instance of this fragment and by any other code that reads it.
   */
  public enum can_close_status
  {
    CAN_CLOSE,
    RELEASE_ON_TIMER,
    CLOSE_ON_TIMER,
    CAN_NOT_CLOSE;
  };
  /**
   * Chooses the branch update() takes; SELECTED_WAYPOINT and NEAREST_WAYPOINT both use the full
   * details branch and differ only in the distance label text.
   */
  public static enum ScreenLooking {
    SELECTED_WAYPOINT,
    NEAREST_WAYPOINT,
    SOCIAL_NETWORK_WAYPOINT,
    WAYPOINT_POPUP;
  }
  /**
   * Keys of the argument bundle read by init and setToolBars; the waypoint ID itself is read under
   * the literal key "WaypointInfo.WaypointID", not under any of these constants.
   */
  public static final String EDITABLE = "EDITABLE";
  public static final String WAYPOINT = "WAYPOINT";
  public static final String WAYPOINT_TRAIL_NUMBER = "WAYPOINT_TRAIL_NUMBER";
  public static final String WAYPOINT_TRIP_ID = "WAYPOINT_TRIP_ID";
  public static final String TRIP_LIST_ITEM_INFO = "TRIP_LIST_ITEM_INFO";
  public static final String WAYPOINT_TRAIL_ID = "WAYPOINT_TRAIL_ID";
  public static final String IS_FIRST_BACKSTACK = "IS_FIRST";
  public static final String BACK_TEXT = "BACK_TEXT";
  public static final String FROM_MAP_TAP = "FROM_MAP_TAP";
  /**
   * Also reused as the instance-state key that carries mIsEditMode across recreation.
   */
  public static final String IS_EDIT_MODE = "IS_EDIT_MODE";
  public static final String TYPE = "TYPE";

  /**
   * Action IDs handed to ORVActivityOnClickListner and dispatched in onClick; they share one
   * switch with the dialog button IDs and the literal cases 1 and 2, so each value must differ
   * from all of those.
   */
  public static final int ID_WI_CREATE_ROUTE             = 32;
  public static final int ID_WPV_ATTRIBUTES              = 33;
  public static final int ID_WAYPOINT_EDIT               = 34;
  public static final int ID_WAYPOINT_AUDIO_START        = 35;
  public static final int ID_WAYPOINT_AUDIO_PLAY         = 36;
  public static final int ID_WAYPOINT_AUDIO_PAUSE        = 37;
  public static final int ID_WS_WAYPOINT_ATTRIBUTES      = 256131351;
  public static final int ID_WI_EDIT_DONE                = 30;
  public static final int ID_WI_EDIT_ADD_PHOTOS          = 31;
  public static final int ID_WI_CANCEL_FROM_CREATE_ROUTE = 38;
  public static final int ID_WI_CREATE_ROUTE_CONFIRMED   = 39;

  private View mRootView = null;
  /**
   * Waypoint loaded from the data provider; it stays null until setWaypoint gets a positive ID
   * that resolves, and most getters fall back to defaults while it is null.
   */
  private Waypoint mWpt = null;
  /**
   * ID of the last waypoint setWaypoint completed; it is -1 before the first load, and setWaypoint
   * skips reloading when asked for this same ID while mWpt is set.
   */
  private int mWptId = -1;
  private int mnWptNumber = 0;
  /**
   * Trail the waypoint belongs to; -1 means none, and that selects a plain point route in
   * startRouteToWaypoint and skips the trial check in onClick and onActivityResult.
   */
  private int mWptTrailID = -1;
  /**
   * Visit count for wish-list or POI waypoints; a negative value makes formatObjectInfo show the
   * date instead of a count.
   */
  private int mVisited = -1;
  /**
   * Position of the waypoint along its trail; 0 is handled as the trail start in
   * startRouteToWaypoint.
   */
  private int mWptTrailPointNumber = -1;
  private int mWaypointTripID = -1;
    /**
     * Filled by the trip lookup in setWaypoint; its GetPath() is prefixed to every relative media
     * path for audio, image preview and image deletion.
     */
    Trip mTrip = new Trip();

  /**
   * List item given through setWaypoint(TTWListItem); when set it takes priority over mWpt for
   * name, position, POI check and distance.
   */
  private TTWListItem mItemInfo = null;
  /**
   * Provider that persists mWpt after its media list changes in deleteImage and
   * addImagesToWaypoint.
   */
  WaypointDataProvider m_Provider = new WaypointDataProvider();
  /**
   * True while the "cancel current route" question is pending; it is saved so setToolBars can show
   * the dialog again after recreation.
   */
  private boolean mIsAboutToCreateNewRoute = false;
  /**
   * True when the waypoint's trip is a wish list or the waypoint is a POI; it hides the edit
   * button and allows trial limits to disable the follow button.
   */
  private boolean mIsWaypointInWishList = false;

  /**
   * Created once per fragment instance in onCreateView and reused when the view is rebuilt.
   */
  WaypointImagesHandlingAsyncTask mImagesHandlingTask = null;

  private int mMnemonicID;
  private String mMnemonicName;
  /**
   * Whether the edit button may be shown; setWaypoint forces it true for address subtypes and
   * startEditObjectActivity clears it for list items.
   */
  private boolean mEditable;
  private EditObjectData mEditObjectData;
  /**
   * When true, setToolBars leaves the activity title unchanged.
   */
  private boolean mFromMapTap;
  private TTWListItem mTripListItemInfo;
  private String mBackText;
  private boolean mIsEditMode;

  private MediaPlayer mPlayer = null;
  private Timer mTimer = null;
  private TextView mAudioRemainingTime = null;
  private SeekBar mAudioProgress = null;
  private enum AudioStates {
    STATE_STOPPED,
    STATE_PAUSED,
    STATE_PLAYING
  }
  /**
   * Tracks play, pause and stop intent separately from the player, so it can be saved and restored
   * across recreation.
   */
  private AudioStates mAudioState = AudioStates.STATE_STOPPED;
  /**
   * Playback position in milliseconds, restored by onPrepared after the player finishes preparing.
   */
  private int mAudioCurrentPosition = 0;
  /**
   * Downloaded audio file for a search result; when set it replaces the waypoint's own audio media
   * in getAudioFilename.
   */
  private String mSearchWaypointAudioPath = null;

  private static String IS_WAYPOINT_IN_WISH_LIST = "mIsWaypointInWishList";
  private static String AUDIO_STATE_KEY = "mAudioState";
  public static String AUDIO_CURRENT_POSITION_KEY = "mAudioCurrentPosition";
  private static final String SEARCH_WAYPOINT_AUDIO_PATH_KEY = "com.melvera.ORV.WaypointDetailsFragment.mSearchWaypointAudioPath";

  public static can_close_status m_nCanCloseStatus = can_close_status.CAN_CLOSE;
  private WaypointDetailsListener mListener;
  private BaseORVActivity mActivity;


  /**
   * Chooses whether HeaderScrollView gets a header percent (true) or a footer percent (false).
   */
  private boolean mIsFragmentTopPosition = false;
  private static final String FRAGMENT_TOP_POSITION_KEY = "mIsFragmentTopPosition";

  public WaypointDetailsFragment() {

  }

  /**
   * After 5000 ms on the current thread's looper, CLOSE_ON_TIMER becomes CAN_CLOSE and the
   * track-me host is asked to close this fragment, while RELEASE_ON_TIMER only becomes CAN_CLOSE.
   * CAN_CLOSE and CAN_NOT_CLOSE are left alone. The status is read when the runnable fires, so a
   * change made within the 5 seconds decides the outcome, and each onStart posts another such
   * runnable.
   */
  public void releaseOnTimer() {
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
        @Override
        public void run() {
            // решаем закрыть или разрешить закрывать
            if (m_nCanCloseStatus == can_close_status.CLOSE_ON_TIMER || m_nCanCloseStatus == can_close_status.RELEASE_ON_TIMER) {
                if (m_nCanCloseStatus == can_close_status.CLOSE_ON_TIMER) {
                    m_nCanCloseStatus = can_close_status.CAN_CLOSE;
                    if (mActivity != null && mActivity instanceof ORVTrackMeActivity) {
                        ORVTrackMeActivity trackMeActivity = (ORVTrackMeActivity) mActivity;
                        trackMeActivity.closeWptFragment(false);
                    }
                } else if (m_nCanCloseStatus == can_close_status.RELEASE_ON_TIMER) {
                    m_nCanCloseStatus = can_close_status.CAN_CLOSE;
                }
            }
        }


    }, 5000);
  }


    @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mActivity = (BaseORVActivity)activity;
    } catch (java.lang.ClassCastException e) {
      throw new java.lang.ClassCastException(activity.toString()
          + "The fragment should be used on BaseORVActivity");
    }
    try {
      mListener = (WaypointDetailsListener)activity;
    } catch (java.lang.ClassCastException e) {
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      mIsEditMode = savedInstanceState.getBoolean(IS_EDIT_MODE, false);

      try {
        mAudioState = AudioStates.valueOf(savedInstanceState.getString(AUDIO_STATE_KEY));
      }
      catch (Exception e) {};
      this.mAudioCurrentPosition = savedInstanceState.getInt(AUDIO_CURRENT_POSITION_KEY, 0);
      this.mIsWaypointInWishList = savedInstanceState.getBoolean(WaypointDetailsFragment.IS_WAYPOINT_IN_WISH_LIST, false);
      // Restored so a search result's downloaded audio can be prepared again without another
      // download.
      this.mSearchWaypointAudioPath = savedInstanceState.getString(SEARCH_WAYPOINT_AUDIO_PATH_KEY);
      mIsAboutToCreateNewRoute = savedInstanceState.getBoolean("mIsAboutToCreateNewRoute", false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    mRootView = inflater.inflate(R.layout.fragment_waypoint_details, container, false);

    UIUtils.connectCustomScrolBar(mRootView, R.id.scrollView1);
    {
      View view = mRootView.findViewById(R.id.descriptionGroup_1);
      if (view != null)
        view.setVisibility(View.GONE);

      view = mRootView.findViewById(R.id.descriptionGroup_2);
      if (view != null)
        view.setVisibility(View.GONE);

      view = mRootView.findViewById(R.id.customVerticalScrollBarRoot);
      if ((view != null) && (view.getVisibility() == View.VISIBLE)) {

        View frame = mRootView.findViewById(R.id.difficulty_left_spacer);
        if(frame != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)frame.getLayoutParams ();
            params.weight = 1F;
             frame.setLayoutParams (params);
        }

      }
    }

    try{
        if(savedInstanceState != null){
            mIsFragmentTopPosition =  savedInstanceState.getBoolean(FRAGMENT_TOP_POSITION_KEY, false);

            HeaderScrollView sv = (HeaderScrollView)mRootView.findViewById(R.id.waypoint_details_scroll);

            if(mIsFragmentTopPosition){
                // -1 disables the other side, so only the header or only the footer gets a
                // percent.
                sv.setHeaderFooterPercent(mRootView.getResources().getInteger(R.integer.waypoint_popup_header_percent), -1 );
            }else{
                sv.setHeaderFooterPercent( -1, mRootView.getResources().getInteger(R.integer.waypoint_popup_footer_percent) );
            }

            mWaypointTripID = savedInstanceState.getInt(WAYPOINT_TRIP_ID);
        }
        View v = mRootView.findViewById(R.id.objectDescriptionCommonPartBtnAudioStart);
        v.setOnClickListener(new ORVActivityOnClickListner(0, ID_WAYPOINT_AUDIO_START, this));
        v = mRootView.findViewById(R.id.objectDescriptionCommonPartBtnAudioPlay);
        v.setOnClickListener(new ORVActivityOnClickListner(0, ID_WAYPOINT_AUDIO_PLAY, this));
        v = mRootView.findViewById(R.id.objectDescriptionCommonPartBtnAudioPause);
        v.setOnClickListener(new ORVActivityOnClickListner(0, ID_WAYPOINT_AUDIO_PAUSE, this));

        // The task survives view recreation, so it is built only once, and setEditMode passes any
        // restored edit mode on to it.
        if (mImagesHandlingTask == null) {
            Activity activity = getActivity(); 
            mImagesHandlingTask = new WaypointImagesHandlingAsyncTask(activity, this, (LinearLayout) mRootView.findViewById(R.id.waypointImagesContainer),
                                                                      activity.getLayoutInflater(), R.layout.waypoint_images_container);

            setEditMode(mIsEditMode);
        }
        // mWpt is already set only when this instance outlived its previous view; the task is then
        // pointed at the new container and redraws every image from index 0.
        if (mWpt != null) {
            mImagesHandlingTask.setImagesParent((LinearLayout) mRootView.findViewById(R.id.waypointImagesContainer));
            mImagesHandlingTask.resetState();
            mImagesHandlingTask.showImages(mWpt, 0);
        }

    }
    catch (Exception e) {}
    // Lets onKey report a back-key release to the listener.
    mRootView.setOnKeyListener (this);
    return mRootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    init(getArguments());
    releaseOnTimer();
  }

  /**
   * Reads the argument bundle, then, only when a listener exists, builds the bars, picks the data
   * source, fills the views and tells the host map where the waypoint is. Without a
   * TRIP_LIST_ITEM_INFO item the WAYPOINT parcelable must be present, because its index is used as
   * the waypoint ID. setToolBars and showWaypoint read getArguments() directly, so the fragment
   * needs arguments whenever a listener is attached.
   */
  public void init(Bundle arg) {
    if (null != arg) {
      mEditObjectData = arg.getParcelable(WAYPOINT);
      mWptTrailID = arg.getInt(WAYPOINT_TRAIL_ID);
      mWptId = arg.getInt("WaypointInfo.WaypointID");
      mWptTrailPointNumber = arg.getInt(WAYPOINT_TRAIL_NUMBER);
      mTripListItemInfo = arg.getParcelable(TRIP_LIST_ITEM_INFO);
      mBackText = arg.getString(BACK_TEXT);
      mEditable = arg.getBoolean(EDITABLE, false);
      mFromMapTap = arg.getBoolean(FROM_MAP_TAP, false);
      mAudioCurrentPosition = arg.getInt(AUDIO_CURRENT_POSITION_KEY, 0);
    }
    if (null != mListener) {

      setToolBars(getArguments().getInt(TYPE, -1));
      if (mTripListItemInfo != null) {
        setWaypoint(mTripListItemInfo);
      } else {
        Waypoint wp = new Waypoint();
        mEditObjectData.get(wp);
        // -1 as trip ID makes setWaypoint take the trip ID from the loaded waypoint itself.
        this.setWaypoint(mEditObjectData.getIndex(), mWptTrailID, mWptTrailPointNumber, -1);
      }

      // Fills in full-details mode with the footer layout (top position false).
      update(ScreenLooking.SELECTED_WAYPOINT, false);

      mListener.showWaypoint(getWaypointPosition(), getWptId(), getArguments().getInt(TYPE, -1), getMnemonicID(), isPOI());
    }
  }

  /**
   * Clearing mWptId defeats setWaypoint's same-ID early return, so the waypoint is read from the
   * provider again with the current trail, point number and trip.
   */
  public void reloadWaypoint() {
    int waypointId = mWptId;
    mWptId = -1;
    setWaypoint(waypointId, mWptTrailID, mWptTrailPointNumber, mWaypointTripID);
  }

  /**
   * For a positive ID it loads the waypoint within its trail, derives type name and trip, decides
   * wish-list status and updates the follow and edit buttons. It then restarts image loading and
   * audio preparation for the new waypoint. mWptId is written last, so a NullPointerException
   * anywhere earlier leaves the old ID and a later call with the same ID loads again. A zero or
   * negative ID skips loading but still refreshes the edit button, images and player.
   */
  public void setWaypoint(int nWaypointId, int nWaypointTrailID, int nWaypointTrailPointNumber, int tripID) {

    if (nWaypointId == mWptId && mWpt != null)
      return;

    try {
      if (nWaypointId > 0) {
        if (mWpt == null) {
          mWpt = new Waypoint();
        }
        WaypointDataProvider wdp = new WaypointDataProvider();
        wdp.SearchByTrack(nWaypointTrailID);
        if (!wdp.GetObjectByIdEx(nWaypointId, mWpt)) {
          mWpt = null;
        }
        mMnemonicID = mWpt.GetMnemonic();
        mMnemonicName = UIUtils.getWPTypeName(mMnemonicID,
            WPTrailTripManager.getMnemonicByID(new WaypointDataProvider(), mWpt.GetMnemonic()), mActivity);
        mWptTrailID = nWaypointTrailID;
        mWptTrailPointNumber = nWaypointTrailPointNumber;
        // -1 means the caller does not know the trip, so the waypoint's own trip ID is used.
        if (tripID == -1) {
            tripID = mWpt.GetTripId();
        }
        mWaypointTripID = tripID;
        
        // Reads as (trip found AND trip is a wish list) OR waypoint is a POI; mVisited is
        // refreshed only in this branch and otherwise keeps its previous value.
        if ((mWpt != null) && ((TripDataProvider.GetObjectById(tripID, mTrip) && WPTrailTripManager.isTripWishList(mTrip)
            || mWpt.IsPOI()))) {
          mVisited = WPTrailTripManager.getWPVisited(mWpt);
          mIsWaypointInWishList = true;
        } else {
          mIsWaypointInWishList = false;
        }
        ControlBar controlBar = mActivity.getBarManager().getBottomBar();
        View followButton = null;
        if (controlBar != null) {
            followButton = controlBar.findViewById(R.id.btnWaypointGoContainer);
        }
        if(followButton != null){
            boolean needToDisableFollowButton = false;
            // The trial restriction disables following only for wish-list or POI waypoints; other
            // waypoints keep the follow button enabled.
            if(mIsWaypointInWishList && TrailPeriodChecker.isFunctionalityDisabled(followButton.getContext())){
                needToDisableFollowButton = true;
            }
            followButton.setEnabled(!needToDisableFollowButton);
            // Both the container and the inner button are disabled, since either can receive
            // clicks.
            followButton = followButton.findViewById(R.id.btnWaypointGo);
            if(followButton != null){
                followButton.setEnabled(!needToDisableFollowButton);
            }
        }
        if (mWpt.getSubtype() == Waypoint.SubType.ADDRESS) {
          mEditable = true;
        }
      }
      View editBtn = getActivity().findViewById(R.id.btnEditWaypoint);
      if (editBtn != null) {
        editBtn.setVisibility(((mEditable == false) || mIsWaypointInWishList ? View.INVISIBLE : View.VISIBLE));
      }
      // we have new waypoint, so restart image loading i.e. remove old and draw new
      if (null != mImagesHandlingTask) {
        mImagesHandlingTask.resetState();
        mImagesHandlingTask.showImages(mWpt, 0);
      }
      this.prepareMediaPlayer();
      mWptId = nWaypointId;
    } catch (NullPointerException e) {
    }
  }

  /**
   * The path is kept even if the file does not exist yet; the player is prepared only once the
   * file is on disk.
   */
  public void setSearchAudioWaypointPath(String string) {
    mSearchWaypointAudioPath = string;
    if (string != null && FileDownloader.isFileExists(string)) {
      prepareMediaPlayer();
    }
  }

  /**
   * Returns "" when there is no audio; otherwise the first media entry whose type equals
   * MediaInfo.mediaMioType[2], prefixed with the trip path. Any exception while scanning, for
   * example with mWpt null, also yields "".
   */
  private String getAudioFilename() {
    String result = "";
    if (mSearchWaypointAudioPath != null) {
        result = mSearchWaypointAudioPath;
    }
    else {
      try {
          int count = mWpt.GetMediaCount();
          for(int i=0; i<count; ++i) {
              if(mWpt.GetMediaType(i).equalsIgnoreCase(MediaInfo.mediaMioType[2])) {
                  result = mTrip.GetPath() + mWpt.GetMediaPath(i);
                  break;
              }
          }
      }
      catch(Exception e) {}
    }
    return result;
  }

  /**
   * An empty filename hides the audio controls and shows the description instead. Otherwise the
   * single player is reused: reset() clears the previous source so this can be called for each new
   * waypoint, and prepareAsync makes onPrepared show the controls and restore the saved position.
   * Errors are only logged by the listener, and exceptions here are swallowed, so a bad file
   * leaves the audio controls hidden.
   */
  private void prepareMediaPlayer() {
    try {
      String audioFilename = this.getAudioFilename();
      if (audioFilename.isEmpty()) {
        setAudioWaypointComponentsVisibility(false);
        return;
      }
      if (mPlayer == null)
        mPlayer = new MediaPlayer();
      mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e("Exeption MPError", "Media player error what = " + what + " extra = " + extra);
          return false;
        }
      });
      mPlayer.reset();
      mPlayer.setOnPreparedListener(this);
      mPlayer.setVolume(1f,1f);
      mPlayer.setDataSource(audioFilename);
      mPlayer.prepareAsync();
      if (mAudioCurrentPosition > 0) {
        mPlayer.seekTo(mAudioCurrentPosition);
        updateAudioPlaybackUI();
      }
    }
    catch(Exception e) {}
  }


  /**
   * A non-null item becomes the data source and triggers the search-result image grid; a null item
   * clears mItemInfo so later fills use mWpt.
   */
  public void setWaypoint(TTWListItem item) {
    mItemInfo = item;

    if (mItemInfo != null) {
      mMnemonicID = item.GetWaypointMnemonic();
      mMnemonicName = item.getName();
      mVisited = item.getVisited();
      useWaypointListGrid(); //use Search list item
    }
  }

  public String getMnemonicName() {
    return mMnemonicName;
  }
  public int getMnemonicID() {
    return mMnemonicID;
  }
  /**
   * False for a null item.
   */
  public boolean isPOI(TTWListItem item) {
    return item != null && item.GetType() == TTWListItem.ItemType.POI_TYPE;
  }
  /**
   * The list item decides first; otherwise the waypoint's POI flag counts, except that an address
   * subtype is never a POI; with neither source the result is false.
   */
  public boolean isPOI() {
    boolean bPOI = false;
    if (mItemInfo != null) {
      bPOI = (mItemInfo.GetType() == TTWListItem.ItemType.POI_TYPE);
    }
    else if (mWpt != null) {
        if(mWpt.getSubtype() != Waypoint.SubType.ADDRESS)
            bPOI = mWpt.IsPOI();
    }
    return bPOI;
  }

  /**
   * 0 when no waypoint is loaded.
   */
  public int getWptId() {
    return mWpt == null ? 0 : mWpt.GetID();
  }

  /**
   * "" when no waypoint is loaded.
   */
  public String getWptTrackUUID(){
    String retValue = "";
    if (mWpt != null) {
            retValue = mWpt.GetTrkUUID();
    }
    return retValue;
  }

  /**
   * A list item's position is returned directly; otherwise a new coordinate filled from mWpt, left
   * at GeographicCoord's defaults when no waypoint exists.
   */
  public GeographicCoord getWaypointPosition() {
    GeographicCoord cord;
    if (mItemInfo != null) {
        cord = mItemInfo.getPosition();
    }
    else {
        cord = new GeographicCoord();
        if (mWpt != null) {
            cord.setLatitude(mWpt.GetLat());
            cord.setLongitude(mWpt.GetLon());
        }
    }
    return cord;
  }

  public void setName(String text) {
    // Through setText, so an empty or null name hides the view.
    setText(R.id.txtObjectName, text);
  }

  public void seObjectInfo(String text) {
    setText(R.id.txtObjectInformation, text);
  }

  public void setRating(String text) {
    setRating(UIUtils.getRaitingFromString(text));
  }

  /**
   * Rounds half up and makes the bar show exactly that many full stars: 3.6 gives val 4, max 4,
   * four stars, four filled. Ratings at or below 0.001 hide the bar; 0.4 stays visible but rounds
   * to zero stars.
   */
  private void setRating(float rating){

      try {
        RatingBar ratingBar = (RatingBar)mRootView.findViewById(R.id.rating_bar);
        if (ratingBar != null) {
          ratingBar.setVisibility(rating > 0.001 ? View.VISIBLE : View.INVISIBLE);
          int val = (int)(rating + 0.5);
          ratingBar.setMax(val);
          ratingBar.setNumStars(val);
          ratingBar.setRating(val);
        }
      } catch (NullPointerException e) {
        Log.e(LOG_TAG, "NullPointerException in setRating()");
      }
  }
  /**
   * UIUtils maps the text to a drawable resource ID; a value of 0 or less hides the image, and a
   * failed resource lookup keeps the previous drawable.
   */
  public void setDifficulty(String text) {
    int value = UIUtils.getDificultyImageId(text);
      ImageView img = (ImageView)mRootView.findViewById(R.id.difficultyImageView);
      img.setVisibility(value > 0 ? View.VISIBLE : View.INVISIBLE);
      if(value > 0){
          try{
              Drawable drwbl = this.getResources().getDrawable(value);
              img.setImageDrawable(drwbl);

          } catch (NullPointerException e) {
          } catch (Resources.NotFoundException e) {
          }
      }

  }
  public void setDifficulty(int difficulty) {
    // Subtracts one before the lookup, so a difficulty of 3 is looked up as 2.
    int value = UIUtils.getDificultyImageId(difficulty - 1);
      ImageView img = (ImageView)mRootView.findViewById(R.id.difficultyImageView);
      try{
      img.setVisibility(value > 0 ? View.VISIBLE : View.INVISIBLE);
    if(value > 0){
          Drawable drwbl = this.getResources().getDrawable(value);
          img.setImageDrawable(drwbl);

      }
      } catch (NullPointerException e) {
      } catch (Resources.NotFoundException e) {
      }
  };
  public void setType(String type) {
      if(type.isEmpty())
      {
           setText(R.id.waypoint_details_type_value, "");
      }
      else
           setText(R.id.waypoint_details_type_value, type);
  }
  /**
   * 0 and -20000 count as no elevation and hide the whole elevation row; the int cast also catches
   * values such as -20000.4, which truncate to -20000. This method never makes the row visible
   * again once hidden.
   */
  public void setElevation(double dElevation) {

      TextView tv = (TextView) mRootView.findViewById(R.id.txtElevation);
      if (tv != null) {
          int iElevation = (int) dElevation;
          if (iElevation != -20000 && dElevation != -20000 && dElevation != 0) {
              String retStr = UIUtils.getHeightString((float)dElevation);
              tv.setText(retStr);
          } else {
              mRootView.findViewById(R.id.layoutElevation).setVisibility(View.GONE);
          }
      }
  }

  /**
   * The same text feeds both the details row and the popup label, the latter with a localized
   * prefix.
   */
  public void setDistance(String text) {
    setText(R.id.waypoint_details_distance_value, text);
    setText(R.id.waypoint_popup_distance, getString(R.string.ID_VIEW_WAYPOINT_IN_DISTANCE) + text);
  }
  public void setNumber(int number) {
    mnWptNumber = number;
  }
  /**
   * Only shows the phone row for non-empty text; empty text leaves the row in whatever state it
   * had.
   */
  private void setPhone(String text) {
    if (text != null && text.length() > 0) {
      UIUtils.showView(mRootView, R.id.layoutPhone);
      UIUtils.setText(mRootView, R.id.txtPhone, text);
    }
  }
  private void setAddress(String text) {
    if (text != null && text.length() > 0) {
      UIUtils.showView(mRootView, R.id.layoutAddress);
      UIUtils.setText(mRootView, R.id.txtAddress, text);
    }
  }

  private void setText(int nViewId, int nStringID) {
    setText(nViewId, getString(nStringID));
  }
  /**
   * null becomes "", and empty text hides the view with GONE so it takes no space; a missing view
   * or one that is not a TextView is logged instead of thrown.
   */
  private void setText(int nViewId, String text) {
    try {
      TextView v = (TextView)mRootView.findViewById(nViewId);
      if (text == null)
        text = "";
      v.setText(text);
      if (text.isEmpty()) {
        v.setVisibility(View.GONE);
      } else {
        v.setVisibility(View.VISIBLE);
      }
    } catch (NullPointerException e) {
      Log.e(LOG_TAG, "NullPointerException in setText()");
    } catch (java.lang.ClassCastException e) {
      Log.e(LOG_TAG, "Can't cast class to TextView");
    }
  }

  /**
   * Reads the literal argument key "IS_ROUTE_CONTENT", false when absent or when there are no
   * arguments.
   */
  private boolean isRouteContent() {
    boolean bIsRouteContent = false;
    Bundle arg = getArguments();
    if (arg != null) {
      bIsRouteContent = arg.getBoolean("IS_ROUTE_CONTENT", false);
    }
    return bIsRouteContent;
  }

  /**
   * For ordinary waypoints outside route content: a positive count gives e.g. "3 " plus the
   * visited label, 0 gives "", and a negative count gives the readable date. POIs and route
   * content always get "", which setText turns into a hidden view.
   */
  private String formatObjectInfo(int nVisited, String strDate) {
    if (!isPOI() && !isRouteContent()) {
      if (nVisited >= 0) {
        if (nVisited == 0)
          return "";
        else
          return String.valueOf(nVisited) + " " + getString(R.string.ID_VIEW_WAYPOINT_VISITED);
      } else {
        return DateTimeUtils.IsoDateToReadableDate(strDate);
      }
    }
    /* information about POI in waypoint details is unnecessary */
    return "";
  }


  /**
   * Does nothing before onCreateView has run. After the mode-specific fill it stores the position
   * flag and reapplies the header or footer percent with forced padding recalculation. It then
   * hides the attributes button for POIs.
   */
  public void update(ScreenLooking screenLooking, boolean fragment_top_position) {
    if(null == mRootView){
    	return;
    }

    switch (screenLooking) {

    case SOCIAL_NETWORK_WAYPOINT:{ /* Show waypoint from Social Network Waypoint */
        socialNetworkWaypointUpdate();
        break;
    }
    case WAYPOINT_POPUP:{
        WaypointPopupUpdate();
        break;
    }

    default:
      // The full-details branch first switches off the compact popup layout, because showPopupView
      // toggles the same groups.
      showPopupView(false);
      /* If TripListItem info is present - use it */
      if (updateWithTripListInfo() == false && mWpt != null) {
        if (mWpt.getSubtype() == Waypoint.SubType.ADDRESS) {
          String strName = mWpt.GetName();
          // An address still carrying its default name shows a generic address label and hides
          // both type rows; a renamed address shows its name and type.
          if (!WPTrailTripManager.isDefaultAddressName(strName)) {
            setName(strName);
            UIUtils.showView(mRootView, R.id.waypoint_details_type_text);
            UIUtils.showView(mRootView, R.id.waypoint_details_type_value);
            setType(mMnemonicName);
          } else {
            setName(getString(R.string.ID_ADDRESS_1_TEXT));
            UIUtils.goneView(mRootView, R.id.waypoint_details_type_text);
            UIUtils.goneView(mRootView, R.id.waypoint_details_type_value);
          }
          // Clears the info line for addresses, since no visit or date line applies to them.
          setText(R.id.txtObjectInformation, "");
        } else {
          setName(mWpt.GetName());
          UIUtils.showView(mRootView, R.id.waypoint_details_type_text);
          setType(mMnemonicName);
          seObjectInfo(formatObjectInfo(mVisited, DateTimeUtils.convertDateTimeToLocal(mWpt.GetDateTime())));
        }

        setRating(mWpt.GetRating());
        setDifficulty(mWpt.GetDifficulty());
        setElevation(mWpt.GetElev());
        setNumber(mnWptNumber);
        setPhone(WPTrailTripManager.getPhone(mWpt));
        setAddress(WPTrailTripManager.getAddress(mWpt));
        ORVImageView imageComponent = (ORVImageView)mRootView.findViewById(R.id.objectImageView);
        if (null != imageComponent) {
            imageComponent.setImageFromSkin(mWpt.GetMnemonic(), mWpt.IsPOI());
        }
      }

      // Runs even when neither a list item nor a waypoint exists; the distance then comes from
      // updateDistance's fallbacks.
      updateDistance();
      updateDistanceDetailsLabel(screenLooking);
      break;
    }


    try{

        mIsFragmentTopPosition = fragment_top_position;

        HeaderScrollView sv = (HeaderScrollView)mRootView.findViewById(R.id.waypoint_details_scroll);
         // Forced so the new header or footer percent takes effect on the next layout.
         sv.setForcePaddingRecalculation (true);

         if(mIsFragmentTopPosition){
            sv.setHeaderFooterPercent(mRootView.getResources().getInteger(R.integer.waypoint_popup_header_percent), -1 );
         }else{
             sv.setHeaderFooterPercent(-1, mRootView.getResources().getInteger(R.integer.waypoint_popup_footer_percent));
         }



    } catch (Exception e) {

    }

    /* Hide Attributes button for POI and Address */
    try {
      // The attributes button lives in the activity's bottom bar, so it is found through the
      // activity, not the fragment view.
      View v = mActivity.findViewById(R.id.btnWaypointAttributes);
      if (v != null) {
       v.setVisibility(((isPOI() == true) ? View.INVISIBLE : View.VISIBLE));
      }
    } catch (Exception e) {
    }

  }

  /**
   * Returns true when the list item filled the views, telling update() to skip the waypoint
   * branch. Type name, name, info, rating, difficulty, elevation and icon come from the item,
   * phone and address from the listener's search result. Elevation is forced hidden for items that
   * are not WAYPOINT_TYPE even if setElevation just showed it.
   */
  private boolean updateWithTripListInfo() {
    boolean hasItem = false;
    if (mItemInfo != null) {
      mMnemonicName = UIUtils.getWPTypeName(mItemInfo.GetWaypointMnemonic(),
          WPTrailTripManager.getMnemonicByID(new WaypointDataProvider(), mItemInfo.GetWaypointMnemonic()), mActivity);

      if (mItemInfo.GetType() == TTWListItem.ItemType.ADDRESS_TYPE) {
        setName(getString(R.string.ID_ADDRESS_1_TEXT));
        UIUtils.goneView(mRootView, R.id.waypoint_details_type_text);
        UIUtils.goneView(mRootView, R.id.waypoint_details_type_value);
      } else {
        setName(mItemInfo.getName());
        UIUtils.showView(mRootView, R.id.waypoint_details_type_text);
        setType(mMnemonicName);
      }

      seObjectInfo(formatObjectInfo(mVisited, mItemInfo.getDate()));
      setRating(mItemInfo.GetRating());
      setDifficulty(mItemInfo.getDifficulty());

      setElevation(mItemInfo.getEvevation());
      if (mItemInfo.GetType() != TTWListItem.ItemType.WAYPOINT_TYPE) {
        mRootView.findViewById(R.id.layoutElevation).setVisibility(View.GONE);
      }

      ORVImageView imageComponent = (ORVImageView)mRootView.findViewById(R.id.objectImageView);
      if (null != imageComponent) {
        imageComponent.setImageFromSkin(mItemInfo.GetWaypointMnemonic(), isPOI(mItemInfo));
      }
      if (mListener != null) {
        ISearchResult wpSR = mListener.getWaypointSearchResult();
        if (wpSR != null) {
          setPhone(SearchResultUtils.getPhone(wpSR));
          setAddress(SearchResultUtils.getAddress(wpSR));
        }
      }
      hasItem = true;
    }
    return hasItem;
  }

  private void updateDistanceDetailsLabel(ScreenLooking screenLooking) {
    // NEAREST_WAYPOINT uses its own distance label; every other mode uses the generic "distance
    // to" label.
    setText(R.id.waypoint_details_distance_text,
      ((ScreenLooking.NEAREST_WAYPOINT == screenLooking)
      ? R.string.ID_VIEW_WAYPOINT_DISTANCE_LABEL : R.string.ID_DISTANCE_TO));
  }

  /**
   * Prefers the list item's distance to the current location; -1 means unavailable and triggers
   * the GPS-based distance to mWpt, taken from index 0 of GetDistAndBearing. If both fail, -1
   * itself is formatted. The first two strings from getDistanceStrings are joined with a space and
   * a suffix.
   */
  public void updateDistance() {
    if (null == mActivity) {
      return;
    }

    /* If TripListItem info is present - use it */
    double dist = updateDistanceWithTripListInfo();
    if (dist == -1) {
      GeographicCoord pos = getPosition();
      if (pos != null && mWpt != null) {
        double[] distAndBearing = mWpt.GetDistAndBearing(pos.getLatitude(), pos.getLongitude());
        if (distAndBearing != null)
          dist = distAndBearing[0];
      }
    }
    String[] distanceStrings = UIUtils.getDistanceStrings((float)dist, true);
    setDistance(distanceStrings[0] + " " + distanceStrings[1] + getString(R.string.ID_COMMON_DISTANCE_AWAY_POSTFIX));

  }

  /**
   * -1 when there is no list item or the fragment is detached.
   */
  private double updateDistanceWithTripListInfo() {
    double dist = -1;
    if (mItemInfo != null && getActivity() != null) {
        dist = UIUtils.calculateDistance(mItemInfo.getPosition(), UIUtils.getCurrentLoaction());
    }
    return dist;
  }

  /**
   * Returns a default coordinate when no engine exists; the location object is released in finally
   * even if reading its position throws.
   */
  private GeographicCoord getPosition() {
    GeographicCoord pos = new GeographicCoord();
    Engine engine = EngineManager.getEngineManager().getEngine();
    if (engine != null) {
      GPSLocation loca = engine.getLocationProvider().getLocation();
      try {
           pos = loca.getPosition();
      } finally {
           loca.release();
      }
    }
    return pos;
  }

  /**
   * An address list item with a search result routes to that result and opens the route screen
   * right away. Otherwise the loaded waypoint is used: without a trail, a direct route to the
   * waypoint; on a trail, a route along the trail when following is allowed, or a point-to-point
   * route when it is not. A trail that cannot be loaded ends the method without routing or opening
   * the route screen.
   */
  public void startRouteToWaypoint() {
    if (mItemInfo != null && mItemInfo.GetType() == TTWListItem.ItemType.ADDRESS_TYPE) {

      ISearchResult sr = mListener.getWaypointSearchResult();
      if (sr != null) {
        Destinations.IDestination dest = SearchDestinations.get((SearchResult) sr);
        Destinations.IRoute route = Destinations.asRoute(dest);
        GuidanceAndAlarmNotifier.startRoute(this.getActivity(), route, false);
        MainORVActivity.startRouteActivity(getActivity());
        return;
        }
      }
    if (null != mWpt) {
        if (-1 == mWptTrailID)
         {
            Destinations.IDestination dest = Destinations.from(mWpt);
            Destinations.IRoute route = Destinations.asRoute(dest);
            GuidanceAndAlarmNotifier.startRoute(this.getActivity(), route, false);
        } else {
            Track trail = new Track();
            if (TrackDataProvider.GetObjectById(mWptTrailID, trail) == false) {
                return;
            }

            boolean isFollowFunctionalityEnabled = UIUtils.isFollowFunctionalityIsEnabled(trail);

            if (isFollowFunctionalityEnabled) {
                if (mWptTrailPointNumber == 0) {//Start of trail
                    GeographicCoord proj_point = mWpt.GetTrkProjPoint();
                    double lat, lon;
                    // A projection point within 1E-5 degrees of 0,0 on both axes counts as unset;
                    // for example (0.000003, -0.000002) is replaced by trail point 0 shifted by
                    // 1E-5 in both coordinates.
                    if (Math.abs(proj_point.getLatitude()) <= 1E-5
                            && Math.abs(proj_point.getLongitude()) <= 1E-5) {
                        lat = trail.GetPointLat(0) + 1E-5;
                        lon = trail.GetPointLon(0) + 1E-5;
                    }
                    else
                    {
                        lat = proj_point.getLatitude();
                        lon = proj_point.getLongitude();
                    }
                    OdUtils.startRouteAlongTrail(trail, true, mWptTrailPointNumber,mWpt.GetLat(), mWpt.GetLon(),
                            lat,lon, mActivity, mWpt.GetName());
                } else {
                    GeographicCoord proj_point = mWpt.GetTrkProjPoint();
                    OdUtils.startRouteAlongTrail(trail, true, mWptTrailPointNumber,
                            mWpt.GetLat(), mWpt.GetLon(), proj_point.getLatitude(), proj_point.getLongitude(),
                            mActivity, mWpt.GetName());
                }
                // Map-matched position recording defaults to true and is pushed to the location
                // provider for this route.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
                boolean isRecordMmPositions = settings.getBoolean(getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS), true);

                // TRIP LOG Set LocationProvider GPS points store policy
                final Engine engine = EngineManager.getEngineManager().getEngine();
                engine.getLocationProvider().setFlagUseMMPosForTripAndTrack(isRecordMmPositions);
            } else {
                OdUtils.startP2PRoute(mWpt.GetLat(), mWpt.GetLon(), mActivity, mWpt.GetName(), false);
            }
        }
        // Opens the route screen for both trail and non-trail routes, provided the fragment is
        // still attached.
        Activity activity = this.getActivity();
        if (activity != null) {
          MainORVActivity.startRouteActivity(activity);
        }
    }

  }

  public void addFragmentClickListener(View.OnClickListener listener) {
    LinearLayout ll = (LinearLayout)mRootView.findViewById(R.id.fragmentWaypointDetailsRoot);
    if (ll != null) {
      ll.setOnClickListener(listener);
    }
  }

  /**
   * Uses getView(), so it must be called after onCreateView.
   */
  public void addMoreInforListener(View.OnClickListener listener) {
      getView().findViewById(R.id.waypoint_info_more_info).setOnClickListener(listener);
  }

  public void addToLogButtonListener(View.OnClickListener listener) {
    Button btn = (Button)mRootView.findViewById(R.id.waypoint_popup_save_to_log);
    if (btn != null) {
      btn.setOnClickListener(listener);
    }
  }

  /**
   * Besides the enabled flag, the button background is dimmed or restored so the disabled state is
   * visible.
   */
  public void enableSaveToLog(boolean aFlag) {
      final View btn = getView().findViewById(R.id.waypoint_popup_save_to_log);
      btn.setEnabled(aFlag);
      UIUtils.enableDrawable(btn.getBackground(), aFlag);
  }

  public void hideScrollbar() {
      UIUtils.hideCustomScrollbar(mRootView, View.GONE);
  }

  /**
   * Only forwards to the image task; mIsEditMode and the bars are changed by setWaypointEditMode.
   */
  public void setEditMode(boolean aEditMode) {
    if (mImagesHandlingTask != null) {
        mImagesHandlingTask.setEditMode(aEditMode);
    }
  }

  /**
   * Deletes the file first, then the media entry, then persists the waypoint; the index refers to
   * the media list before deletion.
   */
  public void deleteImage(int mediaToBeDeletedIndex) {

    String mediaPath = mTrip.GetPath() + mWpt.GetMediaPath(mediaToBeDeletedIndex);
    File media = new File(mediaPath);
    media.delete();

    mWpt.DeleteMedia(mediaToBeDeletedIndex);
    m_Provider.SaveObject(mWpt);
  }
  /**
   * The viewer gets the image path plus the current top bar title as its back text; without a top
   * bar the title is "".
   */
  public void openImagePreviewActivity(String imagePath) {

    Activity activity = getActivity();
      Intent photoViewerIntent = new Intent(activity, PhotoViewerActivity.class);
      if (photoViewerIntent != null) {
          photoViewerIntent.putExtra("waypoint_image_path", imagePath);
          String strTitle = "";
          try {
              strTitle = mActivity.getBarManager().getTopBar().getTitle();
          } catch (NullPointerException e) {
              Log.v(LOG_TAG, "openImagePreviewActivity", e);
          }
          photoViewerIntent.putExtra("photoviewer_back_title", strTitle);
          FlowHandler.startActivityOnClick(getActivity(), photoViewerIntent);
      }
  }
  /**
   * Locks the edit bar buttons through the processing callback, appends the selected images to the
   * waypoint and saves it, then asks the task to draw from startPosition. Normally only the new
   * images are drawn, starting at the old media count.
   */
  public void addImagesToWaypoint(ArrayList<String> imagesPath) {
      //lock UI call
      try {
        onWaypointImagesProcessingStateChanged(true);
      } catch (Exception e) { };
    int startPosition = mWpt.GetMediaCount();
    // if the width of default click image is uninitialized,then many threads are going to create the image, so reset the start position
    if (!mImagesHandlingTask.isThumbnailWidthInitialized() && (startPosition > 0)) {
      startPosition = 0; // default value
    }
    EditObjectData editObject = new EditObjectData();
    editObject.setImagesPaths(imagesPath);
    editObject.addMedia(mTrip.GetPath(), mWpt);
    m_Provider.SaveObject(mWpt);

    mImagesHandlingTask.showImages(mWpt, startPosition);
  }
  /**
   * Shows a social-post view: hides the description, details, images and parameters, shows the
   * hashtag image and a remark built from the edit data's distance and destination name. The date
   * is formatted like "3:05 PM - March 7, ...". Any exception stops the remaining steps silently.
   */
  private void socialNetworkWaypointUpdate() {
      try {
          EditObjectData editObj = new EditObjectData();
          editObj.set(mWpt);

          mRootView.findViewById(R.id.objectDescriptionCommonPartDescriptionContainer).setVisibility(View.GONE);
          mRootView.findViewById(R.id.objectDescriptionCommonPartHashTagImage).setVisibility(View.VISIBLE);
          setName(editObj.getName());
          seObjectInfo(DateTimeUtils.formatDateTimeToLocal(DateTimeUtils.convertDateTimeToLocal(mWpt.GetDateTime()), "h:mm a - MMMM d, yyyy"));
          ORVImageView waypointImage = (ORVImageView)mRootView.findViewById(R.id.objectImageView);
          waypointImage.setImageFromSkin(mWpt.GetMnemonic(), mWpt.IsPOI());

          mRootView.findViewById(R.id.waypointDetailsFragmentWaypointData).setVisibility(View.GONE);
          mRootView.findViewById(R.id.waypointImagesContainer).setVisibility(View.GONE);
          mRootView.findViewById(R.id.waypointParametersContainer).setVisibility(View.GONE);

          TextView tv = (TextView) mRootView.findViewById(R.id.waypointDetailsFragmentSocialNetworkRemark);
          tv.setVisibility(View.VISIBLE);
          tv.setText(SocialPost.getTwittText(mRootView.getContext(), editObj.getJeepwaveDistance(), editObj.getJeepwaveDestName()));

      }
      catch(Exception e) {
      }
  }

  /**
   * Popup mode hides the common, parameter and image groups and shows the popup include; full mode
   * does the opposite. The scroll view fills the viewport only in popup mode, and getView()
   * requires a created view.
   */
  private void showPopupView(boolean showPopup) {

      View rootView = getView();

      rootView.findViewById(R.id.fragment_waypoint_popup_common).setVisibility(showPopup ? View.GONE:View.VISIBLE);
      rootView.findViewById(R.id.waypointParametersContainer).setVisibility(showPopup ? View.GONE:View.VISIBLE);
      rootView.findViewById(R.id.waypointImagesContainer).setVisibility(showPopup ? View.GONE:View.VISIBLE);
      rootView.findViewById(R.id.fragment_waypoint_popup_include).setVisibility(showPopup ? View.VISIBLE: View.GONE);

      ScrollView sv = (ScrollView) rootView.findViewById(R.id.waypoint_details_scroll);

      sv.setFillViewport(showPopup);


  }


  /**
   * Compact popup fill: name, large type icon and distance. It needs mWpt to be loaded.
   */
  private void WaypointPopupUpdate() {

    showPopupView(true);
    setText(R.id.waypoint_popup_name, mWpt.GetName());
    int icoWidth = 200;
    int icoHeight = 200;
    UIUtils.getWPBitmap(mWpt,icoWidth, icoHeight);
    ORVImageView waypointImage = (ORVImageView)getView().findViewById(R.id.waypoint_popup_big_icon);

    if(null != waypointImage){
        waypointImage.setImageFromSkin(mWpt.GetMnemonic(), mWpt.IsPOI());
    }
    updateDistance();
  }

  /**
   * Stops image processing, stops and releases the player, cancels the progress timer and drops
   * any pending notification runnable.
   */
  @Override
  public void onDestroy(){

    super.onDestroy();
    try {
        if (mImagesHandlingTask != null) {
            mImagesHandlingTask.cancelImageProcessing();
        }
        if (null != this.mPlayer)  {
          this.mPlayer.stop();
          this.mPlayer.release();
          this.mAudioState = AudioStates.STATE_STOPPED;
        }
        if (null != this.mTimer) {
          this.mTimer.cancel();
          this.mTimer.purge();
        }
    }
    catch(Exception e) {}
      clearNotificationHandler();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(IS_EDIT_MODE, mIsEditMode);
    outState.putBoolean(IS_WAYPOINT_IN_WISH_LIST, mIsWaypointInWishList);
    outState.putBoolean("mIsAboutToCreateNewRoute", mIsAboutToCreateNewRoute);
    outState.putBoolean(FRAGMENT_TOP_POSITION_KEY, mIsFragmentTopPosition);
    outState.putInt(WAYPOINT_TRIP_ID, mWaypointTripID);
    if (mPlayer != null) {
      // pause audio play
      try {
        if (AudioStates.STATE_STOPPED != this.mAudioState)
          this.mAudioCurrentPosition = this.mPlayer.getCurrentPosition();
        outState.putString(AUDIO_STATE_KEY, this.mAudioState.toString());
        outState.putInt(AUDIO_CURRENT_POSITION_KEY, this.mAudioCurrentPosition);
        if (AudioStates.STATE_STOPPED != this.mAudioState)
          this.pauseAudioPlay();
      }
      catch (Exception e) {};
    }
    outState.putString(SEARCH_WAYPOINT_AUDIO_PATH_KEY, this.mSearchWaypointAudioPath);
  }

  /**
   * Handles both dialog buttons and bar actions. The answer to the external-maps question is told
   * apart from the cancel-route question by the dialog's string ID.
   */
  public void onClick(int nActionId, int anStringID) {
    switch (nActionId){
      case BaseUserInteractionManager.ID_OK_BUTTON_ID: {
        switch (anStringID) {
        case R.string.ID_USE_MAPS_TO_GET_DIRECTIONS:
          // OK on the external-maps question starts the internal route and also hands the
          // destination to the external navigation app; Cancel on the same question starts only
          // the internal route.
          startRouteToWaypoint();
          startRouteToWaypointExternal();
          break;
        default:
          break;
        }
      break;
      }
      case BaseUserInteractionManager.ID_YES_BUTTON_ID: {
        switch (anStringID) {
        case R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE:
          // Yes cancels the running route before routing to this waypoint, then clears the pending
          // flag so setToolBars won't ask again.
          mActivity.cancelRoute();
          startRoute_1();
          mIsAboutToCreateNewRoute = false;
          break;
        default:
          break;
        }
      break;
      }
      case BaseUserInteractionManager.ID_NO_BUTTON_ID: {
        switch (anStringID) {
        case R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE:
          mIsAboutToCreateNewRoute = false;
          break;
        default:
          break;
        }
        break;
      }
      case ID_WAYPOINT_EDIT: {
        setWaypointEditMode(true);
        break;
      }

      case ID_WAYPOINT_AUDIO_START: {
        this.jumpToAudioStart();
        break;
      }
      case ID_WAYPOINT_AUDIO_PLAY: {
        this.startAudioPlay();
        break;
      }
      case ID_WAYPOINT_AUDIO_PAUSE: {
        this.pauseAudioPlay();
        break;
      }

      // trial period check before following the trail
      case ID_WI_CREATE_ROUTE: {
          // Trail waypoints with track info go through the trial limiter, which calls startRoute
          // from its callback; the break then skips the direct call. Waypoints without a trail, or
          // whose track info is missing, route immediately.
          if (mWptTrailID != -1) {
              final Activity activity = getActivity();
              if (activity != null) {
                  TrackInfo trInfo = new TrackInfo();
                  if (TrackDataProvider.GetObjInfoById(mWptTrailID, trInfo) == true) {
                      TrailLimiter.checkTrial(activity, this, trInfo.GetPublicId(), true, R.string.ID_TR_FOLLOW_ERROR, new TrailLimiter.Action() {
                          @Override
                          public void exec() {
                              WaypointDetailsFragment.this.startRoute();
                          }
                      });
                      break;
                  }
              }
          }
          startRoute();
        break;
      }
      case ID_WI_EDIT_DONE:
        setWaypointEditMode(false);
        break;

      case ID_WPV_ATTRIBUTES:
        // CAN_NOT_CLOSE is not touched by releaseOnTimer, so the status stays there until other
        // code changes it.
        m_nCanCloseStatus = can_close_status.CAN_NOT_CLOSE;
        startEditObjectActivity();
        break;

      case ID_WS_WAYPOINT_ATTRIBUTES:
        startEditObjectActivity();
        break;

      case ID_WI_EDIT_ADD_PHOTOS: {
        try{

          // Photo picking is ignored while images are still being processed; any exception, for
          // example a missing top bar, is swallowed.
          if(!mImagesHandlingTask.isImageProcessingRunning()){
              Intent actionPick = SelectPhotoActivity.getNandIntent(getActivity(), mActivity.getBarManager().getTopBar().getTitle(), false);
              FlowHandler.startActivityForResultOnClick(getActivity(), actionPick, OdUtils.REQUEST_IMAGES_LIST_FOR_WAYPOINT);
          }
        }
        catch(Exception e){}
          break;
      }
      case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID: {
        switch (anStringID) {
        case R.string.ID_USE_MAPS_TO_GET_DIRECTIONS:
          startRouteToWaypoint();
          break;
        default:
          break;
        }
        break;
      }
      // Cancel action of the type 8 bar: finishes the host activity with result code 7.
      case 1: {
        mActivity.setResult(7);
        mActivity.finish();
        break;
      }
      // Save action of the type 8 bar: opens the editor on a copy of mWpt with type 1 and the trip
      // ID from OdUtils, using the same request code 2000 as startEditObjectActivity.
      case 2: {
        EditObjectData newEditObjectData = new EditObjectData();
        newEditObjectData.set(mWpt);
        newEditObjectData.setType(1);
        newEditObjectData.setWaypointTripID(OdUtils.getWaypointTripID(false));

        final Intent intent = new Intent(this.getActivity(), EditObjectActivity.class);
        intent.putExtra("com.melvera.ORV.Test.EditNameActivity", newEditObjectData);
        intent.putExtra("IS_TYPE_EDITABLE",  true);

        FlowHandler.startActivityForResultOnClick(this.getActivity(), intent, 2000);
        break;
      }
      default:
        break;
    }
  }

    /**
     * List items get new edit data with index 1, filled from the listener's search result or from
     * the item name, and mEditable is cleared. Waypoints build edit data from the database only if
     * none exists yet, so edit data from the arguments is kept. Address subtypes stay
     * type-editable either way. If the database lookup fails the editor receives null edit data.
     */
    private void startEditObjectActivity() {
        if(mTripListItemInfo != null){
            mEditObjectData = new EditObjectData();
            mEditObjectData.setIndex(1);
            if(mListener != null && mListener.getWaypointSearchResult() != null){
                mEditObjectData.set(mListener.getWaypointSearchResult());
            }else{
                mEditObjectData.setType(1);
                mEditObjectData.setName(mTripListItemInfo.getName());
            }
            mEditable = false;
        }

        if(mEditObjectData == null && mWpt != null){
            Waypoint wp = new Waypoint();
            if(WaypointDataProvider.GetObjectById(mWptId, wp)){
                mEditObjectData = new EditObjectData();
                mEditObjectData.set(wp);
                mEditObjectData.setIndex(mWptId);
                mEditObjectData.setType(1);
            }

        }
        boolean editable = mEditable;
        if ((mWpt != null) && (mWpt.getSubtype() == Waypoint.SubType.ADDRESS)) {
            editable = true;
        }

        final Intent intent = new Intent(getActivity(), EditObjectActivity.class);
        intent.putExtra("com.melvera.ORV.Test.EditNameActivity", mEditObjectData);
        intent.putExtra("IS_TYPE_EDITABLE", editable);
        intent.putExtra("BACK_BUTTON_TEXT", getString(R.string.ID_INFO));
        FlowHandler.startActivityForResultOnClick(getActivity(), intent, 2000);
    }


    /**
     * Stores the mode, forwards it to the image task and rebuilds the bars, which swap between the
     * edit bar and the full bar for type 1.
     */
    public void setWaypointEditMode (boolean aEditMode) {
    mIsEditMode = aEditMode;
    setEditMode(aEditMode);
    setToolBars(getArguments().getInt(TYPE, -1));
  }

  /**
   * Sets the activity title unless opened from a map tap, reuses or creates the top bar and
   * ensures a back button. It then builds the bottom bar for the argument type: 1 for waypoint or
   * search item, 8 for save and cancel, anything else no bottom bar. Finally it shows the
   * cancel-route question again if one was pending.
   */
  private void setToolBars(int nType) {

    if (!mFromMapTap) {
      String title = "";
      if (mTripListItemInfo != null) {
        title = mTripListItemInfo.getName();
      } else if (mEditObjectData != null) {
        title = mEditObjectData.getName();
      }
      mActivity.setTitle (title);
    }
    ControlBar bar = mActivity.getBarManager().getTopBar();
    if (bar == null) {
      bar = mActivity.getBarManager().createStandardTopBar(true);
    } else {
      bar.clearAction(ControlBar.Alignment.LEFT);

      if (null == bar.getBackButton()) {
        bar.addBackButton();
      }
    }
    bar.setTitle(getString(R.string.ID_INFO));
    bar.setBackText(mBackText);
    switch (nType) {
    case 1: {
      if (mTripListItemInfo == null) {
        // In edit mode the break leaves the switch, so the full bar is not built and back is
        // disabled until editing ends.
        if (mIsEditMode) {
          ControlBar bar_edit = mActivity.getBarManager().createBottomBar(R.layout.view_controlbar_bottom_waypoint_edit);
          bar_edit.findViewById(R.id.btnEditWaypointDone).setOnClickListener(new ORVActivityOnClickListner(0, ID_WI_EDIT_DONE, this));
          bar_edit.findViewById(R.id.btnEditWaypointAddPhotos).setOnClickListener(new ORVActivityOnClickListner(0, ID_WI_EDIT_ADD_PHOTOS, this));
          mActivity.getBarManager().getTopBar().setBackButtonEnabled(false);
          break;
        }
        ControlBar bar_full = mActivity.getBarManager().createBottomBar(R.layout.view_controlbar_bottom_waypoint); //create full control bar
        View editBtn = bar_full.findViewById(R.id.btnEditWaypoint);
        editBtn.setOnClickListener(new ORVActivityOnClickListner(0, ID_WAYPOINT_EDIT, this));

        // Addresses always show the edit button; other waypoints hide it when not editable or when
        // in the wish list.
        if((mWpt != null) && (mWpt.getSubtype() == Waypoint.SubType.ADDRESS)) {
            editBtn.setVisibility(View.VISIBLE);
        }else {
            if ((mEditable == false) || mIsWaypointInWishList) {
                editBtn.setVisibility(View.INVISIBLE);
            }
            else {
                editBtn.setOnClickListener(new ORVActivityOnClickListner(0, ID_WAYPOINT_EDIT, this));
            }
        }
        // Attributes and Go are wired in the full bar; Go goes through the trial check in onClick.
        View btn = bar_full.findViewById(R.id.btnWaypointAttributes);
        btn.setOnClickListener(new ORVActivityOnClickListner(0, ID_WPV_ATTRIBUTES, this));
        btn = bar_full.findViewById(R.id.btnWaypointGoContainer);
        btn.setOnClickListener(new ORVActivityOnClickListner(0, ID_WI_CREATE_ROUTE, this));
        break;
      }
      ControlBar bottomBar;
      if (mTripListItemInfo.GetType() == TTWListItem.ItemType.ADDRESS_TYPE) {
        bottomBar = mActivity.getBarManager().createBottomBar(R.layout.view_controlbar_bottom_waypoint_address);
        View btn = bottomBar.findViewById(R.id.btnWaypointGoContainer);
        btn.setOnClickListener(new ORVActivityOnClickListner(0, ID_WI_CREATE_ROUTE, this));
      } else {
        bottomBar = mActivity.getBarManager().createBottomBar(R.layout.search_trail_view_bottom_bar);
      }

      // The save button is hidden for items that are neither POI nor address, and for POIs or
      // addresses already saved, which also lose the attributes button. Only an unsaved POI or
      // address keeps the save button, which hides itself once onSaveSearchResult reports success.
      if ((isPOI(mTripListItemInfo) || mTripListItemInfo.GetType() == TTWListItem.ItemType.ADDRESS_TYPE) == false ||
          TTWListItemHelper.isPOIAlreadySaved(mTripListItemInfo)) {
        if (isPOI(mTripListItemInfo) || mTripListItemInfo.GetType() == TTWListItem.ItemType.ADDRESS_TYPE) {
          mActivity.getBarManager().bringDialogBarToFront();
          UIUtils.hideView(bottomBar, R.id.btnTrailAttributes);
        }
        UIUtils.hideView(bottomBar, R.id.btnSaveTrail);

      } else {
          View v = bottomBar.findViewById(R.id.btnTrailAttributes);
          if (v != null) {
              v.setVisibility(View.INVISIBLE);
          }
        bottomBar.findViewById(R.id.btnSaveTrail).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener.onSaveSearchResult()) {
              v.setVisibility(View.INVISIBLE);
            }
          }
        });
      }
      // Attached whenever the button exists, including while it is hidden.
      View v = bottomBar.findViewById(R.id.btnTrailAttributes);
      if (v != null) {
          v.setOnClickListener(new ORVActivityOnClickListner(0, ID_WS_WAYPOINT_ATTRIBUTES, this));
      }
      break;
    }
    case 8: {
      bar = mActivity.getBarManager().createStandardBottomBar();
      bar.addAction(getString(R.string.ID_COMMON_SAVE_BUTTON), ControlBar.Alignment.RIGHT, new ORVActivityOnClickListner(0, 2, this));
      bar.addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), ControlBar.Alignment.LEFT, new ORVActivityOnClickListner(0, 1, this));
      bar.setBackText("");
      break;
    }
    default:
      break;
    }

    try{
        // Shows the cancel-route question again after recreation when it was pending.
        if (mIsAboutToCreateNewRoute == true) {
            mActivity.getBarManager().showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE, 0);
        }
    }catch(Exception  ex){
    }
  }

  /**
   * With an active route the user is asked first, and the answer arrives in onClick; otherwise
   * routing proceeds at once.
   */
  private void startRoute() {
    if (OdUtils.doWeHaveRoute()) {
      mIsAboutToCreateNewRoute = true;
      mActivity.getBarManager().showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE, 0);
    } else {
      startRoute_1();
    }
  }

  /**
   * An empty preference or one matching the "none" label routes internally. Any other value asks
   * whether to use the named external app, and the answer in onClick decides between internal only
   * and internal plus external.
   */
  private void startRoute_1() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    String pack = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
    if (pack == null || pack.isEmpty() || getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(pack)) {
      startRouteToWaypoint();
    } else {
      String strTitle = getString(R.string.ID_USE_MAPS_TO_GET_DIRECTIONS);
      String str3rdPartyAppName = settings.getString(getString(R.string.PREF_NAVIGATION_APP_NAME), "");
      String strDestName = "";
      // The destination name prefers mWpt; an address item uses the search result's address, other
      // items their own name.
      if (mWpt != null) {
        strDestName = mWpt.GetName();
      } else if (mItemInfo != null) {
        if (mItemInfo.GetType() == TTWListItem.ItemType.ADDRESS_TYPE) {
          ISearchResult sr = mListener.getWaypointSearchResult();
          if (sr != null) {
            strDestName = SearchResultUtils.getAddress(sr);
          }
        } else {
          strDestName = mItemInfo.getName();
        }
      }
      // Fills the template placeholders, e.g. "###App###" becomes the saved app name and
      // "###Dest###" the destination name.
      strTitle = strTitle.replace("###App###", str3rdPartyAppName).replace("###Dest###", strDestName);
      mActivity.getBarManager().showOkCancelDialog(strTitle, R.string.ID_USE_MAPS_TO_GET_DIRECTIONS, 0);
    }
  }

  @Override
  public void onWaypointImagesProcessingStateChanged(boolean isProcessingInProgress) {
    ControlBar bar = mActivity.getBarManager().getBottomBar();
    if (bar == null) {
      return;
    }
    View v = bar.findViewById(R.id.btnEditWaypointDone);
    if (v != null) {
        v.setEnabled(!isProcessingInProgress);
    }
    v = bar.findViewById(R.id.btnEditWaypointAddPhotos);
    if (v != null) {
        v.setEnabled(!isProcessingInProgress);
    }
    if (!mIsWaypointInWishList) {
        v = bar.findViewById(R.id.btnEditWaypoint);
        if (v != null) {
            v.setVisibility(((mEditable == false) || isProcessingInProgress ? View.INVISIBLE : View.VISIBLE));
        }
    }
  }

  @Override
  public void deleteImageSpecificCode(int mediaToBeDeletedIndex) {
    try {
        deleteImage(mediaToBeDeletedIndex);
    } catch (Exception e) {}
  }

  @Override
  public void onImageTap(int mediaIndex) {
    openImagePreviewActivity(mTrip.GetPath() + mWpt.GetMediaPath(mediaIndex));
  }

  @Override
  public boolean onKey (View v, int keyCode, KeyEvent event) {
      if (null != mListener) {
          if (android.view.KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
              mListener.onBackWaypointDetailsFragment();
          }
      }
      return false;
  }

  /**
   * Swaps play for pause, starts the player and replaces any existing timer so only one ticks. The
   * timer runs at once and then every 1000 ms. It runs on a timer thread, which is why
   * updateAudioPlaybackUI posts its work to the UI thread.
   */
  private void startAudioPlay() {
    try {
      View v1 = mRootView.findViewById(R.id.objectDescriptionCommonPartBtnAudioPlay);
      View v2 = mRootView.findViewById(R.id.objectDescriptionCommonPartBtnAudioPause);
      v1.setVisibility(View.GONE);
      v2.setVisibility(View.VISIBLE);
      this.mPlayer.start();
      this.mAudioState = AudioStates.STATE_PLAYING;
      if (null != this.mTimer) {
        this.mTimer.cancel();
      }
      this.mTimer = new Timer();
      this.mTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          WaypointDetailsFragment.this.updateAudioPlaybackUI();
        }
      }, 0, 1000);
    }
    catch(Exception	e) {
    }
  }

    /**
     * Pauses, records the state and writes mAudioCurrentPosition into the arguments, which init
     * reads back on the next onStart. The value stored is the field as it is at that moment;
     * onSaveInstanceState updates it from the player just before calling this. An unprepared
     * player throws IllegalStateException, which is ignored.
     */
    private void pauseAudioPlay() {
        try {
            this.mPlayer.pause();
            this.mAudioState = AudioStates.STATE_PAUSED;

            Bundle arguments = getArguments();
            if (null != arguments) {
                arguments.putInt(WaypointDetailsFragment.AUDIO_CURRENT_POSITION_KEY, this.mAudioCurrentPosition);
            }

            updateUIForPlaybackPause();
        } catch (IllegalStateException e) {
        }
    }
  /**
   * Seeks without touching the state, so a playing clip continues from the start.
   */
  private void jumpToAudioStart() {
    try {
      this.mPlayer.seekTo(0);
      updateAudioPlaybackUI();
    }
    catch (Exception e) {

    }
  }
  @Override
  public void onPrepared(MediaPlayer mp) {
    try {
      this.setAudioWaypointComponentsVisibility(true);
      this.mAudioRemainingTime = (TextView)mRootView.findViewById(R.id.objectDescriptionCommonPartAudioRemainingTime);
      long audioTime = mp.getDuration();
      this.mAudioProgress = (SeekBar)mRootView.findViewById(R.id.objectDescriptionCommonPartAudioProgressBar);
      // The touch listener consumes every touch, so the seek bar only displays progress and cannot
      // be dragged.
      this.mAudioProgress.setOnTouchListener(this);
      this.mAudioProgress.setMax((int) audioTime);
      long minutes = TimeUnit.MILLISECONDS.toMinutes(audioTime);
      this.mAudioRemainingTime.setText(String.format("%02d:%02d", minutes, TimeUnit.MILLISECONDS.toSeconds(audioTime) - TimeUnit.MINUTES.toSeconds(minutes)));
      if (this.mAudioCurrentPosition > 0) {
        this.mPlayer.seekTo(this.mAudioCurrentPosition);
        if (AudioStates.STATE_PLAYING == this.mAudioState)
          this.startAudioPlay();
        updateAudioPlaybackUI();
      }
    }
    catch(Exception e) {}
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return true;
  }

  /**
   * On the UI thread it shows the remaining time and progress. For example 125000 - 65000 = 60000
   * ms shows "01:00". A player that stopped while the state still says playing is treated as
   * finished: it is rewound, the pause UI is shown and the full duration is displayed again. When
   * the fragment is detached getActivity() is null and the tick does nothing.
   */
  private void updateAudioPlaybackUI() {
    try {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            int currentPosition = WaypointDetailsFragment.this.mPlayer.getCurrentPosition();
            int remainingTime = WaypointDetailsFragment.this.mPlayer.getDuration() - currentPosition;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime);
            WaypointDetailsFragment.this.mAudioRemainingTime.setText(String.format("%02d:%02d", minutes, TimeUnit.MILLISECONDS.toSeconds(remainingTime) - TimeUnit.MINUTES.toSeconds(minutes)));
            WaypointDetailsFragment.this.mAudioProgress.setProgress(currentPosition);
            if ( (!WaypointDetailsFragment.this.mPlayer.isPlaying()) && (AudioStates.STATE_PLAYING == WaypointDetailsFragment.this.mAudioState) ) {
              WaypointDetailsFragment.this.playbackCompletionHandler();
              WaypointDetailsFragment.this.mAudioProgress.setProgress(0);
              int audioTime = WaypointDetailsFragment.this.mPlayer.getDuration();
              minutes = TimeUnit.MILLISECONDS.toMinutes(audioTime);
              WaypointDetailsFragment.this.mAudioRemainingTime.setText(String.format("%02d:%02d", minutes, TimeUnit.MILLISECONDS.toSeconds(audioTime) - TimeUnit.MINUTES.toSeconds(minutes)));
            }
          }
          catch(Exception e) {}
        }
      });
    }
    catch (Exception e) {}
  }

  /**
   * Rewinds to the start and switches the buttons back to play, which also stops the progress
   * timer.
   */
  private void playbackCompletionHandler() {
    try {
      this.mPlayer.seekTo(0);
      updateUIForPlaybackPause();
    }
    catch(Exception e){}
  }

  /**
   * Shows play, hides pause and stops the progress timer; with no timer the buttons still switch
   * and the exception is ignored.
   */
  private void updateUIForPlaybackPause() {
    try {
      View v1 = mRootView.findViewById(R.id.objectDescriptionCommonPartBtnAudioPlay);
      View v2 = mRootView.findViewById(R.id.objectDescriptionCommonPartBtnAudioPause);
      v1.setVisibility(View.VISIBLE);
      v2.setVisibility(View.GONE);
      this.mTimer.cancel();
      this.mTimer.purge();
    }
    catch(Exception e) {}
  }

  /**
   * The audio controls and the description container are mutually exclusive: showing one hides the
   * other.
   */
  private void setAudioWaypointComponentsVisibility(boolean visible) {
    if (visible) {
      View v = mRootView.findViewById(R.id.objectDescriptionCommonPartAudioPlayback);
      v.setVisibility(View.VISIBLE);
      v = mRootView.findViewById(R.id.objectDescriptionCommonPartAudioProgressBar);
      v.setVisibility(View.VISIBLE);
      v = mRootView.findViewById(R.id.objectDescriptionCommonPartDescriptionContainer);
      v.setVisibility(View.GONE);
    }
    else {
      View v = mRootView.findViewById(R.id.objectDescriptionCommonPartAudioPlayback);
      v.setVisibility(View.GONE);
      v = mRootView.findViewById(R.id.objectDescriptionCommonPartAudioProgressBar);
      v.setVisibility(View.GONE);
      v = mRootView.findViewById(R.id.objectDescriptionCommonPartDescriptionContainer);
      v.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Grid adapter for search-result images, created on first use and filled by the listener.
   */
  private WaypointImagesGridAdapter mImagesAdapter      = null;

  /**
   * The ViewStub can be inflated only once, so a later call finds no stub, builds no grid and does
   * not ask the listener for media again. It uses getView(), so it must run after onCreateView.
   */
  private void useWaypointListGrid() {
    if (mImagesAdapter == null) {
        mImagesAdapter = new WaypointImagesGridAdapter(getActivity());
    }
    ViewStub stub = (ViewStub)UIUtils.getView(getView(), R.id.waypointDetailsFragmentImagesListStub);
    View v = null;
    if (stub != null) {
        v = stub.inflate();
    }
    ExpandableHeightGridView grid = null;
    if (v != null) {
        grid = (ExpandableHeightGridView)v.findViewById(R.id.waypoint_image_gridview);
    }
    if (grid != null) {
      grid.setOnItemClickListener(this);
      grid.setExpanded(true);
      grid.setAdapter(mImagesAdapter);

      if (mListener != null) {
        mListener.requestSearchWaypointMedia(mImagesAdapter);
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    WaypointImagesGridAdapter.WaypointImagesItem item = null;
    if ((mImagesAdapter != null) && (mImagesAdapter.getCount() > position)) {
        item = mImagesAdapter.getItem(position);
    }
    if (item != null) {
        String path = item.mDest;
        openImagePreviewActivity(path);
    }
  }


  /**
   * Holds the pending auto-dismiss runnable of the notification bar so it can be cancelled.
   */
  private Handler	mHandler = null;


    @Override
  public void onPause() {
    super.onPause();
    try {
        mImagesHandlingTask.setPaused(true);
    }
    catch(Exception e) {}
  }
  @Override
  public void onResume() {
    super.onResume();
    try {
        mImagesHandlingTask.setPaused(false);
    }
    catch(Exception e) {}
  }


  /**
   * Affects only later decisions on the edit button; the current bars are not refreshed.
   */
  public void setWaypointEditable(boolean isEditable) {
    mEditable = isEditable;
  }

  /**
   * The spinner is inflated only into an empty container, so repeated calls only toggle the
   * container's visibility.
   */
  public void showProgressSpiner(boolean bShow) {
    ViewGroup vg = (ViewGroup)UIUtils.getView(getView(), R.id.waypoint_details_progress_container);
    if (vg != null) {
        if (vg.getChildCount() == 0) {
            LayoutInflater infl = LayoutInflater.from(getActivity());
            if (infl != null) {
                View spiner = infl.inflate(R.layout.view_main_progress_spinner, vg, false);
                spiner.setVisibility(View.VISIBLE);
                vg.addView(spiner);
            }
        }
        vg.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Cancels any earlier pending runnable, then shows the "saved to log" bar. The runnable runs
   * either when OK is tapped, which first cancels the timer so it runs once, or by itself after
   * 8000 ms.
   */
  public void showNotification(final Runnable runnable) {
    clearNotificationHandler();

    ControlBar bar = (ControlBar)getView().findViewById(R.id.notificationControlBar);
    UIUtils.showView(getView(), R.id.notificationControlBar);

    bar.specifyActionStyle(R.style.notification_control_bar_elements);
    bar.setBackgroundColor(getResources().getColor(R.color.dlg_control_bar_background));

    bar.setMultilineTitle(getString(R.string.ID_WAYPOINT_SAVED_TO_LOG));
    bar.addAction(getString(R.string.ID_COMMON_OKAY_BUTTON), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearNotificationHandler();
            runnable.run();
        }
    });

    mHandler = new Handler();
    mHandler.postDelayed(runnable, 8000);
  }

  /**
   * Removes every callback posted to this handler and forgets it, so a later showNotification
   * starts a fresh one.
   */
  private void clearNotificationHandler() {
    if (mHandler != null) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }
  }

  /**
   * Reloads the waypoint by mWptId instead of using mWpt. If that lookup fails, the position from
   * getWaypointPosition() is sent.
   */
  private void startRouteToWaypointExternal() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    String pack = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
    // Same preference test as startRoute_1, so the external app is used only when one other than
    // "none" is configured.
    if (pack != null && !pack.isEmpty() && (!getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(pack))) {
      Waypoint wpt = new Waypoint();
      GeoPos pos;
      if (WaypointDataProvider.GetObjectById(mWptId, wpt)) {
        pos = new GeoPos(wpt.GetLat(), wpt.GetLon());
      } else {
        GeographicCoord coord = getWaypointPosition();
        pos = new GeoPos(coord.getLatitude(), coord.getLongitude());
      }
      NavigationManager.navigateTo(getActivity(), pack, pos.lat, pos.lon);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data){
      // trial period: mark the trail as followed and start the route
      if(TrailLimiter.isOkAction(requestCode, resultCode) && mWptTrailID != -1){
          TrackInfo trInfo = new TrackInfo();
          if(TrackDataProvider.GetObjInfoById(mWptTrailID, trInfo) == true){
              TrailLimiter.setTrailFollowed(trInfo.GetPublicId(), getActivity(), R.string.ID_TR_FOLLOW_ERROR, true, new TrailLimiter.Action(){
                  @Override
                  public void exec() {
                      WaypointDetailsFragment.this.startRoute();
                  }
              });
          }
      }
  }

}
