/*
 * Drives QuareRexSyncManager.maybeSyncMapsafe with a counting synchroniser and a counting wrapper.
 * No sync runs until a network usage mode is set. A normal mode runs one sync through the wrapper
 * and returns the next due time, and an offline mode runs none. The returned time is compared with
 * a System.nanoTime taken before the calls, so a failed sync must schedule at least
 * RETRY_INTERVAL_NS ahead and a successful one at least SYNC_INTERVAL_NS ahead.
 */
package com.quanotra.SmartEco.QuareRexSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanotra.EML.NetworkUsageMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Mapsafe is synchronised through the wrapper only while the network may be used normally and a
 * sync is due; a failed sync is tried again sooner than a successful one is repeated.
 */
@RunWith(RobolectricTestRunner.class)
public class QuareRexSyncManagerTest {

	/**
	 * Counts syncMapsafe calls over the whole test, across every manager given mSynchroniser, so
	 * the expected counts accumulate from 0 to 1 to 2.
	 */
	private int mSyncs;
	private boolean mFail;

	private final IQuareRexSynchroniser mSynchroniser = new IQuareRexSynchroniser() {
		@Override
		public void syncMapsafe() throws Exception {
			++mSyncs;
			if (mFail) {
				throw new Exception("no server");
			}
		}

		@Override
		public void destroy() {
		}
	};

	/**
	 * Counts runs through the wrapper; a call that finds no sync due must not enter it, so this
	 * stays 1 after the second call on the first manager.
	 */
	private int mWrapped;
	private final QuareRexSyncManager.SyncWrapper mWrapper = new QuareRexSyncManager.SyncWrapper() {
		@Override
		public void run(Callable<Void> callable) throws Exception {
			++mWrapped;
			callable.call();
		}
	};

	@Test
	public void syncsWhenAllowedAndDueOnly() throws Exception {
		QuareRexSyncManager manager = new QuareRexSyncManager(null, null, true, true);
		manager.getAndSetSynchroniser(mSynchroniser);

		// no network mode set yet: no sync
		long start = System.nanoTime();
		manager.maybeSyncMapsafe(mWrapper);
		assertEquals(0, mSyncs);

		manager.setNetworkConnectionType(NetworkUsageMode.NETWORK_USAGE_MODE_NORMAL);
		mFail = true;
		long retry = manager.maybeSyncMapsafe(mWrapper);
		assertEquals(1, mSyncs);
		assertTrue(retry - start >= QuareRexSyncManager.RETRY_INTERVAL_NS);
		// not due again yet
		assertEquals(retry, manager.maybeSyncMapsafe(mWrapper));
		assertEquals(1, mSyncs);
		assertEquals(1, mWrapped);

		// A new manager is used so the retry time left by the failed sync on the first one does
		// not hold back this successful sync.
		QuareRexSyncManager fresh = new QuareRexSyncManager(null, null, true, true);
		fresh.getAndSetSynchroniser(mSynchroniser);
		fresh.setNetworkConnectionType(NetworkUsageMode.NETWORK_USAGE_MODE_NORMAL);
		mFail = false;
		long next = fresh.maybeSyncMapsafe(mWrapper);
		assertEquals(2, mSyncs);
		assertTrue(next - start >= QuareRexSyncManager.SYNC_INTERVAL_NS);

		QuareRexSyncManager offline = new QuareRexSyncManager(null, null, true, true);
		offline.getAndSetSynchroniser(mSynchroniser);
		offline.setNetworkConnectionType(NetworkUsageMode.NETWORK_USAGE_MODE_OFFLINE);
		offline.maybeSyncMapsafe(mWrapper);
		assertEquals(2, mSyncs);
	}
}
