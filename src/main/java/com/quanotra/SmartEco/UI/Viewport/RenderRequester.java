package com.quanotra.SmartEco.UI.Viewport;

import android.os.Handler;

/**
 * Periodically requests renders from the SurfaceViewMGL associated with this
 * object.
 */
public final class RenderRequester {

    /**
     * The SurfaceViewMGL associated with this object.
     */
    private final SurfaceViewMGL mView;

    /**
     * Indicate period of the requests.
     */
    private int mRenderPeriod = 16;

    /**
     * The handler for scheduling render requests.
     */
    private final Handler mHandler = new Handler();

    /**
     * {@link Updater} for this object.
     */
    private Updater mUpdater;

    /**
     * Create a new RenderRequester.
     *
     * @param view The view to request renders from.
     */

    public RenderRequester(final SurfaceViewMGL view) {
        mView = view;
    }

    /**
     * Set the time in between render requests.
     *
     * @param milliseconds Number of milliseconds to wait.
     */
    public void setRenderPeriod(final int milliseconds) {
        mRenderPeriod = milliseconds;
    }

    /**
     * A second call while running posts nothing, so only one Updater loop ever exists.
     */
    public void startRendering() {
        if (mUpdater == null) {
            mUpdater = new Updater();
            mHandler.post(mUpdater);
        }
    }

    /**
     * Stop requesting renders.
     */
    public void stopRendering() {
        // Removing the pending post and clearing mUpdater lets a later startRendering begin a
        // fresh loop.
        if (mUpdater != null) {
            mHandler.removeCallbacks(mUpdater);
            mUpdater = null;
        }
    }

    /**
     * Create a FrameScheduler that starts and stops this RenderRequester.
     *
     * @return The newly created FrameScheduler.
     */
    public ViewportView.FrameScheduler createViewportViewFrameScheduler() {
        return new ViewportView.FrameScheduler() {
            @Override
            public void resume() {
                startRendering();
            }

            @Override
            public void pause() {
                stopRendering();
            }
        };
    }

    /**
     * A Runnable that requests a render from the view and then
     * schedules itself to run again.
     */
    private final class Updater implements Runnable {
        @Override
        public void run() {
            assert this == mUpdater;

            mView.requestRender();
            // Each run reposts itself and reads mRenderPeriod again, so setRenderPeriod takes
            // effect from the next frame. The default of 16 ms gives roughly 60 requests per
            // second.
            mHandler.postDelayed(this, mRenderPeriod);
        }
    }
}
