package com.melvera.ORV.Searching.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;

import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.ICacheDownloadListener;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.lang.ref.WeakReference;

/**
 * Maintains the downloading functionality across configuration changes (i.e. an Activity change for example).
 */
public class MapDownloadHeadlessFragment extends Fragment {

	/**
	 * Returned state by the {@link MapDownloadHeadlessFragment}.
	 */
	public enum DownloadState {
		eSuccess,
		eFailed,
		eCancelled,
		eInProgress,
		/**
		 * Initial state, before any download has been started.
		 */
		eNone
	}

	// The TAG used for finding or creating a fragment
	private static final String TAG_MAP_DOWNLOADER_FRAGMENT = "MapDownloadHeadlessFragment.MAP_DOWNLOADER_FRAGMENT_TAG";

	// The Map Downloaded instance
	private MapCacheDownload mMapDownloader;

	// Track the current state
	private DownloadState mState = DownloadState.eNone;

	// Reference to the listener
	private WeakReference<MapDownloadFragmentListener> mListener = new WeakReference<MapDownloadFragmentListener>(null);

	// Reference to the handler
	private Handler mHandler = null;

	/**
	 *  Track whether the activity is in normal state i.e. started
	 */
	private boolean mbNormalState = false;

	/**
	 * Constructs a {@link MapDownloadHeadlessFragment}.
	 */
	public MapDownloadHeadlessFragment() {
		// Retained so the downloader and its state survive activity recreation. onAttach then runs
		// again for the new activity without onDestroy in between.
		setRetainInstance(true);
	}

	/**
	 * Listener interface for a {@link MapDownloadHeadlessFragment}.
	 */
	public interface MapDownloadFragmentListener {
		/**
		 * Notifies the listener that the map download fragment has been attached.
		 * i.e. the client has an instance of the fragment.
		 *
		 * @param fragment the fragment instance being used
		 * @param state    the Download State of the fragment
		 */
		void onMapDownloadFragmentAttached(MapDownloadHeadlessFragment fragment, DownloadState state);

		/**
		 * Signals the download progress. May be zero.
		 *
		 * @param total the total download size (bytes)
		 * @param loaded the size of the downloaded data so far (bytes)
		 */
		void onMapDownloadFragmentProgress(long total, long loaded);

		/**
		 * Called when the downloading has finished (either successfully or not).
		 *
		 * @param state the resulting (i.e. Success or Failed) state of the download
		 */
		void onMapDownloadFragmentReady(DownloadState state);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MapDownloadFragmentListener) {
			// Held weakly so the retained fragment does not keep a replaced activity alive.
			mListener = new WeakReference<MapDownloadFragmentListener>((MapDownloadFragmentListener) activity);
		}
		// A new Handler is made per attach on the thread running onAttach; all listener
		// notifications are posted through it.
		mHandler = new Handler();

		// There are three cases. If nothing has started, create the downloader. If a download is
		// running, only report. Otherwise report attach and then ready, so a new activity gets a
		// result that finished while none was attached. A downloader that exists but was never
		// started also reaches the last case and reports eNone.
		if (mState == DownloadState.eNone && mMapDownloader == null) {
			// Not started yet, get ready
			createMapCacheDownloader();
			notifyAttached();
		}
		else if (mState == DownloadState.eInProgress && mMapDownloader != null) {
			// Running, notify that we've attached
			notifyAttached();
		}
		else if (mMapDownloader != null) {
			// Completed, handle the state quickly
			notifyAttached();
			notifyReady();
			if (mState != DownloadState.eNone) {
				removeSelf();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Set true here and false in onSaveInstanceState. Removal commits only while this is true,
		// since committing a transaction after state is saved throws IllegalStateException.
		mbNormalState = true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (mHandler != null) {
			// Dropping queued posts and the handler also stops RemoveSelfRunnable retries until
			// the next attach.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		// Clear the weak reference to the listener
		mListener.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMapDownloader != null) {
			// Reached only when the fragment is really destroyed, not on recreation, since the
			// instance is retained.
			mMapDownloader.destroy();
			mMapDownloader = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mbNormalState = false;
	}

	/**
	 * Attempts to start the download.
	 *
	 * @param rect the geographical rectangle, specifying the area to be downloaded
	 * @return true, if the download was started;
	 *         false, otherwise
	 */
	public boolean tryRunDownload(GeographicRect rect) {
		boolean started = false;
		// Returns false when there is no downloader, a download is already running, rect is null,
		// or the engine chain throws NullPointerException.
		if (mMapDownloader != null && mState != DownloadState.eInProgress && rect != null) {
			try {
				EngineManager.getEngineManager().getEngine().getCacheLoggingManager().Download(rect, mMapDownloader);
				// The state changes only after Download returns without throwing.
				mState = DownloadState.eInProgress;
				started = true;
			}
			catch (NullPointerException e) {
				// ignore
			}
		}
		return started;
	}

	/**
	 * Cancels the map download.
	 */
	public void cancel() {
		if (mState == DownloadState.eInProgress && mMapDownloader != null) {
			// The state is set before notifyReady captures it, so listeners receive eCancelled.
			mState = DownloadState.eCancelled;
			EngineManager.getEngineManager().getEngine().getCacheLoggingManager().cancelDownload();
			// Detaching the downloader's listener keeps a later onCompleted from the engine from
			// overwriting eCancelled or notifying a second time.
			mMapDownloader.resetListener();
			notifyReady();
			removeSelf();
		}
	}

	/**
	 * (Re)Creates the {@link #mMapDownloader} instance.
	 */
	private void createMapCacheDownloader() {
		// Never replaces a running or existing downloader.
		if (mState != DownloadState.eInProgress && mMapDownloader == null) {
			mMapDownloader = new MapCacheDownload(mMapDownloadListener);
		}
	}

	/**
	 * Notify that the fragment has been attached.
	 */
	private void notifyAttached() {
		if (mHandler != null) {
			// Listener and state are captured at call time, so the post delivers those values even
			// if the fields change before it runs.
			final MapDownloadFragmentListener listener = mListener.get();
			final DownloadState state = mState;
			mHandler.post(new Runnable() {
				/*
				 * (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					if (listener != null) {
						listener.onMapDownloadFragmentAttached(MapDownloadHeadlessFragment.this, state);
					}
				}
			});
		}
	}

	/**
	 * Notify of download progress.
	 */
	private void notifyProgress(long total, long loaded) {
		if (mHandler != null) {
			final MapDownloadFragmentListener listener = mListener.get();
			mHandler.post(new Runnable() {
				/*
				 * (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					if (listener != null) {
						listener.onMapDownloadFragmentProgress(total, loaded);
					}
				}
			});
		}
	}

	/**
	 * Notify that the fragment is ready.
	 */
	private void notifyReady() {
		if (mHandler != null) {
			final MapDownloadFragmentListener listener = mListener.get();
			final DownloadState state = mState;
			mHandler.post(new Runnable() {
				/*
				 * (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					if (listener != null) {
						listener.onMapDownloadFragmentReady(state);
					}
				}
			});
		}
	}

	/**
	 * Removes this fragment when the client has had a chance to resume
	 *
	 */
	private class RemoveSelfRunnable implements Runnable {
		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Retry every 1000 ms until the fragment is started again; retries stop once onDetach
			// clears the handler.
			if (mbNormalState) {
				final FragmentManager manager = getActivity().getFragmentManager();
				manager.beginTransaction().remove(MapDownloadHeadlessFragment.this).commit();
			} else if (mHandler != null) {
				mHandler.postDelayed(this, 1000);
			}
		}

	}

	/**
	 * Removes itself as Fragment
	 */
	private void removeSelf() {
		if (mHandler != null) {
			mHandler.post(new RemoveSelfRunnable());
		}
	}

	// Listen to the Map downloader
	private final MapCacheDownload.Listener mMapDownloadListener = new MapCacheDownload.Listener() {
		@Override
		public void onUpdated(long total, long loaded) {
			notifyProgress(total, loaded);
		}

		@Override
		public void onCompleted(boolean bSuccess) {
			// Ready is posted before removal on the same handler, so the listener sees the final
			// state first.
			mState = bSuccess ? DownloadState.eSuccess : DownloadState.eFailed;
			notifyReady();
			removeSelf();
		}
	};

	/**
	 * Convenience method to attach the fragment to the Activity
	 *
	 * @param activity the the Activity
	 * @return the existing or new MapDownloadHeadlessFragment, attached to the activity.
	 */
	public static MapDownloadHeadlessFragment attach(Activity activity) {
		final FragmentManager manager = activity.getFragmentManager();
		MapDownloadHeadlessFragment frag = null;
		try {
			// A fragment under this tag that has another type is ignored, and a new one is added.
			frag = (MapDownloadHeadlessFragment) manager.findFragmentByTag(TAG_MAP_DOWNLOADER_FRAGMENT);
		}
		catch (ClassCastException e) {
			// ignore
		}
		if (frag == null) {
			frag = new MapDownloadHeadlessFragment();
			// commit() is asynchronous, so the returned fragment may not be attached yet; its
			// onAttach reports the state to the listener.
			manager.beginTransaction().add(frag, TAG_MAP_DOWNLOADER_FRAGMENT).commit();
		}
		return frag;
	}

	/**
	 * Intermediate class bridging between the Native cache download code and listener and the android UI listener.
	 *
	 */
	private static class MapCacheDownload implements ICacheDownloadListener {
		/**
		 * Simplified callback for notifying listeners about the Download's progress and completion.
		 */
		public interface Listener {
			/**
			 * @param bSuccess the download completion state.
			 */
			void onCompleted(boolean bSuccess);

			/**
			 * Reports the progress of the download.
			 * @param total the total download size.
			 * @param loaded the size loaded so far.
			 */
			void onUpdated(long total, long loaded);
		}

		/**
		 * The class is static and the listener is weak, so this bridge keeps no hold on the
		 * fragment. The fragment's final mMapDownloadListener field is what keeps the listener
		 * reachable.
		 */
		private final WeakReference<Listener> mListener;
		private ICacheDownloadListener.NativeAdapter mNativeAdapter;
		private boolean mIsRunning = false;

		/**
		 * Constructs an {@link MapCacheDownload}.
		 *
		 * @param listener the listener; may not be null
		 */
		public MapCacheDownload(Listener listener) {
			mListener = new WeakReference<Listener>(listener);
			mNativeAdapter = new ICacheDownloadListener.NativeAdapter(this);
		}


		/*
		 * (non-Javadoc)
		 * @see com.quanotra.EML.ICacheDownloadListener#onUpdated(long, long)
		 */
		@Override
		public void onUpdated(long total, long loaded) {
			mIsRunning = true;
			Listener listener = mListener.get();
			if (listener != null) {
				listener.onUpdated(total, loaded);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.quanotra.EML.ICacheDownloadListener#onCompleted(boolean)
		 */
		@Override
		public void onCompleted(boolean bSuccess) {
			mIsRunning = false;
			Listener listener = mListener.get();
			if (listener != null) {
				listener.onCompleted(bSuccess);
			}
			// The native adapter is freed after the final callback. From then on, getNativeAdapter
			// returns null and destroy() leaves the adapter alone.
			mNativeAdapter.destroy();
			mNativeAdapter = null;
		}

		/**
		 * Gets the native adapter required by Map Download API.
		 */
		@Override
		public NativeAdapter getNativeAdapter() {
			return mNativeAdapter;
		}

		/**
		 * Ensures the C++ resource is cleaned up.
		 */
		public void destroy() {
			mIsRunning = false;
			mListener.clear();
			if (mNativeAdapter != null) {
				mNativeAdapter.destroy();
				mNativeAdapter = null;
			}
		}

		/**
		 * Unsets the {@link #mListener} reference i.e. clears the weak-reference.
		 */
		public void resetListener() {
			mListener.clear();
		}

		/**
		 * @return true the Map Download is still running; false, otherwise.
		 */
		public boolean isRunning() {
			return mIsRunning;
		}

	}

}
