/*
 * Native-backed track segment that exposes only key-value lookups; Track.GetSegmentData fills an
 * instance, and finalize destroys its handle while it is nonzero.
 */
package com.quanotra.EML.Outdoor;

public class TrackSegment {
	protected int mNativeID;

	public TrackSegment() {
		nativeConstructor();
	}

	private static native void initIDs();

	static {
		initIDs();
	}

	private native void nativeConstructor();

	private native void destroy();

	@Override
	protected void finalize() {
		if (mNativeID != 0) {
			destroy();
			mNativeID = 0;
		}
	}

	public native String GetKey(int marker);

	public native String GetValue(int marker);

	public native String FindValue(String key);

	public native int GetKeyValueCount();

}
