package com.quanotra.SmartEco.Persistence;

/**
 * A thread-safe reference count that starts at one (the creator's reference).
 */
public final class ReferenceCount {

	private int mCount = 1;

	public synchronized void retain() {
		if (mCount <= 0) {
			throw new IllegalStateException("retain() after the last release()");
		}
		++mCount;
	}

	/**
	 * @return false when this released the last reference
	 */
	public synchronized boolean release() {
		if (mCount <= 0) {
			throw new IllegalStateException("release() without a reference");
		}
		return --mCount > 0;
	}

	public synchronized int getCount() {
		return mCount;
	}
}
