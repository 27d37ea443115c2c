package com.quanotra.SmartEco.UI.Viewport.Map;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The camera mode and its settings, shared by the UI thread and the render thread. Every method
 * but lock, unlock and destroy must be called between lock() and unlock(). The lock is the
 * viewport lock of the map. Changes are reported to the ChangeListener while the lock is held.
 *
 * In EXPLORE mode an explore timer may run: when the map has not been touched for
 * EXPLORE_TIMEOUT_MS, its listener is told (on the main thread), typically to return to FOLLOW.
 */
final class CameraModeState {

    /** Reports changes of the state. */
    public interface ChangeListener {
        void onCameraModeChange(CameraMode cameraMode);

        void onUseVehicleHeadingInFollowModeChange(boolean useVehicleHeadingInFollowMode);

        void on3DModeChange(boolean enable3DMode);
    }

    /** Time without touches after which the explore timer fires. */
    static final long EXPLORE_TIMEOUT_MS = 10000;

    private final ChangeListener mChangeListener;
    private final ReentrantLock mLock;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private CameraMode mMode = CameraMode.FOLLOW;
    private boolean mUseVehicleHeadingInFollowMode = true;
    private boolean m3DMode;
    private boolean mAutoZoomEnabled;
    /** The listener of the explore timer; null when explore mode was entered without a timer. */
    private ExploreTimerListener mExploreTimerListener;

    private final Runnable mExploreTimeout = new Runnable() {
        @Override
        public void run() {
            final ExploreTimerListener listener;
            lock();
            try {
                listener = mMode == CameraMode.EXPLORE ? mExploreTimerListener : null;
            } finally {
                unlock();
            }
            // Told outside the lock: the listener usually switches the camera, which locks again.
            if (listener != null) {
                listener.onExploreTimer();
            }
        }
    };

    CameraModeState(ChangeListener changeListener, ReentrantLock lock) {
        mChangeListener = changeListener;
        mLock = lock;
    }

    /** Stops the explore timer. */
    void destroy() {
        mHandler.removeCallbacks(mExploreTimeout);
    }

    void lock() {
        mLock.lock();
    }

    void unlock() {
        mLock.unlock();
    }

    CameraMode getMode() {
        return mMode;
    }

    void follow() {
        stopExploreTimer();
        mExploreTimerListener = null;
        setMode(CameraMode.FOLLOW);
    }

    /**
     * Switches to EXPLORE mode. With a listener the explore timer is started (or restarted);
     * with null no timer runs.
     */
    void explore(ExploreTimerListener exploreTimerListener) {
        mExploreTimerListener = exploreTimerListener;
        if (exploreTimerListener != null) {
            resetExploreTimer();
        } else {
            stopExploreTimer();
        }
        setMode(CameraMode.EXPLORE);
    }

    void show() {
        stopExploreTimer();
        mExploreTimerListener = null;
        setMode(CameraMode.SHOW);
    }

    /** Stops a running explore timer; resetExploreTimer starts it again. */
    void stopExploreTimer() {
        mHandler.removeCallbacks(mExploreTimeout);
    }

    /** Starts the explore timer anew, if explore mode was entered with a timer. */
    void resetExploreTimer() {
        mHandler.removeCallbacks(mExploreTimeout);
        if (mExploreTimerListener != null) {
            mHandler.postDelayed(mExploreTimeout, EXPLORE_TIMEOUT_MS);
        }
    }

    boolean getUseVehicleHeadingInFollowMode() {
        return mUseVehicleHeadingInFollowMode;
    }

    void setUseVehicleHeadingInFollowMode(boolean useVehicleHeadingInFollowMode) {
        if (mUseVehicleHeadingInFollowMode != useVehicleHeadingInFollowMode) {
            mUseVehicleHeadingInFollowMode = useVehicleHeadingInFollowMode;
            mChangeListener.onUseVehicleHeadingInFollowModeChange(useVehicleHeadingInFollowMode);
        }
    }

    boolean get3DMode() {
        return m3DMode;
    }

    void set3DMode(boolean enable3DMode) {
        if (m3DMode != enable3DMode) {
            m3DMode = enable3DMode;
            mChangeListener.on3DModeChange(enable3DMode);
        }
    }

    boolean getAutoZoomEnabled() {
        return mAutoZoomEnabled;
    }

    void setAutoZoomEnabled(boolean autoZoomEnabled) {
        mAutoZoomEnabled = autoZoomEnabled;
    }

    private void setMode(CameraMode mode) {
        if (mMode != mode) {
            mMode = mode;
            mChangeListener.onCameraModeChange(mode);
        }
    }
}
