package com.quanotra.SmartEco.UI.Viewport.JunctionView;

import android.view.MotionEvent;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.EML.StaticViewport;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotState;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a junction view (the picture of a complex junction ahead) in a ViewportView. The engine
 * draws it into a static viewport, created for the surface's size with the map's theme. The view
 * takes no touches, so a click reaches the ViewportView's own listener.
 */
public final class JunctionViewController implements ViewportView.Client {

    /** The colour schemes, under the engine's files. */
    private static final String THEMES_FOLDER = "/resources/Jupiter/ColourSchemes/";
    /** A junction view is one picture; one tile bucket holds it. */
    private static final int MAX_TILE_BUCKETS = 1;

    private final Engine mEngine;
    private final String mThemeName;
    private final float mDisplayDensity;
    private final JunctionViewInfo mJunctionViewInfo;
    private final Renderer mRenderer = new Renderer();
    /** The viewport, or null while there is no surface; guarded by this object. */
    private StaticViewport mViewport;

    public JunctionViewController(final Engine engine, final String themeName, final float displayDensity,
                                  final JunctionViewInfo junctionViewInfo) {
        mEngine = engine;
        mThemeName = themeName;
        mDisplayDensity = displayDensity;
        mJunctionViewInfo = junctionViewInfo;
    }

    /**
     * Destroys the viewport if the surface has not destroyed it yet.
     */
    public synchronized void destroy() {
        destroyViewport();
    }

    @Override
    public ViewportViewRenderer.InternalRenderer getRenderer() {
        return mRenderer;
    }

    /** The picture does not change while paused; there is nothing to resume. */
    @Override
    public void onResume() {
    }

    /** The picture does not change while paused; there is nothing to pause. */
    @Override
    public void onPause() {
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return false;
    }

    private void destroyViewport() {
        if (mViewport != null) {
            mViewport.destroy();
            mViewport = null;
        }
    }

    private final class Renderer implements ViewportViewRenderer.InternalRenderer {
        @Override
        public void onSurfaceCreated(final GL10 gl) {
            Engine.checkJNIThreadInit();
        }

        /** The static viewport has a fixed size, so a new one is made for each surface size. */
        @Override
        public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
            synchronized (JunctionViewController.this) {
                destroyViewport();
                final ThemeManager themeManager = new ThemeManager(
                        EngineServiceParameters.getInstance().getEngineFilesPath() + THEMES_FOLDER, mThemeName);
                final Theme theme = themeManager.createTheme();
                try {
                    mViewport = mEngine.createJunctionViewViewport(width, height, MAX_TILE_BUCKETS, theme,
                            mDisplayDensity, mJunctionViewInfo);
                } finally {
                    theme.release();
                }
            }
        }

        @Override
        public void onDrawFrame(final GL10 gl, final ScreenshotState screenshotState) {
            synchronized (JunctionViewController.this) {
                if (mViewport != null) {
                    mViewport.render();
                }
            }
        }

        @Override
        public void onContextDestroyed(final GL10 gl) {
            synchronized (JunctionViewController.this) {
                destroyViewport();
            }
        }
    }
}
