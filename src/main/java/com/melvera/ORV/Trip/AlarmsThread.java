/*
 * Runs a background loop that polls the engine's safety alerts about once a second, compares each
 * poll with the previous one and publishes the changes as local broadcasts. The constructor must
 * run first, because it sets up the broadcast manager that all the broadcast helpers use. start()
 * caches the engine's location provider, alerts manager and active-track manager, then launches
 * ListenEvent on a minimum-priority thread. stop() interrupts and joins that thread, and the
 * engine's shutdown listener calls stop(false). Besides alarm added/removed events, the loop
 * reports track-leaving ids, track-entry questions, new waypoint proximities and GPS
 * moving/static/no-fix states that have lasted long enough.
 */
package com.melvera.ORV.Trip;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.ORV.Util.ArrayUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AlarmsThread
{
    /**
     * Values of the INTENT_KEY_ALARM_STATE extra: ADDED when an alert type appears in a poll,
     * REMOVED when an alert from the previous poll is gone.
     */
    public static final int ALARM_STATE_REMOVED = 0;
    public static final int ALARM_STATE_ADDED = 1;

    /**
     * Intents with this action carry an android.os.Message under INTENT_KEY_MESSAGE, whose what
     * field holds one of the UPDATE_* codes.
     */
    public static final String INTENT_ACTION_ALARM = "AlarmsThread.INTENT_ACTION_ALARM";
    public static final String INTENT_KEY_MESSAGE = "AlarmsThread.INTENT_KEY_MESSAGE";

    private static final String CUR_TIME = "CUR_TIME";
    private static final String TRACK_TIME = "TRACK_TIME";
    private static final String ALERTED_WPT_ID = "ALERTED_WPT_ID";
    private static final String ALERTED_TRK_ID = "ALERTED_TRK_ID";
    private static final String FRAGMENT_TIME = "mFragmentTime";
    private static final String IS_FRAGMENT_SHOWN = "mIsFragmentShown";
    private static final String GPS_LOST = "GPS_LOST";

    private volatile AlarmThreadActivityCommunication mHandler;
    private volatile LocalBroadcastManager mBroadcastManager;

    /**
     * Engine collaborators are written in start() and then read by the worker thread.
     */
    private volatile SafetyAlertsManager mAlertMgr;
    private volatile LocationProvider mLocProvider;
    private volatile EngineManager.ActiveTrackManager mActiveTrackManager;
    private volatile Engine mEngine;

    public static final String INTENT_ACTION_COMMAND_SEND_UPDATE =
            "AlarmsThread.INTENT_ACTION_COMMAND_SEND_UPDATE";


    /**
     * Track id from the last poll's TYPE_TRACK_LEAVING alert, or 0 when there was none; a change
     * in it triggers UPDATE_TRCK_NOTIFY.
     */
    private int mTrckid;
    private long mCurTime;
    private static String NEXT_MILLIS = "mNextMessageProcessMillis";
    private static String DELAYED_MESSAGES = "mDelayedMessaged";
    /**
     * The thresholds in milliseconds that timeInStatus must exceed: 15000 for no fix, 120000 for
     * stationary, 10000 for moving.
     */
    private static final long GPS_FIX_LOST_TIME = 1000 * 5 * 3;
    private static final long GPS_STATIC_TIME = 1000 * 60 * 2;
    private static final long GPS_MOVING_TIME = 1000 * 10;
    private static final String BUNDLE_KEY_MOVING_STATUS =
            "AlarmsThread.BUNDLE_KEY_MOVING_STATUS";

    public static final int UPDATE_WP = 1;
    public static final int UPDATE_TRCK_NOTIFY = 2;
    public static final int UPDATE_TRCK_ENTER_ASK = 6;

    public static final int GPS_STATE_NO_FIX = 0;
    public static final int GPS_STATE_HAVE_FIX = 1;
    public static final int GPS_STATE_MOVING = 2;
    public static final int GPS_STATE_STATIONARY = 3;
    public static final int UPDATE_GPS_LOST = 3;
    public static final int UPDATE_GPS_RESTORED = 4;
    public static final int UPDATE_PAUSE = 5;
    public static final int UPDATE_GPS_STATE = 7;
    /**
     * Equal to the ordinal of TYPE_TRACK_LEAVING, so it matches the alarm-type extra that
     * broadcastSmartAlarm writes for that type.
     */
    public static final int UPDATE_TRACK_LEAVING = SafetyAlert.Type.TYPE_TRACK_LEAVING.ordinal();

    /**
     * The worker waits on this monitor for up to one second between polls.
     */
    private final Object mPauseObj = new Object();
    /**
     * Starts true; sendMessageDelayCumulative sends a message at once only when this is false and
     * the delay is zero.
     */
    private volatile boolean mPaused = true;
    /**
     * Waypoint ids that were in proximity on the last poll, kept in the order the alerts came.
     */
    private List<Integer> mWPids = new ArrayList<Integer>();
    /**
     * Uptime at which the most recently queued delayed message is due; later messages are
     * scheduled after it, so the queue stays in due-time order.
     */
    private long mNextMessageProcessMillis;
    private Queue<DelayedMessage> mDelayedMessaged = new LinkedList<DelayedMessage>();
    private Thread mThread;
    /**
     * mMovingStatus is the provider's raw state from the last poll; mInnerMovingStatus is the
     * state last broadcast and starts as MOVING.
     */
    private MovingStatus mMovingStatus = MovingStatus.NO_STATUS;
    private volatile MovingStatus mInnerMovingStatus = MovingStatus.MOVING;

    private volatile boolean mIsFragmentShown;
    volatile boolean mShowNextPopup;

    /**
     * Stops the worker without unregistering this listener, because isClearAll is false.
     */
    private final EngineManager.OnShutdownListener mShutdownListener = new EngineManager.OnShutdownListener() {
        @Override
        public void onShutdown()
        {
            stop(false);
        }
    };

    /**
     * Throws IllegalArgumentException when the manager or its engine is null; otherwise caches the
     * collaborators and starts the worker thread.
     */
    public void start(
            final ORVTrackMeActivity aParent,
            final EngineManager aEngineManager)
    {
        if (aEngineManager == null)
        {
            throw new IllegalArgumentException("EngineManager should not be null");
        }
        if (aEngineManager.getEngine() == null)
        {
            throw new IllegalArgumentException("Engine should not be null");
        }
        mEngine = aEngineManager.getEngine();
        mLocProvider = aEngineManager.getEngine().getLocationProvider();
        mAlertMgr =
                aEngineManager.getEngine().getSafetyAlertsManager();
        mActiveTrackManager = aEngineManager.getActiveTrack();
        final Track lActiveTRK = new Track();
        TrackDataProvider.GetActiveTrack(lActiveTRK);

        GPSLocation lastKnownLocation = null;

        // The last known location is released in finally if it was obtained, even when
        // getPosition() throws.
        try
        {
            lastKnownLocation = mLocProvider.getLocation();
            lastKnownLocation.getPosition();
        }
        finally
        {
            if (lastKnownLocation != null)
            {
                lastKnownLocation.release();
            }
        }
        // The thread runs until it is interrupted, either at one of its interrupt checks or while
        // waiting on mPauseObj.
        mThread = new Thread(new ListenEvent());
        mThread.setPriority(Thread.MIN_PRIORITY);
        mThread.start();
        aEngineManager.registerOnShutdownListener(mShutdownListener);
    }

    /**
     * join() blocks until run() returns, which includes its final skipWaypoint calls. The listener
     * is unregistered only when isClearAll is true. If the calling thread is interrupted during
     * join, the exception is swallowed and unregistering is skipped.
     */
    void stop(final boolean isClearAll)
    {
        if (mThread != null)
        {
            try
            {
                mThread.interrupt();
                mThread.join();
                final EngineManager lEnManager = EngineManager.getEngineManager();
                if (lEnManager != null &&
                        isClearAll)
                {
                    lEnManager.unregisterOnShutdownListener(mShutdownListener);
                }
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
        }
    }

    /**
     * Worker body. Each pass diffs the alerts, handles the track and waypoint alerts, updates the
     * GPS-state timer and then sleeps.
     */
    class ListenEvent implements Runnable
    {

        /**
         * newAllerts holds this poll's alerts, mAlerts the previous poll's alerts, and mAlertsDiff
         * is the scratch output that ArrayUtils.getDifferentElements fills.
         */
        private final List<SafetyAlertsManager.SafetyAlertAndDistance> newAllerts =
                new ArrayList<SafetyAlertsManager.SafetyAlertAndDistance>();

        private final List<SafetyAlertsManager.SafetyAlertAndDistance> mAlerts =
                new ArrayList<SafetyAlertsManager.SafetyAlertAndDistance>();
        private final List<SafetyAlertsManager.SafetyAlertAndDistance> mAlertsDiff =
                new ArrayList<SafetyAlertsManager.SafetyAlertAndDistance>();
        private final AlertComparator mComparator = new AlertComparator();


        @Override
        public void run()
        {
            // timeInStatus counts the milliseconds spent in the current raw status; bAlarmed
            // blocks repeated static or no-fix handling until the status changes.
            long lastTimeInStatus = 0;
            long timeInStatus = 0;
            boolean bAlarmed = false;

            do
            {
                newAllerts.clear();
                mAlertMgr.update(newAllerts);

                if (newAllerts.size() > 0)
                {
                    // Each element that getDifferentElements yields from the new list against the
                    // previous list is broadcast as ADDED.
                    ArrayUtils.getDifferentElements(
                            newAllerts, mAlerts,
                            mAlertsDiff, mComparator);

                    for (SafetyAlertsManager.SafetyAlertAndDistance lAlert : mAlertsDiff)
                    {
                        broadcastSmartAlarm(
                                lAlert.mSafetyAlert.mType,
                                AlarmsThread.ALARM_STATE_ADDED);
                    }
                    Thread.yield();
                    // Thread.interrupted() clears the flag. Breaking out here still runs the
                    // waypoint cleanup after the loop.
                    if (Thread.interrupted())
                    {
                        break;
                    }
                }


                // The reverse comparison yields the alerts that disappeared, which are broadcast
                // as REMOVED. mAlerts is cleared and then refilled, so on the next pass it holds
                // exactly this poll's alerts.
                if (mAlerts.size() > 0)
                {
                    ArrayUtils.getDifferentElements(
                            mAlerts, newAllerts,
                            mAlertsDiff, mComparator);
                    for (SafetyAlertsManager.SafetyAlertAndDistance lAlert : mAlertsDiff)
                    {
                        broadcastSmartAlarm(
                                lAlert.mSafetyAlert.mType,
                                AlarmsThread.ALARM_STATE_REMOVED);
                    }
                    Thread.yield();
                    if (Thread.interrupted())
                    {
                        break;
                    }
                    mAlerts.clear();
                }

                mAlerts.addAll(newAllerts);

                List<Integer> lWPids = new ArrayList<Integer>();

                // Stays 0 when no track-leaving alert is present; if there are several, the last
                // one wins.
                int trcID = 0;
                for (SafetyAlertsManager.SafetyAlertAndDistance lAlert : newAllerts)
                {
                    final SafetyAlert lAla = lAlert.mSafetyAlert;
                    switch (lAla.mType)
                    {
                        case TYPE_TRACK_LEAVING:
                            trcID = (int) lAla.mUdoID;
                            break;
                        // Broadcast on every poll in which the proximity alert is present, as long
                        // as the provider says the track is not yet entered or started.
                        case TYPE_TRACK_PROXIMITY:
                            // Ask user if he really want to enter this track
                            final boolean askToEnter;
                            if (OdUtils.isVNRoute())
                            {
                                askToEnter = !mLocProvider.getTrackRouteMode();
                            }
                            else
                            {
                                askToEnter = !mLocProvider.isTrackStartPassed();
                            }
                            if (askToEnter)
                            {
                                final Message lMessage = Message.obtain();
                                lMessage.what = UPDATE_TRCK_ENTER_ASK;
                                lMessage.arg1 = (int) lAla.mUdoID;
                                broadcast(lMessage);
                            }
                            break;
                        case TYPE_TRACK_WAYPOINT_PROXIMITY:
                            lWPids.add((int) lAla.mUdoID);
                            break;
                    }
                }

                // Fires on every change, including a change back to 0 when the leaving alert
                // disappears.
                if (mTrckid != trcID)
                {
                    final Message m = Message.obtain();
                    m.what  = UPDATE_TRCK_NOTIFY;
                    m.arg1 = trcID;
                    broadcast(m);
                }

                mTrckid = trcID;
                // List.equals depends on order, so a reordering alone enters this branch but
                // yields no additions or removals. For example, previous [4,7] and new [7,9]
                // broadcast UPDATE_WP for 9 and call skipWaypoint(4).
                if (!mWPids.equals(lWPids))
                {
                    List<Integer> lDoDetected = new ArrayList<Integer>(lWPids);
                    List<Integer> lUndoDetected = new ArrayList<Integer>(mWPids);
                    lDoDetected.removeAll(mWPids);
                    for (final Integer lId : lDoDetected)
                    {
                        final Message m = Message.obtain();
                        m.what = UPDATE_WP;
                        m.arg1 = lId;
                        AlarmsThread.this.broadcast(m);
                    }
                    lUndoDetected.removeAll(lWPids);
                    for (final Integer lId : lUndoDetected)
                    {
                        mAlertMgr.skipWaypoint(lId);
                    }
                    mWPids = lWPids;
                }

                // for GPS moving/static/lost
                mCurTime = System.currentTimeMillis();

                // fromInt maps any value out of range to NO_STATUS.
                MovingStatus lCurStatus = MovingStatus.fromInt(mLocProvider.GetState());

                // Seeds the timer on the first pass, so that pass adds zero elapsed time.
                if (lastTimeInStatus == 0)
                {
                    lastTimeInStatus = mCurTime;
                }

                // A raw status change restarts the timer and allows a new static or no-fix
                // broadcast.
                if (mMovingStatus != lCurStatus)
                {
                    mMovingStatus = lCurStatus;
                    timeInStatus = 0;
                    bAlarmed = false;
                }
                if (!bAlarmed)
                {
                    // Leaves bAlarmed unset so that STATIC can still fire later. For example,
                    // after no fix, 11 s of STATIC broadcasts MOVING, and once the time passes 120
                    // s it broadcasts STATIC and stops checking.
                    if ((mMovingStatus == MovingStatus.MOVING ||
                            mMovingStatus == MovingStatus.STATIC) &&
                            mInnerMovingStatus != MovingStatus.MOVING &&
                            timeInStatus > GPS_MOVING_TIME)
                    {
                        setInnerStatusAndBroadcast(MovingStatus.MOVING);
                    }
                    if (mMovingStatus == MovingStatus.STATIC &&
                            timeInStatus > GPS_STATIC_TIME)
                    {
                        setInnerStatusAndBroadcast(MovingStatus.STATIC);
                        bAlarmed = true;
                    }
                    // NO_FIX, UNDEF and NO_STATUS all count as lost fix once they have lasted more
                    // than 15 s.
                    if (isNoFixStatus(mMovingStatus) &&
                        timeInStatus > GPS_FIX_LOST_TIME)
                    {
                        setInnerStatusAndBroadcast(MovingStatus.NO_FIX);
                        bAlarmed = true;
                    }
                }
                // The time is added after the checks, so each threshold is tested against the time
                // accumulated before this poll. Because this is wall-clock time, changing the
                // system clock shifts it.
                timeInStatus += mCurTime - lastTimeInStatus;
                lastTimeInStatus = mCurTime;
                // Sleep for a second
                try
                {
                    // An interrupt that arrives outside the yield checks leaves the flag set, so
                    // wait() throws at once and the loop ends.
                    synchronized (mPauseObj)
                    {
                        mPauseObj.wait(1000);
                    }
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }while(true);

            // On exit, every waypoint still in proximity is skipped in the alerts manager.
            if (mWPids.size() != 0)
            {
                for (Integer i : mWPids)
                {
                    mAlertMgr.skipWaypoint(i);
                }
            }
        }

        /**
         * Broadcasts only when the reported status actually changes, so repeated calls with the
         * same status send nothing.
         */
        private void setInnerStatusAndBroadcast(final MovingStatus aMovingStatus)
        {
            if (mInnerMovingStatus != aMovingStatus)
            {
                mInnerMovingStatus = aMovingStatus;
                broadcastGPSState(aMovingStatus);
            }
        }

        private boolean isHaveFixStatus(final MovingStatus aMovingStatus)
        {
            return
                    aMovingStatus == MovingStatus.MOVING ||
                    aMovingStatus == MovingStatus.STATIC;
        }

        private boolean isNoFixStatus(final MovingStatus aMovingStatus)
        {
            return
                    aMovingStatus == MovingStatus.NO_FIX ||
                    aMovingStatus == MovingStatus.UNDEF ||
                    aMovingStatus == MovingStatus.NO_STATUS;
        }

        private void sendDelayedMessage(final Message aMessage,
                                        final long aNextMessageMillis)
        {
            mDelayedMessaged.add(new DelayedMessage(aNextMessageMillis, aMessage));
        }

        /**
         * Sends, in queue order, each message whose due time has passed, and stops at the first
         * one that is not yet due.
         */
        private void processDelayedMessage()
        {
            while(!mDelayedMessaged.isEmpty() &&
                    mDelayedMessaged.peek().mTime < SystemClock.uptimeMillis())
            {
                sendPopupMessage(mDelayedMessaged.remove().mMessage);
            }
        }

        /**
         * Sends the head message now and moves every remaining due time by the same amount. For
         * example, if the head is due in 3000 ms and the next in 5000 ms, the next becomes due in
         * 2000 ms. An overdue head makes shiftTime negative and pushes the others later.
         */
        private void showNextPopup()
        {
            if (!mDelayedMessaged.isEmpty())
            {
                long shiftTime =
                        mDelayedMessaged.peek().mTime - SystemClock.uptimeMillis();
                sendPopupMessage(mDelayedMessaged.remove().mMessage);

                for (final DelayedMessage lItem : mDelayedMessaged)
                {
                    lItem.mTime -= shiftTime;
                }
            }
        }

        private void sendMessageDelayCumulative (Message aMessage)
        {
            sendMessageDelayCumulative(aMessage, 0);
        }

        /**
         * Negative delays are clamped to 0. A queued message is scheduled after the last queued
         * one: with now=1000, mNext=4000 and aMillis=500, the delay becomes 3500 and the message
         * is due at 4500.
         */
        private void sendMessageDelayCumulative (
                Message aMessage,
                long aMillis)
        {
            if (aMillis < 0)
            {
                aMillis = 0;
            }
            long lUpTimeone = SystemClock.uptimeMillis();
            if (aMillis == 0 && !mPaused)
            {
                sendPopupMessage(aMessage);
            }
            else
            {
                if (mNextMessageProcessMillis > lUpTimeone)
                {
                    aMillis += mNextMessageProcessMillis - lUpTimeone;
                }
                mNextMessageProcessMillis = lUpTimeone + aMillis;
                sendDelayedMessage(aMessage, mNextMessageProcessMillis);
            }
        }

        /**
         * Acts only on UPDATE_WP. A non-zero arg1 marks that waypoint visited and sets
         * mIsFragmentShown; an arg1 of 0 clears the flag. Other codes are ignored.
         */
        private void sendPopupMessage(final Message aMessage)
        {
            if (aMessage.what == UPDATE_WP)
            {
                mIsFragmentShown = aMessage.arg1 != 0;
                if (mIsFragmentShown)
                {
                    WPTrailTripManager.makeWPVisited(aMessage.arg1);
                }
            }
        }
    }

    /**
     * Sends the type as its ordinal, which getAlarmType turns back into the enum.
     */
    private void broadcastSmartAlarm(
            final SafetyAlert.Type aType,
            final int aState)
    {
        final Intent lIntent =
                new Intent(INTENT_ACTION_SMART_ALARM);
        lIntent.putExtra(INTENT_KEY_ALARM_TYPE, aType.ordinal());
        lIntent.putExtra(INTENT_KEY_ALARM_STATE, aState);
        mBroadcastManager.sendBroadcast(lIntent);
    }
    /**
     * The Message is attached as a Parcelable extra under INTENT_KEY_MESSAGE.
     */
    private void broadcast(final Message aMessage)
    {
        final Intent lIntent = new Intent(INTENT_ACTION_ALARM);
        lIntent.putExtra(INTENT_KEY_MESSAGE, aMessage);
        mBroadcastManager.sendBroadcast(lIntent);
    }

    /**
     * arg1 holds the MovingStatus ordinal, so receivers decode it with the enum's ordering.
     */
    private void broadcastGPSState(final MovingStatus aStatus)
    {
        final Message lMessage = Message.obtain();
        lMessage.what = UPDATE_GPS_STATE;
        lMessage.arg1 = aStatus.ordinal();
        final Intent lIntent = new Intent(INTENT_ACTION_ALARM);
        lIntent.putExtra(INTENT_KEY_MESSAGE, lMessage);
        mBroadcastManager.sendBroadcast(lIntent);
    }

    private void broadcastStatus()
    {
        broadcastGPSState(mInnerMovingStatus);
    }

    /**
     * Returns true only for INTENT_ACTION_COMMAND_SEND_UPDATE, after rebroadcasting the last
     * reported GPS status; a null intent or any other action returns false.
     */
    public boolean handleIntent(final Intent aIntent)
    {
        boolean lRet = false;
        if (aIntent != null)
        {
            if (INTENT_ACTION_COMMAND_SEND_UPDATE.equals(
                    aIntent.getAction()))
            {
                broadcastStatus();
                lRet = true;
            }
        }
        return lRet;
    }

    public static final String INTENT_ACTION_SMART_ALARM =
            "AlarmsThread.INTENT_ACTION_SMART_ALARM";
    /**
     * Has the same string as INTENT_KEY_MESSAGE; the two keys are put on intents of different
     * actions.
     */
    public static final String INTENT_KEY_ALARM_TYPE = "AlarmsThread.INTENT_KEY_MESSAGE";
    public static final String INTENT_KEY_ALARM_STATE =
            "AlarmsThread.INTENT_KEY_ALARM_STATE";

    /**
     * Returns -1 when the intent is null or lacks the state extra.
     */
    public static int getAlarmState(final Intent aIntent)
    {
        int lRet = -1;
        if (aIntent != null)
        {
            lRet = aIntent.getIntExtra(INTENT_KEY_ALARM_STATE,-1);
        }
        return lRet;
    }

    /**
     * Returns null for a null intent, a missing extra or an ordinal outside the enum.
     */
    public static SafetyAlert.Type getAlarmType(final Intent aIntent)
    {
        SafetyAlert.Type lRet = null;
        if (aIntent != null)
        {
            final int type = aIntent.getIntExtra(INTENT_KEY_ALARM_TYPE,-1);
            if (type >= 0 && type < SafetyAlert.Type.values().length)
            {
                lRet = SafetyAlert.Type.values()[type];
            }
        }

        return lRet;
    }

    /**
     * Compares by mSafetyAlert.mID: 0 for equal ids or two nulls, 1 when the lhs id is larger, and
     * -1 otherwise.
     */
    private static class AlertComparator implements Comparator<SafetyAlertsManager.SafetyAlertAndDistance>
    {

        @Override
        public int compare(SafetyAlertsManager.SafetyAlertAndDistance lhs,
                           SafetyAlertsManager.SafetyAlertAndDistance rhs)
        {
            int lRet = -1;
            if (lhs == null && rhs == null)
            {
                lRet = 0;
            }
            else if (lhs != null && rhs != null)
            {
                if (lhs.mSafetyAlert.mID >= rhs.mSafetyAlert.mID)
                {
                    lRet = (lhs.mSafetyAlert.mID == rhs.mSafetyAlert.mID) ? 0 : 1;
                }
            }
            return lRet;
        }
    }

    /**
     * Ordinals are the wire format: fromInt maps the provider's ints by ordinal and
     * broadcastGPSState sends them, so reordering the constants changes what receivers see.
     */
    public enum MovingStatus
    {
        UNDEF,
        STATIC,
        MOVING,
        NO_FIX,
        NO_STATUS;

        /**
         * For example, fromInt(2) returns MOVING, while fromInt(-1) or fromInt(7) returns
         * NO_STATUS.
         */
        public static MovingStatus fromInt(int aStatus)
        {
            return (aStatus >= 0 && aStatus < values().length) ?
                    values()[aStatus]
                    :
                    NO_STATUS;
        }
    }

    public static boolean mForceMoving = false;
    public static void setFoceMovingMode()
    {
        mForceMoving = true;
    }
    /**
     * A pending message together with its due uptime in milliseconds.
     */
    public static class DelayedMessage implements Parcelable
    {
        private long mTime;
        private final Message mMessage;
        DelayedMessage(long aTime, final Message aMessage)
        {
            mTime = aTime;
            mMessage = aMessage;
        }

        /**
         * Reads the time and then the Message, in the same order that writeToParcel writes them.
         */
        private DelayedMessage(final Parcel aSrc)
        {
            mTime = aSrc.readLong();
            mMessage = Message.CREATOR.createFromParcel(aSrc);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeLong(mTime);
            mMessage.writeToParcel(dest, flags);
        }

        public static final Parcelable.Creator<DelayedMessage> CREATOR =
                new Parcelable.Creator<DelayedMessage>()
                {
                    @Override
                    public DelayedMessage createFromParcel(final Parcel aSrc)
                    {
                        return new DelayedMessage(aSrc);
                    }

                    @Override
                    public DelayedMessage[] newArray(int size)
                    {
                        return new DelayedMessage[size];
                    }
                };
    }

    /**
     * Must run before start(), because every broadcast goes through this manager.
     */
    public AlarmsThread(final Context aContext)
    {
        mBroadcastManager = LocalBroadcastManager.getInstance(aContext);
    }
}
