package com.quanotra.EML;

import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCountable;

/**
 * Reference counted native cache; pair each retain() with a release(). finalize passes the
 * still-set ID to checkRelease and only then zeroes it.
 */
public final class NamedRasterCache implements ReferenceCountable {
	// Wraps an existing native object.
	private NamedRasterCache( int nNativePtr ) {
		mNativeID = nNativePtr;
	}

	/**
	 * checkRelease runs first so it still sees the pointer; zeroing first would leave it reading
	 * 0.
	 */
	@Override protected void finalize() {
		checkRelease();
		mNativeID = 0;
	}

	private native void checkRelease();
	
	public enum Status {
		Stored,
		Downloading,
		Deleted,
		Invalid,
	}

	/**
	 * Returns the name of the cache.
	 *
	 * @return The name of the cache
	 */
	public native String getName();

	/**
	 * Renames the cache. Cache must have been stored first!
	 * Also changes filename to avoid conflict!
	 *
	 * @param pcName [in] new ASCII name for cache
	 * @return true if successful
	 */
	public native boolean Rename(final String pcName);

	/**
	 * Deletes associated cache from disk.
	 * The object itself is still valid (e.g. Retrievable),
	 * but the associated cache is not valid anymore
	 *
	 * @return true if successful
	 */
	public native boolean Delete();

	/**
	 * Returns the status of the cache.
	 *
	 * @return The status of the cache
	 */
	public native Status getStatus();

	/**
	 * Returns the geo-rectangle that the cache covers
	 *
	 * @return The geo-rectangle that the cache covers
	 */
	public native GeographicRect getGeoRectangle();


	/**
	 * Returns the estimated area in square meters that a cached map touches
	 *
	 * @return The estimated area in square meters that the cache touches
	 */
	 public native long getAreaInSqMeters();

	/**
	 * Returns the estimated size in bytes that a cached map occupies on disk
	 *
	 * @return The estimated size in bytes that a cached map occupies on disk
	 */
	public native long getSizeInBytes();


	/**
	 * Returns the date and time when the cache has been downloaded/created in UNIX time
	 *
	 * @return The date when the cache has been downloaded/created
	 */
	 public native int getDateTime();

	/**
	 * Tests whether two NamedRasterCaches are the same
	 * @param other [in] other objects for check
	 * @return true if both refer to the same cache
	 */
	public native boolean isSameAs( NamedRasterCache other );

	/**
	 * Each retain() needs a matching release(). finalize only checks the pointer and does not
	 * release it.
	 */
	public native void retain();
	public native void release();
	public native void logRefCount();

	// native pointer
	private int mNativeID;
	private native static void initIDs();
	static
	{
		initIDs();
	}
}
