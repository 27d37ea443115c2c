/*
 * Runs a queue of bundle downloads in the background, one BundleDownloader at a time, and reports
 * progress through an ongoing notification and an optional ResultReceiver. A bound client gets the
 * service through LocalBinder, then calls setDownloadTasks to fill the queue and
 * startDownloadNextTask to begin. Progress, finish and failure come back through
 * mProgressUpdateListener, which drives the notification, holds the wake and Wi-Fi locks while a
 * download runs, and starts an optional post-processing thread. When a task ends, the service
 * dequeues the next task, or reports the result and stops itself once no client is bound. After a
 * network failure, a connectivity receiver restarts the same task once the allowed network
 * returns.
 */
package com.melvera.ORV.ResourceDownload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;

import com.melvera.ORV.NotificationBarIds;
import com.melvera.ORV.R;
import com.melvera.ORV.ResourceDownload.BundleProvider.FailedType;
import com.melvera.ORV.ResourceDownload.BundleProvider.MessageType;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;
import com.quanotra.SmartEco.Util.NetworkConnectivity.AllowedNetworks;

import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Service that process downloading of app support files in background.
 * 
 */
public final class BundleDownloadService extends Service {

    private static final String TAG = "BundleDownloadService";

    /** Indicate the min update time in millisecond for UI notification update. */
    private static final int NOTIFICATION_UPDATE_TIMEOUT = 1000;

    /**
     * Tasks still waiting to run; startDownloadNextTask removes them from the head one at a time,
     * and the current task lives in mBundleProvider.
     */
    private final Queue<BundleProvider> mDownloadQueue = new LinkedList<BundleProvider>();
    /**
     * Notification id shared by the ongoing download notification, startForeground and
     * mNotificationUpdater, so each repost replaces the same entry.
     */
    private final int mNID = NotificationBarIds.BUNDLE_DOWNLOAD_RUNNING.ordinal();
    /**
     * Created when the service is constructed, so posted runnables such as mNotificationUpdater
     * and the post-processing finish run on the service's main thread.
     */
    private final Handler mHandler = new Handler();
    private final IBinder mBinder = new LocalBinder();

    /**
     * Optional client callback; every send checks it for null, so updates are dropped while no
     * receiver is set.
     */
    private ResultReceiver mResultReceiver;

    /**
     * Both locks are created in onCreate and are held only from onStarted until releaseLocks.
     */
    private WakeLock mWakeLock;
    private WifiLock mWifiLock;
    private NotificationManager mNotificationManager;

    /**
     * Task currently being downloaded or post-processed; it stays set after the downloader is
     * cleared, so the network receiver can retry it.
     */
    private BundleProvider mBundleProvider;
    /**
     * Non-null only while a task is active; setDownloadTasks refuses new work and
     * startDownloadNextTask asserts while it is set, and stopDownloadTask clears it.
     */
    private BundleDownloader mDownloader;
    private Builder mNotificationBuilder;
    /**
     * Counts onBind and onRebind minus onUnbind; shutDownService calls stopSelf only when it is
     * zero.
     */
    private int mBindCount;

    /**
     * Selects both the connectivity test and whether the Wi-Fi lock is used; replaced by each
     * accepted setDownloadTasks call.
     */
    private AllowedNetworks mAllowedNetworks = NetworkConnectivity.AllowedNetworks.WIFI_ONLY;

    /** Set true while post-processing is running. */
    private boolean mIsPostProcessing;

    /**
     * Builds the running notification template, which opens the launcher activity and starts at 0
     * of 100, and creates the locks. A wake lock that is only created does not keep the device
     * awake until it is acquired.
     */
    @Override
    public void onCreate() {
        Logger.i(TAG, "Service created");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainORVActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                .setContentTitle(getString(R.string.ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_TITLE))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false)
                .setSmallIcon(R.drawable.adp_global_launchersmall_icon);
        // Clears a running notification that may be left over under the same id before this
        // instance posts its own.
        mNotificationManager.cancel(mNID);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only an exact release string of "4.2.1" gets a full wake lock that also turns the screen
        // on after release; every other release gets a partial, CPU-only lock.
        if (Build.VERSION.RELEASE.equals("4.2.1")) {
            mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "BundleDownloadService");
            Logger.i(TAG, "Android version " + Build.VERSION.RELEASE
                    + " detected, using FULL_WAKE_LOCK");
        } else {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BundleDownloadService");
        }

        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "BundleDownloadService");
    }

    /**
     * The service does its work through binding, so starts carry no work, and START_NOT_STICKY
     * means the system does not recreate it after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Stops the notification reposting first so the cancel that follows is not undone by a pending
     * repost.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mNotificationUpdater);
        mNotificationManager.cancel(mNID);
        try {
            unregisterReceiver(mNetworkChangeReceiver);
        } catch (IllegalArgumentException e) {
            // The network receiver was not registered; nothing to release.
        }
        // Cancels any running downloader; the assertions below then expect that both locks were
        // already released and every client unbound.
        stopDownloadTask();

        // Be sure the wake lock is released.
        Assert.assertTrue(!mWakeLock.isHeld());
        Assert.assertTrue(!mWifiLock.isHeld());
        Assert.assertEquals(mBindCount, 0L);

        Logger.i(TAG, "Service destroyed");
    }

    /**
     * Each bind, and each rebind below, adds one to mBindCount; all clients get the same
     * LocalBinder.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        mBindCount++;
        return mBinder;
    }

    @Override
    public void onRebind(final Intent intent) {
        mBindCount++;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again,
     * which keeps mBindCount balanced.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        Assert.assertTrue(mBindCount > 0);
        mBindCount--;
        return true;
    }

    /**
     * Replays the current state to a newly attached receiver: code 8 with the post-processing
     * description if post-processing runs, otherwise doPublishUpdate on an active downloader; with
     * neither, nothing is sent.
     */
    public void setResultReceiver(final ResultReceiver resultReceiver) {

        mResultReceiver = resultReceiver;

        if (mIsPostProcessing) {
            sendPostProcessingCode();
        } else if (null != mDownloader) {
            mDownloader.doPublishUpdate();
        }
    }

    /**
     * Register the download tasks to run.
     * 
     * @param downloadQueue A queue of bundles to download
     * @param allowedNetworks type of network allowed to access
     * @return False only if failed, when there is a running download task already.
     */
    public boolean setDownloadTasks(
            final Queue<BundleProvider> downloadQueue,
            final AllowedNetworks allowedNetworks) {

        // Stays false when a downloader is already set, and in that case the queue and allowed
        // networks are left unchanged.
        boolean success = false;

        if (null != mDownloader) {
            Logger.w(TAG, "There is already a download task running");
        } else {

            Logger.d(TAG, downloadQueue.size() + " download tasks set");

            if (mAllowedNetworks != allowedNetworks) {
                Logger.v(TAG, "AllowedNetworks: old[" + mAllowedNetworks + "] new["
                        + allowedNetworks + "]");
            }

            mAllowedNetworks = allowedNetworks;
            // The caller's entries are copied into the service's own queue, so the caller's queue
            // object is not changed, and an empty queue is accepted here even though
            // startDownloadNextTask requires at least one task.
            mDownloadQueue.clear();
            mDownloadQueue.addAll(downloadQueue);

            success = true;
        }

        return success;
    }

    /**
     * Requires that no downloader is active and that the queue is not empty. A failure
     * notification left from a previous run is cleared first.
     */
    public void startDownloadNextTask() {
        Assert.assertNull(mDownloader);
        Assert.assertNotNull(mDownloadQueue);
        Assert.assertTrue(!mDownloadQueue.isEmpty());

        // Clear download failed notification.
        mNotificationManager.cancel(NotificationBarIds.BUNDLE_DOWNLOAD_FAILED.ordinal());

        String storageableState = Environment.getExternalStorageState();

        // Without mounted external storage the queue is not touched; the user gets a failed
        // notification and the service shuts down without sending a result code.
        if (!Environment.MEDIA_MOUNTED.equals(storageableState)) {
            final int messageID = R.string.ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_STORAGE_UNAVAILABLE_TEXT;
            showFailedNotification(messageID);
            shutDownService();
            Logger.w(TAG, getString(messageID));
        } else {
            // The task leaves the queue before it starts, so after a failure the network retry
            // runs the same provider again instead of taking it from the queue.
            BundleProvider task = mDownloadQueue.remove();
            startDownloadTask(task);
        }
    }

    /**
     * Check if we have network access with the allowed network set to this service, then start processing downloading
     * bundles, register a pending runnable which will update the notification in background with the interval set.
     * If the network connectivity failed, send the failed code and shut down the service.
     */
    private void startDownloadTask(final BundleProvider task) {

        // Connection test for downloading progress start, otherwise let downloader handle the failure messages.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The network is only required when the provider reports that its resources are not
        // already on the SD card; a task with local resources starts even when offline.
        if (!task.haveResourcesOnSdCard()
                && !NetworkConnectivity.determineConnectivity(mAllowedNetworks, cm)) {
            // Cannot connect to network or wifi network is unavailable
            Logger.w(TAG, "Cannot connect to network / allowed networks are unavailable");
            sendFailedCode(task, FailedType.FAILED_NETWORK_CANNOT_CONNECT);
            shutDownService();
        } else {
            try {
                // The task is stored before anything can throw, so the catch block below can still
                // read its failure message id.
                mBundleProvider = task;
                mBundleProvider.setContext(getApplicationContext());

                Logger.d(TAG, "create bundle downloader for type: " + mBundleProvider.getType());
                mDownloader = new BundleDownloader(mBundleProvider, mProgressUpdateListener,
                        mAllowedNetworks, (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));

                // An empty URL array is passed because the downloader gets its URLs from the
                // provider.
                mDownloader.execute(new URL[] { }); /* Let the implementation to get the URL information. */
                // Starts the repost loop right away; it runs once per NOTIFICATION_UPDATE_TIMEOUT
                // until stopDownloadTask or onDestroy removes it.
                mHandler.post(mNotificationUpdater);

                mNotificationBuilder
                        .setContentText(
                                getString(mBundleProvider.getMessageIDForType(MessageType.DOWNLOADING)))
                        .setTicker(getString(mBundleProvider.getMessageIDForType(MessageType.STARTED)));
            } catch (Exception e) {
                // Any exception while creating or starting the downloader leads to the provider's
                // FAILED message in a failed notification and a shutdown; no result code is sent.
                Logger.w(TAG, "Failed to start downloading bundles", e);
                final int textID = mBundleProvider.getMessageIDForType(MessageType.FAILED);
                showFailedNotification(textID);
                shutDownService();
            }
        }
    }

    /**
     * Does nothing when no downloader is set, so it can be called repeatedly from finish, failure,
     * shutdown and onDestroy.
     */
    public void stopDownloadTask() {

        if (null != mDownloader) {
            Logger.i(TAG, "Stopping bundle download");
            // cancel(true) lets the AsyncTask interrupt its worker thread, and clearing the field
            // lets startDownloadNextTask assert it is null.
            mDownloader.cancel(true);
            mDownloader = null;
            mHandler.removeCallbacks(mNotificationUpdater);
        }
    }

    /**
     * Query the running status of the download task.
     * 
     * @return Is it in running.
     */
    public boolean isDownloading() {
        // False while the task is still pending, after it has finished, or when no downloader
        // exists.
        return null != mDownloader && mDownloader.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Callback when the ongoing task finished, complete or canceled. Release the locks, process the remaining tasks
     * in the queue, and finally, notify the caller with finished result if both download queue is empty and task
     * finished.
     * 
     * @param isStoppedEarly It is stopped manually.
     */
    private void onDownloaderFinished(final boolean isStoppedEarly) {

        // Locks are released before the decision below, since the next task takes them again in
        // its own onStarted.
        releaseLocks();

        if (isStoppedEarly || mDownloadQueue.isEmpty()) {
            sendFinishedCode(mBundleProvider, isStoppedEarly);
            shutDownService();
        } else {
            // Clears the finished downloader so the next start passes its null assertion, then
            // takes the next queued task.
            stopDownloadTask();
            startDownloadNextTask();
        }
    }

    /**
     * Send post processing bundle, can use it to update the display.
     */
    private void sendPostProcessingCode() {

        // Code 8 carries the provider's post-processing description under the current-action key.
        if (mResultReceiver != null) {
            Bundle data = new Bundle();

            final String desc = getString(mBundleProvider.getPostProcessorDescription());
            final String KEY_CURRENT_ACTION_DESC = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC";

            data.putString(KEY_CURRENT_ACTION_DESC, desc);
            mResultReceiver.send(8, data);
        }
    }

    private void sendFinishedCode(final BundleProvider bundleProvider, final boolean isStopped) {
        if (mResultReceiver != null) {
            int msgID;
            final int code;

            // Code 5 with the STOPPED message when the task was stopped early, otherwise code 4
            // with FINISHED; both use the finished-text-id key.
            if (isStopped) {
                code = 5;
                msgID = bundleProvider.getMessageIDForType(MessageType.STOPPED);
            } else {
                code = 4;
                msgID = bundleProvider.getMessageIDForType(MessageType.FINISHED);
            }

            Bundle data = new Bundle();
            String key = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID";

            data.putInt(key, msgID);
            mResultReceiver.send(code, data);
        }
    }

    private void sendFailedCode(final BundleProvider task, final FailedType failedType) {

        // The message id is looked up even without a receiver, because the failed notification
        // below always needs it.
        int msgID = task.getMessageIDForType(failedType);

        if (mResultReceiver != null) {
            Bundle data = new Bundle();
            String key = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID";

            data.putInt(key, msgID);
            mResultReceiver.send(6, data);
        }

        // Sends code 6 to the receiver when there is one and always shows the notification, so
        // failures reach the user even without a bound client.
        showFailedNotification(msgID);
    }

    private void shutDownService() {

        Logger.i(TAG, "shut down service");

        // Make sure we don't callback to an invalid post process listener.
        if (null != mBundleProvider) {
            // Detaching the listener stops a running post-processor from calling back into a
            // service that is shutting down.
            mBundleProvider.setPostProcessProgressListener(null);
        }

        // Make sure we stopped the download thread.
        stopDownloadTask();

        // While clients are still bound the service keeps running, and onDestroy follows their
        // last unbind.
        if (mBindCount == 0) {
            // No clients are bound, stop ourself.
            Logger.v(TAG, "no clients are bound, stop self");
            stopSelf();
        }
    }

    /**
     * The failed notification uses its own id, separate from mNID, so it remains after
     * stopForeground removes the running one, and auto-cancel removes it when tapped.
     */
    private void showFailedNotification(final int contentTextID) {
        int failedID = NotificationBarIds.BUNDLE_DOWNLOAD_FAILED.ordinal();

        // Cancelling before notifying replaces an older failure message instead of only updating
        // it, with the alert-once flag set on the new one.
        mNotificationManager.cancel(failedID);

        String contentText = getString(contentTextID);

        Intent notificationIntent = new Intent(this, MainORVActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        NotificationCompat.Builder failedNotification = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText))
                .setContentTitle(
                        getString(R.string.ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_TITLE))
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.adp_global_launchersmall_icon)
                .setTicker(contentText);

        mNotificationManager.notify(failedID, failedNotification.build());
    }

    /**
     * The Wi-Fi lock is taken only for WIFI_ONLY; releaseLocks checks the same field, so both must
     * see the same mAllowedNetworks value.
     */
    private void acquireLocks() {
        mWakeLock.acquire();

        if (mAllowedNetworks == NetworkConnectivity.AllowedNetworks.WIFI_ONLY) {
            mWifiLock.acquire();
        }

        Logger.v(TAG, "WakeLock acquired");
    }

    /**
     * Releases in the reverse order of acquireLocks, using the same WIFI_ONLY check.
     */
    private void releaseLocks() {
        if (mAllowedNetworks == NetworkConnectivity.AllowedNetworks.WIFI_ONLY) {
            mWifiLock.release();
        }

        mWakeLock.release();

        Logger.v(TAG, "WakeLock released");
    }

    /**
     * This Runnable periodically reposts the running notification.
     */
    private final Runnable mNotificationUpdater = new Runnable() {
        // Rebuilds from the shared builder on each run, so text and progress set by the listener
        // appear within about one second.
        public void run() {

            /* This doesn't show up any update, it's just a delayed task to keep updating notification. */
            mNotificationManager.notify(mNID, mNotificationBuilder.build());

            /* Reschedule to run again. */
            mHandler.postDelayed(this, NOTIFICATION_UPDATE_TIMEOUT);
        }
    };

    /**
     * Receiver class that listens to network availability changes.
     * Here we can specify whether we want to use the device's cellular/mobile connection, Wifi, or both.
     */
    private final BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        // Registered only by onFailed after a network connection failure; it ignores broadcasts
        // until the allowed networks test succeeds.
        public void onReceive(final Context context, final Intent intent) {

            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean isConnected = NetworkConnectivity.determineConnectivity(mAllowedNetworks, cm);

            if (isConnected) {
                Logger.i(TAG, "Network is connected, start next download task");
                // Unregistering first makes the receiver fire once per failure, so the retry does
                // not start twice.
                context.unregisterReceiver(mNetworkChangeReceiver);

                Assert.assertNotNull(mBundleProvider);
                // Retries the stored provider directly through startDownloadTask, leaving the
                // queue unchanged.
                startDownloadTask(mBundleProvider);
            }
        }
    };

    /**
     * Callbacks from BundleDownloader that connect its progress to the notification builder, the
     * result receiver and the lock and foreground state.
     */
    private final BundleDownloader.ProgressUpdateListener mProgressUpdateListener = new BundleDownloader.ProgressUpdateListener() {

        // Promotes the service to foreground with the running notification, sends code 7 with the
        // STARTED description so the client can update its title, then takes the locks.
        public void onStarted() {
            startForeground(mNID, mNotificationBuilder.build());

            // A zero max clears the bar until the first progress callback sets real values.
            mNotificationBuilder.setProgress(0, 0, false);
            mNotificationBuilder.setContentInfo("");

            if (null != mResultReceiver) {
                String desc = getString(mBundleProvider.getMessageIDForType(MessageType.STARTED));

                Bundle data = new Bundle();
                final String KEY_CURRENT_ACTION_DESC = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC";
                final int CODE_STARTED = 7;

                data.putString(KEY_CURRENT_ACTION_DESC, desc);
                mResultReceiver.send(CODE_STARTED, data); /* To update title. */
            }

            acquireLocks();
        }

        // For example, 512 of 2048 bytes gives 100 * 512 / 2048 = 25.0, shown as "25.0%". Code 1
        // sends size, progress and description.
        public void onCurrentFileProgressUpdated(
                final int downloadedSize, final int totalSize, final int downloadSource) {

            mNotificationBuilder.setProgress(totalSize, downloadedSize, false);

            // The float multiply comes first, so the percentage is not truncated by integer
            // division.
            float percent = 100.0F * downloadedSize / totalSize;
            mNotificationBuilder.setContentInfo(String.format("%.1f%%", percent));

            if (null != mResultReceiver) {
                String desc;

                // Source 5 is a local copy of the resources.
                if (downloadSource == 5) {
                    desc = getString(mBundleProvider.getMessageIDForType(MessageType.DOWNLOADING))
                            + "\n"
                            + getString(R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_DOWNLOADING_LOCAL_SOURCE_TEXT);
                } else {
                    desc = getString(mBundleProvider.getMessageIDForType(MessageType.DOWNLOADING));
                }

                Bundle data = new Bundle();
                final String KEY_CURRENT_FILE_SIZE = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_SIZE";
                final String KEY_CURRENT_FILE_PROGRESS = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_PROGRESS";
                final String KEY_CURRENT_ACTION_DESC = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC";
                final int CODE_CURRENT_FILE_UPDATE = 1;

                data.putInt(KEY_CURRENT_FILE_SIZE, totalSize);
                data.putInt(KEY_CURRENT_FILE_PROGRESS, downloadedSize);
                data.putString(KEY_CURRENT_ACTION_DESC, desc);
                mResultReceiver.send(CODE_CURRENT_FILE_UPDATE, data);
            }
        }

        // Sets the content text, for example "Downloading (3/10 files)" for 3 of 10, and sends
        // code 2 with counts but no description.
        public void onDownloadProgressUpdated(
                final int downloadCount, final int totalCount, final int downloadSource) {

            String desc;
            // Source 5 adds a second line naming the local source to the downloading text.
            if (downloadSource == 5) {
                desc = getString(mBundleProvider.getMessageIDForType(MessageType.DOWNLOADING))
                        + "\n"
                        + getString(R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_DOWNLOADING_LOCAL_SOURCE_TEXT);
            } else {
                desc = getString(mBundleProvider.getMessageIDForType(MessageType.DOWNLOADING));
            }

            mNotificationBuilder.setContentText(String.format("%s (%d/%d files)",
                    desc, downloadCount, totalCount));

            if (null != mResultReceiver) {

                Bundle data = new Bundle();
                final String KEY_TOTAL_FILE_COUNT = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT";
                final String KEY_TOTAL_PROGRESS = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS";
                final int CODE_TOTAL_FILES_UPDATE = 2;

                data.putInt(KEY_TOTAL_FILE_COUNT, totalCount);
                data.putInt(KEY_TOTAL_PROGRESS, downloadCount);
                mResultReceiver.send(CODE_TOTAL_FILES_UPDATE, data);
            }
        }

        // Shows verification as bar, percentage and counted text, for example 4 of 8 gives
        // "50.0%", and sends code 3 with counts and the VERIFYING description.
        public void onVerifyProgressUpdated(final int verifyCount, final int totalCount) {

            mNotificationBuilder.setProgress(totalCount, verifyCount, false);

            float percent = 100.0F * verifyCount / totalCount;
            mNotificationBuilder.setContentInfo(String.format("%.1f%%", percent));

            final int messageID = mBundleProvider.getMessageIDForType(MessageType.VERIFYING);
            mNotificationBuilder.setContentText(String.format("%s (%d/%d files)",
                getString(messageID), verifyCount, totalCount));

            if (null != mResultReceiver) {
                // Update title
                String desc = getString(mBundleProvider.getMessageIDForType(MessageType.VERIFYING));

                Bundle data = new Bundle();
                final String KEY_TOTAL_FILE_COUNT = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT";
                final String KEY_TOTAL_PROGRESS = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS";
                final String KEY_CURRENT_ACTION_DESC = "com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC";
                final int CODE_VERIFYING_UPDATE = 3;

                data.putInt(KEY_TOTAL_FILE_COUNT, totalCount);
                data.putInt(KEY_TOTAL_PROGRESS, verifyCount);
                data.putString(KEY_CURRENT_ACTION_DESC, desc);
                mResultReceiver.send(CODE_VERIFYING_UPDATE, data);
            }
        }

        // A task stopped early, or a provider that needs no post-processing, finishes at once;
        // otherwise post-processing runs on its own thread before the task is reported finished.
        public void onFinished(final boolean isStoppedEarly) {
            Logger.i(TAG, "Bundle download finished, stopped early=" + isStoppedEarly);

            if (!isStoppedEarly && mBundleProvider.requirePostProcess()) {
                final BundleProvider.PostProcessProgressListener pppListener = new BundleProvider.PostProcessProgressListener() {
                    public void onCompletion() {
                        Logger.d(TAG, "Post processing completed");
                        doFinish();
                    }

                    public void onFailure() {
                        Logger.e(TAG, "Post processing failed");
                        doFinish();
                    }

                    // Completion and failure both end here, so a failed post-process still reports
                    // a normal finish with code 4.
                    private void doFinish() {
                        mIsPostProcessing = false;
                        // Posting to mHandler moves the finish step onto the main thread from
                        // whatever thread called the listener.
                        mHandler.post(new Runnable() {
                            public void run() {
                                onDownloaderFinished(false);
                            }
                        });
                        // Removes the running notification once post-processing has ended.
                        stopForeground(true); /* Stopping foreground service, remove notification */
                    }
                };

                // The listener is attached before the thread starts, so a post-processor that ends
                // at once still reaches doFinish.
                Runnable postProcesssor = mBundleProvider.getPostProcessor();
                if (postProcesssor != null) {
                    mBundleProvider.setPostProcessProgressListener(pppListener);
                    String threadTag = getString(mBundleProvider.getPostProcessorDescription());
                    Thread thread = new Thread(postProcesssor, threadTag);
                    thread.start();
                    // Set after the thread has started; setResultReceiver reads it to send code 8
                    // instead of download progress.
                    mIsPostProcessing = true;
                    mNotificationBuilder.setProgress(0, 0, false).setContentInfo("")
                            .setContentText(getString(mBundleProvider.getPostProcessorDescription()));
                    sendPostProcessingCode();
                } else {
                    Logger.w(TAG, "Unable get the post-processor runnable");
                    // Without a post-processor runnable the task counts as stopped early, which
                    // sends code 5 and shuts the service down even if tasks remain queued.
                    onDownloaderFinished(true);
                }
            } else {
                // Handles the next task or the shutdown before leaving foreground, and
                // stopForeground(true) also removes the running notification.
                onDownloaderFinished(isStoppedEarly);
                stopForeground(true); /* Stopping downloading process service, remove notification */
            }
        }

        // Reports the failure, stops the downloader, leaves foreground and releases locks; the
        // service itself keeps running.
        public void onFailed(final FailedType failedType) {
            Logger.w(TAG, "Bundle download failed");

            sendFailedCode(mBundleProvider, failedType);
            stopDownloadTask();
            stopForeground(true); /* Stopping foreground service, remove notification */
            releaseLocks();

            /* Set up the network connectivity receiver to try reconnect. */
            if (failedType == FailedType.FAILED_NETWORK_CANNOT_CONNECT) {
                // Only a network connection failure waits for connectivity to retry; other failure
                // types stay stopped until a client starts new work.
                registerReceiver(mNetworkChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    };

    /**
     * Returned to every binding client; getService is package-private, so only classes in this
     * package can reach the service object.
     */
    public class LocalBinder extends Binder {

        BundleDownloadService getService() {
            return BundleDownloadService.this;
        }
    }
}
