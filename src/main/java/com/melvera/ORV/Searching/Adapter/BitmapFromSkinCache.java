/*
 * Caches waypoint and POI bitmaps keyed by a packed int code. get packs the id and the POI flag
 * before the lookup, and create unpacks the code and loads the bitmap through
 * UIUtils.getWPPOIBitmap.
 */
package com.melvera.ORV.Searching.Adapter;

import android.graphics.Bitmap;

import com.melvera.ORV.Util.UIUtils;

public class BitmapFromSkinCache extends BitmapCache {
	
	private static final int TYPE_MASK = 0x80000000;
	private static final int MODE_SHIFT = 31;
	
	// The top bit marks a POI, the remaining bits hold the mnemonic id
	public static int toMnemonicCode(int mnemonicId, boolean isPOI){
		// Example: toMnemonicCode(5, true) gives 0x80000005, and toMnemonicCode(5, false) gives 5.
		return (mnemonicId & (0xffffffff >>> 1)) | (isPOI ? TYPE_MASK : 0);
	}
	
	private boolean isPOI(int code){
		return (code & TYPE_MASK) == TYPE_MASK;
	}
	
	private int getMemonicFromCode(int code){
		return code & (0xffffffff >>> 1); 
	}

	public BitmapFromSkinCache(){
	}
	
	public final Bitmap get(int mnemonicCode, boolean isPOI){
		return super.get(toMnemonicCode(mnemonicCode, isPOI));
	}
	
	@Override
	protected Bitmap create(Integer code) {

		// A code of 0 skips loading. Non-POI codes have the top bit clear, so they are passed on
		// unchanged.
		if(code != null && code != 0){
			boolean ipoi = isPOI(code);
			Bitmap bmp = ipoi ? 
					UIUtils.getWPPOIBitmap(getMemonicFromCode(code), true) : 
					UIUtils.getWPPOIBitmap(code, false);
					
			if(bmp != null){
				// The bitmap is put into the cache here as well as returned.
				super.put(code, bmp);
				return bmp;
			}
		}		
		
		return super.create(code);
	}
}
