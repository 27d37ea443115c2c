/*
 * Adapts a map viewport and its helpers for the UI: it owns the shared internal state, the
 * renderer, the touch listener, the camera and the managers for added icons and routes, and is
 * itself the client of the viewport view. Most mutating calls are wrapped as viewport operations
 * and handed to the shared state, while queries take the viewport lock and return null or zero
 * when no viewport exists yet. Highlight points, position-to-destination points, icons, routes,
 * POI visibility, the anchor and the saved map size are kept on this side and replayed whenever
 * the renderer creates a new viewport. Results and notifications that must reach callers are
 * posted through a Handler bound to the thread that constructed the controller. The object is
 * reference counted, starting at one, and tears down its renderer, guidance listener, route
 * manager and state only when the last reference is released.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableFloat;
import com.quanotra.mutable.MutableInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final public class MapController implements ViewportView.Client, ReferenceCountable, MapViewInternalState.ViewportInitialized {
	/**
	 * Location and mnemonic of one position-to-destination point, kept so the point can be
	 * re-posted to each newly created viewport.
	 */
	class PosToDestData{
		final GeographicCoord mPos;
		final String mMnemonic;
		
		public PosToDestData(GeographicCoord pos, String mnemonic){
			mPos = pos;
			mMnemonic = mnemonic;
		}
	}
	
	/**
	 * Tells the added-route manager which slot a route fills: the main route or one of three
	 * alternatives.
	 */
	public enum RouteType {
		MainRoute,
		AltRoute1,
		AltRoute2,
		AltRoute3
	}

	/**
	 * Default camera mode and rectangle are only stored and returned here; the controller does not
	 * apply them itself.
	 */
	private CameraMode mDefaultCameraMode                         = CameraMode.FOLLOW;
	private GeographicRect mDefaultCameraRect                     = null;
	private final Camera mCamera;
	private final MapViewInternalState mState;
	private final MapViewRenderer mRenderer;
	private final MapViewTouchEventListener mTouchEventListener;
	private final MapViewAddedRouteManager mAddedRouteManager;
	private final MapViewAddedIconManager mAddedIconManager;
	private final boolean mShowActiveRoute;
	private MapViewActiveGuidanceListener mActiveRouteListener;
	private CameraModeChangeListener mCameraModeChangeListener;
	private final Handler mHandler                                = new Handler();
	private final static float ZOOM_INCREASE                      = 1.8f;
	private final static String LOG_TAG                           = "MapController";
	/**
	 * Shared with the renderer; cleared on resume so the next rendered frame is again treated as
	 * the first.
	 */
	private final AtomicBoolean mHasFirstFrameBeenRendered        = new AtomicBoolean();
	private POIIconVisibilityProvider mPOIIconVisibilityProvider;
	private IVehicleLocationProvider mVehicleLocationProvider;
	private MapViewport.WeatherOverlay mWeatherOverlay;
	/**
	 * Map size carried across viewport recreation; loaded from the saved "mapsize" key or from
	 * updateMapSize, and applied on viewport creation only when greater than zero.
	 */
	private float mMapSize = 0;	
	private GeographicCoord mMapPositionByClick;
	private Handler mActivityHandler;
	/**
	 * Highlight points added through the public overloads, replayed on every viewport creation and
	 * emptied by clearPreviewUserData.
	 */
	private ArrayList<UGDSObjectHLData> HLData = new ArrayList<UGDSObjectHLData>();
	private ViewportInitialized mViewportInitializedListener = null;
	/**
	 * Position-to-destination points, replayed on every viewport creation and emptied by
	 * clearPreviewUserData.
	 */
	private ArrayList<PosToDestData> mPosToDestData = new ArrayList<PosToDestData>();
	

	private boolean mUseMapShiftByClick = false;
	
	/**
	 * Screen insets and horizontal cursor fraction used to place the anchor; see
	 * updateAnchorPosition for the arithmetic.
	 */
	private Rect mPadding = new Rect();
	private float mHorizontalCursorScreenPosition = 0.5f;
	private Engine mEngine;
	private boolean mKeepAnchorPosition = false;
	/**
	 * Starts at one, so the creator holds the first reference and needs a matching release.
	 */
	private int mRefCount = 1;
	private final Object mRefCountLock = new Object();
	
	public MapController(
			Context context, 
			CameraModeChangeListener cameraModeChangeListener,
			MapInteractionListener customMapInteractionListener, 
			MapChangesListener mapChangesListener,
			Engine engine,
			String themeName,
			float displayDensity,
			POIIconVisibilityProvider POIIconVisibilityProvider,
			boolean showActiveRoute,
			ExploreTimerListener exploreTimerListener,
			IVehicleLocationProvider vehicleLocationProvider,
			boolean canStackPOIs,
			String themesPath,
			Bundle savedInstanceState
			) {

		Assert.assertNotNull(themesPath);
		
		mCameraModeChangeListener     = cameraModeChangeListener;
		mEngine                       = engine;
		mPOIIconVisibilityProvider    = POIIconVisibilityProvider;
		mVehicleLocationProvider      = vehicleLocationProvider;
		// The state must exist before the renderer, touch listener, managers and camera, because
		// each of them is built around it, and before addActiveRouteListener, which takes its
		// viewport lock.
		mState                        = new MapViewInternalState(themesPath, themeName, new CameraModeStateChangeListener());
		mState.setViewportInitializedListener(this);
		mRenderer                     = new MapViewRenderer(
				new RenderEventListener(),
				mapChangesListener,
				new ViewportCreationListener(), 
				mState, 
				mHasFirstFrameBeenRendered,
				engine,
				displayDensity,
				mVehicleLocationProvider, 
				canStackPOIs
			);	
		mShowActiveRoute              = showActiveRoute;
		mWeatherOverlay               = MapViewport.WeatherOverlay.WeatherOverlay_NONE;
		// Restores the map size stored under "mapsize"; it takes effect when the next viewport is
		// created.
		if (savedInstanceState != null) {
			mMapSize = savedInstanceState.getFloat("mapsize");
		}
		// Must follow the assignments of mEngine and mShowActiveRoute, which decide whether a
		// guidance listener is registered at all.
		addActiveRouteListener();
		mTouchEventListener           = new MapViewTouchEventListener(context, this, mState, customMapInteractionListener, exploreTimerListener);
		mAddedRouteManager            = new MapViewAddedRouteManager(mState);
		mAddedIconManager             = new MapViewAddedIconManager(mState);
		mCamera                       = new Camera(mState, exploreTimerListener);
	}
	
	public void setMapChangesListener(MapChangesListener mapChangesListener){
		 if(mRenderer != null)
			 mRenderer.setMapChangesListener(mapChangesListener);
	}
	
	/**
	 * Swapping engines unregisters the guidance listener before the old engine is replaced and
	 * registers a new one on the new engine; passing the current engine does nothing.
	 */
	public void setEngine(Engine engine) {
		if (engine != mEngine) {
			removeActiveRouteListener();
			mEngine = engine;
			mRenderer.setEngine(engine);
			addActiveRouteListener();
		}
	}
	
	public void setVehicleLocationProvider(IVehicleLocationProvider vehicleLocationProvider) {
		if (vehicleLocationProvider != mVehicleLocationProvider) {			
			mVehicleLocationProvider = vehicleLocationProvider;
			mRenderer.setVehicleLocationProvider(vehicleLocationProvider);
		}
	}

	/**
	 * The provider is swapped inside the operation, so the new provider and the visibility update
	 * are applied together against the viewport.
	 */
	public void setPOIIconVisibilityProvider(final POIIconVisibilityProvider poiIconVisibilityProvider) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					mPOIIconVisibilityProvider = poiIconVisibilityProvider;
					updatePOIIconVisibility(viewport);
				}
			});
	}
	
	public void setDefaultCameraMode(CameraMode cameraMode) {
		mDefaultCameraMode = cameraMode;
	}
	
	public CameraMode getDefaultCameraMode() {
		return mDefaultCameraMode;
	}
	
	public void setDefaultCameraRect(GeographicRect rect) {
		mDefaultCameraRect = rect;
	}

	public GeographicRect getDefaultCameraRect() {
		return mDefaultCameraRect;
	}
	
	@Override
	public void retain() {
		synchronized (mRefCountLock) {
			++mRefCount;
		}			
	}
	
	/**
	 * Decrements the count under the lock; once it reaches zero, teardown runs outside the lock,
	 * in this order: renderer, guidance listener, route manager, state.
	 */
	@Override
	public void release() {
		synchronized (mRefCountLock) {						
			// Releasing more times than retained trips this assertion instead of driving the count
			// negative.
			Assert.assertTrue(mRefCount > 0);
			--mRefCount;
			if (mRefCount > 0) return;		
		}
		
		mRenderer.destroy();
		removeActiveRouteListener();
		mAddedRouteManager.destroy();
		mState.destroy();
	}
	
	@Override
	public void logRefCount() {
		synchronized (mRefCountLock) {
			Logger.d(LOG_TAG, "ref count: " + mRefCount);
		}
	}

	@Override
	public ViewportViewRenderer.InternalRenderer getRenderer() {
		return mRenderer;
	}	
	
	/**
	 * Without a touch listener every event is reported as unhandled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mTouchEventListener!=null && mTouchEventListener.onTouchEvent(event);
	}
	
	@Override
	public void onResume() {
		// Forces the renderer to treat the next frame after a resume as the first one again.
		mHasFirstFrameBeenRendered.set(false);
	}
	
	@Override
	public void onPause() { }
	
	public CameraController getCamera() {
		return mCamera;
	}
	
	/**
	 * Screen-to-world conversion under the viewport lock; returns null until a viewport exists.
	 */
	public GeographicCoord getGeographicCoordFromXY(float x, float y) {
		mState.lockViewport();
		
		try {
			MapViewport viewport = mState.getViewport();
			return viewport == null ? null : viewport.convertScreenToWorld(x, y);
		}
		finally {
			mState.unlockViewport();
		}
	}

	public GeographicCoord getPosition() {
		mState.lockViewport();
		
		try {
			MapViewport viewport = mState.getViewport();
			return viewport == null ? null : viewport.getPosition();
		}
		finally {
			mState.unlockViewport();
		}
	}

	/**
	 * The out parameters receive the screen coordinates, which are returned as an (x, y) pair, or
	 * null when there is no viewport.
	 */
	public Pair<Float, Float> getXYFromGeographicCoord(GeographicCoord point) {
		mState.lockViewport();
		
		try {
			MapViewport viewport = mState.getViewport();			
			MutableFloat x = new MutableFloat();
			MutableFloat y = new MutableFloat();
			if (viewport == null) return null;
			viewport.convertWorldToScreen(point, x, y);
			return Pair.create(x.mValue, y.mValue);
		}
		finally {
			mState.unlockViewport();
		}		
	}
	
	public GeographicCoord getVehiclePosition() {
		// Vehicle queries fall back to null position, zero elevation and zero heading when no
		// location provider is set.
		return mVehicleLocationProvider!=null ? mVehicleLocationProvider.getCurrent().mPosition : null;
	}

	public float getVehicleElevation() {
		return mVehicleLocationProvider!=null ? mVehicleLocationProvider.getCurrent().mElevation : 0.0f;
	}
	
	public float getVehicleHeading() {
		return mVehicleLocationProvider!=null ? mVehicleLocationProvider.getCurrent().mHeading : 0.0f;
	}	

	/**
	 * Icon changes made between beginIconTransaction and endIconTransaction are grouped by the
	 * icon manager.
	 */
	public void beginIconTransaction() {
		mAddedIconManager.beginTransaction();
	}

	public void endIconTransaction() {
		mAddedIconManager.endTransaction();
	}

	public int addIcon(MapIcon mapIcon) {
		return mAddedIconManager.addIcon(mapIcon);
	}

	public void removeIcon(int id) {
		mAddedIconManager.removeIcon(id);
	}

	public ArrayList<MapIcon> getAddedIcons() {
		return mAddedIconManager.getAddedIcons();
	}

	/**
	 * Non-maneuver variant; addRouteWithManeuvers passes true for the same last argument. The
	 * returned id is what removeRoute expects.
	 */
	public int addRoute(RouteResult routeResult, RouteType routeType, boolean interactive) {
		return mAddedRouteManager.addRoute(routeResult, routeType, interactive, false);
	}

	public void addUgdsTrackPreviewUserData(int trackID, int iMnemonic, int iSkinType, boolean routeMode) {
		addUgdsTrackPreviewUserData(trackID, iMnemonic, iSkinType, routeMode, true);
	}

	/**
	 * The four-argument overload calls this one with showStartStopPoints set to true.
	 */
	public void addUgdsTrackPreviewUserData(final int trackID, final int iMnemonic, final int iSkinType, final boolean routeMode, final boolean showStartStopPoints) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addUgdsTrackPreviewUserData(trackID, iMnemonic, iSkinType, routeMode, showStartStopPoints);
				}
			});
	}

	public void addUgdsTripPreviewUserData(final int tripId, final int iMnemonic, final int iSkinType, final boolean bShowWayPointIcons, final boolean bShowTrailLines) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addUgdsTripPreviewUserData(tripId, iMnemonic, iSkinType, bShowWayPointIcons, bShowTrailLines);
				}
			});
	}

	public void addTripUserData(final SearchResult searchResult, final boolean bShowWayPointIcons, final boolean bShowTrailLines, final boolean bShowStartStopIcons, final String mnemonic) {
		// Retaining keeps the search result alive until the operation has used it; the matching
		// release runs inside the operation, after the viewport has consumed it.
		searchResult.retain();

		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addTripUserData(searchResult, bShowWayPointIcons, bShowTrailLines, bShowStartStopIcons, mnemonic);
					searchResult.release();
				}
			});
	}

	/**
	 * The viewport returns a short id, which is written into the caller's MutableInteger through
	 * mHandler, so id.mValue changes only after that posted runnable has run on the controller's
	 * thread, not when this method returns.
	 */
	public void addSpecialTrackUserData(final List<GeographicCoord> coords, final String mnemonic, final MutableInteger id){
		mState.postViewportOperation(
				new MapViewInternalState.ViewportOperation() {
					@Override
					public void run(MapViewport viewport) {
						final short internalId = viewport.addSpecialTrackUserData(coords, mnemonic);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								id.mValue = internalId;
							}
						});
					}
				});
	}

	public void clearSpecialTrackUserData(final int id){
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.clearSpecialTrackUserData(id);
				}
			});
	}

	public void addTrackUserData(final List<GeographicCoord> coords, final String mnemonic) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addTrackUserData(coords, mnemonic);
				}
			});
	}

	public void addTripsUserData(final SearchResultList searchResultList, final boolean bShowWayPointIcons, final boolean bShowTrailLines, final boolean bShowStartStopIcons, final String mnemonic) {
		searchResultList.retain();

		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addTripsUserData(searchResultList, bShowWayPointIcons, bShowTrailLines, bShowStartStopIcons, mnemonic);
					searchResultList.release();
				}
			});		
	}

	/**
	 * Posts the point and also records it in HLData, so it is drawn again after the viewport is
	 * recreated; this overload stores isPOI as false through the shorter UGDSObjectHLData
	 * constructor.
	 */
	public void addHighlightPointUserData(GeographicCoord location, int mnemonic, int skinType){
		addHiglightPointUserDataInternal(location, mnemonic, false, skinType);
		HLData.add(new UGDSObjectHLData(location, mnemonic, skinType));
	}
	
	public void addHighlightPointUserData(GeographicCoord location, int mnemonic, boolean isPOI, int skinType){
		addHiglightPointUserDataInternal(location, mnemonic, isPOI, skinType);
		HLData.add(new UGDSObjectHLData(location, mnemonic, isPOI, skinType));
	}
	
	public void addSearchResultUserData(final GeographicCoord location, final int mnemonic, final boolean inFavouritesList, final int skinType){
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addSearchResultUserData(location, mnemonic, inFavouritesList, skinType);
				}
			});
	}
	
	public void addSearchResultUserData(final GeographicCoord location, final String mnemonic, final int skinType){
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addSearchResultUserData(location, mnemonic, skinType);
				}
			});
	}
	
	/**
	 * String-mnemonic variant: posted only, not recorded in HLData, so it is not replayed when a
	 * new viewport is created.
	 */
	public void addHiglightPointUserData(final GeographicCoord location, final String mnemonic, final int skinType){
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addHighlightPointUserData(location, mnemonic, skinType);
				}
			});
	}
	
	/**
	 * Posts without recording; the public int overloads and the viewport-creation replay both use
	 * it, so replaying does not add duplicates to HLData.
	 */
	public void addHiglightPointUserDataInternal(final GeographicCoord location, final int mnemonic, final boolean isPOI, final  int skinType){
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addHighlightPointUserData(location, mnemonic, isPOI, skinType);
				}
			});
	}
	
	public void addUgdsPointUserData(final int ptID, final int iMnemonic) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addUgdsPointUserData(ptID, iMnemonic);
				}
			});
	}
	
	public void removePointUserData(final GeographicCoord location) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.removePointUserData(location);
				}
			});
	}
	
	public void removeUgdsPointUserData(final int ptID) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.removeUgdsPointUserData(ptID);
				}
			});
	}
	
	public void excludeUgdsTrip(final int iTripID) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.excludeUgdsTrip(iTripID);
				}
			});
	}
	
	public void reverseUgdsTrip(final int iTripID) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.reverseUgdsTrip(iTripID);
				}
			});
	}
	
	public void addRule2ChangePointMnemonic(final int oldMnemonic, final int newMnemonic) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addRule2ChangePointMnemonic(oldMnemonic, newMnemonic);
				}
			});
	}		
	
	public void addConnectionPointUserData(final GeographicCoord location, final String strMnemonic) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addConnectionPointUserData(location, strMnemonic);
				}
			});
	}

	/**
	 * Records the point before posting it so onViewportCreate can replay it.
	 */
	public void addPosToDestUserData(final GeographicCoord location, final String strMnemonic) {
		mPosToDestData.add(new PosToDestData(location, strMnemonic));	
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addPosToDestUserData(location, strMnemonic);
				}
			});
	}

	// Re-posts stored data to the viewport without storing it again
	private void addPosToDestUserDataInternal(final GeographicCoord location, final String strMnemonic) {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.addPosToDestUserData(location, strMnemonic);
				}
			});
	}
	
	/**
	 * The viewport is cleared inside the operation, which also tells the guidance listener the
	 * active route changed; the replay lists are emptied immediately on the calling thread, so
	 * later viewports do not restore the removed points.
	 */
	public void clearPreviewUserData() {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.clearPreviewUserData();
					if (mActiveRouteListener != null) {
						mActiveRouteListener.onActiveRouteChange();
					}
							
				}
			});
		
		HLData.clear();
		mPosToDestData.clear();
	}
	
	public void clearSearchResultUserData() {
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					viewport.clearSearchResultUserData();
				}
			});
	}	
	
	public void highlightTrip(final int iTripID) {
		mState.postViewportOperation(
				new MapViewInternalState.ViewportOperation() {
					@Override
					public void run(MapViewport viewport) {
						viewport.highlightTrip(iTripID);
					}
				});
	}
	
	/**
	 * Drawing and drag calls use the ViewportOperation(false) constructor, unlike the data
	 * operations above.
	 */
	public void forceRedraw() {
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.forceRedraw();
			}
		});
	}
	
	/**
	 * Drag calls are meant to run as start, then any number of manipulateDrag calls, then finish,
	 * each forwarded to the viewport.
	 */
	public void startDragManipulation(final float x, final float y) {
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.startDragManipulation(x, y);
			}
		});
	}
	
	public void manipulateDrag(final float x, final float y) {
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.manipulateDrag(x, y);
			}
		});
	}
	
	public void finishDragManipulation() {
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				viewport.finishDragManipulation();
			}
		});
	}
	
	public int addRouteWithManeuvers(RouteResult route, RouteType type, boolean active) {
		return mAddedRouteManager.addRoute(route, type, active, true);
	}

	public void removeRoute(int id) {
		mAddedRouteManager.removeRoute(id);
	}
	
	public void setDestinations(SmartList<Location> destinations) {
		mAddedRouteManager.setDestinations(destinations);
	}
	
	/**
	 * Compared null-safely under the theme manager's lock; only a real change sets the
	 * needs-new-theme flag, so repeating the same name causes no reload.
	 */
	public void setThemeName(String themeName) {
		final ThemeManager themeManager = mState.getThemeManager();	
		synchronized (themeManager) {
			boolean sameName = themeName == null ? themeManager.getThemeName() == null : themeName.equals(themeManager.getThemeName());			
			if (!sameName) {
				themeManager.setThemeName(themeName);
				mState.setNeedsNewTheme(true);
			}
		}
	}

	public void setMapInteractionListener(MapInteractionListener customMapInteractionListener) {
		mTouchEventListener.setMapInteractionListener(customMapInteractionListener);
	}
	
	/**
	 * Same pattern as setThemeName: the flag is raised only when the day mode actually changes.
	 */
	public void setDayMode(boolean dayMode) {
		final ThemeManager themeManager = mState.getThemeManager();		
		synchronized (themeManager) {
			boolean sameDayMode = dayMode == themeManager.getDayMode();
			if (!sameDayMode) {
				themeManager.setDayMode(dayMode);
				mState.setNeedsNewTheme(true);
			}
		}
	}
	
	public void setPadding(Rect padding) {
		// Copied so later changes to the caller's Rect do not move the anchor; getPadding likewise
		// returns a copy.
		mPadding = new Rect(padding);		
		updateAnchorPosition(getUseVehicleHeadingInFollowMode());
	}
	
	/**
	 * Fraction of the padded width where the anchor sits; 0.5 centres it horizontally.
	 */
	public void setHorizontalCursorPosition(float horizontalCursorPosition) {
		mHorizontalCursorScreenPosition = horizontalCursorPosition;
		updateAnchorPosition(getUseVehicleHeadingInFollowMode());
	}
	
	public Rect getPadding() {
		return new Rect(mPadding);
	}

	public void setCameraModeChangeListener(CameraModeChangeListener listener) {
		mCameraModeChangeListener = listener;
	}

	/**
	 * Moves the map to a coordinate by simulating a drag at its screen position while holding the
	 * viewport lock, then puts the camera into explore mode at that position.
	 */
	public void setPosition(GeographicCoord position) {	
		mState.lockViewport();
		try {				
			MutableFloat x = new MutableFloat();
			MutableFloat y = new MutableFloat();
			
	    	/*
	    	* 0. lock viewport
	    	* 1. convert world to screen
	    	* 2. drag manipulation start
	    	* 3. drag manipulation finish
	    	* 5. freeze location smoothing
	    	* 4. unlock viewport
	    	*/
			final MapViewport viewport = mState.getViewport();
	    	// With no viewport this call throws; the empty catch swallows it and the camera calls
	    	// after the lock still run.
	    	viewport.convertWorldToScreen(position, x, y);
	    	viewport.startDragManipulation(x.mValue, y.mValue);
	    	viewport.finishDragManipulation();
	    	viewport.freezeLocationSmoothing();
		}
    	catch(Exception e){
    	}
		finally {
			mState.unlockViewport();
		}
		// Runs after the lock is released, so the camera is updated outside the viewport lock.
		mCamera.explore();
		mCamera.setPosition(position, true);
	}
	
	/**
	 * A null position leaves the bounding rectangle empty, and that empty rectangle is still
	 * shown.
	 */
	public void zoomTo(GeographicCoord position) {
		GeographicRect   boundingRect = new GeographicRect();
		if (null != position)
		{
			boundingRect.expandToIncludeCoord(position);
		}
		
		CameraController camera = getCamera();
		// Both camera calls sit inside one transaction, and endTransaction runs even if one of
		// them throws.
		camera.beginTransaction();
		try {
			camera.showRectangle(boundingRect);
			// Fixed zoom factor applied on top of fitting the rectangle.
			camera.zoom(0.0555555556f);
		}
		finally {
			camera.endTransaction();
		}
	}

	/**
	 * Registers a guidance listener only when active routes are shown and an engine exists; the
	 * assignment happens under the viewport lock, as do the reads in removeActiveRouteListener.
	 */
	private void addActiveRouteListener() {
		if (mShowActiveRoute && mEngine != null) {
			mState.lockViewport();
			try {
				mActiveRouteListener = new MapViewActiveGuidanceListener(mEngine);
				mEngine.getActiveGuidanceManager().addListener(mActiveRouteListener);
			}
			finally {
				mState.unlockViewport();
			}
		}
	}
		
	private void removeActiveRouteListener() {
		mState.lockViewport();
		try {
			if (mActiveRouteListener != null) {
				// When the global engine manager has no engine, nothing is unregistered and
				// mActiveRouteListener keeps its value.
				if(EngineManager.getEngineManager().getEngine() != null) {
					Assert.assertTrue(mShowActiveRoute);
					mEngine.getActiveGuidanceManager().removeListener(mActiveRouteListener);
					mActiveRouteListener = null;
				}
			}
		}
		finally {
			mState.unlockViewport();
		}
	}	
	
	/**
	 * Reads the flag under the camera-mode state's own lock.
	 */
	private final boolean getUseVehicleHeadingInFollowMode() {
		final CameraModeState state = mState.getCameraModeState();
		state.lock();
		try {
			return state.getUseVehicleHeadingInFollowMode();
		}
		finally {
			state.unlock();
		}
	}

	/**
	 * Posts the anchor update because it needs the live viewport and its current size from the
	 * state.
	 */
	private void updateAnchorPosition(final boolean useVehicleHeadingInFollowMode) {
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {
				updateAnchorPosition(
						viewport,
						mState.getViewportSizeX(),
						mState.getViewportSizeY(),
						useVehicleHeadingInFollowMode
					);
			}
		});
	}

	/**
	 * The overlay is stored before posting, and the operation reads the field when it runs, so the
	 * most recent setting is what reaches the viewport.
	 */
	public void setWeatherOverlay(MapViewport.WeatherOverlay overlay) {
		mWeatherOverlay = overlay;
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
			@Override
			public void run(MapViewport viewport) {
				viewport.setWeatherOverlay(mWeatherOverlay);				
			}
		});	
	}
	
	/**
	 * Looks up map objects within radius of a screen point and reports them to the map interaction
	 * listener on the controller's thread.
	 */
	public void inspectMapObjects(int x, int y, int radius, boolean UGDSWaypoints, boolean UGDSTracks, boolean onlineTrails, boolean preloadedTrails) {
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
			int x;
			int y;
			int radius;
			boolean UGDSWaypoints;
			boolean UGDSTracks;
			boolean onlineTrails;
			boolean preloadedTrails;
			
			// Copies the arguments into fields of the anonymous operation and returns it, so the
			// chained call supplies the values at construction.
			MapViewInternalState.ViewportOperation initialise(int x, int y, int r, boolean UGDSWaypoints, boolean UGDSTracks, boolean onlineTrails, boolean preloadedTrails) {
				this.x = x;
				this.y = y;
				this.radius = r;
				this.UGDSWaypoints = UGDSWaypoints;
				this.UGDSTracks = UGDSTracks;
				this.onlineTrails = onlineTrails;
				this.preloadedTrails = preloadedTrails;
				return this;
			}
			
			@Override
			public void run(MapViewport viewport) {
				// Each category is inspected only when its flag is set; unselected categories
				// reach the listener as null.
				int[] wpt_ids = null;
				int[] trk_ids = null;
				List<String> trailids = null;
				List<String> trailuuids = null;
				if(UGDSWaypoints){
					wpt_ids = viewport.inspectUgdsIcons(x, y, radius);
				}
				if(UGDSTracks){
					trk_ids = viewport.inspectUgdsTracks(x, y, radius);
				}
				if(onlineTrails){
					trailids = viewport.inspectTrailDB(x, y, radius, true);
				}
				if(preloadedTrails){
					trailuuids = viewport.inspectTrailDB(x, y, radius, false);
				}
				
				// Results cross back to the controller's thread through mHandler, using the same
				// initialise pattern to carry the arrays and lists.
				mHandler.post(new Runnable() {
					int[] waypoint_ids;
					int[] track_ids;
					List<String> trailuuids;
					List<String> trailids;
					
					Runnable initialize(int[] icons, int[] tracks, List<String> trailids, List<String> trailuuids) {
						this.waypoint_ids = icons;
						this.track_ids = tracks;
						this.trailuuids = trailuuids;
						this.trailids = trailids;
						return this;
					}
					
					@Override
					public void run() {
						// If no interaction listener is set when the runnable runs, the results
						// are dropped.
						if (mTouchEventListener.getMapInteractionListener() != null) {
							mTouchEventListener.getMapInteractionListener().onMapObjectsPress(waypoint_ids, track_ids, trailids,trailuuids);
						}
					}
				}.initialize(wpt_ids, trk_ids, trailids, trailuuids));
			}
		}.initialise(x, y, radius, UGDSWaypoints, UGDSTracks, onlineTrails, preloadedTrails));
	}

	/**
	 * The anchor is the padded area's origin plus a fraction of its size. Example: a 1000 by 800
	 * viewport with padding left 100, right 0, top 0, bottom 200, horizontal fraction 0.5 and
	 * vertical 0.7 gives x = 100 + 900 * 0.5 = 550 and y = 0 + 600 * 0.7 = 420.
	 */
	private void updateAnchorPosition(MapViewport viewport, int viewportSizeX, int viewportSizeY, boolean useVehicleHeadingInFollowMode) {
		// Vertical fraction is 0.7 only when the anchor is not pinned, a guidance listener exists,
		// heading-follow is on and that listener reports a shown route; every other case uses 0.5.
		float yAnchorPercentage = mKeepAnchorPosition ? 0.5f : (
			mActiveRouteListener != null ?
				(useVehicleHeadingInFollowMode && mActiveRouteListener.isCurrentlyShownRoute() ? 0.7f : 0.5f) :
				0.5f
		);

		viewport.setAnchorPosition(
			mPadding.left + (viewportSizeX - mPadding.left - mPadding.right) * mHorizontalCursorScreenPosition,
			mPadding.top + (viewportSizeY - mPadding.top - mPadding.bottom) * yAnchorPercentage,
			false
			);
	}
	
	/**
	 * Sets every POI type except the UNKNOWN and NUM markers from the provider; without a provider
	 * only UNKNOWN is set, to false.
	 */
	private void updatePOIIconVisibility(MapViewport viewport) {
		if (mPOIIconVisibilityProvider != null) {
			for (POIIconType type : POIIconType.values()) {
				if (type != POIIconType.POIIconType_UNKNOWN && type != POIIconType.POIIconType_NUM) {
					viewport.setPOIIconVisibility(type, mPOIIconVisibilityProvider.get(type));
				}
			}
		} else {
			viewport.setPOIIconVisibility(POIIconType.POIIconType_UNKNOWN, false);
		}
	}
	

	/**
	 * Returns the viewport's map size, or zero when there is no viewport; updateMapSize stores
	 * this value for restoring.
	 */
	public float getMapControllerState() {
		try {
			mState.lockViewport();
			if (mState.getViewport() == null) return 0;
			return 	mState.getViewport().getMapSize();
		}
		finally {
			mState.unlockViewport();
		}
	}
	
	public GeographicRect getVisibleWorldRect(){
		try {
			mState.lockViewport();
			if (mState.getViewport() == null) return null;
			return 	mState.getViewport().getVisibleWorldRect();
		}
		finally {
			mState.unlockViewport();
		}
	}
	
	public float getMapHeading() {
		try {
			mState.lockViewport();
			if (mState.getViewport() == null) return 0;
			return 	mState.getViewport().getHeading();
		}
		finally {
			mState.unlockViewport();
		}
	}
	
	public void setMapOrientationBymFollowMode(boolean followMode) {
		if (true == followMode) {
			int heading = Math.round(getVehicleHeading());
			setMapHeading(heading);
		}
		else {
			setMapHeading(0.0f);
		}
	}
	
	/**
	 * Divides by 57.29577951, so a heading of 90 becomes about 1.5708 before it reaches the float
	 * overload.
	 */
	public void setMapHeading(int heading) {
		setMapHeading((float)(heading/57.29577951));
    }
	
	public void setMapHeading(float heading) {
		try {
			mState.lockViewport();
			if (mState.getViewport() != null) mState.getViewport().setHeading(heading);			
		}
		finally {
			mState.unlockViewport();
		}
	}
	
	public MapViewport getMapViewport() {
		return mState.getViewport();
	}
	
	/**
	 * The zoom operation takes the viewport lock again and reads the viewport from the state
	 * rather than the argument, and then asks the camera to zoom by 0.5 to zoom in or 2.0 to zoom
	 * out.
	 */
	public void doZoom(final  boolean zoomIn) {
		mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
			@Override
			public void run(MapViewport viewport) {				
		    	mState.lockViewport();
		    	try {		    		
		    		MapViewport vport = mState.getViewport();
		    		// Zooming in needs the current scale above the minimum, zooming out needs it
		    		// below the maximum; otherwise nothing happens.
		    		if(vport != null)
		    			if((vport.getMinScale() < vport.getMapScale() && zoomIn) || (vport.getMaxScale() > vport.getMapScale() && !zoomIn))
		    				getCamera().zoom(zoomIn ? 0.5f : 2.0f);
		    	}
		    	finally {
					mState.unlockViewport();
				}
			}
		});
	}
	
	public void setMapShiftMode(boolean enable) {
		mUseMapShiftByClick = enable;
	}
	
	public boolean getMapShiftMode() {
		return mUseMapShiftByClick;
	}
	
	public GeographicCoord getMapPositionByClick() {
		return mMapPositionByClick;
	}
	
	public void setMapPositionByClick(GeographicCoord coord) {
		this.mMapPositionByClick = coord;
	}
	
	public void setActivityHandler(Handler handler) {
		this.mActivityHandler = handler;
	}
	
	public void sendMessageToActivity(int message) {
		if (this.mActivityHandler != null) {
			this.mActivityHandler.sendEmptyMessage(message);
		}
	}	
	
	public void setShadedReliefMode(int mode) {
		mRenderer.setShadedReliefMode(mode);
	}
	
	public void setTracksTrailsVisibility(boolean tracks, boolean trails, boolean onLineTrails) {
		mRenderer.setTracksTrailsVisibility(tracks, trails, onLineTrails);
	}

	public void setKeepAnchorPosition(boolean enable) {
		mKeepAnchorPosition = enable;
	}
	
	//-----------------For persistent operations------------------------//
	public void addPersistentTripUserData(final SearchResult searchResult, final boolean bShowWayPointIcons, final boolean bShowTrailLines, final boolean bShowStartStopIcons, final String mnemonic) {
		// Unlike addTripUserData, the operation is wrapped together with its search result and
		// stored in the state under a fixed key, rather than posted once; clearPersistentUserData
		// removes these stored operations.
		MapViewInternalState.OperationDesc mOperationDesc;
		mOperationDesc = new MapViewInternalState.OperationDesc(
				new MapViewInternalState.ViewportOperation(){
					@Override
					public void run(MapViewport viewport) {
						viewport.addTripUserData(searchResult, bShowWayPointIcons, bShowTrailLines, bShowStartStopIcons, mnemonic);
					}
				},
				searchResult);
		// Trip and trips operations use separate keys, 100 and 101.
		mState.insertPersistentViewportOperation(100, mOperationDesc);
	}

	public void addPersistentTripsUserData(final SearchResultList searchResultList, final boolean bShowWayPointIcons, final boolean bShowTrailLines, final boolean bShowStartStopIcons, final String mnemonic) {
		MapViewInternalState.OperationDesc mOperationDesc;
		mOperationDesc = new MapViewInternalState.OperationDesc(
				new MapViewInternalState.ViewportOperation(){
					@Override
					public void run(MapViewport viewport) {
						viewport.addTripsUserData(searchResultList, bShowWayPointIcons, bShowTrailLines, bShowStartStopIcons, mnemonic);
					}
				},
				searchResultList);
		mState.insertPersistentViewportOperation(101, mOperationDesc);
	}
	
	/**
	 * Drops the stored persistent operations and then clears the preview data and replay lists via
	 * clearPreviewUserData.
	 */
	public void clearPersistentUserData() {
		mState.clearPersistentViewportOperations();
		clearPreviewUserData();
	}
	
	public void setViewportInitializedListener(ViewportInitialized viewportInitializedListener) {
		mViewportInitializedListener = viewportInitializedListener;
	}
	
	@Override
	public void onViewportInitialized()	{
		if (mViewportInitializedListener != null)
			mViewportInitializedListener.onViewportInitialized();
	}
	
	/**
	 * Any exception while reading the size is ignored, leaving the previous mMapSize in place.
	 */
	public void updateMapSize() {
		try {
			mMapSize = getMapControllerState();
		} catch(Exception e) { }
	}
	
	public interface ViewportInitialized
	{
		public void onViewportInitialized();
	}
	
	/**
	 * Receives camera-mode state changes from the shared state and forwards them to the
	 * controller.
	 */
	private final class CameraModeStateChangeListener implements CameraModeState.ChangeListener {
		@Override
		public void onCameraModeChange(final CameraMode cameraMode) {
			// The listener field is read when the runnable runs on mHandler's thread, so a
			// listener set in the meantime receives the notification.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCameraModeChangeListener != null) mCameraModeChangeListener.onCameraModeChange(cameraMode);
				}
			});
		}

		@Override
		public void onUseVehicleHeadingInFollowModeChange(boolean useVehicleHeadingInFollowMode) {			
			// A heading-follow change switches the vertical anchor between 0.5 and 0.7, so the
			// anchor is recomputed.
			updateAnchorPosition(useVehicleHeadingInFollowMode);
		}

		@Override
		public void on3DModeChange(boolean enable3DMode) { }
	}

	/**
	 * Rebuilds everything the controller tracks onto a newly created viewport, and detaches it
	 * again on destruction.
	 */
	private final class ViewportCreationListener implements MapViewRenderer.ViewportCreationListener {
		@Override
		public void onViewportCreate(MapViewport viewport, int viewportSizeX, int viewportSizeY) {
			// Runs directly with the new viewport and size instead of posting an operation.
			updateAnchorPosition(viewport, viewportSizeX, viewportSizeY, getUseVehicleHeadingInFollowMode());
			updatePOIIconVisibility(viewport);
			mAddedIconManager.restoreAllIcons(viewport);
			mAddedRouteManager.addAllRoutes(viewport);
			mAddedRouteManager.setAllDestinations(viewport);
			
			// A zero map size means none was saved, so the viewport keeps its own.
			if (mMapSize > 0) {
				viewport.setMapSize(mMapSize);				
			}
			
			if (mActiveRouteListener != null) {
				mActiveRouteListener.setViewport(viewport);
			}
			
			// HLData and mPosToDestData are replayed through the internal methods, which post
			// operations without appending, so the lists do not grow on each recreation.
			UGDSObjectHLData tmpUGDSObjectHLData;
			int HLDataCount = HLData.size();			
			for(int i=0; i<HLDataCount; i++)
			{
				tmpUGDSObjectHLData = HLData.get(i);
				addHiglightPointUserDataInternal(tmpUGDSObjectHLData.getCoord(), tmpUGDSObjectHLData.getMnemonic(), tmpUGDSObjectHLData.isPOI(), tmpUGDSObjectHLData.getSkinId());
			}
			
			int posToDestDataCount = mPosToDestData.size(), i=0;
			PosToDestData tmpPosToDestData;
			for(i=0; i<posToDestDataCount; i++){
				tmpPosToDestData = mPosToDestData.get(i);
				addPosToDestUserDataInternal(tmpPosToDestData.mPos, tmpPosToDestData.mMnemonic);
			}
		}

		/**
		 * Detaches the guidance listener first, then removes routes and icons from the dying
		 * viewport; the managers keep what they track for the next creation.
		 */
		@Override
		public void onViewportDestroy(MapViewport viewport) {
			if (mActiveRouteListener != null) {
				mActiveRouteListener.setViewport(null);
			}
			mAddedRouteManager.removeAllRoutes(viewport);
			mAddedIconManager.removeAllIcons(viewport);
		}
	}

	/**
	 * Only the locked pre-render hook does work: it lets the guidance listener refresh before each
	 * frame.
	 */
	private final class RenderEventListener implements MapViewRenderer.RenderListener {
		@Override
		public void preRender() { 
		}
		
		@Override
		public void preRenderLocked() {
			if (mActiveRouteListener != null) {
				mActiveRouteListener.update(); 
			}
		}

		@Override
		public void postRenderLocked() { 
		}

		@Override
		public void postRender() { 
		}		
	}

	public void setRouteHightlightAlterColor(boolean alternate) {
		if (mActiveRouteListener != null) {
			mActiveRouteListener.setAlterHightlightColor(alternate);
		}
	}
	
	/**
	 * Reports false when no viewport exists, otherwise the viewport's own redraw flag, read under
	 * the lock.
	 */
	public boolean needRedraw()	{
		try
		{
			mState.lockViewport();
			if (mState.getViewport() == null)
				return false;
			return mState.getViewport().needRedraw();
		}
		finally
		{
			mState.unlockViewport();
		}
	}
	
	/**
	 * Adds the points when draw is true and removes them when it is false, inside one posted
	 * operation.
	 */
	public void setDrawGpsMmPos(final boolean draw)
	{
		mState.postViewportOperation(
			new MapViewInternalState.ViewportOperation() {
				@Override
				public void run(MapViewport viewport) {
					if (draw)
						viewport.addGpsMmPointsUserData();
					else
						viewport.removeGpsMmPointsUserData();
				}
			});
	}
}
