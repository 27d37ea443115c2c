package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference counted native object. Instances built from a file name get their native object from
 * nativeConstructor; the private int constructor only wraps a pointer that already exists.
 */
public final class LocationDataSource implements ReferenceCountable {
	// Wraps an existing native object.
	private LocationDataSource( int nNativePtr ) {
		mNativeID = nNativePtr;
	}
	/**
	 * checkRelease must run while the ID is still set; swapping the two lines would leave it
	 * reading 0.
	 */
	@Override protected void finalize() {
		checkRelease();
		mNativeID = 0;
	}
	
	public LocationDataSource(String fileName) {
		nativeConstructor( fileName );
	}
	
	public LocationDataSource(String fileName, boolean bLoop) {
		nativeConstructor( fileName, bLoop ); 
	}

	private native void nativeConstructor( String fileName );
	private native void nativeConstructor( String fileName, boolean bLoop );
	private native void checkRelease();

	
	/**
	 * Tests whether data source is valid
	 */
	public native boolean isValid();

	/**
	 * Tests whether to LocationDataSources are equal
	 */
	public native boolean isSameAs( LocationDataSource pOther );

	/**
	 * Returns true if data source has more update
	 */
	public native boolean isBusy();

	/**
	 * Gets next location data on original data to receive
	 * @param pLocation [out] location data
	 * @param pUpdate [out] traffic update data
	 *
	 * @return true is successful
	 */
	public native boolean getNextUpdate( LocationData pLocation, TrafficUpdateData pUpdate );

	/**
	 * Gets last location and traffic updates
	 * @param pLocation [out] location data
	 * @param pUpdate [out] traffic update data
	 *
	 * @return true is successful
	 */
	public native boolean getLastUpdate( LocationData pLocation, TrafficUpdateData pUpdate );

	/**
	 * Gets location and traffic updates at a seek position
	 * @param pfPercent [in] percentage of file to seek to [0.0,100.0]
	 * @param pLocation [out] location data
	 * @param pUpdate [out] traffic update data
	 *
	 * @return true if last update was found
	 */
	public native boolean getSeekedUpdate( float pfPercent, LocationData pLocation,
							 TrafficUpdateData pUpdate );

	public native void retain();
	public native void release();
	public native void logRefCount();

	// native pointer
	private int mNativeID;
	/**
	 * Runs once when the class loads, before any native method of this class can be called.
	 */
	private static native void initIDs();
	static {
		initIDs();
	}
}
