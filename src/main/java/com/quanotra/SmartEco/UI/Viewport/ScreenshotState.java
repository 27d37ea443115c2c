package com.quanotra.SmartEco.UI.Viewport;

import android.graphics.Bitmap;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The screenshot request and result shared by the UI thread and the render thread. Every getter
 * and setter must be called between lock() and unlock().
 */
public final class ScreenshotState {

    private final ReentrantLock mLock = new ReentrantLock();
    private boolean mGrabScreenshot;
    private Bitmap mLastScreenshot;

    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        mLock.unlock();
    }

    /**
     * @param grabScreenshot whether the next rendered frame should be grabbed
     */
    public void setGrabScreenshot(final boolean grabScreenshot) {
        mGrabScreenshot = grabScreenshot;
    }

    public boolean getGrabScreenshot() {
        return mGrabScreenshot;
    }

    /**
     * @param screenshot the grabbed frame, or null to clear it
     */
    public void setLastScreenshot(final Bitmap screenshot) {
        mLastScreenshot = screenshot;
    }

    public boolean hasGrabbedScreenshot() {
        return mLastScreenshot != null;
    }
}
