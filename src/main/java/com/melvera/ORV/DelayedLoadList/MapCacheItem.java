/*
 * Wraps one bitmap so it can be cleared and checked, and reports its pixel byte count.
 */
package com.melvera.ORV.DelayedLoadList;

import android.graphics.Bitmap;

public class MapCacheItem {

	private volatile Bitmap mBmp = null; 
	
	public static MapCacheItem create( Bitmap bmp ) {
		return new MapCacheItem( bmp );
	}

	public MapCacheItem( Bitmap bmp ){
		mBmp = bmp;
	}
	
	public Bitmap get() {
		return mBmp;
	}
	
	public void clear(){
		mBmp = null;
	}

	public boolean isValid() {
		return mBmp != null;
	}

	public int sizeOf() {
		// Needs a bitmap; e.g. 400 row bytes times 50 rows gives 20000.
		return mBmp.getRowBytes() * mBmp.getHeight();
	}
}
