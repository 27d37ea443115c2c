/*
 * Shows the engine-driven map inside an Android fragment. onCreate builds a MapController, and
 * onCreateView inflates the layout and connects the ViewportView to that controller, the shared
 * InteractivityMediator and the render callbacks; onEngineReady attaches the engine afterwards.
 * Frame-draw callbacks from the render thread run at most once per 250 ms and post UI-thread
 * runnables that rotate the compass, update the scale bar and move the overlay views, each pinned
 * to a geographic coordinate. Map orientation ("2d", "north_up" or "3d") is read from the default
 * shared preferences and applied to the camera, and preference listeners stay registered from
 * onResume to onPause. Popup overlays, including a list driven by UGDSObjectsListAdapter, are kept
 * in mOverlayViews and are moved only while the fragment is resumed and a move gesture has found a
 * visible overlay.
 */
package com.melvera.ORV;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.SmartGPSUnused.DayModeController;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ORVAbsoluteLayout;
import com.melvera.ORV.Widget.ORVImageView;
import com.melvera.ORV.Widget.ORVMapPopUpMainLayout;
import com.melvera.ORV.Widget.ScaleView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.UI.Viewport.JunctionView.JunctionViewController;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraController;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraModeChangeListener;
import com.quanotra.SmartEco.UI.Viewport.Map.ExploreTimerListener;
import com.quanotra.SmartEco.UI.Viewport.Map.MapChangesListener;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapInteractionListener;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.VehicleLocationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MapFragment extends Fragment {

	/**
	 * Argument key for an int layout resource id, read in onCreateView; without it
	 * fragment_view_map is inflated. Any custom layout must still contain every view id that
	 * onCreateView looks up and dereferences, such as viewportView, overlayLayout, zoom_in,
	 * zoom_out and scaleView.
	 */
	public static final String MAP_FRAGMENT_CUSTOM_LAYOUT = "com.melvera.ORV.MapFragment.MAP_FRAGMENT_CUSTOM_LAYOUT";
	public static final String MAP_FRAGMENT_STATE_MAP_SIZE = "MAP_FRAGMENT_STATE_MAP_SIZE";

	/**
	 * This key specifies whether or not the "route" should be drawn on the map
	 * when active. By default, a route will be drawn if there is an active
	 * route.
	 */
	public static final String MAP_FRAGMENT_SHOW_ACTIVE_ROUTE = "com.melvera.ORV.MapFragment"
			+ ".MAP_FRAGMENT_SHOW_ROUTE";

	/**
	 * Optional bundle key with a boolean value (default false). If true, it will force 2D mode,
	 * regardless of the user's settings.
	 */
	public static final String MAP_FRAGMENT_FORCE_2D_MODE_KEY =
			"com.melvera.ORV.MapFragment.mForce2DMode";

	/**
	 * Argument key for a float zoom level. Only values above zero take effect: on first creation
	 * they are handed to MapController as a "mapsize" state, and zoomToDefaultZoomLevel applies
	 * them later.
	 */
	public static final String MAP_FRAGMENT_DEFAULT_ZOOM_LEVEL =
			"com.melvera.ORV.MapFragment.mDefaultZoomLevel";

	/**
	* Optional bundle key with a boolean value (default false). If true, it will enable
	* explore time after unlocking the map.
	*/
	public static final String MAP_FRAGMENT_DEFAULT_EXPLORE_TIMER =
				"com.melvera.ORV.MapFragment.mEnableExploreTimer";

	/**
	 * Key for the half-screen flag. onCreate reads it from the arguments or the saved state, and
	 * onSaveInstanceState writes it back so a recreated fragment keeps the mode.
	 */
	private final static String MAP_FRAGMENT_SHOW_OVERLAPPED_VIEW =
			"com.melvera.ORV.MapFragment.mHalfScreenEmulationMode";

	/**
	 * When true, the explore timer callback built in createMapController sends the camera back to
	 * follow mode. onInflate sets it from the XML attribute, but onCreate overwrites it with false
	 * whenever non-null arguments lack the key.
	 */
	private boolean mEnableExploreTimer = false;

	/**
	 * In landscape, true moves the horizontal cursor to 0.25 instead of 0.5 (see
	 * setHalfScreenEmulationMode).
	 */
	private boolean mHalfScreenEmulationMode = false;
	private MapController mMapController;
	private DayModeController mDayModeController;
	private View mMapView;

	private ImageView mCenterMeBtn;
	private ScaleView mScaleView;
	private ImageView mCompassBtn;
	/**
	 * A zoom-out click sets this when the center-me button is not visible, so the camera mode
	 * change that the zoom triggers keeps the button hidden. The camera listener clears it after
	 * every mode change, and an ACTION_MOVE touch also clears it.
	 */
	private boolean m_bHideZoomInOut = false;
	private View mClickCatcherView;
	/**
	 * Tied to the looper of the thread that constructs the fragment. Render-thread callbacks post
	 * their runnables through it, so view updates run on that thread rather than on the render
	 * thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Theme name handed to both MapController and JunctionViewController.
	 */
	private static final String mThemeName = "vespucci";

	// Values of the map orientation preference
	private final String MAP_MODE_2D = "2d";
	/**
	 * "north_up" differs from "2d" only in that follow mode stops using the vehicle heading (see
	 * setMapOrientation).
	 */
	private final String MAP_MODE_2D_NORTH_UP = "north_up";
	private final String MAP_MODE_3D = "3d";

	/**
	 * When true, every orientation setting is applied as flat 2D with heading, switch2D3DView
	 * never picks "3d", and setMapOrientation never recreates the activity.
	 */
	private boolean mForce2DMode;
	/**
	 * Whether follow mode uses the vehicle heading. onEngineReady sets it from the preference
	 * (false only for "north_up"), a compass tap in the default camera mode toggles it, and
	 * switch2D3DView uses it to choose between "2d" and "north_up" when leaving 3D.
	 */
	private boolean mFollowMode = true;
	private ViewportView mViewportView;

	/**
	 * Last heading, in radians, that the render thread took from the controller. It is volatile
	 * because the render thread writes it and updateMapRotation reads it on the handler thread.
	 */
	private volatile float mMapHeadingPrev = 365.0f;// map heading from the ViewportView
	private ORVAbsoluteLayout mOverlayLayout;
	private boolean mShowActiveRoute = true;
	private boolean mShowCenterMe = true;
	private boolean mShowCompass = true;
	private boolean mVisibleCompass = true;
	private boolean mVisibleZoomer = true;
	private boolean mShowZoomer = true;
	private final String USER_ACTIVITY_MAP_POSITION = "USER_ACTIVITY_MAP_POSITION";
	/**
	 * Zero means no default zoom; every use checks for a value above zero first.
	 */
	private float mDefaultZoomLevel = 0;
	/**
	 * Controller state captured in onPause, saved as "mapsize" and restored in onCreate. onCreate
	 * passes that saved state on to MapController.
	 */
	private float mMapSize;
	/**
	 * Map position captured in onPause only when the camera is neither in FOLLOW mode nor in its
	 * default mode. It is parceled across recreation, restored by
	 * positionToUserActivityMapPosition and cleared by refreshUserActivityMapPosition.
	 */
	protected GeographicCoord mUserActivityMapPosition = null;

	/**
	 * True until the first onResume and again from onPause onwards; while true, updateOverlayViews
	 * does nothing.
	 */
	private boolean mPaused = true;
	/**
	 * Recomputed on each ACTION_MOVE: it is true only if an overlay child was visible at that
	 * moment, so overlays stop following the map after a drag during which none were visible.
	 */
	private boolean mIsOverlayViewNeedUpdate = false;

	/**
	 * When false, onResume and onPause do not forward to the ViewportView, so the caller must
	 * resume and pause it.
	 */
	private boolean mResumeViewport = true;

	/**
	 * Scale last sent to the scale bar. The render thread writes it and updateMapScale reads it,
	 * so it is volatile.
	 */
	private volatile float mMapScale = 0;// scale from the ViewportView
	private Engine mEngine;
	private boolean mControlsBottomMarginAlreadySet = false;
	private ZoomButton btnZoomIn   = null;
	private ZoomButton btnZoomOut  = null;
	private View.OnClickListener mKeywordSearchButtonListener = null;

	/**
	 * Optional; every call site checks it for null before calling.
	 */
	private OnChangeStateListener mStateChangeListener = null;

	/**
	 * Callbacks for touch down and up, scale changes and the two zoom buttons. Each one fires just
	 * before the fragment acts on that event itself.
	 */
	public interface OnChangeStateListener{
		void onMapPressDown();
		void onMotionComplete();
		void onScaleChanged();
		void onZoomInButton();
		void onZoomOutButton();
	}

	/**
	 * Overlays that follow the map, each pairing a view with a coordinate and a pixel offset.
	 * removeOverlayView deletes every entry for the same view instance, so adding a view again
	 * replaces its entry.
	 */
	private List<OverlayViewContainer> mOverlayViews = new ArrayList<OverlayViewContainer>(2);

	/**
	 * Changes the offset only when exactly one overlay is registered; with zero or several
	 * overlays the call has no effect.
	 */
	public void updateOffsetForOverlayView(IntegerPoint offset)
	{
		if(1 == mOverlayViews.size())
		{
			mOverlayViews.get(0).updateOffset(offset);
		}
	}

	/**
	 * On API level 11 the two-argument super overload is called; every other level uses the
	 * activity overload. Attributes absent from the XML default to showing the route, hiding
	 * center-me and disabling the explore timer.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
	{
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB)
		{
			super.onInflate(attrs, savedInstanceState);
		}
		else
		{
			super.onInflate(activity, attrs, savedInstanceState);
		}

		if(null != attrs)
		{
			// The TypedArray is recycled in finally, so it is released even if reading an
			// attribute throws.
			TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.MapFragment);
			try
			{
				// attribute indices: show route, show center me, enable explore timer
				mShowActiveRoute = a.getBoolean(R.styleable.MapFragment_showActiveRoute, true);
				mShowCenterMe = a.getBoolean(R.styleable.MapFragment_showCenterMe, false);
				mEnableExploreTimer = a.getBoolean(R.styleable.MapFragment_enableExploreTimer, false);
			}
			finally
			{
				a.recycle();
			}
		}
	}

	/**
	 * Must run after onCreate, because mMapController is created there. It hands the engine and a
	 * vehicle location provider to the controller, then sets follow-heading from the stored
	 * orientation: "3d" or "2d" gives true, and only "north_up" gives false.
	 */
	public void onEngineReady(Engine engine, GPSLocationListener locationListener)
	{
		Assert.assertNotNull(engine);
		Assert.assertNotNull(locationListener);

		mEngine = engine;

		mMapController.setEngine(engine);
		mMapController.setVehicleLocationProvider(new VehicleLocationProvider(engine
				.getLocationProvider(), locationListener));

		// initialize map orientation settings (follow mode, etc.)
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); // Use the main app preferences to store our state
		String mapOrientationSetting = settings.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION), "2d");
		mFollowMode = !mapOrientationSetting.equals(MAP_MODE_2D_NORTH_UP);
		mMapController.getCamera().setUseVehicleHeadingInFollowMode(mFollowMode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On recreation the saved state replaces the arguments as the source of every flag, which
		// is why onSaveInstanceState writes the same keys back. The custom layout key is still
		// read from getArguments() in onCreateView.
		Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;
		if (savedInstanceState != null)
		{
			mUserActivityMapPosition = (GeographicCoord)savedInstanceState.getParcelable(USER_ACTIVITY_MAP_POSITION);
			mMapSize = savedInstanceState.getFloat("mapsize");
		}

		if (arguments != null)
		{
			mForce2DMode = arguments.getBoolean(MAP_FRAGMENT_FORCE_2D_MODE_KEY, mForce2DMode);
			mDefaultZoomLevel = arguments.getFloat(MAP_FRAGMENT_DEFAULT_ZOOM_LEVEL, mDefaultZoomLevel);
			mEnableExploreTimer = arguments.getBoolean(MAP_FRAGMENT_DEFAULT_EXPLORE_TIMER, false);
			mHalfScreenEmulationMode = arguments.getBoolean(MAP_FRAGMENT_SHOW_OVERLAPPED_VIEW, false);
			mShowActiveRoute = arguments.getBoolean(MAP_FRAGMENT_SHOW_ACTIVE_ROUTE, mShowActiveRoute);
		}

		// Needs getActivity(), which createMapController casts to reach the application; onCreate
		// runs after the fragment is attached, so the activity is available.
		createMapController(savedInstanceState);
	}

	/**
	 * Inflates the map, with a custom layout if one is given in the arguments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Without arguments, or without the custom-layout key, the default map layout is inflated.
		int layoutId;
		if(getArguments() == null)
			layoutId = R.layout.fragment_view_map;
		else
			layoutId = getArguments().getInt(MAP_FRAGMENT_CUSTOM_LAYOUT, R.layout.fragment_view_map);

		mMapView = inflater.inflate(layoutId, container, false);

		mViewportView = (ViewportView) mMapView.findViewById(R.id.viewportView);
		mOverlayLayout = (ORVAbsoluteLayout)mMapView.findViewById(R.id.overlayLayout);
		// Keeps the overlay layer drawn above the viewport, so popups are not hidden by the map.
		mOverlayLayout.bringToFront();
		mClickCatcherView = mMapView.findViewById(R.id.clickCatcherView);

		// Must find current InteractivityMediator now before the Activity changes.
		final InteractivityMediator interactivityMediator =
				InteractivityMediator.getInstance();

		// The viewport calls resume and pause to start and stop frame rendering; this maps them
		// onto registering and removing the viewport as the mediator's frame renderer.
		ViewportView.FrameScheduler scheduler = new ViewportView.FrameScheduler() {

			@Override
			public void resume() {
				interactivityMediator.setFrameRenderer(mViewportView);
			}

			@Override
			public void pause() {
				interactivityMediator.removeFrameRenderer(mViewportView);
			}

		};

		// Tells the mediator when a user gesture starts and ends; the end call passes 2000 through
		// unchanged.
		ViewportView.GestureStatusListener mGestureListener = new ViewportView.GestureStatusListener() {

			@Override
			public void onGestureBegin() {
				interactivityMediator.startUserInteraction();
			}

			@Override
			public void onGestureEnd() {
				interactivityMediator.endUserInteraction(2000);
			}

		};
		// Rotates the compass and updates the scale at most every 250 milliseconds
		ViewportViewRenderer.RenderEventListener renderEventListener = new ViewportViewRenderer.RenderEventListener()
		{
			// With a 250 ms interval, frames arriving closer together than that are skipped
			// entirely.
			private static final long POST_RUNNABLE_INTERVAL_MILLIS = 250;
			private Object mUpdateOverlaysLock = new Object();
			// Starts true. After the render thread stops it becomes false, so the first overlay
			// runnable that runs afterwards only sets it back to true and skips the move; later
			// runnables move the overlays again.
			private boolean mUpdateOverlays = true;
			private final Runnable frameDrawCompletedRunnble = new Runnable()
			{
				@Override
				public void run()
				{
					// The lock is shared with onRenderThreadStopped, so the reset and the clearing
					// of the handler cannot interleave with a running overlay update.
					synchronized (mUpdateOverlaysLock)
					{
						if (!mUpdateOverlays)
							//Force update for the first time here, avoid to modify mPaused value
							mUpdateOverlays = true;
						else
							updateOverlayViews();
					}
				}
			};

			private final Runnable updateScaleRunnble = new Runnable()
			{

				@Override
				public void run()
				{
					updateMapScale();
				}
			};

			private final Runnable updateMapRotationRunnble = new Runnable()
			{

				@Override
				public void run()
				{
					updateMapRotation();
				}
			};

			// Earliest time at which the next frame is processed. Its starting value of 0 lets the
			// very first frame through.
			private long currentTime = 0;

			@Override
			public void onRenderThreadStarted() {
				interactivityMediator.registerGLThread(mViewportView);
			}

			@Override
			public void onFrameDrawCompleted() {
				interactivityMediator.notifyFrameDrawComplete(mViewportView);
				long ms = System.currentTimeMillis();
				// Throttle example: a frame processed at t=1000 sets the next allowed time to
				// about 1250, so frames at 1100 and 1200 are skipped and one at 1260 is processed.
				if (currentTime <= ms)
				{
					//rotate the compass if needed
					float heading = mMapController.getMapHeading();// map heading in radians
					// An exact float comparison, so any change of heading, however small, posts a
					// compass rotation.
					if (mMapHeadingPrev != heading)
					{
						mMapHeadingPrev = heading;
						mHandler.post(updateMapRotationRunnble);
					}
					//change scale value if needed
					float scale = mMapController.getMapControllerState();
					// Changes of 0.001 or less are ignored. For example, a stored 2.0 against a
					// new 2.0005 posts nothing, while 2.01 posts an update.
					if (Math.abs(mMapScale - scale) > 1e-3)
					{
						mMapScale = scale;
						mHandler.post(updateScaleRunnble);
					}
					// queue update overlay views on UI thread
					mHandler.post(frameDrawCompletedRunnble);

					// The next allowed time is taken from a fresh clock reading after posting, not
					// from ms.
					currentTime = System.currentTimeMillis() + POST_RUNNABLE_INTERVAL_MILLIS;
				}
			}

			@Override
			public void onRenderThreadStopped()
			{
				synchronized (mUpdateOverlaysLock)
				{
					mUpdateOverlays = false;
					// Drops every runnable still queued on mHandler, so no rotation, scale or
					// overlay update runs after the render thread has stopped.
					mHandler.removeCallbacksAndMessages(null);
				}
				interactivityMediator.deregisterGLThread(mViewportView);
			}

		};

		// Casts the host to BaseActivity to read its web-link state, so the fragment must be
		// hosted by a BaseActivity.
		mViewportView.setup(
				scheduler,
				mGestureListener,
				renderEventListener,
				((BaseActivity)getActivity()).isConnectedToWebLink());

		mViewportView.setClient(mMapController);
		mMapController.setCameraModeChangeListener(mCameraModeChangeListener);
		// Calls the listener once with the current mode, so its state starts from the camera's
		// present mode instead of waiting for the first change.
		mCameraModeChangeListener.onCameraModeChange(mMapController.getCamera().getMode());	// Sync initial camera mode state with current mode

		if (mShowCenterMe) {
			// The center-me button starts invisible; a drag or a move away from the default camera
			// mode shows it.
			mCenterMeBtn = (ImageView)mMapView.findViewById(R.id.centerMeBtn);
			mCenterMeBtn.setVisibility(View.INVISIBLE);
			mCenterMeBtn.setOnClickListener(mCenterMeOnClickListener);
		}

		// Reads the compass preference, which defaults to false. It must run after inflation
		// because it returns early while mMapView is null.
		showCompass();
		if (mShowCompass) {
			mCompassBtn = (ImageView)mMapView.findViewById(R.id.compassBtn);

			mCompassBtn.setOnClickListener(mCompassOnClickListener);
			mCompassBtn.setVisibility(View.VISIBLE);
			// Reapplies the last visibility passed to setCompassVisible, so that choice survives a
			// recreated view.
			setCompassVisible(mVisibleCompass);
		}

		// showZoomer reads the zoom preference (default true); the stored mVisibleZoomer is then
		// applied on top of it.
		showZoomer();
		if(mShowZoomer)
			setZoomerVisible(mVisibleZoomer);
		mScaleView = (ScaleView)mMapView.findViewById(R.id.scaleView);
		// The scale bar is hidden in 3D and shown for both 2D modes.
		mScaleView.setVisibility(is3DMode()?View.GONE:View.VISIBLE);

		btnZoomOut  = (ZoomButton)mMapView.findViewById(R.id.zoom_out);
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records whether center-me is currently hidden, before the zoom changes the
				// camera mode, so the camera listener keeps it hidden for that change.
				m_bHideZoomInOut = mCenterMeBtn != null && mCenterMeBtn.getVisibility()!=View.VISIBLE;
				if(mStateChangeListener!=null)
					mStateChangeListener.onZoomOutButton();
				mMapController.doZoom(false);
			}
		});
		btnZoomIn = (ZoomButton)mMapView.findViewById(R.id.zoom_in);
		btnZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mStateChangeListener!=null)
					mStateChangeListener.onZoomInButton();
				mMapController.doZoom(true);
			}
		});
		// Applies the horizontal cursor position for the current flag and screen orientation.
		setHalfScreenEmulationMode(mHalfScreenEmulationMode, mMapView);
		return mMapView;
	}

	private void createMapController(Bundle savedInstanceState)
	{
		// The colour scheme directory is built from the engine files path of MainApplication, so
		// the host application must be a MainApplication.
		String themesPath = MainEngineServiceParams.getEngineFilesPath(
				((MainApplication)getActivity().getApplication()))
				+ "/resources/Jupiter/ColourSchemes/";

		ExploreTimerListener timerListener = new ExploreTimerListener() {
			@Override
			public  void onExploreTimer() {
				if (mEnableExploreTimer){
					mMapController.getCamera().follow();
				}
			}
		};

		// On first creation a positive default zoom is passed to the controller as its saved
		// state. For example, level 5 gives a new bundle holding mapsize=5. On recreation the real
		// saved bundle is used instead.
		if(mDefaultZoomLevel > 0 && savedInstanceState == null)
		{
			savedInstanceState = new Bundle();
			savedInstanceState.putFloat("mapsize", mDefaultZoomLevel);
		}

		// The activity receives map change notifications only if it implements MapChangesListener;
		// otherwise null is passed.
		MapChangesListener mapChangesListener = null;
		if (getActivity() != null && getActivity() instanceof MapChangesListener)
		{
			mapChangesListener = (MapChangesListener) getActivity();
		}

		mMapController = new MapController(
				getActivity(),
				null,
				mMapInteractionListener,
				mapChangesListener,
				null,
				mThemeName,
				0.0f,
				null,
				mShowActiveRoute,
				timerListener,
				null,
				false,
				themesPath,
				savedInstanceState);

		// Must follow construction, since setMapOrientation reaches the camera through
		// getMapController(). The preference is applied here without recreating the activity.
		setMapOrientation();

		Assert.assertNotNull(mMapController);

		// Its callback switches the controller between day and night. onResume and onPause forward
		// to this controller.
		mDayModeController = new DayModeController(getActivity(), mOnDayModeChanged);
	}


	/**
	 * An interface for notifying that  the MapPhragment was destroyed
	 */
	public interface OnMapFragmentDestroyListener
	{
		void onMapFragmentDestroyed();
	}

	private OnMapFragmentDestroyListener mOnDestroyListener = null;

	/**
	 *
	 * @param listener: set the listner for being notified that the fragment was destroyed
	 */
	public void setOnDestroyListener(OnMapFragmentDestroyListener listener)
	{
		mOnDestroyListener = listener;
	}

	/**
	 * View fields are set to null so that callbacks which check them, such as the camera listener
	 * and updateMapRotation, skip work once the views are gone.
	 */
	@Override
	public void onDestroyView()
	{
		mCenterMeBtn = null;
		mCompassBtn = null;
		mMapView = null;

		mViewportView.destroy();
		mViewportView = null;

		// The camera listener is detached here so the release in onDestroy cannot call back into
		// views that are already cleared.
		mMapController.setCameraModeChangeListener(null);

		super.onDestroyView();

		// The listener runs after super.onDestroyView, so it sees the fragment's view already torn
		// down.
		if (mOnDestroyListener != null)
			mOnDestroyListener.onMapFragmentDestroyed();
	}

	@Override
	public void onDestroy()
	{
		// The controller is created in onCreate and released here, so it outlives any one view.
		// The camera listener was already detached in onDestroyView.
		mMapController.release();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		super.onResume();
		// Forwarded only when this fragment manages the viewport (see setResumeViewport).
		if(mResumeViewport)
		{
			mViewportView.onResume();
		}

		mDayModeController.onResume();

		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); // Use the main app preferences to store our state
			// Shaded relief defaults to 3 and drawing GPS map-matched points defaults to false;
			// both follow later changes through mSharedPrefChangeListner. A NullPointerException,
			// for example from a missing activity, is caught, which skips the remaining steps in
			// this block.
			mMapController.setShadedReliefMode(settings.getInt(getString(R.string.PREF_KEY_MAP_SHADED_RELIEF_MODE), 3));
			mMapController.setDrawGpsMmPos(settings.getBoolean(getString(R.string.PREF_KEY_MAP_DRAW_GPS_MM_POINTS), false));
			settings.registerOnSharedPreferenceChangeListener(mSharedPrefChangeListner);
			// Reattaches the interaction listener that onSaveInstanceState detached.
			mMapController.setMapInteractionListener(mMapInteractionListener);
		}
		catch (NullPointerException e)
		{

		}

		// Cleared last, so overlay updates start only after resume setup has finished.
		mPaused = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		  // Writes the keys that onCreate reads back from the saved state. The default zoom is
		  // written only when positive, so a missing key leaves the field at 0.
		  outState.putFloat("mapsize", mMapSize);
		  outState.putBoolean(MAP_FRAGMENT_FORCE_2D_MODE_KEY, mForce2DMode);
		  outState.putBoolean(MAP_FRAGMENT_SHOW_OVERLAPPED_VIEW, mHalfScreenEmulationMode);
		  if(mDefaultZoomLevel > 0)
			  outState.putFloat(MAP_FRAGMENT_DEFAULT_ZOOM_LEVEL, mDefaultZoomLevel);
		  super.onSaveInstanceState(outState);
		  // Added after super.onSaveInstanceState; the value may be null when no position was
		  // captured.
		  outState.putParcelable(USER_ACTIVITY_MAP_POSITION, mUserActivityMapPosition);

		  // Stops map interactions from reaching the activity after state is saved, until onResume
		  // attaches the listener again.
		  mMapController.setMapInteractionListener(null);
	}

	@Override
	public void onPause()
	{
		// Set first, so any overlay runnable still queued stops moving views.
		mPaused = true;
		mDayModeController.onPause();

		if (mMapController != null)
		{
			mMapSize = mMapController.getMapControllerState();
			mMapController.updateMapSize();
			// A position is kept only when the user has left both FOLLOW and the default mode.
			// Example: with default EXPLORE, a camera in SHOW saves the position, while a camera
			// in FOLLOW or EXPLORE does not.
			if (mMapController.getCamera().getMode() != CameraMode.FOLLOW &&
					mMapController.getCamera().getMode() != mMapController.getDefaultCameraMode())
				mUserActivityMapPosition = mMapController.getPosition();
		}

		// mViewportView is null after onDestroyView, so it is checked before pausing.
		if (mResumeViewport && mViewportView != null)
		{
			mViewportView.onPause();
		}

		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); // Use the main app preferences to store our state
			// Mirrors the registration in onResume.
			settings.unregisterOnSharedPreferenceChangeListener(mSharedPrefChangeListner);
		}
		catch (NullPointerException e)
		{
		}

		super.onPause();
	}


	/**
	 * @return Returns the {@link ViewportView viewportview} used for this fragment.
	 */
	public ViewportView getViewportView()
	{
		return mViewportView;
	}

	/**
	 * @return Returns the MapController used for this fragment.
	 */
	public MapController getMapController()
	{
		return mMapController;
	}

	/**
	 * Sets map viewport paddings on the map controller.
	 *
	 * @param left
	 *            Left padding
	 * @param right
	 *            Right padding
	 * @param top
	 *            Top padding
	 * @param bottom
	 *            Bottom padding
	 */
	public void setMapPaddings(final int left, final int right, final int top, final int bottom)
	{
		// Reorders the arguments, because Rect takes left, top, right, bottom.
		mMapController.setPadding(new Rect(left, top, right, bottom));
	}

	/**
	 * Call this method to set the default map camera mode.
	 * @param mode The default map camera mode.
	 * @param defaultRect Default map camera rectangle. Required for SHOW, must be null otherwise.
	 */
	public void setDefaultCameraMode(
			final CameraMode mode,
			final GeographicRect defaultRect)
	{
		// A SHOW default requires a rectangle, and every other mode requires null; the stored
		// rectangle is a clone, not the caller's instance.
		Assert.assertNotNull(mode);
		mMapController.setDefaultCameraMode(mode);

		if (mode == CameraMode.SHOW)
		{
			Assert.assertNotNull(defaultRect);
			mMapController.setDefaultCameraRect(defaultRect.clone());
		}
		else
		{
			Assert.assertNull(defaultRect);
			mMapController.setDefaultCameraRect(null);
		}
	}

	/**
	 * Reset the camera mode to the default mode.
	 */
	public void resetCameraMode()
	{
		CameraController camera = mMapController.getCamera();
		// A SHOW default with no stored rectangle leaves the camera unchanged, and modes not
		// listed are ignored.
		switch (mMapController.getDefaultCameraMode()) {
		case FOLLOW:
			camera.follow();
			break;
		case EXPLORE:
			camera.explore();
			break;
		case SHOW:
			GeographicRect defaultRect = mMapController.getDefaultCameraRect();
			if(defaultRect != null)
			{
				camera.showRectangle(defaultRect);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns whether the map orientation setting is 3D.
	 */
	private boolean is3DMode()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// An unset preference counts as "2d", so only an explicit "3d" returns true.
		String mapOrientationSetting = settings.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION),MAP_MODE_2D);
		return mapOrientationSetting.equals(MAP_MODE_3D);
	}

	/**
	 * Toggle between 3D and 2D mode.
	 */
	public void switch2D3DView()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); // Use the main app preferences to store our state

		// Transitions: "2d" or "north_up" becomes "3d" unless 2D is forced; otherwise the result
		// is "2d" when follow-heading is on and "north_up" when it is off. For example, a forced
		// fragment on "2d" with follow-heading off moves to "north_up".
		final String mapOrientationSettingOld = settings.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION),MAP_MODE_2D);
		final String mapOrientationSettingNew;

		if(    (mapOrientationSettingOld.equals(MAP_MODE_2D) || mapOrientationSettingOld.equals(MAP_MODE_2D_NORTH_UP))
		   &&  !mForce2DMode )
		{
			mapOrientationSettingNew = MAP_MODE_3D;
		}
		else if(mFollowMode)
		{
			mapOrientationSettingNew = MAP_MODE_2D;
		}
		else
		{
			mapOrientationSettingNew = MAP_MODE_2D_NORTH_UP;
		}

		// Stored with apply() before setMapOrientation, which may recreate the activity.
		settings.edit().putString(getString(R.string.PREF_KEY_MAP_ORIENTATION), mapOrientationSettingNew).apply();
		// The activity is recreated whenever 3D is entered or left; a switch between the two 2D
		// modes does not recreate it.
		setMapOrientation(mapOrientationSettingNew, ( mapOrientationSettingNew.equals(MAP_MODE_3D) || mapOrientationSettingOld.equals(MAP_MODE_3D) ));
		mScaleView.setVisibility(mapOrientationSettingNew.equals(MAP_MODE_3D)?View.GONE:View.VISIBLE);
	}

	public void setMapOrientation(String mapOrientationSetting, boolean recreateActivity)
	{
		CameraController camera  = getMapController().getCamera();

		// Forcing wins over any setting; for example, forced with "3d" gives a flat camera that
		// uses the vehicle heading.
		if(mapOrientationSetting.equals(MAP_MODE_2D) || mForce2DMode)
		{
			camera.set3DMode(false);
			camera.setUseVehicleHeadingInFollowMode(true);
		}
		else if(mapOrientationSetting.equals(MAP_MODE_3D))
		{
			camera.set3DMode(true);
			camera.setUseVehicleHeadingInFollowMode(true);
		}
		else if(mapOrientationSetting.equals(MAP_MODE_2D_NORTH_UP))
		{
			camera.set3DMode(false);
			camera.setUseVehicleHeadingInFollowMode(false);
		}
		else
		{
			// Any value other than the three known modes fails the assertion.
			Assert.fail();
		}

		// Recreation is skipped while forced, since the camera stays 2D anyway.
		if(recreateActivity && !mForce2DMode)
			getActivity().recreate();
	}

	/**
	 * Applies the stored preference (default "2d") without recreating the activity;
	 * createMapController calls it.
	 */
	private void setMapOrientation()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); // Use the main app preferences to store our state
		String mapOrientationSetting = settings.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION),MAP_MODE_2D);
		setMapOrientation(mapOrientationSetting, false);
	}

	/**
	 * Returns false when there is no activity, or when the application is not a MainApplication
	 * and the cast throws.
	 */
	private boolean is3DMapFeatureLicensed()
	{
		final Activity activity = getActivity();
		if(activity != null)
		{
			try
			{
				final MainApplication app = (MainApplication)activity.getApplication();
				return app.getStoreInstance().isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST);
			}
			catch(final ClassCastException exception)
			{
				//Do nothing since there is no good way to handle this here.
			}
		}

		return false;
	}

	/**
	 * Uses the preference value read by showCompass as the visibility.
	 */
	public void setCompassVisible()
	{
		setCompassVisible(mShowCompass);
	}

	/**
	 * The value is stored even while no button exists, so the next onCreateView applies it.
	 */
	public void setCompassVisible(final boolean visible)
	{
		mVisibleCompass = visible;
		if(mCompassBtn!=null)
		{
			mCompassBtn.setVisibility(mVisibleCompass ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Stores the value and applies it to the zoom layout; onCreateView applies the stored value
	 * again to a new view.
	 */
	public void setZoomerVisible(final boolean visible)
	{
		mVisibleZoomer = visible;

		UIUtils.setViewVisibility(mMapView, R.id.zoom_layout, mVisibleZoomer ? View.VISIBLE : View.GONE);
	}
	public void showZoomer(){
	
		// Before inflation this returns without reading the preference, so mShowZoomer keeps its
		// previous value.
		if (mMapView == null) {
			return;
		}
		final Context context = mMapView.getContext();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing preference shows the zoom controls.
		mShowZoomer = settings.getBoolean(context.getString(R.string.PREF_KEY_SHOW_ZOOMER), true);
		
		UIUtils.setViewVisibility(mMapView, R.id.zoom_layout, mShowZoomer ? View.VISIBLE : View.GONE);

	}

	private void updateMapScale()
	{
		// Runs on the handler thread; it does nothing while the scale bar is hidden, as it is in
		// 3D.
		if (mScaleView.getVisibility() == View.VISIBLE && mMapController != null)
		{
			if(mStateChangeListener!=null)
				mStateChangeListener.onScaleChanged();
			mScaleView.setScale(mMapScale);
		}
	}

	/**
	 * Shows a given value without updating mMapScale or notifying the listener. The bar keeps this
	 * value until the controller scale differs from mMapScale by more than 0.001 and the next
	 * throttled frame posts an update.
	 */
	public void updateMapScaleToValue(float value)
	{
		if (mScaleView.getVisibility() == View.VISIBLE && mMapController != null)
		{
			mScaleView.setScale(value);
		}
	}

	private final DayModeController.OnDayModeChangedListener mOnDayModeChanged
	= new DayModeController.OnDayModeChangedListener() {
		@Override
		public void onDayModeChanged(final boolean isDay) {
			// Checked because the callback may arrive while no controller exists.
			if(mMapController != null) {
				mMapController.setDayMode(isDay);
				Logger.d("MapFragment/OnDayModeChangedListener",
						 "Changed into " + (isDay ? "day" : "night") + " mode.");
			}
		}
	};

	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefChangeListner = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Registered from onResume to onPause. A NullPointerException is caught, for example
			// from mEngine before onEngineReady, and that change is then dropped.
			try
			{
				if (key.equals(getString(R.string.PREF_KEY_MAP_SHADED_RELIEF_MODE)))
				{
					mMapController.setShadedReliefMode(sharedPreferences.getInt(key, 3));
				}
				else if (key.equals(getString(R.string.PREF_KEY_MAP_DRAW_GPS_MM_POINTS)))
				{
					mMapController.setDrawGpsMmPos(sharedPreferences.getBoolean(key, false));
				}
				else if (key.equals(getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS)) && mEngine.getLocationProvider().getTrackRouteMode())
				{
					// Forwarded only while the location provider is in track-route mode; the value
					// defaults to true.
					mEngine.getLocationProvider().setFlagUseMMPosForTripAndTrack(sharedPreferences.getBoolean(key, true));
				}
			}
			catch (NullPointerException e)
			{

			}
		}

	};

	/**
	 * Every callback except onMapIconPress forwards to the activity, and only when the activity
	 * also implements MapInteractionListener.
	 */
	private final MapInteractionListener mMapInteractionListener = new MapInteractionListener() {
		@Override
		public void onCarIconPress()
		{
			final Activity activity = MapFragment.this.getActivity();
			if(activity != null && activity instanceof MapInteractionListener)
			{
				((MapInteractionListener) activity).onCarIconPress();
			}
		}

		@Override
		public void onLongPress(float x, float y)
		{
			final Activity activity = MapFragment.this.getActivity();
			if(activity != null && activity instanceof MapInteractionListener)
			{
				((MapInteractionListener) activity).onLongPress(x,y);
			}
		}

		@Override
		public void onMapIconPress(MapIcon type) {
		}

		@Override
		public void onPress(float x, float y)
		{
			final Activity activity = MapFragment.this.getActivity();
			if(activity != null && activity instanceof MapInteractionListener)
			{
				((MapInteractionListener) activity).onPress(x,y);
			}
		}

		@Override
		public void onMapObjectsPress(
				final int[] waypointsIds,
				final int[] tracksIds,
				final List<String> tripIDs,
				final List<String> preloadedTrips)
		{
			final Activity activity = MapFragment.this.getActivity();
			if(activity != null && activity instanceof MapInteractionListener)
			{
				((MapInteractionListener) activity).onMapObjectsPress(waypointsIds, tracksIds, tripIDs, preloadedTrips);
			}
		}

		// True if any child of the overlay layer is VISIBLE; if an exception occurs, the result is
		// false.
		private boolean doWeHaveVisibleOverlayViews()
		{
			boolean retValue = false;

			try
			{
				final int cnt = mOverlayLayout.getChildCount();
				for(int i = 0; i < cnt; i++)
				{
					if(View.VISIBLE == mOverlayLayout.getChildAt(i).getVisibility())
					{
						retValue = true;
						break;
					}
				}
			}
			catch(Exception ex)
			{

			}
			return retValue;
		}

	@Override
		public void onTouchMotionEvent(MotionEvent event)
		{
			// DOWN and UP are only reported to the state listener. MOVE also shows the active
			// center-me button, clears the zoom-out hide flag and decides whether overlays should
			// follow the map.
			switch(event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				if(mStateChangeListener!=null)
					mStateChangeListener.onMapPressDown();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mCenterMeBtn != null)
				{
					mCenterMeBtn.setVisibility(View.VISIBLE);
					mCenterMeBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_center_me_active));
				}
				m_bHideZoomInOut = false;
				mIsOverlayViewNeedUpdate= doWeHaveVisibleOverlayViews();
				break;
			case MotionEvent.ACTION_UP:
				if(mStateChangeListener!=null)
					mStateChangeListener.onMotionComplete();
				break;
			}
		}
	};

	/**
	 * A camera mode other than the default shows center-me, unless a zoom-out asked for it to stay
	 * hidden; returning to the default hides it. Example: default FOLLOW, a zoom-out tap while
	 * center-me is invisible, then a switch to EXPLORE, and the button stays invisible and the
	 * flag is cleared.
	 */
	private final CameraModeChangeListener mCameraModeChangeListener = new CameraModeChangeListener()
	{
		@Override
		public void onCameraModeChange(CameraMode mode)
		{
			if (mCenterMeBtn != null)
			{
				if (mode != mMapController.getDefaultCameraMode())
				{
					if( !m_bHideZoomInOut)
					{
						//show the button once we start scrolling or scalling
						mCenterMeBtn.setVisibility(View.VISIBLE);
						mCenterMeBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_center_me_active));
					}
					else
					{
						mCenterMeBtn.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					//hide the button once we back to the default position
					mCenterMeBtn.setVisibility(View.INVISIBLE);
				}
			}
			m_bHideZoomInOut = false;
		}
	};

	// "CenterMe" click handler that resets camera to default mode
	private View.OnClickListener mDefaultCenterMeOnClickListener = new View.OnClickListener() {
		// Default center-me action: it drops the saved user map position and, if the camera is
		// away from its default mode, resets it through resetCameraMode. Any exception is
		// swallowed, so a tap without a controller does nothing.
		@Override
		public void onClick(View view)
		{
			try
			{
				refreshUserActivityMapPosition();
				if( mMapController.getCamera().getMode()!=mMapController.getDefaultCameraMode() )
				{
					resetCameraMode();
				}
			}
			catch(Exception e)
			{
			}
		}
	};

	/**
	 * The listener currently attached to center-me; setCenterMeOnClickListener replaces it, and
	 * onCreateView attaches whichever is stored.
	 */
	private View.OnClickListener mCenterMeOnClickListener = mDefaultCenterMeOnClickListener;

	private final View.OnClickListener mCompassOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			// In the default mode a tap toggles follow-heading without saving it to the
			// preference. In any other mode the tap sets the map heading back to 0.
			if(MapFragment.this.isDefaultCameraMode())
			{
				mFollowMode = !mFollowMode;
				MapFragment.this.mMapController.getCamera().setUseVehicleHeadingInFollowMode(mFollowMode);
			}
			else
			{
				mMapController.setMapHeading(0); // 0º
			}
		}
	};

	/**
     * Rotate compass relative current map orientation.
     */
    private void updateMapRotation()
    {
		// Converts radians to degrees with a 0.5 added before truncation, then counter-rotates.
		// For example, a heading of π/2 gives 90.5 and then 90, so the compass is set to 270°.
		if (mShowCompass && mCompassBtn != null && mMapController != null)
		{
			if(mVisibleCompass)
				rotateCompass(360 - (int)(mMapHeadingPrev*(180d/Math.PI)+0.5f));
		}
    }

    private void rotateCompass(int rotationDegree)
    {
    	mCompassBtn.setRotation(rotationDegree);
    }

    /**
     * Compares the camera's current mode with the default stored in the controller.
     */
    public boolean isDefaultCameraMode()
    {
		return mMapController.getCamera().getMode() == mMapController.getDefaultCameraMode();
    }

    /**
     * Registers a view that follows a geographic position. Offsets are truncated to whole pixels,
     * so 1.7 becomes 1. The view's current layout params must be ORVAbsoluteLayout.LayoutParams,
     * or the cast throws. The method always returns false.
     */
    public boolean addOverlayView(View view, GeographicCoord position, Pair<Float, Float> offset, int height)
    {
    	removeOverlayView(view);
    	OverlayViewContainer item = new OverlayViewContainer(view, position, new IntegerPoint(offset));
    	mOverlayViews.add(item);
    	ORVAbsoluteLayout.LayoutParams lp = new ORVAbsoluteLayout.LayoutParams((ORVAbsoluteLayout.LayoutParams)(view.getLayoutParams()));
    	// Added invisible; updateOverlayViews moves it, but does not change its visibility.
    	view.setVisibility(View.INVISIBLE);
    	if(0 != height)
    	{
	    	// With a non-zero height, the view starts centred horizontally with its bottom edge at
	    	// mid-height. For example, a 1080×1920 map and a height of 300 give x=540 and y=660.
	    	lp.x = mMapView.getWidth()/2;
	    	lp.y = mMapView.getHeight()/2 - height;
    	}
    	mOverlayLayout.addView(view, lp);
    	return false;
    }

    /**
     * Builds a popup list of the given items and places it as a map overlay. items must not be
     * null, since its size is read and setData copies it. Always returns true.
     */
    public boolean addOverlayList(ORVMapPopUpMainLayout view,
    		GeographicCoord position, ArrayList<TTWListItem> items, ArrayList<SearchResult> searchResults, final int searchResultsStart, AdapterView.OnItemClickListener listener)
    {
    	removeOverlayView(view);

    	// Maps each field that bindView fills to the view id holding it in the row layout.
    	Map<UGDSObjectsListFieldsName,Integer> map = new HashMap<UGDSObjectsListFieldsName,Integer>();
    	map.put( UGDSObjectsListFieldsName.FIELD_ICON, R.id.ugds_object_list_icon);
    	map.put( UGDSObjectsListFieldsName.FIELD_NAME, R.id.ugds_object_list_name);
    	map.put( UGDSObjectsListFieldsName.FIELD_DIFFICULTY, R.id.ugds_object_list_difficulty_icon);
    	map.put( UGDSObjectsListFieldsName.FIELD_COMPLETED, R.id.ugds_object_list_completed_data);
    	map.put( UGDSObjectsListFieldsName.FIELD_COMPLETED_CONTAINER, R.id.ugds_object_list_completed_container);
    	map.put( UGDSObjectsListFieldsName.FIELD_DIRT_MILES_RATING, R.id.ugds_objects_list_dirt_miles_rating_commom_container);

    	ListView lstView = (ListView)view.findViewById(R.id.ugds_objects_list_component);
    	UGDSObjectsListAdapter adapter;
    	adapter = new UGDSObjectsListAdapter(view.getContext(), R.layout.orv_ugds_objects_map_list_item, map);
    	// The layouts are added in the order that matches getItemViewType: 0 for a normal row and
    	// 1 for the trailing loading row.
    	adapter.addLayout(R.layout.orv_ugds_objects_map_list_item);
    	adapter.addLayout(R.layout.orv_ugds_objects_map_list_item_loading);
    	adapter.setData(items, searchResults, searchResultsStart);
    	lstView.setAdapter(adapter);
    	lstView.setOnItemClickListener(listener);
    	OverlayViewContainer item = new OverlayViewContainer(view, position, new IntegerPoint(new Pair<Float,Float>(0.0f,0.0f)));

    	// Four or more items show 3.5 rows; fewer show exactly their count. The scroll bar is
    	// turned off only for a single item.
    	double numVisibleItems = 3.5;
    	if (items.size() < 4)
    		numVisibleItems = items.size();
    	lstView.setVerticalScrollBarEnabled(1.0 != numVisibleItems);

    	View lstBot = view.findViewById(R.id.ugds_objects_list_component_bottom);
    	ViewGroup.LayoutParams lpBot = lstBot.getLayoutParams();

    	ViewGroup.LayoutParams lpLst = lstView.getLayoutParams();
    	// Below 3.4 rows, that is with three items or fewer, the bottom spacer takes the list's
    	// top margin; a full list uses the integer resource instead.
    	lpBot.height = (numVisibleItems < 3.4)?((LinearLayout.LayoutParams)lpLst).topMargin : this.getActivity().getResources().getInteger(R.integer.ugds_objects_full_list_bottom_absolute_margin);
    	lstBot.setLayoutParams(lpBot);
    	mOverlayViews.add(item);

    	View lstContainer = view.findViewById(R.id.ugds_objects_list_container);

    	// measure(0,0) passes UNSPECIFIED specs, so the container reports the height its content
    	// needs.
    	lstContainer.measure(0,0);

    	ViewGroup.LayoutParams lp = view.getLayoutParams();

    	// Example: a measured height of 100 px, six items and a tail of 40 give 100×3.5+40 = 390
    	// px; two items give 240 px.
    	lp.height = (int) (lstContainer.getMeasuredHeight() * numVisibleItems + view.getTailHeight());
    	view.setLayoutParams(lp);
		view.setVisibility(View.INVISIBLE);
    	ORVAbsoluteLayout.LayoutParams lp1 = new ORVAbsoluteLayout.LayoutParams((ORVAbsoluteLayout.LayoutParams)(view.getLayoutParams()));
    	lp1.x = mMapView.getWidth()/2;
    	// Centred horizontally, with the popup's bottom edge at mid-height of the map.
    	lp1.y = mMapView.getHeight()/2 - lp.height;
    	mOverlayLayout.addView(view, lp1);

    	return true;
    }

    /**
     * Removes the view from the layer and every entry holding the same instance; views that were
     * never added are simply not found.
     */
    public void removeOverlayView(View view)
    {
    	mOverlayLayout.removeView(view);
    	Iterator<OverlayViewContainer> it = mOverlayViews.iterator();
    	while(it.hasNext())
    	{
    		if(it.next().mView == view)
    			it.remove();
    	}
    }

    /**
     * Keys of the field-to-view-id map that bindView switches on.
     */
    public enum UGDSObjectsListFieldsName
    {
		FIELD_ICON,
		FIELD_NAME,
		FIELD_DIFFICULTY,
		FIELD_COMPLETED,
		FIELD_COMPLETED_CONTAINER,
		FIELD_DIRT_MILES_RATING
    }

    /**
     * Rows come from mList, plus one extra loading row while mIsLoading is set. Search results are
     * addressed by row index minus mSearchResultsStart.
     */
    public final class UGDSObjectsListAdapter extends BaseBindingAdapter<TTWListItem,UGDSObjectsListFieldsName>
    {
		private ArrayList<TTWListItem> mList = new ArrayList<TTWListItem>();
		private ArrayList<SearchResult> mSearchResults = null;
		/**
		 * -1 means that no search results are mapped to rows.
		 */
		private int mSearchResultsStart = -1;
		private boolean mIsLoading = false;

		public UGDSObjectsListAdapter(Context context, int layout, Map<UGDSObjectsListFieldsName,Integer> idMap)
		{
			super(context, layout, idMap);
		}

		/**
		 * Releases and empties the search results list, which is the caller's list stored by
		 * reference; the TTWListItem rows stay. Exceptions are swallowed.
		 */
		public void clear()
		{
			try
			{
				if (mSearchResults != null)
				{
					for(int i = 0; i < mSearchResults.size(); ++i)
						mSearchResults.get(i).release();
					mSearchResults.clear();
				}
			}
			catch(Exception ex)
			{
			}
		}

		@Override
		public int getCount()
		{
			// Example: five items while loading give six rows, and row 5 is the loading row.
			return mIsLoading ? mList.size() + 1 : mList.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			return ((mIsLoading && (mList.size() == position)) ? 1 /*loading item*/: 0);
		}

		@Override
		public int addLayout(int layoutId)
		{
			return super.addLayout(layoutId);
		}

		/**
		 * True only for the trailing loading row.
		 */
		public boolean isCancelItem(int index)
		{
			boolean retValue = false;
			try
			{
				if (mIsLoading && index == mList.size())
					retValue = true;
			}
			catch(Exception ex)
			{
			}
			return retValue;
		}

		/**
		 * Returns null for any index outside mList, including the loading row.
		 */
		@Override
		public TTWListItem getItem(int index)
		{
			TTWListItem retValue = null;
			try
			{
				synchronized(mList)
				{
					retValue = mList.get(index);
				}
			}
			catch(Exception ex)
			{
			}
			return retValue;
		}

		public SearchResult getSearchResultItem(int index)
		{
			SearchResult retValue = null;
			try
			{
				// Example: with start 3, index 5 reads mSearchResults[2]. An index below the
				// start, or no mapping, returns null.
				if (-1 != mSearchResultsStart)
					retValue = mSearchResults.get(index - mSearchResultsStart);
			}
			catch(Exception ex)
			{
			}
			return retValue;
		}

		@Override
		public long getItemId(int index)
		{
			// Every row reports -1, so rows have no distinct ids.
			return -1;
		}

		public void setData(ArrayList<TTWListItem> list, ArrayList<SearchResult> searchResults, int searchResultsStart)
		{
			// Appends to the existing rows instead of replacing them, and keeps the search result
			// list by reference.
			mList.addAll(list);
			mSearchResults = searchResults;
			mSearchResultsStart = searchResultsStart;
		}

		public void initSearchResults(ArrayList<SearchResult> searchResults, int searchResultsStart)
		{
			try
			{
				mSearchResults = searchResults;
				mSearchResultsStart = searchResultsStart;
			}
			catch (Exception e)
			{}
		}

		public void updateData(int index, TTWListItem data)
		{
			// mList is locked for the write, then the list view is told to rebind.
			synchronized(mList)
			{
				mList.set(index, data);
			}
			notifyDataSetChanged();
		}

		public void addData(TTWListItem data)
		{
			synchronized(mList)
			{
				mList.add(data);
			}
			notifyDataSetChanged();
		}

		/**
		 * Adds or removes the trailing loading row and refreshes the list.
		 */
		public void setLoadingSign(boolean val)
		{
			mIsLoading = val;
			notifyDataSetChanged();
		}
		/**
		 * This accessor and the three after it return a fallback instead of throwing on a bad
		 * index: POI_TYPE, -1, "" and true.
		 */
		public TTWListItem.ItemType getItemType(int pos){
			TTWListItem.ItemType retValue = TTWListItem.ItemType.POI_TYPE;
			try{
				retValue = mList.get(pos).GetType();
			}
			catch (Exception ex)
			{}
			return retValue;
		}

		public int getItemID(int pos){
			int retValue = -1;
			try{
				retValue = mList.get(pos).GetID();
			}
			catch (Exception ex)
			{}
			return retValue;
		}

		public String getItemName(int pos){
			String retValue = "";
			try{
				retValue = mList.get(pos).getName();
			}
			catch (Exception ex)
			{}
			return retValue;
		}

		public boolean isItemTrackJournalLook(int pos)
		{
			boolean retValue = true;
			try{
				retValue = mList.get(pos).isSynchronized();
			}
			catch (Exception ex)
			{}
			return retValue;
		}

		/**
		 * Fills one field of one row. Any exception, such as a view of the wrong type, is
		 * swallowed, leaving that view as it was.
		 */
		@Override
		protected void bindView(int pos, View view, UGDSObjectsListFieldsName fieldName, TTWListItem data)
		{
			try
			{
				switch(fieldName)
				{
				case FIELD_COMPLETED:
					//completed
					if(data.GetCompletedData() >= 0)
						((TextView)view).setText(String.valueOf(data.GetCompletedData()));
					break;

				case FIELD_COMPLETED_CONTAINER:
					// A negative completed value means there is no completed data, so the
					// container is hidden but keeps its space.
					view.setVisibility(data.GetCompletedData() >= 0? View.VISIBLE: View.INVISIBLE);
					break;

				case FIELD_ICON:
					//icon
					((ORVImageView)view).setImageFromSkin(data.GetMnemonic(), (TTWListItem.ItemType.POI_TYPE == data.GetType()), 3);
					break;

				case FIELD_NAME:
					//name
					((TextView)view).setText(data.getName());
					break;

				case FIELD_DIFFICULTY:
					//difficulty
					int difficultyImage = UIUtils.getDificultyImageId(data.getDifficulty()-1);
					// The difficulty icon's parent is shown whenever there is an image. Otherwise
					// it stays visible only if completed data exists, because that data shares the
					// container.
					View difficultyContainerView = (View)view.getParent();
					if(difficultyImage > 0)
					{
						view.setVisibility(View.VISIBLE);
						difficultyContainerView.setVisibility(View.VISIBLE);
						((ImageView)view).setImageResource(difficultyImage);
					}
					else
					{
						//Hide the difficulity view as well (if the container view hasn't been
						//set to visible elsewhere)
						difficultyContainerView.setVisibility(
							data.GetCompletedData() < 0 ? View.GONE : View.VISIBLE);
						view.setVisibility(View.INVISIBLE);
					}
					break;

				case FIELD_DIRT_MILES_RATING:
					View ratingContainer = view.findViewById(R.id.ugds_objects_list_dirt_miles_with_rating_container);
					View noRatingContainer = view.findViewById(R.id.ugds_objects_list_dirt_miles_without_rating_container);

					// A positive rating shows the star block; a rating of zero or less shows the
					// plain dirt-miles block.
					if(data.GetRating() > 0)
					{
						// set rating
						ratingContainer.setVisibility(View.VISIBLE);
						noRatingContainer.setVisibility(View.GONE);
						RatingBar rb = (RatingBar)view.findViewById(R.id.ugds_object_list_rating);
						rb.setMax(data.GetRating());
						rb.setStepSize(1);
						// Max, star count and rating all equal the rating, so a rating of 3 shows
						// three filled stars.
						rb.setNumStars(data.GetRating());
						rb.setRating(data.GetRating());
						TextView dm = (TextView)view.findViewById(R.id.ugds_object_list_dirty_miles);
						dm.setText(data.GetDirtLengthData());
						TextView dmu = (TextView)view.findViewById(R.id.ugds_object_list_dirty_miles_label);
						dmu.setText(data.GetDirtLengthUnits());
					}
					else
					{
						ratingContainer.setVisibility(View.GONE);
						noRatingContainer.setVisibility(View.VISIBLE);
						TextView dm = (TextView)view.findViewById(R.id.ugds_object_list_dirty_miles2);
						dm.setText(data.GetDirtLengthData());
						TextView dmu = (TextView)view.findViewById(R.id.ugds_object_list_dirty_miles_label2);
						dmu.setText(data.GetDirtLengthUnits());
					}
					break;

				default:
					break;
				}
			}
			catch(Exception ex)
			{
			}
		}
    }

    /**
     * Holds one overlay. moveView places the view at the projected point plus its offset; for
     * example, point (200.7, 300.2) with offset (10, -50) gives (210, 250).
     */
    private static class OverlayViewContainer
    {
    	public OverlayViewContainer(View aView, GeographicCoord mapPosition, IntegerPoint aOffset) {
			mView = aView;
			mOffset = aOffset;
			mPosition = mapPosition;
		}
    	public void moveView(ORVAbsoluteLayout layout, Pair<Float, Float> point)
    	{
    		// A null point means the map has no viewport, and the view stays where it is.
    		if (point == null) return; // the map has no viewport
    		layout.moveViewTo(mView, point.first.intValue() + mOffset.first, point.second.intValue() + mOffset.second);
    	}
    	public final View mView;//view to move
    	/**
    	 * Not final, so updateOffset can replace it after registration.
    	 */
    	public IntegerPoint mOffset;//offset to add, in pixels for final view position
    	public final GeographicCoord mPosition;//position where to place view on the map

		public void updateOffset(IntegerPoint offset)
		{
			mOffset = offset;
		}
    }

    /**
     * Immutable pair of whole pixels. equals takes an IntegerPoint and does not override
     * Object.equals, so collections and hashing still compare by identity.
     */
    public static class IntegerPoint
    {
    	public final int first;
    	public final int second;
    	public IntegerPoint(int first, int second)
    	{
    		this.first = first;
    		this.second = second;
    	}
    	public IntegerPoint(Pair<Float,Float> p)
    	{
    		// intValue truncates toward zero, so -2.9 becomes -2.
    		first = p.first.intValue();
    		second = p.second.intValue();
    	}

    	public boolean equals(IntegerPoint that)
    	{
    		return first == that.first && second == that.second;
    	}
    }

    /**
     * Moves the overlay views to their positions on the map
     */
    private void updateOverlayViews()
    {
		// Runs on the handler thread after a throttled frame. Each overlay is reprojected from its
		// coordinate, so the views track panning and zooming.
		if(!mPaused && mIsOverlayViewNeedUpdate)
		{
			for(OverlayViewContainer item : mOverlayViews)
			{
				item.moveView(mOverlayLayout, mMapController.getXYFromGeographicCoord(item.mPosition));
			}
		}
    }


	/**
	 * Set before onResume for it to take effect on that resume.
	 */
	public void setResumeViewport(boolean resume)
	{
		mResumeViewport = resume;
	}

	public ORVAbsoluteLayout getOverlayLayout()
	{
		return mOverlayLayout;
	}

	/**
	 * The click catcher is shown only while a listener is set. Passing null also makes the view
	 * non-clickable and hides it.
	 */
	public void setOnClickListener(View.OnClickListener listener)
	{
		mClickCatcherView.setOnClickListener(listener);
		if (listener == null)
		{
			mClickCatcherView.setClickable(false);
			mClickCatcherView.setVisibility(View.INVISIBLE);
		}
		else
			mClickCatcherView.setVisibility(View.VISIBLE);
	}

	@SuppressLint("NewApi")
	public void showJunctionView(JunctionViewInfo aJunctionViewInfo)
	{
		// Needs the engine from onEngineReady. The viewport switches to the junction controller,
		// and the runnable passed along destroys that controller.
		final JunctionViewController map = new JunctionViewController(
				mEngine, 
				mThemeName, 
				EngineServiceParameters.getInstance().getDisplayDensity(), 
				aJunctionViewInfo);

		mViewportView.setClient(map, new Runnable()
		{
			@Override
			public void run()
			{
				map.destroy();
			}
		}, 
		true);

		//Register click handler for the viewport
		mViewportView.setOnClickListener(new View.OnClickListener()
		{
			// Any tap on the viewport while the junction view is shown returns to the map.
			@Override
			public void onClick(View v)
			{
				MapFragment.this.hideJunctionView();
			}
		});
	}

	@SuppressLint("NewApi")
	public void hideJunctionView()
	{
		// Gives the viewport back to the map controller and removes the tap handler that
		// showJunctionView set.
		mViewportView.setClient(mMapController);

		//Remove the click handler from the viewport
		mViewportView.setOnClickListener(null);
	}

	public void showCompass()
	{
		// Before inflation this returns without reading the preference.
		if (mMapView == null)
		{
			return;
		}
		final Context context = mMapView.getContext();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// A missing preference hides the compass.
		mShowCompass = settings.getBoolean(context.getString(R.string.PREF_KEY_SHOW_COMPASS), false);

		UIUtils.setViewVisibility(mMapView, R.id.compassBtn, mShowCompass ? View.VISIBLE : View.GONE);
	}

	public void setHalfScreenEmulationMode(boolean bShow)
	{
		mHalfScreenEmulationMode = bShow;
		// Stores the flag, then applies it to the current view.
		setHalfScreenEmulationMode(bShow, getView());
	}

	private void setHalfScreenEmulationMode(boolean bShow, View rootView)
	{

		float horizontalCursorPosition = 0.5f;
		try
		{
			// Only landscape with the flag set gives 0.25; every other case uses 0.5. Exceptions,
			// such as those from a missing activity, are swallowed.
			if(Configuration.ORIENTATION_LANDSCAPE == getActivity().getResources().getConfiguration().orientation)
			{
				if(bShow)
					horizontalCursorPosition = 0.25f; //center for floating poi list window
			}
			mMapController.setHorizontalCursorPosition(horizontalCursorPosition);
		}
		catch(Exception ex)
		{

		}
	}

	/**
	 * Zooms to default zoom level specified by the activity
	 */
	public void zoomToDefaultZoomLevel()
	{
		// Applies only a positive level, and only when a controller with a map viewport exists.
		if(mDefaultZoomLevel > 0 && null != getMapController() && null != getMapController().getMapViewport())
			getMapController().getMapViewport().setMapSize(mDefaultZoomLevel);
	}

	public void setDefaultZoomLevel(float zoomlevel)
	{
		// The level also goes into onSaveInstanceState, so it is restored after recreation.
		this.mDefaultZoomLevel = zoomlevel;
		zoomToDefaultZoomLevel();
	}

	public View getCenterMeButton()
	{
		return mCenterMeBtn;
	}
	public void moveTrackMeUp(boolean move)
	{
	}

	public void moveBottomControlsUp(boolean move)
	{
	}

	/**
	 * Looks up an id inside the inflated root, which exists only between onCreateView and
	 * onDestroyView.
	 */
	public View findView(int id)
	{
		return mMapView.findViewById(id);
	}

	// Assign a new OnClickListener to the CenterMe button
	public void setCenterMeOnClickListener(View.OnClickListener listener)
	{
		// Passing the listener that is already set does nothing; a new one is stored and, if the
		// button exists, attached at once.
		if (listener != mCenterMeOnClickListener)
		{
			mCenterMeOnClickListener = listener;
			// Add the click handler to the existing button (if any)
			if (mCenterMeBtn != null)
				mCenterMeBtn.setOnClickListener(mCenterMeOnClickListener);
		}
	}

	// Provides the CenterMe button behaviour of the "default" Viewport
	public void setDefaultCenterMeOnClickListener()
	{
		setCenterMeOnClickListener(mDefaultCenterMeOnClickListener);
	}

	// 1 of the 2 method to restore the last user position (Center Me) in the map tab of activity
	public void restoreUserActivityMapState()
	{
		positionToUserActivityMapPosition();
	}

	// 2 of the 2 method to restore the last user position (Center Me) in the map tab of activity
	// Moves the map to the saved user position, if there is one.
	protected void positionToUserActivityMapPosition()
	{
		// Does nothing when no position was captured; a NullPointerException from a missing
		// controller is swallowed.
		if (mUserActivityMapPosition != null)
		{
			try
			{
				MapController mapController = getMapController();
				mapController.setPosition(mUserActivityMapPosition);
			}
			catch(NullPointerException ex)
			{
			}
		}
	}


	public void refreshUserActivityMapPosition()
	{
		// After this, restoring the map state has no effect until onPause captures a new position.
		mUserActivityMapPosition = null;
	}


	public boolean isNullUserActivityMapPosition()
	{
		return (mUserActivityMapPosition == null);
	}
	public CameraModeChangeListener getCameraModeChangeListener()
	{
		return mCameraModeChangeListener;
	}

	public void setStateChangeListener(OnChangeStateListener listener)
	{
		this.mStateChangeListener = listener;
	}
}
