/*
 * Java handle on a native online raster map object. Each method forwards to native code through
 * the pointer in mNativeID. Only the private constructor sets that pointer, so instances are
 * created from native code.
 */
package com.quanotra.EML;

public final class OnlineRasterMapsManager {
	// Wraps an existing native object.
	private OnlineRasterMapsManager( int nNativePtr ) {
		mNativeID = nNativePtr;
	}

	public native boolean IsEnabled();
	public native boolean IsThumbnailReady(final String pcName);
	public native void Enable();
	public native void Disable();

	public native void ShowWishListRegionsDuringDownload(boolean bShow);

	private native void MarkThumbnailForming(final String pcName, ICacheDownloadListener.NativeAdapter pNotify );
	public void MarkThumbnailForming(final String pcName, ICacheDownloadListener pNotify ) {
		// The native side gets only the listener's NativeAdapter, so pNotify must not be null.
		MarkThumbnailForming( pcName, pNotify.getNativeAdapter() );
	}
	public native void MarkThumbnailFormingSync(final String pcName);
	public native void DoneWithThumbnails();
	public native void EnableViewportClipping();
	public native void DisableViewportClipping();
	public native boolean IsViewportClippingEnabled();
	public native void WaitForCurrentRegionThumbnailLoad();

	public native boolean isSameAs( OnlineRasterMapsManager other );

	// native pointer
	private int mNativeID;
	private native static void initIDs();
	static
	{
		// Runs once at class load, before any native method is called.
		initIDs();
	}
}
