package com.quanotra.SmartEco.UI.Viewport;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's GL behind the app's SurfaceViewMGL render thread (its EGL context and
 * window surface: the platform's EGL is native, and there is no GPU here). It drives the view's
 * renderer as that thread does, on the thread that asks: once the view has its surface (the
 * window gives it, see the start's host) at a size, and is not paused, a frame asked for is drawn
 * at once, first creating the context (onSurfaceCreated) and telling the size (onSurfaceChanged)
 * where they are new; a pause or the surface's loss gives up the window surface, and the window
 * surface factory's listener hears of it (onContextDestroyed), as the sharing context provider
 * tells it. Nothing is drawn: the GL handed on is null.
 */
@Implements(className = "com.quanotra.SmartEco.UI.Viewport.SurfaceViewMGL$GLThread", isInAndroidSdk = false)
public class ShadowGLThread {
    @RealObject
    private Object mThread;
    private boolean mHasSurface;
    private boolean mPaused;
    private boolean mExited;
    private boolean mHaveContext;
    private boolean mHaveWindowSurface;
    private boolean mSizeChanged;
    private int mWidth;
    private int mHeight;

    /** The view's own field. */
    private Object view(String name) {
        try {
            Field outer = mThread.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            Field field = SurfaceViewMGL.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(outer.get(mThread));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** No thread of its own: the frames are drawn where they are asked for. */
    @Implementation
    protected void run() {
    }

    @Implementation
    protected void requestRender() {
        if (mExited || mPaused || !mHasSurface || mWidth <= 0 || mHeight <= 0) {
            return;
        }
        SurfaceViewMGL.Renderer renderer = (SurfaceViewMGL.Renderer) view("mRenderer");
        if (!mHaveContext) {
            mHaveContext = true;
            renderer.onSurfaceCreated(null, null);
        }
        if (!mHaveWindowSurface) {
            mHaveWindowSurface = true;
            mSizeChanged = true;
        }
        if (mSizeChanged) {
            mSizeChanged = false;
            renderer.onSurfaceChanged(null, mWidth, mHeight);
        }
        renderer.onDrawFrame(null);
    }

    @Implementation
    protected void surfaceCreated(android.graphics.SurfaceTexture texture) {
        mHasSurface = true;
    }

    @Implementation
    protected void surfaceDestroyed() {
        mHasSurface = false;
        loseWindowSurface();
    }

    @Implementation
    protected void onWindowResize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mSizeChanged = true;
        requestRender();
    }

    @Implementation
    protected void onPause() {
        mPaused = true;
        loseWindowSurface();
    }

    @Implementation
    protected void onResume() {
        mPaused = false;
        requestRender();
    }

    @Implementation
    protected void requestExitAndWait() {
        loseWindowSurface();
        mExited = true;
    }

    @Implementation
    protected boolean hasExited() {
        return mExited;
    }

    private void loseWindowSurface() {
        Object factory = view("mEGLWindowSurfaceFactory");
        if (mHaveWindowSurface && factory instanceof SharingOpenGLContextProvider) {
            ((SharingOpenGLContextProvider) factory).mListener.onContextDestroyed(null);
        }
        mHaveWindowSurface = false;
    }
}
