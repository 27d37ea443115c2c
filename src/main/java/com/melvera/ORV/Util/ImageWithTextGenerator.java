/*
 * Renders an inflated layout into a Bitmap whose size comes from the layout root's background
 * drawable. The text1 TextView and the background are set through chained setters that return
 * this. generate then measures, lays out and draws the view onto a new ARGB_8888 bitmap.
 */
package com.melvera.ORV.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.ORV.R;

public class ImageWithTextGenerator {

	public static ImageWithTextGenerator createForAchievement(Activity activity) {
		return new ImageWithTextGenerator(activity, R.layout.view_generator_achievment_item);
	}
	
	
	private View mRoot;
	private TextView mTextView;
	
	/**
	 * The decor view serves only as the parent for layout parameters; if it is not a ViewGroup, vg
	 * stays null and inflation proceeds without a parent.
	 */
	public ImageWithTextGenerator(Activity activity, int layout) {
		ViewGroup vg = null;
		try {
			vg = (ViewGroup)activity.getWindow().getDecorView();
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("Activity should not be null and this class should be created after setContentView() of provided activity", e);
		} catch (ClassCastException e) {
		}
		
		init(activity, activity.getLayoutInflater(), layout, vg);
	}
	
	public ImageWithTextGenerator(Context context, LayoutInflater inflater, int layout, ViewGroup root) {
		init(context, inflater, layout, root);
	}
	
	/**
	 * Inflates with attachToRoot false, so the view is never added to the window; a text1 view
	 * that is not a TextView raises IllegalStateException.
	 */
	private void init(Context context, LayoutInflater inflater, int layout, ViewGroup root) {
		try {
			mRoot = inflater.inflate(layout, root, false);
			mTextView = (TextView)mRoot.findViewById(android.R.id.text1);
		} catch (InflateException e) {
			throw new IllegalArgumentException("Can not inflate a view hierarhy using layout id " + layout, e);
		} catch (ClassCastException e) {
			throw new IllegalStateException("Provided layout should contain a TextView with id android.R.id.text1", e);
		}
	}
	
	public ImageWithTextGenerator setText(String text) {
		mTextView.setText(text);
		return this;
	}
	
	@SuppressLint("NewApi")
	public ImageWithTextGenerator setBackground(Drawable drawable) {
		mRoot.setBackground(drawable);
		
		return this;
	}
	
	@SuppressLint("NewApi")
	public ImageWithTextGenerator setBackground(int drawable_id) {		
		mRoot.setBackgroundResource(drawable_id);
		
		return this;
	}
	
	/**
	 * The size is the background's intrinsic size, so a background must be set first, e.g. a
	 * 200x80 image gives a 200x80 bitmap. With no background, getIntrinsicWidth throws
	 * NullPointerException.
	 */
	public Bitmap generate() {
		Drawable drw = mRoot.getBackground();
		mRoot.measure(
			View.MeasureSpec.makeMeasureSpec(drw.getIntrinsicWidth(), View.MeasureSpec.EXACTLY)
			, View.MeasureSpec.makeMeasureSpec(drw.getIntrinsicHeight(), View.MeasureSpec.EXACTLY)
		);
		
		// Layout is required before draw so that child views have positions inside the root.
		mRoot.layout(0, 0, mRoot.getMeasuredWidth(), mRoot.getMeasuredHeight());
		
		android.graphics.Bitmap bmp = null;
		try {
			bmp = Bitmap.createBitmap(mRoot.getMeasuredWidth(), mRoot.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Can not generate a bitmap. Seems measured dimentions of provided root view less then zero. Check layout or background drawable.", e);
		}
		
		android.graphics.Canvas c = new android.graphics.Canvas(bmp);
		mRoot.draw(c);
		
		return bmp;
	}
}
