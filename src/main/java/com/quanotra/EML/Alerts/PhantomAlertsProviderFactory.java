/*
 * Wraps a native factory that is built from an Engine and a database file name and hands out a
 * SafetyAlertsProvider through getSafetyAlertsProvider. Reference counting is native, and finalize
 * calls checkRelease before it zeroes the handle, as the provider classes do.
 */
package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class PhantomAlertsProviderFactory implements ReferenceCountable {

	private int mNativeID;

	private PhantomAlertsProviderFactory(int nativeID) {
		this.mNativeID = nativeID;
	}

	protected void finalize() {
		checkRelease();
		mNativeID = 0;
	}

	private native void checkRelease();

	private static native void initIDs();

	static {
		initIDs();
	}

	/**
	 * mNativeID is not assigned here, so on the Java side it stays 0 unless nativeConstructor sets
	 * it.
	 */
	public PhantomAlertsProviderFactory(Engine engine, String dbFilename) {
		nativeConstructor(engine, dbFilename);
	}

	private native void nativeConstructor(Engine engine, String dbFilename);

	public native SafetyAlertsProvider getSafetyAlertsProvider();

	public native void logRefCount();

	public native void retain();

	public native void release();

	public native boolean isSameAs(PhantomAlertsProviderFactory candidate);
}
