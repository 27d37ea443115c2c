/*
 * Reference-counted native factory for a SafetyAlertsProvider, built from an Engine and a trip
 * assets path. retain, release and logRefCount satisfy ReferenceCountable, and finalize calls
 * checkRelease before clearing the handle.
 */
package com.quanotra.EML.Outdoor;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlertsProvider;
import com.quanotra.EML.Engine;

public final class TripAlertsProviderFactory implements ReferenceCountable {

	/**
	 * Wraps an existing native handle without creating a new native object.
	 */
	private TripAlertsProviderFactory(int nativeID) {
		mNativeID = nativeID;
	}

	@Override
	protected void finalize() {
		checkRelease();
		mNativeID = 0;
	}

	private static native void initIDs();
	static {
		initIDs();
	}

	private native void checkRelease();

	public TripAlertsProviderFactory(Engine pEngine, String szPathToTripAssetsDir) {
		nativeConstructor(pEngine, szPathToTripAssetsDir);
	}
	private native void
	nativeConstructor(Engine pEngine, String szPathToTripAssetsDir);

	@Override
	public native void logRefCount();
	@Override
	public native void release();
	@Override
	public native void retain();

	public native boolean isSameAs(TripAlertsProviderFactory other);

	public native SafetyAlertsProvider getSafetyAlertsProvider();

	private int mNativeID;
}
