package com.quanotra.Common;

import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An implementation of the ReferenceCountable interface. This is a partial implementation that does not actually perform
 * the garbage collection. The fullyReleased() method will be called when the reference count reaches zero.
 * All sub-classes should implement fullyReleased() to perform any tidy-up.
 */
public abstract class ReferenceCounted implements ReferenceCountable {

	/*
	 * Debugging flag for leak diagnostics; not used by this implementation.
	 */
	private static final boolean DUMP_STACK_ON_LEAK = false;
	private static final String LOG_TAG = "ReferenceCounted";

	/**
	 * The count starts at 1, so the creator holds the first reference and must release it.
	 */
	public ReferenceCounted() {
		// The creation stack trace is never captured
		mCreationStackTrace = null;
		// ReferenceCounted objects are constructed with a reference count of 1.
		mRetainCount = new AtomicInteger(1);
	}

	/**
	 * Increases the reference count by 1. You should not access a ReferenceCounted object after it has been fully released.
	 */
	public void retain() {
		// Retaining an object whose count has reached zero throws instead of reviving it.
		checkRetained();
		mRetainCount.incrementAndGet();
	}

	/**
	 * Decreases the reference count by 1. If the reference count reaches zero, fullyReleased() is called. You should not access a
	 * ReferenceCounted object after it has been fully released.
	 */
	public void release() {
		checkRetained();
		// decrementAndGet is atomic, so only the single caller that reaches exactly zero runs
		// fullyReleased().
		if (mRetainCount.decrementAndGet() == 0)
			fullyReleased();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// A positive count at collection time is only logged; fullyReleased() is not called.
			if (mRetainCount.get() > 0)
				Log.e(LOG_TAG, "Object was not released: " + toString());
		} finally {
			super.finalize();
		}
	}

	/**
	 * Outputs the current reference count to the log
	 */
	public void logRefCount() {
		Log.d(LOG_TAG, toString() + " retain count = " + mRetainCount.get());
	}

	/**
	 * Checks the object has been retained. If the reference count is zero or less, throw an IllegalStateException.
	 */
	void checkRetained() {
		// A count of zero or below means the object is fully released, so any later retain or
		// release throws.
		if (mRetainCount.get() <= 0)
			throw new IllegalStateException("Attempt to use a ReferenceCounted object with retain count of " + mRetainCount.get());
	}

	/**
	 * Called when the reference count reaches zero.
	 */
	protected abstract void fullyReleased();

	/*
	 * The creation stack trace
	 */
	private final List<String> mCreationStackTrace;

	/*
	 * The reference count of this object
	 */
	private final AtomicInteger mRetainCount;

}
