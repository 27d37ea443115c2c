/*
 * Decodes bitmaps from app resources by resource id for the BitmapCache base; a null id or an id
 * that is not positive falls through to the base class's create.
 */
package com.melvera.ORV.Searching.Adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapFromResourceCache extends BitmapCache {
	
	private final Resources mRes;
	
	public BitmapFromResourceCache(Resources res){
		mRes = res;
	}
	
	@Override
	protected Bitmap create(Integer resId) {
		if(resId != null && resId > 0){
			return BitmapFactory.decodeResource(mRes, resId);
		}
		else{
			return super.create(resId);
		}
	}
}
