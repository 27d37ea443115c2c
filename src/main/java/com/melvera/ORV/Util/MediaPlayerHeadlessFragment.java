/*
 * Wraps one MediaPlayer in a view-less fragment that is added under a fixed tag, so attach()
 * reuses any instance the activity already holds. open() resets the player, sets the data source
 * and starts asynchronous preparation. onPrepared then marks the player ready, hides the progress
 * view, notifies the listener and may start playback. play() and pause() act only while that ready
 * flag is set, and onError clears it. The URL and the playing state are saved with the instance
 * state and reopened in onCreate, while video output follows a SurfaceView holder through the
 * SurfaceHolder callbacks.
 */
package com.melvera.ORV.Util;

import android.app.Activity;
import android.app.Fragment;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class MediaPlayerHeadlessFragment extends Fragment
			implements MediaPlayer.OnBufferingUpdateListener,
						MediaPlayer.OnVideoSizeChangedListener,
						MediaPlayer.OnPreparedListener,
						MediaPlayer.OnErrorListener,
						SurfaceHolder.Callback {

	public interface PlayerStatusListener {
		void onInitialization();
		void onReady();
		void onError();
	}

	private final static String BUNDLE_KEY_URL = "com.example.hlsplay.MediaPlayerHeadlessFragment.mUrl";
	private final static String BUNDLE_KEY_START_PLAYING
			= "com.example.hlsplay.MediaPlayerHeadlessFragment.mStartPlayingAfterRestart";
	private static final String DEFAULT_MEDIA_FRAGMENT_TAG = "com.example.hlsplay.MediaPlayerHeadlessFragment";
	protected static final int NO_SURFACE_VIEW_ID = 0;
	/**
	 * Asks the next onPrepared to start playback once; onPrepared clears it after acting on it.
	 */
	private boolean mStartPlayingAfterRestart = false;
	private final int mSurfaceViewId;
	private final boolean mAutoStartPlaying;
	private final MediaPlayer mPlayer;
	private View mViewWait = null;
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * True from onPrepared until the next openInner reset or error; it guards play, pause, stop
	 * and the isPlaying checks.
	 */
	private boolean mbReadyToPlay = false;
	/**
	 * Assigned after the try block, so it holds the last path given to open even when setting the
	 * data source failed.
	 */
	private String mUrl = "";
	private PlayerStatusListener mListener = null;

	private AsyncTask<Void, Void, Boolean> mMediaPrepareTask = new AsyncTask<Void, Void, Boolean>() {
		@Override
		protected void onPreExecute() {
			showWaitView(true);
			if (mListener != null)
				mListener.onInitialization();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = false;
			try {
				mPlayer.prepare();
				res = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showWaitView(false);
		}

		@Override
		protected void onCancelled(Boolean result) {
			showWaitView(false);
		}

	};

	public void setPlayerStatusListener(PlayerStatusListener listener) {
		mListener = listener;
	}

	public static MediaPlayerHeadlessFragment attach(
			final Activity activity) {
		return attach(activity, NO_SURFACE_VIEW_ID, true);
	}

	/**
	 * When a fragment already has the tag, it is returned and the arguments are ignored. Otherwise
	 * a new one is added through commit(), which the fragment manager applies later, so get() may
	 * not find it right away.
	 */
	public static MediaPlayerHeadlessFragment attach(
			final Activity activity, final int surfaceViewId, final boolean autoStartPlaying) {
		MediaPlayerHeadlessFragment frag = get(activity);
		if (frag == null) {
			frag = new MediaPlayerHeadlessFragment(surfaceViewId, autoStartPlaying);
			activity.getFragmentManager()
					.beginTransaction()
					.add(frag, DEFAULT_MEDIA_FRAGMENT_TAG)
					.commit();
		}
		return frag;
	}

	/**
	 * Returns null both when no fragment has the tag and when the tagged fragment is another type,
	 * since the failed cast is swallowed.
	 */
	public static MediaPlayerHeadlessFragment get(final Activity activity) {
		MediaPlayerHeadlessFragment frag = null;
		try {
			frag = (MediaPlayerHeadlessFragment) activity
					.getFragmentManager()
					.findFragmentByTag(DEFAULT_MEDIA_FRAGMENT_TAG);
		} catch (final ClassCastException e) {}
		return frag;
	}

	public MediaPlayerHeadlessFragment() {
		this(NO_SURFACE_VIEW_ID, false);
	}

	public MediaPlayerHeadlessFragment(final boolean autoStartPlaying) {
		this(NO_SURFACE_VIEW_ID, autoStartPlaying);
	}

	public MediaPlayerHeadlessFragment(
			final int surfaceViewId, final boolean autoStartPlaying) {
		mSurfaceViewId = surfaceViewId;
		mAutoStartPlaying = autoStartPlaying;
		mPlayer = new MediaPlayer();
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setLooping(true);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Zero means no surface view; an id that is missing or not a SurfaceView is ignored.
		if (mSurfaceViewId != NO_SURFACE_VIEW_ID) {
			try {
				final SurfaceView view = (SurfaceView)
						getActivity().findViewById(mSurfaceViewId);
				if (view != null)
					setVideoContainer(view);
			} catch (ClassCastException | NullPointerException e) {}
		}
		// Null when the activity has no android.R.id.progress view, which makes showWaitView do
		// nothing.
		mViewWait = getActivity().findViewById(android.R.id.progress);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop() is called only after preparation; release() always runs, so the player cannot be
		// used after this.
		if (mbReadyToPlay)
			mPlayer.stop();
		mPlayer.release();
		resetLocalSurfaceHolder();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation, reopens the saved URL; the restored flag makes onPrepared resume playback
		// if it was playing when saved.
		if (savedInstanceState != null) {
			final String url = savedInstanceState.getString(BUNDLE_KEY_URL);
			mStartPlayingAfterRestart =
					savedInstanceState.getBoolean(BUNDLE_KEY_START_PLAYING, false);
			if (url != null && !url.isEmpty())
				open(url);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_KEY_URL, mUrl);
		// isPlaying() is queried only when ready, because the && short-circuits for an unprepared
		// player.
		outState.putBoolean(BUNDLE_KEY_START_PLAYING, mbReadyToPlay && mPlayer.isPlaying());
	}

	private void preparePlayerAsync() {
		if (mbReadyToPlay && mPlayer.isPlaying())
			mStartPlayingAfterRestart = true;
		// Returns at once; completion arrives in onPrepared and failure in onError.
		mPlayer.prepareAsync();
	}

	public void open(String path) {
		openInner(path);
	}

	/**
	 * reset() returns the player to the idle state that setDataSource needs. Failures are only
	 * logged, leaving the player unprepared with mUrl still set to path.
	 */
	private void openInner(String path) {
		throwIllegalArgumentExceptionIfNull(path, "Path should not be null");
		mPlayer.reset();
		mUrl = "";
		mbReadyToPlay = false;
		try {
			mPlayer.setDataSource(path);
			preparePlayerAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mUrl = path;
	}

	/**
	 * Unregisters any previous holder before registering this one. The display is attached now
	 * only if its surface already exists; otherwise surfaceCreated attaches it.
	 */
	public void setVideoContainer(final SurfaceView view) {
		throwIllegalArgumentExceptionIfNull(view, "Surface view should not be null");

		resetLocalSurfaceHolder();
		mSurfaceHolder = view.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(this);

		if (mSurfaceHolder.getSurface().isValid()) {
			mPlayer.setDisplay(mSurfaceHolder);
		}
	}

	private void resetLocalSurfaceHolder() {
		if (mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(this);
			mSurfaceHolder = null;
		}
	}

	public void play() {
		// Calling play before preparation does nothing and is not queued for later.
		if (mbReadyToPlay && !mPlayer.isPlaying())
			mPlayer.start();
	}

	public void pause() {
		if (mbReadyToPlay && mPlayer.isPlaying())
			mPlayer.pause();
	}

	private void showWaitView(boolean bShow) {
		if (mViewWait != null)
			mViewWait.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void throwIllegalArgumentExceptionIfNull(Object obj, String msg) {
		if (obj == null)
			throw new IllegalArgumentException(msg);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(MediaPlayerHeadlessFragment.class.getName(),
				"Error in media player with id: " + Integer.valueOf(what));
		// Makes play and pause do nothing until a later open is prepared; returning false reports
		// the error as unhandled.
		mbReadyToPlay = false;
		if (mListener != null)
			mListener.onError();
		return false;
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		mbReadyToPlay = true;
		showWaitView(false);
		if (mListener != null)
			mListener.onReady();
		// For example, with auto-start off but a restored playing state, playback starts once and
		// the flag is cleared, so later preparations stay paused.
		if (mAutoStartPlaying || mStartPlayingAfterRestart) {
			mStartPlayingAfterRestart = false;
			play();
		}
	}

	@Override
	public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("DATAG", "surfaceDestroyed(holder"
				+ (holder == null ? "invalid" : "valid")
				+ ")");
		// Pauses and detaches the display before the surface goes away. The holder stays tracked, so
		// surfaceCreated() attaches its next surface. Does nothing if the holder is no longer tracked.
		if (mSurfaceHolder != null) {
			pause();
			mPlayer.setDisplay(null);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("DATAG", "surfaceCreated(holder"
				+ (holder == null ? "invalid" : "valid")
				+ ")");
		// Uses the tracked holder, not the argument. With auto-start on, playback also resumes
		// each time the surface is recreated after surfaceDestroyed paused it.
		mPlayer.setDisplay(mSurfaceHolder);
		if (mAutoStartPlaying)
			play();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("DATAG", "surfaceChanged(holder"
				+ (holder == null ? "invalid" : "valid")
				+ ")");
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The percentage is only logged.
		Log.d("DATAG", "onBufferingUpdate(percent " + Integer.toString(percent)
				+ ")");
	}

}
