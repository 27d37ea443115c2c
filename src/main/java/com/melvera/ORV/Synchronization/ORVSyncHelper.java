package com.melvera.ORV.Synchronization;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.melvera.ORV.R;
import com.quanotra.EML.Engine;
import com.quanotra.EML.ITrailDbSynchronizationListener;
import com.quanotra.EML.TrailDbSynchronizationErrorCode;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.lang.ref.WeakReference;

/**
 * Class for handling one-time synchronization (like direct trail synchronization)
 */
public class ORVSyncHelper {

    /**
     * Tag for the wake lock.
     */
    public static final String TAG_WAKE_LOCK = "WAKE_LOCK";

    /**
     * Do lock phone by wake-lock from sync.
     *
     * @param context using context.
     *
     * @return true when sync complete successfully, false otherwise.
     *
     * @throws SyncServiceHelper.SyncErrException when error occurs.
     * @throws CancelException  when the task was canceled.
     */
    public static boolean doSyncEnergyLock(Context context)
            throws SyncServiceHelper.SyncErrException, CancelException {
        // Stays false when no wake lock can be created or when the sync gives no status.
        boolean bRet = false; // Update task is not been started.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String errMsg = null;
        // Turns the screen on and keeps the device awake during the blocking sync. The screen
        // stays on for a while after release.
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                ORVSyncHelper.TAG_WAKE_LOCK);
        if (wl == null) {
            return bRet;
        }
        wl.acquire();
        SyncStatus status = null;
        try {

            // Any exception is held until the wake lock is released, then rethrown as
            // SyncErrException with its message.
            try {
                status = ORVSyncHelper.syncUserDataWithServer();
            } catch (Exception e) {
                errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        } finally {
            wl.release();
        }
        if (errMsg != null) {
            throw new SyncServiceHelper.SyncErrException(errMsg);
        }
        // Cancel is checked before success because a canceled status also has bSuccess false.
        if (status != null) {
            if (status.bCanceled) {
                throw new CancelException();
            }

            if (!status.bSuccess) {
                // Only the restart-requiring code gets its own exception form. Every other failure
                // maps to a generic message id.
                if (status.errorCode == TrailDbSynchronizationErrorCode.SynchronizationErrorRequiringRestart) {
                    throw new SyncServiceHelper.SyncErrException(true);
                }
                throw new SyncServiceHelper.SyncErrException(R.string.ID_TRAIL_UPDATE_SYNK_ERROR);
            } else {
                bRet = true;
            }
        }
        return bRet;
    }

    public static void setTurnScreenOnFlags(Activity activity, boolean setOn) {
        Window wind = activity.getWindow();
        if (wind != null) {
            if (setOn) {
                wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } else {
                wind.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                wind.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                wind.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                wind.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
    }

    /**
     * Cancels on a new thread so the caller does not block. Does nothing when there is no engine
     * manager or engine.
     */
    public static void cancelSyncIfAny(final Runnable runOnComplete) {
        EngineManager engManager = EngineManager.getEngineManager();
        if (engManager != null) {
            Engine eng = engManager.getEngine();
            if (eng != null) {
                CancelSyncThread cst = new CancelSyncThread(eng, runOnComplete);
                cst.start();
            }
        }
    }

    /**
     * Synchronization result status.
     */
    public static class SyncStatus {
        public final boolean bSuccess; ///< Flag contains sucess or fail state.
        public final boolean bCanceled; ///< Flag contains canceled state.
        public final TrailDbSynchronizationErrorCode errorCode; ///< Error code

        /**
         * Constructor.
         */
        public SyncStatus(boolean bSuccess, boolean bCanceled, TrailDbSynchronizationErrorCode errorCode) {
            this.bSuccess = bSuccess;
            this.bCanceled = bCanceled;
            this.errorCode = errorCode;
        }

        /**
         * Create Canceled status
         */
        public static SyncStatus Canceled() {
            // The error code is fixed here. doSyncEnergyLock does not read it when bCanceled or
            // bSuccess is set.
            return new SyncStatus(false, true,
                    TrailDbSynchronizationErrorCode.SynchronizationErrorUgdsError);
        }

        /**
         * Create Success status
         */
        public static SyncStatus Success() {
            return new SyncStatus(true, false,
                    TrailDbSynchronizationErrorCode.SynchronizationErrorUgdsError);
        }

        /**
         * Create Failed status
         */
        public static SyncStatus Failed(TrailDbSynchronizationErrorCode errorCode) {
            return new SyncStatus(false, false, errorCode);
        }
    }

    /**
     * Synchronize user data waiting until it completes.
     * Must be called from the background thread. Block
     * calling thread.
     *
     * @return Synchronization result status
     */
    private static SyncStatus syncUserDataWithServer() {
        // A fresh monitor per call, notified from the sync callbacks. The listener holds it only
        // weakly, so this local keeps it reachable until wait returns.
        Object locker = new Object(); // locker for current thread waiting
        // false: the wait ends on onSuccess or onError, not at the end of trip synchronization.
        TrailDbSynchronizationListener listener = new TrailDbSynchronizationListener(locker, false);

        final Engine eng = EngineManager.getEngineManager().getEngine();

        SyncStatus status = null;

        // If the engine cannot start the background sync, no wait happens and a start failure is
        // reported.
        if (eng.getTrailDbSynchronization().startBackgroundSynchronization(listener)) {
            try {
                synchronized (locker) {
                    // Blocks the calling thread until the listener notifies. Interruption is
                    // reported as a canceled status.
                    while (!listener.mbDone) {
                        locker.wait();
                    }
                }
            } catch (InterruptedException ex) {
                status =
                        SyncStatus.Canceled(); // Means the operation has been canceled (or has been destroyed)
            }

            if (status == null) {
                status =
                        listener.sucess() ? SyncStatus.Success() : SyncStatus.Failed(listener.getErrorCode());
            }
        } else {
            status =
                    SyncStatus.Failed(TrailDbSynchronizationErrorCode.SynchronizationErrorFailedToStartThread);
        }

        return status;
    }

    /**
     * Trail sync listener
     */
    private static final class TrailDbSynchronizationListener implements ITrailDbSynchronizationListener {
        private final WeakReference<Object> mLocker; ///< Locker which is used for unable current thread operation.
        private final boolean mbUnlockOnTrailSyncComplete; ///< Flag contains true for unlock synchronization called
        // on trail tag synchronization complete or false -
        // for done().
        private volatile boolean mbSuccess = false; ///< Flag contains sucess or fail state
        private volatile boolean mbDone = false; ///< Flag set when the waiting thread is released.
        /**
         * Volatile because the callback thread writes these and the waiting thread reads them
         * after waking.
         */
        private volatile TrailDbSynchronizationErrorCode mErrorCode; ///< Error code.
        private volatile String mErrorMessage; ///< Error message.
        private NativeAdapter mAdapter = null; ///< Listener native adapter.

        /**
         * Constructor.
         *
         * @param locker                     locker which is used for unable current thread operation.
         * @param unlockOnTrailSyncComplete  true for unlock synchronization called on trail
         *                                   tag synchronization complete or false - for done().
         */
        public TrailDbSynchronizationListener(Object locker, boolean unlockOnTrailSyncComplete) {
            // Created up front and released by destroyAdapter after onSuccess or onError.
            mAdapter = new NativeAdapter(this);
            mLocker = new WeakReference<Object>(locker);
            mbUnlockOnTrailSyncComplete = unlockOnTrailSyncComplete;
        }

        /**
         * Destroy native adapter.
         */
        private void destroyAdapter() {
            if (mAdapter != null) {
                mAdapter.destroy();
                mAdapter = null;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public NativeAdapter getNativeAdapter() {
            return mAdapter;
        }

        /**
         * Unlock waiting thread.
         */
        private void unlock() {
            if (mLocker.get() != null) {
                synchronized (mLocker.get()) {
                    mbDone = true;
                    mLocker.get().notify();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBeginTripSynchronization() {
            //Nothing to do
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEndTripSynchronization() {
            // Acts only in trail-complete mode. mbSuccess is set before notify so the woken thread
            // sees it.
            if (mbUnlockOnTrailSyncComplete) {
                mbSuccess = true;
                unlock();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onError(TrailDbSynchronizationErrorCode error, String errorMessage) {
            mErrorCode = error; // Sets error code
            mErrorMessage = errorMessage; // Sets error message

            // On error the waiter is woken in both modes. mbSuccess stays false, so the caller
            // builds a Failed status with this code.
            unlock();
            destroyAdapter();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSuccess() {
            if (!mbUnlockOnTrailSyncComplete) { // unlocked not on trail sync complete
                mbSuccess = true;
                unlock();
            }

            // The adapter is released even when trip-end mode already woke the waiter.
            destroyAdapter();
        }

        public boolean sucess() {
            return mbSuccess;
        }

        public TrailDbSynchronizationErrorCode getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

    private static class CancelSyncThread extends Thread {
        final WeakReference<Runnable> mRunOnComplete;
        final Engine mEngine;

        public CancelSyncThread(Engine eng, final Runnable runOnComplete) {
            mRunOnComplete = new WeakReference<Runnable>(runOnComplete);
            mEngine = eng;
        }

        @Override
        public void run() {
            // Cancellation and runOnComplete both run on this thread, not the caller's.
            // runOnComplete is held weakly and is skipped if it was collected.
            mEngine.getTrailDbSynchronization().cancelSynchronization();

            Runnable ro = mRunOnComplete.get();
            if (ro != null) {
                ro.run();
            }
        }
    }
}
