package com.quanotra.SmartEco.UI.Viewport;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A GL surface view that renders its client through a ViewportViewRenderer
 * and forwards touch events to the client.
 */
public final class ViewportView extends SurfaceViewMGL {

    private final ScreenshotState mScreenshotState;
    private final ViewportViewRenderer mRenderer;
    private FrameScheduler mFrameScheduler;
    private GestureStatusListener mGestureStatusListener;
    private boolean mResumed;
    /**
     * Nesting depth of pauseRendering calls. Frames are scheduled only while the view is resumed
     * and this is 0.
     */
    private int mPauseCount;
    private Client mClient;
    private boolean mInGesture;
    private boolean mIsVisibilityChanged = false;
    /** Whether the view is shown on a WebLink client, as set up. */
    private boolean mIsConnectedToWebLink;


    /**
     * Always false here, so the constructor and the context provider both take the OpenGL ES 2
     * path.
     */
    public static boolean useSoftwareRendering() {
        return false;
    }

    /**
     * Constructor used when this view is inflated from XML.
     *
     * @param context The context the view will run in.
     * @param attrs   The desired attributes of the view after being created.
     */
    public ViewportView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mScreenshotState = new ScreenshotState();
        mRenderer = new ViewportViewRenderer(mScreenshotState);


        // Client version, config chooser and the shared context's client version must agree.
        // Version 2 pairs with the ES 2 multisample chooser and ATTRIBUTE_LIST_GL2.
        if (useSoftwareRendering()) {
            setEGLContextClientVersion(1);
            setEGLConfigChooser(false);
        } else {
            setEGLContextClientVersion(2);
            setEGLConfigChooser(new MultisampleConfigChooser());
            setPreserveEGLContextOnPauseIfAvailable(true);
        }
        SharingOpenGLContextProvider.useForView(this, mRenderer);
        setRenderer(mRenderer);

        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Constructor used when this view is created from code.
     *
     * @param context The context the view will run in.
     */
    public ViewportView(final Context context) {
        this(context, null);
    }

    /**
     * Call to set up this object with the objects it depends on.
     * This must be called before anything else in this object is used.
     *
     * @param frameScheduler     Object that stops and starts rendering.
     * @param gestureStatusListener Listener that deals with user gestures starting and ending.
     * @param renderEventListener   Listener that hook into significant rendering
     *                              events that occur.
     * @param isConnecteToWebLink   Whether the view is connected to WebLink.
     */
    public void setup(final FrameScheduler frameScheduler,
                      final GestureStatusListener gestureStatusListener,
                      final ViewportViewRenderer.RenderEventListener renderEventListener,
                      final boolean isConnecteToWebLink) {
        // Must be set before onPause, onResume, pauseRendering or resumeRendering, which call the
        // scheduler without a null check.
        mFrameScheduler = frameScheduler;
        mGestureStatusListener = gestureStatusListener;
        mRenderer.setup(renderEventListener);
        mIsConnectedToWebLink = isConnecteToWebLink;
    }

    /**
     * Tears down linked objects.
     */
    public void destroy() {
        mRenderer.destroy();
    }

    /**
     * Set the rendering client for the view.
     *
     * @param client The client.
     */
    public void setClient(final Client client) {
        setClient(client, null, false);
    }

    /**
     * Set the rendering client for the view.
     *
     * @param client          The client.
     * @param callWhenReleased The runnable that gets called after old client has been released.
     */
    public void setClient(final Client client, final Runnable callWhenReleased) {
        setClient(client, callWhenReleased, false);
    }

    /**
     * Set the rendering client for the view.
     *
     * @param client          The client.
     * @param callWhenReleased The runnable that gets called after old client has been released.
     * @param pauseExisting   Passed to the renderer together with the new client's renderer.
     */
    public void setClient(final Client client, final Runnable callWhenReleased,
                          final boolean pauseExisting) {
        // The outgoing client is paused and the incoming one resumed only while the view is
        // resumed. This keeps each client's pause and resume calls paired.
        if (mResumed && mClient != null) {
            mClient.onPause();
        }

        mClient = client;

        if (mResumed && mClient != null) {
            mClient.onResume();
        }

        mRenderer.setInternalRenderer(client == null ? null : client.getRenderer(),
                callWhenReleased, pauseExisting);

    }

    /**
     * Pause rendering of the view.
     */
    public void pauseRendering() {
        // Only the step from 0 to 1 stops frames. For example, two pauses followed by one resume
        // leave rendering stopped.
        if (mResumed) {
            if (mPauseCount == 0) {
                mFrameScheduler.pause();
            }
        }
        mPauseCount++;
    }

    /**
     * Resume rendering of the view.
     * Do not call this if the view is not paused.
     */
    public void resumeRendering() {
        // Must pair with an earlier pauseRendering, so the count never drops below 0.
        mPauseCount--;

        if (mResumed) {
            if (mPauseCount == 0) {
                mFrameScheduler.resume();
            }
        }
    }

    /**
     * Pause rendering.
     * <p>
     * Do not call this if the view is paused.
     */
    @Override
    public void onPause() {
        // Frames stop before the GL thread pauses, and the client is told last.
        assert mResumed;
        mResumed = false;

        if (mPauseCount == 0) {
            mFrameScheduler.pause();
        }
        super.onPause();
        if (mClient != null) {
            mClient.onPause();
        }
    }

    /**
     * Resume rendering.
     * <p>
     * Do not call this if the view is resumed.
     */
    @Override
    public void onResume() {
        // The client resumes before the flag is set and frames restart. super.onResume comes last.
        if (mClient != null) {
            mClient.onResume();
        }

        assert !mResumed;
        mResumed = true;

        if (mPauseCount == 0) {
            mFrameScheduler.resume();
        }
        super.onResume();

    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    /**
     * Set whether the next draw should grab a screenshot of the map.
     *
     * @param grabScreenshot 'true' when you want to grab a screenshot.
     */
    public void setGrabScreenshot(final boolean grabScreenshot) {
        mScreenshotState.lock();
        try {
            mScreenshotState.setGrabScreenshot(grabScreenshot);
        } finally {
            mScreenshotState.unlock();
        }
    }

    /**
     * @return 'true' when a screenshot has been grabbed, and 'false' when not.
     */
    public boolean hasGrabbedScreenshot() {
        mScreenshotState.lock();
        try {
            return mScreenshotState.hasGrabbedScreenshot();
        } finally {
            mScreenshotState.unlock();
        }
    }

    /**
     * Clear the last screenshot.
     */
    public void clearLastScreenshot() {
        mScreenshotState.lock();
        try {
            mScreenshotState.setLastScreenshot(null);
        } finally {
            mScreenshotState.unlock();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean result = true;

        if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Cancel events end any gesture in progress and are consumed without being passed on.
            if (mGestureStatusListener != null && mInGesture) {
                mGestureStatusListener.onGestureEnd();
                mInGesture = false;
            }
            return result;
        }

        if (mGestureStatusListener != null) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // mInGesture keeps begin and end paired. Repeated downs report a single begin,
                    // and end is reported only after a begin.
                    if (!mInGesture) {
                        mGestureStatusListener.onGestureBegin();
                        mInGesture = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mInGesture) {
                        mGestureStatusListener.onGestureEnd();
                        mInGesture = false;
                    }
                    break;
            }
        }

        // The client sees each event first. The superclass receives only the events the client
        // does not consume.
        if (mClient != null && mClient.onTouchEvent(motionEvent)) {
            return result;
        }

        result = super.onTouchEvent(motionEvent);

        return result;
    }

    private void setPreserveEGLContextOnPauseIfAvailable(final boolean preserveOnPause) {
        try {
            // Any exception from this call is swallowed and construction continues.
            setPreserveEGLContextOnPause(preserveOnPause);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceTexture holder, int format, int w, int h) {
        // Ignore surfaceChanged() calls triggered by onWindowVisibilityChanged().
        if (!mIsVisibilityChanged) {
            super.surfaceChanged(holder, format, w, h);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int newVisibility) {
        // The flag is true only for the length of the superclass call. So surfaceChanged skips
        // exactly the calls that this call triggers synchronously.
        mIsVisibilityChanged = true;
        super.onWindowVisibilityChanged(newVisibility);
        mIsVisibilityChanged = false;
    }

    /**
     * A component that renders into this view and receives its touch events.
     */
    public interface Client {
        /**
         * Render the client.
         */
        ViewportViewRenderer.InternalRenderer getRenderer();

        /**
         * Called when the view resumes.
         */
        void onResume();

        /**
         * Called when the view pauses. Same as onPause().
         */
        void onPause();

        /**
         * Handle a touch event. If this touch event is consumed, return true.
         * If this touch event is not consumed, return false.
         *
         * @param event The touch event.
         * @return True if the touch event was consumed, otherwise false.
         */
        boolean onTouchEvent(MotionEvent event);
    }

    /**
     * Provide an interface that will schedule rendering to happen.
     */
    public interface FrameScheduler {
        /**
         * Stop scheduling frames.
         */
        void pause();

        /**
         * Start scheduling frames.
         */
        void resume();
    }

    /**
     * Receive notifications about user gestures starting and ending.
     */
    public interface GestureStatusListener {
        /**
         * Execute when a user gesture begins.
         */
        void onGestureBegin();

        /**
         * Execute when a user gesture ends.
         */
        void onGestureEnd();
    }

}
