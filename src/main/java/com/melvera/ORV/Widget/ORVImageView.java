package com.melvera.ORV.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.melvera.ORV.Util.UIUtils;
import com.quanotra.EML.BitmapSurface;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

/**
 * Custom class changing image from skin, related to size of view.
 * Works like simple ImageView with additional setImageFromSkin 
 * methods. If the view already has a size, the skin image is set
 * immediately, otherwise it is set on the next layout.
 */
public class ORVImageView extends ImageView {

	/**
	 * Encodes id is not defined
	 */
	private static final int MNEMONIC_ID_NOT_INIT = -1;
	
	/**
	 * Encodes style is not defined
	 */
	private static final int STYLE_NOT_SET = -1;
	
	/**
	 * The ratio of the view size the image must be smaller by
	 * to request a bigger one.
	 */
	private static final double IMAGE_SIZE_DIFFERENCE_PERCENT = 0.15;

	/**
	 * The amount of bigger version of image
	 */
	private static final double BIGGER_IMAGE_SIZE_MULTIPLIER = 2.0; 
	
	/**
	 * Icon id from skin library
	 */
	private int mId = MNEMONIC_ID_NOT_INIT;
	
	/**
	 * Boolean value indicating poi state of image
	 */
	private boolean mIsPoi = false;
	
	/**
	 * Style of the image
	 */
	private int mStyle = STYLE_NOT_SET;
	
	public ORVImageView(final Context context) {
		super(context);
	}
	
	public ORVImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ORVImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		// A pending request is applied on each layout until an image is actually set. Every
		// setImage* override clears mId, so a successful render runs only once. A failed render is
		// retried on the next layout.
		if(mId != MNEMONIC_ID_NOT_INIT){
			callSetBitmapInner(mId, mIsPoi, mStyle);
		}
		// Rendering runs before super.onLayout, using the width and height this layout pass has
		// already assigned.
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Set as image non pressed or focused parttion of poi icon
	 * @param id Id of the picture
	 * @param ispoi boolean value indicating POI state of picture
	 */
	public void setImageFromSkin(int id, boolean ispoi) {
		setImageFromSkin(id, ispoi, STYLE_NOT_SET);
	}

	/**
	 * Set as image non pressed or focused parttion of poi icon
	 * @param id Id of the picture
	 * @param ispoi boolean value indicating POI state of picture
	 * @param style style icon value
	 */
	public void setImageFromSkin(int id, boolean ispoi, int style) {
		// An id of 0 is replaced by the default icon id, which may be -1.
		if (id == 0) {
			id = getDefaultBitmapIdFromSkin(ispoi);
		}

		// With a known size the image renders now. Otherwise only the latest request is kept for
		// onLayout.
		if ((this.getWidth() > 0) && (this.getHeight() > 0)) {
			callSetBitmapInner(id, ispoi, style);
			
		} else {
			mId = id;
			mIsPoi = ispoi;
			mStyle = style;
		}
	}
	
	private void callSetBitmapInner(int id, boolean isPOI, int style){
		// -1 selects the two-state icon; any other style renders one plain bitmap.
		if( STYLE_NOT_SET != style){
			setBitmapInner(id, isPOI, style);
		}else{
			setBitmapInner(id, isPOI);
		}
	}
	
	/**
	 * Set given image from the skin. Set as image pressed partition of poi icon if it available
	 * @param id id of the image to set, must be valid asset id
	 * @param isPoi If the mentioned asset is POI or not
	 */
	private void setBitmapInner(int id, boolean isPoi) {
		Bitmap bmp_normal = getBitmapFromSkin(0, id, isPoi,this.getWidth(),this.getHeight());
		Bitmap bmp_other = getBitmapFromSkin(3, id, isPoi, this.getWidth(),this.getHeight());
		
		// Without a normal bitmap nothing is set and any pending request stays in place. The
		// second bitmap is optional.
		if (bmp_normal != null) {					
			if(bmp_other == null){
				setImageBitmap(bmp_normal);
			}
			else{
				StateListDrawable states = new StateListDrawable();
			
			    // StateListDrawable picks the first matching state, so the empty state set must
			    // come last as the fallback.
			    states.addState(new int[] {android.R.attr.state_pressed}, 
			        new BitmapDrawable(getResources(), bmp_other));		
			    states.addState(new int[] {android.R.attr.state_focused}, 
			    		new BitmapDrawable(getResources(), bmp_other));
			    states.addState(new int[] { }, 
		    		new BitmapDrawable(getResources(), bmp_normal));
	
				setImageDrawable(states);
			}
		}
	}

	/**
	 * Set given image from the skin in the given style
	 * @param id id of the image to set, must be valid asset id
	 * @param isPoi If the mentioned asset is POI or not
	 * @param style style for the image
	 */
	private void setBitmapInner(int id, boolean isPoi, int style) {
		Bitmap bmp = getBitmapFromSkin(style, id, isPoi, this.getWidth(),this.getHeight());
		// A null bitmap clears the image.
		setImageBitmap(bmp);
	}

	/**
	 * Set bitmap for image view. This cancels a pending skin image
	 * requested by {@link #setImageFromSkin(int, boolean )}
	 * before the view got its size.
	 * @param bm image to set
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Also reached through setBitmapInner, which is how an applied skin request clears itself.
		mId = MNEMONIC_ID_NOT_INIT;
		super.setImageBitmap(bm);
	}

	/**
	 * Set resID for image view. This cancels a pending skin image
	 * requested by {@link #setImageFromSkin(int, boolean )}
	 * before the view got its size.
	 */
	@Override
	public void setImageResource(int resId) {
		mId = MNEMONIC_ID_NOT_INIT;
		super.setImageResource(resId);
	}

	/**
	 * Set URI for image view. This cancels a pending skin image
	 * requested by {@link #setImageFromSkin(int, boolean )}
	 * before the view got its size.
	 */
	@Override
	public void setImageURI(Uri uri) {
		mId = MNEMONIC_ID_NOT_INIT;
		super.setImageURI(uri);
	}

	/**
	 * Set drawable for image view. This cancels a pending skin image
	 * requested by {@link #setImageFromSkin(int, boolean )}
	 * before the view got its size.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		mId = MNEMONIC_ID_NOT_INIT;
		super.setImageDrawable(drawable);
	}



	/**
	 * Renders the skin bitmap and scales it to the given size
	 * 
	 * @param nStyle style of the bitmap
	 * @param mnemId mnemId from which to receive bitmap
	 * @param width bitmap width
	 * @param height bitmap height
	 * @param isPoi indicate if the bitmap resource a POI
	 * @return bitmap for setImageBitmap or null if none
	 */
	private Bitmap getBitmapFromSkin(int nStyle, int mnemId, boolean isPoi,
			int width, int height) {
		Bitmap bitmap = null;
		// The rendered size may be up to twice the view size. The bitmap is then scaled to the
		// view's width and height.
		Point bmpWH = getBitmapWidthHeight(nStyle, mnemId, width, height, isPoi);
		if (isDimensValid(bmpWH)) {
			BitmapSurface bs = new BitmapSurface();
			bs.createBitmap(bmpWH.x, bmpWH.y);
			
			boolean bRes = WaypointDataProvider.GetMnemBitmap(nStyle, mnemId,
					bmpWH.x, bmpWH.y, bs, true, isPoi);
			
			// If GetMnemBitmap fails, this yields null.
			bitmap = bRes ? 
					UIUtils.scaleBitmapProportional(bs.getBitmap(), width, height, 0) : null;
					
		} else {
			Log.e("ORVImageView", "No icon for id " + mnemId);
		}
		return bitmap;
	}


	
	/**
	 * Returns width/height for the skin bitmap in the default style
	 * @param mnemId mnemId from which to receive bitmap
	 * @param isPoi indicate if the bitmap resource a POI
	 * @return ref to {@link #getBitmapWidthHeight(int, int, int, int, boolean)}
	 */
	private Point getBitmapWidthHeight(int mnemId, int width, int height,
			boolean isPoi) {
		return getBitmapWidthHeight(0, mnemId, width, height, isPoi);
	}

	/**
	 * Return width/height for frame bitmap
	 *
	 * @param mnemId mnemId from which to receive bitmap
	 * @param width width to gain bitmap of
	 * @param height height to gain bitmap of
	 * @param isPoi indicate if the bitmap resource a POI
	 * @return bitmap width and height
	 */
	private Point getBitmapWidthHeight(int nStyle, int mnemId, int width,
			int height, boolean isPoi) {
		Point bmpWHBase = WaypointDataProvider.GetBitmapWidthHeight(nStyle, mnemId, width,
				height, isPoi);
		// For a 100x100 view, a base of 80x100 leaves 20 > 15, so 200x200 is requested. A base of
		// 90x90 leaves 10 and is kept.
		int dw = width - bmpWHBase.x;
		int dh = height - bmpWHBase.y;
		
		// If the bitmap is noticeably smaller than the view, try a bigger one
		if (dw > (IMAGE_SIZE_DIFFERENCE_PERCENT * width)
				|| dh > (IMAGE_SIZE_DIFFERENCE_PERCENT * height)) {

			Point point = WaypointDataProvider.GetBitmapWidthHeight(nStyle, mnemId, (int)(width * BIGGER_IMAGE_SIZE_MULTIPLIER), 
					(int)(height * BIGGER_IMAGE_SIZE_MULTIPLIER),
					isPoi);
			// The bigger size is used only if it is valid. Otherwise the base is returned
			// unchecked.
			if (isDimensValid(point)) {
				return point;
			}
		}
		return bmpWHBase;
	}
	
	/**
	 * Checks if demens from {@link #getBitmapWidthHeight(int, int, int, boolean)}
	 * are valid
	 * @param dimens Dimens value to check
	 * @return true if value bigger than zero. Otherwise false
	 */
	private final boolean isDimensValid(Point dimens) {
		return (dimens != null && dimens.x > 0 && dimens.y > 0);
	}

	/**
	 * Return default icon from skin asset
	 * @param isPoi indicate if POI or route point
	 * 
	 * @return icon from skin or -1 if none
	 */
	private final int getDefaultBitmapIdFromSkin(boolean isPoi) {
		int id = WaypointDataProvider.GetMnemIdByName("UNKNOWN_WPT", isPoi);
		// Any nonpositive id becomes -1.
		if(id <= 0){
			id = -1;
		}
		return id;
	}
}
