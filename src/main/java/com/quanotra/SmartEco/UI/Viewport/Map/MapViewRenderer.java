package com.quanotra.SmartEco.UI.Viewport.Map;

import android.graphics.PointF;
import android.os.SystemClock;

import com.quanotra.AppUtils.MapAutoZoomer;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotGrabber;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotState;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.mutable.MutableFloat;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer for {@link MapView}.
 */
final class MapViewRenderer implements ViewportViewRenderer.InternalRenderer {

    /** Interface to notification of viewport creation and destruction. */
    public interface ViewportCreationListener {

        /**
         * Gets called when a viewport has been created. To be overridden by derived classes for custom initialization
         * of the viewport.
         *
         * @param viewport The viewport object
         * @param viewportSizeX The viewport size in x (in pixels)
         * @param viewportSizeY The viewport size in y (in pixels)
         */
        void onViewportCreate(MapViewport viewport, int viewportSizeX, int viewportSizeY);

        /**
         * Gets called when a viewport has been destroyed.
         * @param viewport The map view port
         */
        void onViewportDestroy(MapViewport viewport);
    }

    /**
     * Frame hooks in call order: preRender, then preRenderLocked and postRenderLocked while the
     * viewport lock is held, then postRender after it is released. postRenderLocked and postRender
     * are called from finally blocks.
     */
    public interface RenderListener {
        public void preRender();
        public void preRenderLocked();
        public void postRenderLocked();
        public void postRender();
    }

    private final RenderListener mRenderListener;

    /**
     * Internal parameters which describe the current viewport.
     */
    private static class SavedViewportParameters {
        public final GeographicCoord mPosition;
        public final float mHeading;
        public final float mMapSize;
        public final boolean m3DMode;
        /**
         * Anchor as a fraction of the viewport size, so it can be applied to a viewport of
         * different dimensions.
         */
        public final PointF mAnchorPositionFactor;

        /**
         * Constructor.
         *
         * @param position The current viewport position
         * @param heading The current heading
         * @param mapSize The current map size
         * @param is3Dmode The current 3D mode
         * @param anchorPositionFactor The anchor position factor
         */
        public SavedViewportParameters(GeographicCoord position, float heading, float mapSize, boolean is3Dmode,
                PointF anchorPositionFactor) {
            mPosition = position;
            mHeading = heading;
            mMapSize = mapSize;
            m3DMode = is3Dmode;
            mAnchorPositionFactor = anchorPositionFactor;
        }
    }

    /** Flag indicating whether the first frame has been rendered yet. Flag is shared with MapView class. */
    private final AtomicBoolean mFirstFrameBeenRendered;

    /** Interface to be notified when viewport is created and destroyed. Can be <code>null</code>. */
    private final ViewportCreationListener mViewportCreationListener;

    /** The engine object or <code>null</code> if no engine has been specified. */
    private Engine mEngine;

    /** The display density (dpi) of the current map view. */
    private final float mDisplayDensity;

    /** Map auto zoomer object. Can be set to <code>null</code> if no engine is present. */
    private MapAutoZoomer mMapAutoZoomer;

    /** Indicates whether zooming is "active" in the current frame. */
    private boolean mWasZooming;

    /** The time of the last frame render operation. */
    private long mLastDrawTime;

    /** The shaded relief mode to be used for this viewport. */
    private int mShadedMode;

    /** Indicates whether tracks should be visible. */
    private boolean mShowTracks;

    /** Indicates whether trails should be visible. */
    private boolean mShowTrails;

    /** Indicates whether on line trails should be visible. */
    private boolean mOnLine;

    /** MapViewInternalState which manages the internal state of the MapView class. */
    private final MapViewInternalState mState;

    /** The parameters of the most recently destroyed viewport. */
    private SavedViewportParameters mSavedViewportParameters;

    /** The screenshot grabber. */
    private final ScreenshotGrabber mScreenshotGrabber = new ScreenshotGrabber();

    /** Vehicle location provider. */
    private IVehicleLocationProvider mVehicleLocationProvider;

    /** Listener notified about map changes such as the map scale. */
    private MapChangesListener mChangesListener;

    private final boolean mStackPOIs;

    /** Set to true to disable rendering of the map. */
    private static final boolean NO_MAP_DRAW = false;

    /**
     * Contructor.
     *
     * @param renderListener Render listener.
     * @param changesListener Interface to listen for property changes. Can be <code>null</code> .
     * @param viewportCreationListener Interface to notification of viewport creation and destruction. Can be
     *        <code>null</code>.
     * @param state MapViewInternalState which manages the internal state of the MapView class
     * @param firstFrameBeenRendered Flag indicating whether the first frame has been rendered yet. Flag is shared with
     *        MapView class
     * @param engine The engine object. Can be <code>null</code> if no engine is available.
     * @param displayDensity The display density (dpi) of the current map view.
     * @param vehicleLocationProvider The vehicle location provider. Must not be <code>null</code>.
     */
    public MapViewRenderer(RenderListener renderListener,
                           MapChangesListener changesListener,
                           ViewportCreationListener viewportCreationListener,
                           MapViewInternalState state,
                           AtomicBoolean firstFrameBeenRendered,
                           Engine engine,
                           float displayDensity,
                           IVehicleLocationProvider vehicleLocationProvider,
                           boolean stackPOIs) {
        mRenderListener = renderListener;
        mViewportCreationListener = viewportCreationListener;
        mState = state;
        mFirstFrameBeenRendered = firstFrameBeenRendered;
        mEngine = engine;
        mDisplayDensity = displayDensity;
        mVehicleLocationProvider = vehicleLocationProvider;
        mStackPOIs = stackPOIs;
        if( changesListener != null )
            setMapChangesListener(changesListener);
    }

    /**
     * Sets the engine object.
     *
     * @param engine The engine object. Can be <code>null</code> if no engine is available.
     */
    public void setEngine(Engine engine) {
        // Swapping the engine destroys the current viewport; onDrawFrame or onSurfaceChanged
        // builds a new one once an engine and a location provider are both set.
        mState.lockViewport();
        try {
            if(engine != mEngine) {
                mEngine = engine;
                destroyViewport();
            }
        }
        finally {
            mState.unlockViewport();
        }
    }

    /**
     * Sets the vehicle location provider object.
     *
     * @param vehicleLocationProvider The vehicle location provider object. Must not be <code>null</code>.
     */
    public void setVehicleLocationProvider(IVehicleLocationProvider vehicleLocationProvider) {
        mState.lockViewport();
        try {
            mVehicleLocationProvider = vehicleLocationProvider;
        }
        finally {
            mState.unlockViewport();
        }
    }

    /**
     * Notification that the associated ViewportView has been destroyed. No more methods will be called on the instance
     * after this method.
     */
    public void destroy() {
        // Expects onContextDestroyed to have destroyed the viewport first; only the auto zoomer is
        // torn down here.
        mEngine = null;
        if(mMapAutoZoomer != null) {
            mMapAutoZoomer.destroy();
            mMapAutoZoomer = null;
        }
        final MapViewport viewport = mState.getViewport();
        // The viewport is expected to have been destroyed in onContextDestroyed already.
        Assert.assertNull(viewport);
    }

    /**
     * Update auto zoom state based on flag
     */
    private void updateAutoZoomer(boolean applyAutoZoom, long currentTimeMs, float timeDelta) {
        Assert.assertNotNull(mEngine);
        // The zoomer is reset only on the change from off to on, not on every frame while zooming.
        if(applyAutoZoom && !mWasZooming) {
            // Auto zoom has just been enabled: reset zoom state
            mMapAutoZoomer.reset();
        }
        mWasZooming = applyAutoZoom;

        if(applyAutoZoom) {
            ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
            // Milliseconds become seconds as a double, e.g. 12500 ms gives 12.5.
            mMapAutoZoomer.performZoom(activeGuidanceManager, ((double)currentTimeMs) / 1000, timeDelta);
        }
    }

    /**
     * Moves the map and performs the map render operation.
     *
     * @param viewport The viewport object. Must not be <code>null</code>.
     */
    private void updateAndRenderMap(MapViewport viewport) {
        Assert.assertNotNull(viewport);
        // get current location update from provider
        final IVehicleLocationProvider.Result locationProviderResult = mVehicleLocationProvider.getCurrent();
        // check map matching mode and adjust viewport
        MapViewport.LocationIndicatorType locationIndicatorType;
        // Off, pedestrian, bicycle and point-to-point modes show the pedestrian indicator; vehicle
        // and moped modes show the vehicle indicator.
        switch(mEngine.getLocationProvider().getMapMatchingMode()) {
            case MAPMATCHINGMODE_OFF:
            case MAPMATCHINGMODE_PEDESTRIAN:
                // no break
            case MAPMATCHINGMODE_BICYCLE:
                // no break
            case MAPMATCHINGMODE_POINTTOPOINT:
                locationIndicatorType = MapViewport.LocationIndicatorType.LocationIndicatorType_PEDESTRIAN;
                break;
            case MAPMATCHINGMODE_VEHICLE:
                // no break
            case MAPMATCHINGMODE_MOPED:
                locationIndicatorType = MapViewport.LocationIndicatorType.LocationIndicatorType_VEHICLE;
                break;
            default:
                Assert.fail("Unhandled map matching mode!");
                locationIndicatorType = MapViewport.LocationIndicatorType.LocationIndicatorType_VEHICLE;
        }

        MapViewport.LocationIndicatorSource locationIndicatorSource;
        // Simulation takes precedence over a current fix; with neither the indicator gets no
        // source.
        if(mEngine.getLocationProvider().isSimulating()) {
            locationIndicatorSource = MapViewport.LocationIndicatorSource.LocationIndicatorSource_SIMULATION;
        } else if(locationProviderResult.mIsCurrent) {
            locationIndicatorSource = MapViewport.LocationIndicatorSource.LocationIndicatorSource_FREE;
        } else {
            locationIndicatorSource = MapViewport.LocationIndicatorSource.LocationIndicatorSource_NONE;
        }

        viewport.updateLocationIndicator(locationIndicatorType, locationIndicatorSource,
                locationProviderResult.mPosition, locationProviderResult.mHeading);

        final CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        final boolean followVehicle;
        final boolean applyAutoZoom;
        final float elapsedTimeSeconds;
        final long currentTime;
        try {
            followVehicle = cameraModeState.getMode() == CameraMode.FOLLOW;
            applyAutoZoom = followVehicle && cameraModeState.getAutoZoomEnabled();

            // The shared flag is only ever set to true here, before the map is rendered.
            mFirstFrameBeenRendered.getAndSet(true);

            if(followVehicle) {
                viewport.setPosition(locationProviderResult.mPosition, true);
            }

            currentTime = SystemClock.elapsedRealtime();
            // Seconds since the last drawn frame, e.g. 1016 ms minus 1000 ms gives 0.016.
            float timeInterval = (currentTime - mLastDrawTime) / 1000.f;
            elapsedTimeSeconds = timeInterval;
            updateAutoZoomer(applyAutoZoom, currentTime, timeInterval);

            if(followVehicle) {
                // Apply vehicle heading only in follow mode. Use vehicle heading or align to north depending on
                // setting
                viewport.setHeading(cameraModeState.getUseVehicleHeadingInFollowMode() ? locationProviderResult.mHeading : 0);
            }
            // Apply 3D mode
            viewport.set3DMode(cameraModeState.get3DMode());
        }
        finally {
            cameraModeState.unlock();
        }
        viewport.setShadedReliefMode(mShadedMode);
        viewport.setTrailsTracksVisibility(mShowTracks, mShowTrails, mOnLine);

        // mLastDrawTime only advances when the map is drawn, so with drawing disabled the interval
        // keeps growing.
        if(!NO_MAP_DRAW) {
            viewport.update(elapsedTimeSeconds);
            mLastDrawTime = currentTime;
            viewport.render();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl, ScreenshotState screenshotState) {
        if( mRenderListener != null )
            mRenderListener.preRender();
        try {
            // Lock here. Render thread will be held up until map view callbacks return. Otherwise viewport may be
            // destroyed in callback which would trigger an exception due to null viewport pointer.
            mState.lockViewport();
            try {
                MapViewport viewport = mState.getViewport();
                if(viewport == null && mEngine != null && mVehicleLocationProvider != null) {
                    // As long as an engine and a location provider is set we will create a viewport as soon as
                    // possible
                    createViewport(mState.getViewportSizeX(), mState.getViewportSizeY());
                    viewport = mState.getViewport();
                }
                if(viewport != null) {
                    // Persistent operations run before pending ones. On the frame that created the
                    // viewport they already ran with reinitAll, so only entries added since then
                    // run here.
                    mState.runPersistentViewportOperations(false);
                    mState.runPendingViewportOperations();
                }
                if( mRenderListener != null ) {
                    mRenderListener.preRenderLocked();
                }

                try {
                    if(viewport != null && mVehicleLocationProvider != null) {
                        updateAndRenderMap(viewport);
                    }
                    mScreenshotGrabber.updateScreenshotState(screenshotState, gl);
                } finally {
                    if( mRenderListener != null )
                        mRenderListener.postRenderLocked();
                }
            } finally {
                // Notify change listener
                MapViewport currentViewport = mState.getViewport();
                // Runs in finally while still holding the lock, so a scale change is reported even
                // if rendering throws, and only when it differs from the stored scale.
                if (mChangesListener != null && currentViewport != null) {
                    int currentScale = currentViewport.getMapScale();
                    if( mState.getStoredMapScale() != currentScale) {
                        mState.storeMapScale(currentScale);
                        mChangesListener.onScaleChanged(currentScale);
                    }
                }

                mState.unlockViewport();
            }
        } finally {
            if (mRenderListener != null)
                mRenderListener.postRender();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int sizeX, int sizeY) {
        mScreenshotGrabber.setSurfaceSize(sizeX, sizeY);
        mState.lockViewport();
        try {
            mState.storeViewportSize(sizeX, sizeY);
            MapViewport viewport = mState.getViewport();
            if(viewport == null) {
                // As long as an engine and a location provider is set we will create a viewport as soon as possible
                if(mEngine != null && mVehicleLocationProvider != null) {
                    createViewport(sizeX, sizeY);
                }
            } else {
                // An existing viewport is resized instead of recreated, keeping its camera and
                // state.
                viewport.resize(sizeX, sizeY);
            }
        }
        finally {
            mState.unlockViewport();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl) {
        // Ensure that render thread has been initialized
        Engine.checkJNIThreadInit();
    }

    @Override
    public void onContextDestroyed(GL10 gl) {
        mState.lockViewport();
        try {
            destroyViewport();
        }
        finally {
            mState.unlockViewport();
        }
    }

    /**
     * Creates the viewport object for the specified viewport dimensions.
     *
     * @param viewportSizeX The size of the viewport in x
     * @param viewportSizeY The size of the viewport in y
     */
    private void createViewport(int viewportSizeX, int viewportSizeY) {
        // Callers hold the viewport lock and have checked that mEngine and the location provider
        // are not null.
        MapViewport viewport;
        ThemeManager themeManager = mState.getThemeManager();
        // The theme manager monitor is held while the theme is built, the same monitor
        // runPendingViewportOperations holds to apply a new theme.
        synchronized(themeManager) {
            Theme theme = themeManager.createTheme();
            final CameraModeState cameraModeState = mState.getCameraModeState();
            cameraModeState.lock();
            try {
                final int openGLVersion;
                if(ViewportView.useSoftwareRendering()) {
                    // Software rendering forces the OpenGL ES 1 path.
                    openGLVersion = 1;
                } else {
                    openGLVersion = 2;
                }
                if(cameraModeState.get3DMode()) {
                    viewport = mEngine.createTerrainViewport(openGLVersion, viewportSizeX, viewportSizeY, theme, mDisplayDensity);
                } else {
                    viewport = mEngine.createMapViewport(openGLVersion, viewportSizeX, viewportSizeY, theme, mDisplayDensity,false);
                }
            }
            finally {
                theme.release();
                // Runs in finally so the theme and the camera lock are released even if viewport
                // creation throws.
                cameraModeState.unlock();
            }
            // The viewport was just created with a fresh theme, so an earlier request for a new
            // theme is dropped.
            mState.setNeedsNewTheme(false);
        }

        // sets the position/heading/zoom to physical screen and then to virtual screen
        float heading;
        GeographicCoord position;
        if(mSavedViewportParameters != null) {
            // If we had a viewport before we apply it's position/heading to the new viewport.
            PointF positionFactor = mSavedViewportParameters.mAnchorPositionFactor;
            // set the anchor point for position and heading in the active physical screen
            viewport.setAnchorPosition(viewportSizeX * positionFactor.x, viewportSizeY * positionFactor.y, false);
            viewport.setMapSize(mSavedViewportParameters.mMapSize);

            // Apply 3D mode
            viewport.set3DMode(mSavedViewportParameters.m3DMode);

            heading = mSavedViewportParameters.mHeading;
            position = mSavedViewportParameters.mPosition;
            mSavedViewportParameters = null;  // viewport options must not be applied more than once
        } else {
            // With no earlier viewport the camera starts at the vehicle's current location and
            // heading.
            IVehicleLocationProvider.Result locationProviderResult = mVehicleLocationProvider.getCurrent();
            heading = locationProviderResult.mHeading;
            position = locationProviderResult.mPosition;
        }
        // sets the position and heading to the active physical screen
        viewport.setHeading(heading);
        viewport.setPosition(position, true);

        viewport.setShowTrafficIcons(EngineServiceParameters.getInstance().isAppDebugFlagSet("alwaysShowTrafficIcons"));
        viewport.setShowSafetyAlerts(EngineServiceParameters.getInstance().isAppDebugFlagSet("alwaysShowSafetyAlerts"));

        // The listener runs before the viewport is stored in the state, so getViewport still
        // returns null during this call and posted operations wait for the next frame.
        if( mViewportCreationListener != null )
            mViewportCreationListener.onViewportCreate(viewport, viewportSizeX, viewportSizeY);

        // Store the viewport pointer in the viewport state object
        mState.setViewport(viewport);
        // Every persistent operation is applied to the new viewport, including those already run
        // on a previous one.
        mState.runPersistentViewportOperations(true);

        // Initialize last draw time with current time
        mLastDrawTime = SystemClock.elapsedRealtime();
        // The auto zoomer is bound to this viewport and is destroyed with it in destroyViewport.
        mMapAutoZoomer = new MapAutoZoomer(viewport);
    }

    /**
     * Destroys the current viewport object if available.
     */
    private void destroyViewport() {
        // Callers hold the viewport lock. The auto zoomer goes first since it is bound to the
        // viewport about to be destroyed.
        if(mMapAutoZoomer != null) {
            mMapAutoZoomer.destroy();
            mMapAutoZoomer = null;
        }
        final MapViewport viewport = mState.getViewport();
        if(viewport != null) {
            // the destroy method should be called when all viewport operations are done in order to have the correct
            // event sequence
            mState.runPendingViewportOperations();

            int viewportSizeX = mState.getViewportSizeX();
            int viewportSizeY = mState.getViewportSizeY();

            // Release viewport pointer in viewport state object so that any viewport operations invoked in the callback
            // will not try to use the viewport
            mState.setViewport(null);

            if( mViewportCreationListener != null )
                mViewportCreationListener.onViewportDestroy(viewport);

            // Save the current viewport position before the viewport is actually destroyed
            MutableFloat x = new MutableFloat();
            MutableFloat y = new MutableFloat();
            // Camera values are read after the destroy callback and before destroy, the last point
            // the viewport can still report them.
            viewport.getAnchorPosition(x, y);
            // The anchor is stored as a fraction of the size: x of 240 in a 480 pixel wide
            // viewport gives 0.5, which createViewport turns into 400 for an 800 pixel wide one.
            PointF anchorPositionFactor = new PointF(x.mValue / viewportSizeX, y.mValue / viewportSizeY);

            mSavedViewportParameters = new SavedViewportParameters(viewport.getPosition(), viewport.getHeading(),
                    viewport.getMapSize(), viewport.get3DMode(), anchorPositionFactor);

            viewport.destroy();
        }
    }

    /**
     * Sets the shaded relief mode for the viewport.
     *
     * @param shadedMode The shaded relief mode to be used
     */
    public void setShadedReliefMode(int shadedMode) {
        mShadedMode = shadedMode;
    }

    /**
     * Sets the trails and tracks visibility for the viewport.
     *
     * @param showTracks Flag indicating whether tracks should be visible
     * @param showTrails Flag indicating whether trails should be visible
     * @param showOnLine Flag indicating whether on line trails should be visible
     */
    public void setTracksTrailsVisibility(boolean showTracks, boolean showTrails, boolean showOnLine) {
        mShowTrails = showTrails;
        mShowTracks = showTracks;
        mOnLine = showOnLine;
    }

    public void setMapChangesListener(MapChangesListener l) {
        mState.lockViewport();
        try {
            mChangesListener = l;
        } finally {
            mState.unlockViewport();
        }
    }
}
