/*
 * Receives alarm Messages broadcast locally by AlarmsThread, queues them, and drains the queue one
 * message every 250 ms on the main thread, turning each message into calls on the owning
 * ORVTrackMeActivity. Waypoint messages are rate-limited to one per 10 s; a waypoint message that
 * arrives too early is put back at the tail of the queue, and each waypoint shown is closed
 * automatically after 20 s. The queue, the waypoint deadline and the GPS-loss state are saved to
 * and restored from the activity's Bundle. The activity must forward onPause, onResume,
 * onSaveInstanceState and onDestroy.
 */
package com.melvera.ORV.Trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.ORV.NavigationService.NavigatorService;
import com.melvera.ORV.Util.Log;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.TrackInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This class provide a simplify way of dealing with different types of alarms without having a need of writing
 * the same code for each different place.
 */
class AlarmThreadActivityCommunication {
    private static final int DELAY_BETWEEN_MESSGAE_PROCESS_MILLIS = 250;
    private static final String BUNDLE_KEY_MESSAGES = "AlarmThreadActivityCommunication.BUNDLE_KEY_MESSAGES";
    private static final String BUNDLE_KEY_GPS_LOST_TIME = "AlarmThreadActivityCommunication.BUNDLE_KEY_GPS_LOST_TIME";
    private static final String BUNDLE_KEY_IS_GPS_LOST = "AlarmThreadActivityCommunication.BUNDLE_KEY_IS_GPS_LOST";
    private static final String BUNDLE_KEY_TIME_TO_UPDATE_WP_UI = "AlarmThreadActivityCommunication.BUNDLE_KEY_TIME_TO_UPDATE_WP_UI";
    private static final String BUNDLE_KEY_IS_PAUSED = "AlarmThreadActivityCommunication.BUNDLE_KEY_IS_PAUSED";

    private static final int DELAY_BETWEEN_WP_UPDATE_MESSGAES_MILLIS = 10000;
    /**
     * Value returned by showLeavTrailMessageBox, kept so that a later UPDATE_TRCK_NOTIFY with arg1
     * 0 hides that same dialog bar.
     */
    private int mTrckDialogHash = 0;
    private Queue<Message> mMessages = new LinkedList<>();

    /**
     * Wall-clock time before which no new waypoint message may be shown; 0 means one may be shown
     * now.
     */
    private long mTimeToUpdateWPUIMillis = 0;
    private Handler mHandler;
    private boolean mbIsGPSFixLost = false;

    private boolean mbIsPaused = false;

    /**
     * Runs one step of the drain loop and reposts itself while the queue is not empty. Once the
     * queue is empty it clears the running flag, so the next startProcessMessages posts it again.
     */
    private final Runnable mProcessMessageRunnable = new Runnable() {

        private Message mTempMessage;

        @Override
        public void run() {
            if ((mTempMessage = mMessages.poll()) != null) {
                if (mTempMessage.what == AlarmsThread.UPDATE_WP) {
                    if (canUpdateWPUI()) {
                        // Set next alarm to be in 10 seconds from now.
                        mTimeToUpdateWPUIMillis = System.currentTimeMillis() + DELAY_BETWEEN_WP_UPDATE_MESSGAES_MILLIS;
                        handleMessage(mTempMessage);

                        // Close the waypoint UI automatically after twice the update delay.
                        mHandler.removeCallbacks(mCloseWPUIRunnable);
                        mHandler.postDelayed(mCloseWPUIRunnable, DELAY_BETWEEN_WP_UPDATE_MESSGAES_MILLIS * 2);
                    } else {
                        // Re-queued at the tail. The loop keeps polling it every 250 ms until the
                        // deadline passes: a waypoint shown at t=0 sets the deadline to 10000, so
                        // one arriving at t=3000 cycles until t>=10000.
                        mMessages.add(mTempMessage);
                    }
                } else {
                    handleMessage(mTempMessage);
                }
                // Rescheduled even when the message was re-queued, which keeps the loop alive
                // while only a waypoint message is waiting.
                mHandler.postDelayed(this, DELAY_BETWEEN_MESSGAE_PROCESS_MILLIS);
                mbMessageProcessRunning = true;
            } else {
                mbMessageProcessRunning = false;
            }
        }
    };

    private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, the same thread as mHandler, so
            // the queue is only touched from one thread.
            Message msg = (Message) intent.getParcelableExtra("AlarmsThread.INTENT_KEY_MESSAGE");
            mMessages.add(msg);

            startProcessMessages();
        }
    };
    /**
     * Builds a waypoint message with arg1 0, which handleMessage treats as closing the waypoint
     * UI.
     */
    private final Runnable mCloseWPUIRunnable = new Runnable() {
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = AlarmsThread.UPDATE_WP;
            msg.arg1 = 0;
            handleMessage(msg);
        }
    };

    /**
     * Set before the runnable is posted, so repeated broadcasts do not post a second copy of the
     * loop.
     */
    private boolean mbMessageProcessRunning = false;
    private final ORVTrackMeActivity mActivity;
    /**
     * Track recording time latched when the fix was first lost; getTime returns it in place of the
     * live time while mbIsGPSFixLost is set.
     */
    private double mGPXFixLostTime;

    public AlarmThreadActivityCommunication(ORVTrackMeActivity activity) {
        this(activity, null);
    }

    /**
     * This communication class provide a efficient way of dealing with Alarms from  {@link AlarmsThread}
     *
     * @param activity       the ORV activity for which the Communication is set up
     * @param savedInstances the saved instance from onCreate of the activity.
     */
    @SuppressWarnings("unchecked")
    public AlarmThreadActivityCommunication(ORVTrackMeActivity activity, Bundle savedInstances) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity should not be null");
        }
        mActivity = activity;
        // Tied to the main looper, so every posted runnable, and therefore every activity call
        // made from handleMessage, runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        if (savedInstances != null) {
            // Restores the queue in its saved order from the ArrayList written by
            // onSaveInstanceState.
            mMessages = new LinkedList<Message>(savedInstances.<Message>getParcelableArrayList(BUNDLE_KEY_MESSAGES));
            mGPXFixLostTime = savedInstances.getDouble(BUNDLE_KEY_GPS_LOST_TIME);
            mTimeToUpdateWPUIMillis = savedInstances.getLong(BUNDLE_KEY_TIME_TO_UPDATE_WP_UI);
            mbIsGPSFixLost = savedInstances.getBoolean(BUNDLE_KEY_IS_GPS_LOST);
            mbIsPaused = savedInstances.getBoolean(BUNDLE_KEY_IS_PAUSED);
            // Draining restarts here only if the activity was not paused when its state was saved;
            // otherwise onResume restarts it.
            if (!mbIsPaused) {
                startProcessMessages();
            }
        } else {
            mGPXFixLostTime = getActiveTrackInfo().GetRecTime();
        }

        LocalBroadcastManager.getInstance(activity).registerReceiver(mAlarmReceiver,
                                                                     new IntentFilter("AlarmsThread.INTENT_ACTION_ALARM"));

        // The receiver is already registered at this point, so any broadcast sent after this call
        // reaches mAlarmReceiver.
        NavigatorService.askAlarmStatusUpdate(activity);
    }

    public void onPause() {
        mbIsPaused = true;
        stopProcessMessages();
    }

    public void onResume() {
        mbIsPaused = false;
        startProcessMessages();
    }

    public void onSaveInstanceState(Bundle savedInstances) {
        // Copied into an ArrayList because a Bundle stores Parcelable lists only as ArrayList.
        savedInstances.putParcelableArrayList(BUNDLE_KEY_MESSAGES, new ArrayList<Message>(mMessages));
        savedInstances.putDouble(BUNDLE_KEY_GPS_LOST_TIME, mGPXFixLostTime);
        savedInstances.putLong(BUNDLE_KEY_TIME_TO_UPDATE_WP_UI, mTimeToUpdateWPUIMillis);
        savedInstances.putBoolean(BUNDLE_KEY_IS_GPS_LOST, mbIsGPSFixLost);
        savedInstances.putBoolean(BUNDLE_KEY_IS_PAUSED, mbIsPaused);
    }

    public void onDestroy() {
        stopProcessMessages();
        mHandler.removeCallbacks(mCloseWPUIRunnable);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mAlarmReceiver);
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
        case AlarmsThread.UPDATE_GPS_LOST:
            Log.d("ATAC",
                  "AlarmsThread.UPDATE_GPS_LOST");
            break;

        case AlarmsThread.UPDATE_GPS_RESTORED:
            Log.d("ATAC",
                  "AlarmsThread.UPDATE_GPS_RESTORED");
            break;

        case AlarmsThread.UPDATE_PAUSE:
            Log.d("ATAC",
                  "AlarmsThread.UPDATE_PAUSE");
            break;

        case 6:
            // Ask the user to enter a trail.
            mActivity.showEnterTrailDialog();
            break;

        case 7:
            // Moving status update, status carried in arg1.
            AlarmsThread.MovingStatus status = AlarmsThread.MovingStatus.fromInt(msg.arg1);
            // STATIC and MOVING both clear the GPS-lost flag, so getTime goes back to the live
            // track time.
            if (status == AlarmsThread.MovingStatus.STATIC) {
                Log.d("ATAC",
                      "AlarmsThread.MovingStatus.STATIC");
                mActivity.tryPauseTrackRecord();
                mbIsGPSFixLost = false;
            } else if (status == AlarmsThread.MovingStatus.MOVING) {
                Log.d("ATAC",
                      "AlarmsThread.MovingStatus.MOVING");
                mbIsGPSFixLost = false;
                mActivity.tryResumeTrackRecord();
            } else if (status == AlarmsThread.MovingStatus.NO_FIX) {
                Log.d("ATAC",
                      "AlarmsThread.MovingStatus.NO_FIX");
                mActivity.tryPauseTrackRecord();
                // Only the first NO_FIX in a run latches the time. NO_FIX at recording time 120
                // and then at 125 keeps 120 until STATIC or MOVING arrives.
                if (!mbIsGPSFixLost) {
                    mGPXFixLostTime = getTrackTime();
                    mbIsGPSFixLost = true;
                }
            }
            break;

        case AlarmsThread.UPDATE_WP:
            Log.d("ATAC",
                  "AlarmsThread.UPDATE_WP");
            if (msg.arg1 != 0) {
                // Any open waypoint fragment is closed first, then a fragment is opened for the
                // waypoint given in arg1.
                mActivity.closeWptFragment(false);
                mActivity.openWptFragmentFirst(msg.arg1);
            } else {
                // Cancels the pending automatic close, because the UI is being closed now.
                mHandler.removeCallbacks(mCloseWPUIRunnable);
                mActivity.closeWptFragment(true);
            }
            break;
        case AlarmsThread.UPDATE_TRCK_NOTIFY:
            Log.d("ATAC",
                  "AlarmsThread.UPDATE_TRCK_NOTIFY");
            if (msg.arg1 != 0) {
                mTrckDialogHash = mActivity.showLeavTrailMessageBox();
            } else {
                mActivity.getBarManager().setDialogBarVisibility(false, mTrckDialogHash);
            }
        default:
            break;
        }
    }

    /**
     * Compares wall-clock times, so a deadline restored from a Bundle still holds after the
     * activity is recreated.
     */
    private boolean canUpdateWPUI() {

        return System.currentTimeMillis() >= mTimeToUpdateWPUIMillis;
    }

    /**
     * Closes the waypoint UI at once and clears the deadline, so the next waypoint message in the
     * queue is shown on the loop's next tick instead of after the rest of the 10 s.
     */
    public void showNextMessage() {
        mHandler.removeCallbacks(mCloseWPUIRunnable);
        mCloseWPUIRunnable.run();
        mTimeToUpdateWPUIMillis = 0;
    }

    private boolean isMessageProcessRunning() {
        return mbMessageProcessRunning;
    }

    private void startProcessMessages() {
        // Does nothing on an empty queue; the receiver calls this again when a message arrives.
        if (!isMessageProcessRunning() && mMessages.size() > 0) {
            mHandler.removeCallbacks(mProcessMessageRunnable);
            mbMessageProcessRunning = true;
            mHandler.post(mProcessMessageRunnable);
        }
    }

    private void stopProcessMessages() {
        if (isMessageProcessRunning()) {
            mbMessageProcessRunning = false;
            mHandler.removeCallbacks(mProcessMessageRunnable);
        }
    }

    public double getTime() {
        // While the fix is lost, the time shown stays frozen at the recording time latched at the
        // first NO_FIX.
        return mbIsGPSFixLost ? mGPXFixLostTime : getTrackTime();
    }

    /**
     * Returns 0 when there is no active track.
     */
    private double getTrackTime() {
        double trackRecordingTime = 0;
        TrackInfo trki = new TrackInfo();
        if (TrackDataProvider.GetActiveTrackInfo(trki)) {
            trackRecordingTime = trki.GetRecTime();
        }
        return trackRecordingTime;
    }

    /**
     * Returns the TrackInfo whether or not the lookup succeeded; the result of GetActiveTrackInfo
     * is ignored.
     */
    private TrackInfo getActiveTrackInfo() {
        TrackInfo trkinfo = new TrackInfo();
        TrackDataProvider.GetActiveTrackInfo(trkinfo);
        return trkinfo;
    }
}
