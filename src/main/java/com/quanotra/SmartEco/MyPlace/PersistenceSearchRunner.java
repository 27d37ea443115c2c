package com.quanotra.SmartEco.MyPlace;

import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the work on persisted items on one thread of its own, in the order it was queued, with
 * access to the cache of persisted items that thread owns.
 */
public class PersistenceSearchRunner {

	private static final String TAG = "PersistenceSearchRunner";

	/**
	 * Work that may change the persisted items and the cache.
	 */
	public interface ICacheModifier {
		void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor);
	}

	private final BlockingQueue<ICacheModifier> mQueue = new LinkedBlockingQueue<ICacheModifier>();
	private final PersistenceItemCache mCache = new PersistenceItemCache();
	private Thread mThread;

	public synchronized void startThread() {
		if (mThread != null) {
			throw new IllegalStateException("already started");
		}
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				PersistenceItemCache.CacheAccessor accessor = mCache.new CacheAccessor();
				try {
					while (true) {
						ICacheModifier modifier = mQueue.take();
						try {
							modifier.updateCache(accessor);
						} catch (RuntimeException e) {
							Logger.e(TAG, "Cache modifier failed", e);
						}
					}
				} catch (InterruptedException e) {
					// stopThread
				} finally {
					mCache.clear();
				}
			}
		}, TAG);
		mThread.start();
	}

	/**
	 * Stops the thread once the modifier it runs is done; modifiers still queued are dropped.
	 */
	public void stopThread() throws InterruptedException {
		Thread thread;
		synchronized (this) {
			thread = mThread;
			mThread = null;
		}
		if (thread != null) {
			thread.interrupt();
			thread.join();
		}
		mQueue.clear();
	}

	public void enqueueCacheModifier(ICacheModifier modifier) {
		mQueue.add(modifier);
	}
}
