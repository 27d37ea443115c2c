package com.quanotra.EML;

import com.quanotra.Common.GeographicRect;

import java.util.List;

/**
 * Wrapper around a native cache manager, created only from native code through the private
 * constructor.
 */
public final class NamedCacheManager {
	// Wraps an existing native object.
	private NamedCacheManager( int nNativePtr ) {
		mNativeID = nNativePtr;
	}
	/**
	 * struct that contains all the current the information
	 * about stored offline caches.
	 */

	public static final class NamedCacheInfo {

		public enum Status {
			INCOMPLETE,     ///< the cache is incomplete (download has been aborted)
			DOWNLOADING,    ///< the cache is currently being downloaded;
			COMPLETED,      ///< the cache is complete;
			FAILED          ///< last download attempt failed;
		};

		/**
		 * Public constructor. GetNamedCachesInfo fills a caller-supplied list with objects of this
		 * type.
		 */
		public NamedCacheInfo() {
			nativeConstructor();
		}

		private native void nativeConstructor();

		/**
		 * Void has no instances, so pDoNotUse can only be null. The parameters only give this
		 * private path a signature distinct from the public constructor.
		 */
		private NamedCacheInfo( Void pDoNotUse, int nDoNotUse) {
			nativeConstructor(pDoNotUse, nDoNotUse);
		}

		private native void nativeConstructor(Void pDoNotUse, int nDoNotUse);

		/**
		 * Public mutable fields with no setters; any holder of a result from GetNamedCachesInfo
		 * can change them.
		 */
		public NamedCacheInfo.Status mStatus;  	///< cache status
		public int         	mCreationTime;	///< cache creation time
		public long           mFileSize;		///< file size on disk
		/**
		 * Unit is square kilometres, while GetAreaInSqMeters returns square metres: 2,500,000
		 * there is 2.5 here.
		 */
		public double		    mAreaSqKm;		///< area of the regin in square kilometers
		public String	        mName;			///< cache's name
		public GeographicRect	mRect;			///< cache's geographical region

		/**
		 * The nested class runs its own initIDs when it loads, separately from the outer class.
		 */
		private native static void initIDs();
		static {
			initIDs();
		}
	}

	/**
	 * Gets all NamedCaches
	 *
	 * @param listCacheInfo	   [out] List of NamedCacheInfos
	 */
	public native void GetNamedCachesInfo( List<NamedCacheInfo> listCacheInfo );

	/**
	 * Create a new named cache.
	 *
	 * @param geoRect [in] The region that needs to be added.
	 * @param name    [in] The cache's name.
	 */
	public native int CreateNamedCache(String name, GeographicRect geoRect );

	/**
	 * Start downloading of the given named cache
	 *
	 * @param cacheIndex [in] index of the named cache to be downloaded.
	 */
	private native boolean StartDownload(long cacheIndex, ICacheDownloadListener.NativeAdapter p_notify );
	/**
	 * p_notify must not be null. getNativeAdapter() is called on it before the native overload
	 * runs.
	 */
	public boolean StartDownload(long cacheIndex, ICacheDownloadListener p_notify ) {
		return StartDownload( cacheIndex, p_notify.getNativeAdapter() );
	}

	/**
	 * Start downloading of the given named cache
	 *
	 * @param cacheIndex [in] index of the named cache to be downloaded.
	 */
	public native boolean StartDownload(long cacheIndex);

	/**
	 * Stop downloading of the given named cache
	 *
	 * @param cacheIndex [in] index of the named cache to be downloaded.
	 */
	public native boolean StopDownload(long cacheIndex);

	/**
	 * Rename the given named cache
	 *
	 * @param cacheIndex [in] index of the named cache to be renamed.
	 * @param name       [in] new name the cache will be renamed to.
	 */
	public native boolean RenameNamedCache(long cacheIndex, String name);

	/**
	 * Delete the given named cache
	 *
	 * @param cacheIndex [in] index of the named cache to be deleted.
	 */
	public native boolean DeleteNamedCache(long cacheIndex);

	/**
	 * Get estimated area in square meters of a geo-rectangle
	 *
	 * @param geoRect    [in] The rectangle for which we want to know the estimated area.
	 * @return estimated area in square meters
	 */
	public native double GetAreaInSqMeters(GeographicRect geoRect );

	/**
	 * Get estimated size of named cache file
	 *
	 * @param geoRect    [in] The area for which we want to know the estimated size.
	 * @return estimated size in bytes
	 */
	public native long GetEstimatedSize(GeographicRect geoRect );

	/**
	 * Gets estimated size of named cache file
	 *
	 * @param geoRect     	[in] The area for which we want to know the estimated size.
	 * @param p_notify      listener
	 * @return estimated size in bytes
	 */
	public long GetEstimatedSize(GeographicRect geoRect, ICacheEstimateListener p_notify ) {
	        // Same null rule for p_notify. The result is the estimate in bytes.
	        return GetEstimatedSize( geoRect, p_notify.getNativeAdapter() );
	}

	private native long GetEstimatedSize(GeographicRect geoRect, ICacheEstimateListener.NativeAdapter p_notify );


	public native boolean isSameAs( NamedCacheManager pOther );

	private int mNativeID;
	private native static void initIDs();
	static
	{
		initIDs();
	}
}
