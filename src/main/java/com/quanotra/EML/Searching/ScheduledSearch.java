package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted handle to a search started by SearchHandle.scheduleToRun.
 */
public final class ScheduledSearch implements ReferenceCountable
{
	private ScheduledSearch(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	/**
	 * Stops the search; its listener gets no more progress.
	 */
	public native void cancel();
	/**
	 * A foreground search is run ahead of background ones.
	 */
	public native void setForeground(boolean foreground);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
