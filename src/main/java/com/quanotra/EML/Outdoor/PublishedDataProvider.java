/*
 * Wrapper whose methods are all native calls that read and write published data keyed by strings,
 * sharing one handle field.
 */
package com.quanotra.EML.Outdoor;

public class PublishedDataProvider {
	protected int mNativeID;

	/**
	 * Only clears the handle and calls no native release; with no constructor declared, creating
	 * it from Java leaves mNativeID at 0.
	 */
	@Override
	protected void finalize() {
		mNativeID = 0;
	}

	private static native void initIDs();

	static {
		initIDs();
	}

	public native int GetPublishedData(int dataType, String key);

	public native boolean SetPublishedData(int dataType, String key, String id, double lat, double lon, int mnemonic,
			String name);

	public native boolean SetTrailDifficulty(int difficulty, int dev, String val);

	public native boolean SetTrailRecordedTime(int trailId, int recordedTime, String val);

	public native boolean SetTrailFollowed(int trailId, String val);

	public native boolean SetTripDifficulty(int difficulty, int dev, String val);

	public native boolean SetTripDirtMiles(String val, String name, double dirtMiles);
}
