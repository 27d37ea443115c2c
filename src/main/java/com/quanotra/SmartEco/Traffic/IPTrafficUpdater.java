package com.quanotra.SmartEco.Traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Requests IP traffic from IP server regularly.
 *
 */
public class IPTrafficUpdater {

    /**
     * A code indicating a timestamp saved in shared preferences is invalid, and therefore
     * no IP traffic update has ever been recorded.
     */
    public static final long NO_UPDATE_RECORDED = -1;

    /**
     * Tag for logging.
     */
    private static final String TAG = IPTrafficUpdater.class.getSimpleName();

    /**
     * Interval between IP traffic updates in milliseconds.
     */
    private final long INTERVAL_MS = 5 * 60 * 1000;

    /**
     * Shortest time to wait before retrying if there's a no-communication error.
     */
    private final long MIN_NO_COMMUNICATION_RETRY_MS = 10 * 1000;

    /**
     * Longest time to wait before retrying if there's a no-communication error.
     */
    private final long MAX_NO_COMMUNICATION_RETRY_MS = 5 * 60 * 1000;

    /**
     * Interval between retries of IP traffic updates if an error occurred (e.g. no location).
     */
    private final long ERROR_RETRY_INTERVAL_MS = 10 * 1000;

    /**
     * The back-off time until next retry.
     */
    private long mBackOffInterval = INTERVAL_MS;

    /**
     * Context object (required by SharedPreferences).
     */
    private Context mContext;

    /**
     * Key to save last successful update timestamp in SharedPreferences.
     */
    private final String mPrefKeyLastUpdateTimestamp;

    /**
     * The TrafficManager instance.
     */
    private final TrafficManager mTrafficManager;

    /**
     * The LocationProvider instance.
     */
    private final LocationProvider mLocationProvider;

    /**
     * Reads and writes happen under mUpdateTaskLock in start and stop.
     */
    private UpdateTask mUpdateTask;
    private final Object mUpdateTaskLock = new Object();

    /**
     * This is the loop flag. startUpdatesTask sets it to true, and stopUpdatesTask sets it to false.
     */
    private final AtomicBoolean mUpdateTaskRunning = new AtomicBoolean(false);

    /**
     * Create an IPTrafficUpdater instance and start it automatically on creation.
     *
     * @param prefKeyLastUpdateTimestamp
     *            Key to save timestamp of last successful update in SharedPreferences.
     * @param trafficManager
     *            The TrafficManager instance for requesting traffic update and accessing IP traffic data.
     */


    public IPTrafficUpdater(final Context context, final String prefKeyLastUpdateTimestamp, final TrafficManager trafficManager, final LocationProvider locationProvider) {
        mContext = context;
        mPrefKeyLastUpdateTimestamp = prefKeyLastUpdateTimestamp;
        mTrafficManager = trafficManager;
        mLocationProvider = locationProvider;
        // fake as there's no last update
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // The stored timestamp is reset to NO_UPDATE_RECORDED so that readers see no update until
        // this instance succeeds.
        settings.edit().putLong(mPrefKeyLastUpdateTimestamp, NO_UPDATE_RECORDED).apply();

        startUpdatesTask();
    }

    /**
     * Must be called before the object is destroyed.
     */
    public void destroy() {
        stopUpdatesTask();
    }

    /**
     * Start traffic notification and traffic auto-updater.
     */
    private void startUpdatesTask() {
        synchronized (mUpdateTaskLock) {
            if (mUpdateTask == null) {
                mUpdateTask = new UpdateTask();
                mUpdateTaskRunning.set(true);
                mUpdateTask.start();
            }
        }
    }

    /**
     * Stop traffic notification and traffic auto-updater.
     */
    private void stopUpdatesTask() {
        synchronized (mUpdateTaskLock) {
            if (mUpdateTask != null) {
                // The flag is cleared before interrupting, so the woken thread leaves its loop
                // instead of retrying. join then waits for that exit.
                mUpdateTaskRunning.set(false);
                mUpdateTask.cancel();
                try {
                    mUpdateTask.join();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "Waiting for update task to finish", e);
                }
                mUpdateTask = null;
                // After a stop, the next no-communication back-off starts at the minimum delay.
                mBackOffInterval = MIN_NO_COMMUNICATION_RETRY_MS;
            }
        }
    }

    /** Wake the UpdateTask so that it updates immediately */
    public void startUpdateImmediately() {
        // This interrupt ends the current sleep, and the loop then requests an update right away.
        if(mUpdateTask != null) {
            // break from UpdateTask's sleep
            mUpdateTask.interrupt();
        }
    }

    /**
     * Background thread for the periodic IP traffic update.
     */
    private class UpdateTask extends Thread {

        @Override
        public void run() {
            setName(TAG);
            // This is called on the update thread before any engine call is made on it.
            Engine.checkJNIThreadInit();

            while (mUpdateTaskRunning.get()) {
                try {
                    // The status defaults to error so that a missing location follows the error
                    // retry path.
                    TrafficManager.UpdateStatus updateResult = TrafficManager.UpdateStatus.TRAFFIC_UPDATE_ERROR;
                    MovingPos movingPos = mLocationProvider.getMostRecentPos();
                    // request update only if a valid location is available
                    if (movingPos != null && movingPos.isValid()) {
                        GeographicCoord geographicCoord = movingPos.mGeographicCoord;
                        updateResult = mTrafficManager.update(geographicCoord);
                        Logger.v(TAG, "Traffic updated with result " + updateResult);
                    } else {
                        Logger.v(TAG, "No location, will retry later");
                    }

                    // A stop may arrive during update(). In that case the thread exits without
                    // saving the timestamp or sleeping.
                    if (!mUpdateTaskRunning.get()) {
                        // update task has stopped, exit
                        return;
                    }

                    switch (updateResult) {
                        case TRAFFIC_UPDATE_SUCCESS:
                            SharedPreferences settings = PreferenceManager
                                    .getDefaultSharedPreferences(mContext);
                            settings.edit().putLong(mPrefKeyLastUpdateTimestamp, System.currentTimeMillis()).apply();
                            sleep(INTERVAL_MS);
                            // The back-off is reset only after the full interval sleep completes.
                            mBackOffInterval = MIN_NO_COMMUNICATION_RETRY_MS;
                            break;
                        case TRAFFIC_UPDATE_NO_COMMUNICATION:
                            sleep(mBackOffInterval);
                            // The delay doubles as 10 s, 20 s, 40 s, 80 s and 160 s, then is
                            // capped at 300 s. Before the first success or stop it starts at
                            // INTERVAL_MS, which is 300 s.
                            mBackOffInterval = Math.min(mBackOffInterval * 2, MAX_NO_COMMUNICATION_RETRY_MS);
                            break;
                        case TRAFFIC_UPDATE_ERROR:
                            sleep(ERROR_RETRY_INTERVAL_MS);
                            break;
                        default:
                            // ignored
                            break;
                    }
                } catch (final InterruptedException e) {
                    // Interrupts from startUpdateImmediately or cancel land here, and the loop
                    // rechecks the flag.
                    Logger.v(TAG, "Thread has been woken up");
                }
            }
        }

        /** Cancel the pending traffic update and interrupt the sleep in run() */
        public void cancel() {
            // cancelUpdate ends a pending request, and interrupt ends a sleep, so run() notices
            // the cleared flag quickly.
            mTrafficManager.cancelUpdate();
            interrupt();
        }

    }
}
