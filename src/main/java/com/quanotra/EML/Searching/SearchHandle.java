package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted handle to a search that has been set up but not yet run. It runs either
 * synchronously or scheduled, reporting to a listener.
 */
public final class SearchHandle implements ReferenceCountable
{
	private SearchHandle(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * Runs the search on the calling thread and returns all its results. The caller must release
	 * the list.
	 */
	public native SearchResultList executeSynchronously();

	/**
	 * Starts the search in the background; progress goes to the listener. The listener is swapped
	 * for its native adapter before crossing into native code. The caller must release the
	 * returned ScheduledSearch.
	 */
	public ScheduledSearch scheduleToRun(ISearchProgressListener listener, boolean isForeground)
	{
		return scheduleToRun(listener.getNativeAdapter(), isForeground);
	}
	private native ScheduledSearch scheduleToRun(ISearchProgressListener.NativeAdapter nativeAdapter, boolean isForeground);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
