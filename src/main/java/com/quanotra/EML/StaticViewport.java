package com.quanotra.EML;

/**
 * Java handle to a native viewport that draws one fixed picture, such as a junction view.
 */
public final class StaticViewport
{
	private StaticViewport(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	/**
	 * Draws the picture into the current GL surface.
	 */
	public native void render();
	/**
	 * Frees the native viewport; the object must not be used afterwards.
	 */
	public native void destroy();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
