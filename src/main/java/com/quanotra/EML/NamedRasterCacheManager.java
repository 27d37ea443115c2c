package com.quanotra.EML;

import com.quanotra.Common.GeographicRect;

import java.util.List;

/**
 * Wrapper around a native manager, built only from an existing pointer by native code.
 */
public final class NamedRasterCacheManager {
	// Wraps an existing native object.
	private NamedRasterCacheManager( int nNativePtr ) {
		mNativeID = nNativePtr;
	}


	/**
	 * Returns NamedRasterCache wrappers, which are reference counted.
	 */
	public native List<NamedRasterCache> getCachesList();

	/**
	 * Gets estimated size of named raster cache file
	 * @param geoRect	[in] The area for which we want to know the estimated size.
	 * @return estimated size in bytes
	 */
	public native long getEstimatedSize(GeographicRect geoRect);

	/**
	 * Gets estimated area in Square Meters of a geo-rectangle
	 * @param geoRect	[in] The rectangle for which we want to know the estimated area.
	 * @return estimated area in Square Meters
	 */
	public native long getAreaInSqMeters(GeographicRect geoRect);

	/**
	 * Gets the maximum size that a raster cache may occupy on disk.
	 * @return The maximum size in Bytes
	 */
	public native long getMaximimSize();

	/**
	 * The native side receives the listener's adapter, not the listener itself.
	 */
	private native NamedRasterCache download(GeographicRect geoRect, String name, ICacheDownloadListener.NativeAdapter notify);
	/**
	 * Downloads a map for the given area and stores it in a RasterCache object
	 * @param geoRect	[in] Rectangle for which a map should be downloaded and stored
	 * @param name	[in] Name of the cache that will be stored
	 * @param notify	[in] ICacheDownloadListener interface
	 * @return the cache being downloaded
	 */
	public NamedRasterCache download(GeographicRect geoRect, String name, ICacheDownloadListener notify) {
		// notify must not be null. getNativeAdapter() runs before the native call, so null throws
		// NullPointerException here.
		return download( geoRect, name, notify.getNativeAdapter() );
	}
	/**
	 * Takes no cache or name, unlike download.
	 */
	public native void cancelDownload();

	private native void downloadForWishList(ICacheDownloadListener.NativeAdapter pNotify);
	/**
	 * Downloads all wishlist-regions
	 * @param listener	[in] ICacheDownloadListener interface
	 */
	public void downloadForWishList(ICacheDownloadListener listener) {
		// Same null rule as download: listener must not be null.
		downloadForWishList(listener.getNativeAdapter());
	}

	/**
	 * Cancel current wishlist-regions download
	 */
	public native void cancelDownloadForWishList();

	public native boolean isSameAs( NamedRasterCacheManager other );

	// native pointer
	private int mNativeID;
	private native static void initIDs();
	static
	{
		initIDs();
	}
}
