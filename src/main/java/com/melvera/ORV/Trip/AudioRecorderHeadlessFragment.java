/*
 * Keeps one RecordAudio recorder in a retained fragment with no UI, so the recorder outlives
 * activity recreation. attach() returns the fragment found under a fixed tag, or adds a new one.
 * The recorder reports progress to a Handler, which reposts each update as a message and forwards
 * it to the host activity if that activity implements RecordStatusUpdater. When the fragment is
 * destroyed, an active recording is paused and a recorded file is finalized.
 */
package com.melvera.ORV.Trip;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melvera.ORV.Util.RecordAudio;

public class AudioRecorderHeadlessFragment extends Fragment
{
    private static final String DEFAULT_TAG =
            "com.melvera.ORV.Trip.AudioRecorderHeadlessFragment";

    /**
     * Created with the fragment, this Handler uses the constructing thread's Looper, so
     * updateSeconds() calls from any thread reach the activity on that thread.
     */
    private static class RecordStatucUpdateHandler extends Handler implements RecordAudio.RecordStatusUpdater
    {
        private static int THE_ONLY_MESSAGE = 47;
        public RecordAudio.RecordStatusUpdater uiThreadRecordStatusUpdater = null;

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == THE_ONLY_MESSAGE && uiThreadRecordStatusUpdater != null)
            {
                uiThreadRecordStatusUpdater.updateSeconds();
            }
            else
            {
                super.handleMessage(msg);
            }
        }

        @Override
        public void updateSeconds()
        {
            this.sendEmptyMessage(THE_ONLY_MESSAGE);
        }

        /**
         * Drops the activity reference and any pending messages, so no callback reaches a detached
         * activity.
         */
        public void clearAll()
        {
            uiThreadRecordStatusUpdater = null;
            removeCallbacksAndMessages(null);
        }
    }

    private RecordAudio mRecorder = null;
    private final RecordStatucUpdateHandler mHandler = new RecordStatucUpdateHandler();

    /**
     * Retaining the instance keeps mRecorder across configuration changes.
     */
    public AudioRecorderHeadlessFragment()
    {
        setRetainInstance(true);
    }

    /**
     * A fragment of another type under the tag counts as absent, and a new one is added under the
     * same tag.
     */
    static public AudioRecorderHeadlessFragment attach(final Activity aActivity)
    {
        if (aActivity == null)
        {
            throw new IllegalArgumentException("Activity should not be null");
        }
        AudioRecorderHeadlessFragment lFragment = null;
        try
        {
            lFragment = (AudioRecorderHeadlessFragment) aActivity.getFragmentManager().
                    findFragmentByTag(DEFAULT_TAG);
        }
        catch(ClassCastException e)
        {
            lFragment = null;
        }
        if (lFragment == null)
        {
            lFragment = new AudioRecorderHeadlessFragment();

            aActivity.getFragmentManager().beginTransaction().
                    add(lFragment, DEFAULT_TAG).
                    commit();
        }
        return lFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * If the activity does not implement the interface, the updater keeps its previous value,
     * which is null after onDetach.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mHandler.uiThreadRecordStatusUpdater =
                    (RecordAudio.RecordStatusUpdater)activity;
        }
        catch (ClassCastException ex)
        {
            // Activity did not implement it
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mHandler.clearAll();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mRecorder != null)
        {
            if (mRecorder.isRecording())
            {
                mRecorder.pause();
            }
            if (mRecorder.isRecordedFile())
            {
                mRecorder.finalizeRecord();
            }
        }
    }

    /**
     * Creates the recorder lazily and wires in the handler, then returns the same instance on
     * later calls.
     */
    public RecordAudio getRecorder()
    {
        if (mRecorder == null)
        {
            mRecorder = new RecordAudio();
            mRecorder.setRecordStatusUpdater(mHandler);
        }
        return mRecorder;
    }
}
