package com.quanotra.EML;

import com.quanotra.Common.GeographicRect;
import com.quanotra.mutable.MutableFloat;
import com.quanotra.mutable.MutableInteger;
import com.quanotra.mutable.MutableLong;

/**
 * This class wraps a native cache manager. Its only constructor is private, so callers outside the
 * class cannot create one.
 */
public final class CacheLoggingManager {

	/*
	 * 返回从缓存文件路径位置
	 * Returns the path of the cache file path location.
	 */
	public native String getCacheDataFilePath();

	/*
	 * Returns the maximum size of the cache.
	 */
	public native int getCacheSize();

	/*
	 * Sets the maximum size of the cache.
	 */
	public native boolean setCacheSize(int megaBytes);

	/*
	 * Returns how much of the cache is currently used.
	 */
	public native int getUsedCacheSize();

	/*
	 * Returns the size of a single cache page.
	 */
	public native int getCachePageSize();

	/*
	 * Cache connection and page count methods
	 */
	public native void connectCache();
	public native void disconnectCache();
	public native boolean isCacheConnected();
	public native int getCacheDownloadedPages();
	public native int getCacheEvictedPages();

	public native boolean isInitialised();

	/*
	 * Get the Cache download statics
	 */
	public native void getStatistics (MutableInteger downloadedPages, MutableInteger evictedPages, MutableLong dataSize);
	
	/*
	 * Apply a cache download
	 */
	private native void Download (GeographicRect area,
			ICacheDownloadListener.NativeAdapter listener);

	/*
	 * Apply a cache download
	 */
	private native void Download (GeographicRect area,
			ICacheDownloadListener.NativeAdapter listener,
			MutableFloat percentComplete);

	/*
	 * Apply a cache download
	 */
	private native void DownloadForWishList (ICacheDownloadListener.NativeAdapter listener);

	/*
	 * Cancel an ongoing cache download process
	 */
	public native void cancelDownload();

	/*
	 * Start logging data requests to the disk cache
	 */
	public native boolean startLogging(String filepath);
	/**
	 * Stop logging
	 */
	public native void stopLogging();
	/**
	 * Start playing back logged data
	 */
	public native boolean startLogPlayback(String filepath);
	/**
	 * Stop playing back logged data
	 */
	public native void stopLogPlayback();

	/**
	 * Compares the wrapped native instances. equals() is not overridden, so this is the way to
	 * test identity.
	 */
	public native boolean isSameAs (final CacheLoggingManager rhs);
	
	/*
	 * 定义公开方法
	 */
	public void Download (GeographicRect area,
			ICacheDownloadListener listener) {
		// The listener is unwrapped to its native adapter, so a null listener throws
		// NullPointerException before native code is reached.
		Download (area, listener.getNativeAdapter());
	}

	/*
	 * 从当前类定义的公共方法
	 */
	public void Download (GeographicRect area,
			ICacheDownloadListener listener,
			MutableFloat percentComplete) {
		// Same as the two-argument form, and percentComplete is handed through to the native
		// download as is.
		Download (area, listener.getNativeAdapter(), percentComplete);
	}

	public void DownloadForWishList (ICacheDownloadListener listener) {
		// A null listener throws NullPointerException here.
		DownloadForWishList (listener.getNativeAdapter());
	}

	private int mNativeID;

	/**
	 * The only constructor is private and wraps an existing native object by its ID.
	 */
	private CacheLoggingManager (int nativeID)
	{
		mNativeID = nativeID;
	}
	/*
	 * Static code
	 */
	private static native void initIDs();

	static {
		// Native IDs are registered once when the class loads.
		initIDs();
	}
}
