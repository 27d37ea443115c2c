package com.quanotra.SmartEco.QuareRexSync;

import android.content.Context;

import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Decides when the QuareRex data is synchronised and runs the synchroniser: while Mapsafe sync is
 * on and the network may be used normally, once every SYNC_INTERVAL after the last success, and
 * again after RETRY_INTERVAL after a failure.
 */
public class QuareRexSyncManager {

	private static final String TAG = "QuareRexSyncManager";

	static final long SYNC_INTERVAL_NS = TimeUnit.MINUTES.toNanos(15);
	static final long RETRY_INTERVAL_NS = TimeUnit.MINUTES.toNanos(1);

	/**
	 * Runs the synchronisation (to hold locks around it, for example).
	 */
	public interface SyncWrapper {
		void run(Callable<Void> callable) throws Exception;
	}

	private IQuareRexSynchroniser mSynchroniser;
	private final boolean mMapsafeSyncEnabled;
	private NetworkUsageMode mNetworkUsageMode;
	private long mNextSyncNanos;

	/**
	 * @param context with quareRexResources, sets up the default synchroniser (none when either is
	 *        null)
	 * @param mapsafeSyncEnabled whether Mapsafe is synchronised at all
	 * @param syncAtStart whether the first check synchronises at once rather than after an
	 *        interval
	 */
	public QuareRexSyncManager(Context context, QuareRexResources quareRexResources, boolean mapsafeSyncEnabled,
			boolean syncAtStart) {
		if (context != null && quareRexResources != null) {
			mSynchroniser = new QuareRexSynchroniser(context, quareRexResources);
		}
		mMapsafeSyncEnabled = mapsafeSyncEnabled;
		mNextSyncNanos = syncAtStart ? System.nanoTime() : System.nanoTime() + SYNC_INTERVAL_NS;
	}

	/**
	 * @return the synchroniser used until now (null when there was none)
	 */
	public synchronized IQuareRexSynchroniser getAndSetSynchroniser(IQuareRexSynchroniser synchroniser) {
		IQuareRexSynchroniser old = mSynchroniser;
		mSynchroniser = synchroniser;
		return old;
	}

	public synchronized void setNetworkConnectionType(NetworkUsageMode networkUsageMode) {
		mNetworkUsageMode = networkUsageMode;
	}

	/**
	 * Synchronises Mapsafe through the wrapper when a sync is due and allowed.
	 * 
	 * @return when the next check is due, as a System.nanoTime() value
	 */
	public long maybeSyncMapsafe(SyncWrapper wrapper) throws Exception {
		final IQuareRexSynchroniser synchroniser;
		synchronized (this) {
			long now = System.nanoTime();
			if (!mMapsafeSyncEnabled || mSynchroniser == null
					|| mNetworkUsageMode != NetworkUsageMode.NETWORK_USAGE_MODE_NORMAL) {
				return now + RETRY_INTERVAL_NS;
			}
			if (now - mNextSyncNanos < 0) {
				return mNextSyncNanos;
			}
			synchroniser = mSynchroniser;
		}
		boolean synced = false;
		try {
			wrapper.run(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					synchroniser.syncMapsafe();
					return null;
				}
			});
			synced = true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw e;
		} catch (Exception e) {
			Logger.w(TAG, "Mapsafe sync failed", e);
		}
		synchronized (this) {
			mNextSyncNanos = System.nanoTime() + (synced ? SYNC_INTERVAL_NS : RETRY_INTERVAL_NS);
			return mNextSyncNanos;
		}
	}
}
