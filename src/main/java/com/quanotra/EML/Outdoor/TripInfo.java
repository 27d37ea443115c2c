/*
 * Wraps a native trip-info object, reached through the mNativeID handle, and exposes its name,
 * path, IDs, start time and bounding box.
 */
package com.quanotra.EML.Outdoor;

import com.quanotra.Common.GeographicRect;

public class TripInfo {
	protected int mNativeID;

	static {
		initIDs();
	}

	/**
	  * Constructor for native libraries.
	  */
	public TripInfo() {
		nativeConstructor();
	}

	/**
	  * Constructor for native libraries.
	  */
	protected TripInfo(boolean bCreateNativeObject) {
		// Passing false leaves mNativeID at zero, so finalize does nothing unless a subclass sets
		// the handle itself.
		if (bCreateNativeObject){
			nativeConstructor();
		}
	}

	private static native void initIDs();

	@Override
	protected void finalize() {
		if (mNativeID != 0) {
			destroy();
			mNativeID = 0;
		}
	}

	public native String GetName();

	public native String GetPath();

	public native int ReadPublishedData(String fileName);

	/** Get start date and Time.*/
	public native String GetDateTime();

	public GeographicRect GetBoundingBox() {
        // The native array must hold at least four values, which are read in order from indexes 0
        // to 3 into the GeographicRect constructor.
        double[] ar = GetBoundingBoxNat();
        return new GeographicRect(ar[0], ar[1], ar[2], ar[3]);
	}
	
	public native int GetID();
        
	public native int GetPublicId();

	public native boolean RecordPublishedData(String fileName);

	/** Release resources.*/
	private native void destroy();
	private native void nativeConstructor();
	private native double[] GetBoundingBoxNat();
}
