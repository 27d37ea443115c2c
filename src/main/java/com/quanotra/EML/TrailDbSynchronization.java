/*
 * Drives synchronization of the trail database through native code. The public synchronize and
 * startBackgroundSynchronization take an ITrailDbSynchronizationListener, unwrap it into its
 * NativeAdapter, and pass that to the private native overloads. The other methods check whether
 * trips, server data or live database caches need synchronizing, cancel a run, or return the last
 * synchronization time.
 */
package com.quanotra.EML;

public final class TrailDbSynchronization {

	private int mNativeID;

	private TrailDbSynchronization(int nativeID) {
		this.mNativeID = nativeID;
	}

	private static native void initIDs();

	static {
		initIDs();
	}

	private native boolean synchronize(ITrailDbSynchronizationListener.NativeAdapter listener);

	private native boolean startBackgroundSynchronization(ITrailDbSynchronizationListener.NativeAdapter listener);

	/**
	 * getNativeAdapter is called first, so a null listener throws NullPointerException before any
	 * native code runs.
	 */
	public boolean synchronize(ITrailDbSynchronizationListener listener) {
		return synchronize(listener.getNativeAdapter());
	}

	public boolean startBackgroundSynchronization(ITrailDbSynchronizationListener listener) {
		return startBackgroundSynchronization(listener.getNativeAdapter());
	}

	public native void cancelSynchronization();


	public native boolean isSameAs(TrailDbSynchronization rhs);

	public native boolean offlineCheckSynchronizationNeeded();

	public native boolean fullCheckSynchronizationNeeded();

	public native boolean someTripNeedsSynchronization();

	public native boolean tripNeedsSynchronization(String trailId);

	public native String getTripIdByDirectoryName(String directory);

	public native boolean someServerTripNeedsSynchronization();

	public native int downloadToWishlistUnauthorized(String tripId);

	public native boolean someLiveDbCacheNeedsUpdating();

	public native boolean offlineLiveDbEditsExist();

	public native boolean liveDbDataOnServerChanged();

	public native boolean dataOnServerChanged();

	public native int getLastSynchronizationTime();
}
