package com.melvera.ORV.Searching.Adapter;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmap cache keyed by an integer code. Subclasses build a missing bitmap in create; a null from
 * create leaves the key uncached.
 */
public class BitmapCache extends LruCache<Integer, Bitmap> implements IDataProvider<Integer, Bitmap> {

	/**
	 * The size is counted in kilobytes, with a limit of one tenth of the maximum heap.
	 */
	public BitmapCache() {
		super((int) (Runtime.getRuntime().maxMemory() / 1024 / 10));
	}

	@Override
	protected int sizeOf(Integer key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	}
}
