package com.quanotra.EML;

import android.graphics.Bitmap;

/**
 * A Java-owned bitmap the engine draws into. The caller sizes it with createBitmap before handing
 * it to a native draw call, then takes the picture with getBitmap.
 */
public class BitmapSurface
{
	/**
	 * The native side draws into this bitmap; it stays null until createBitmap is called.
	 */
	private Bitmap mBitmap;

	/**
	 * Replaces any earlier bitmap with a new, fully transparent ARGB_8888 one of the given size.
	 */
	public void createBitmap(int width, int height)
	{
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}
}
