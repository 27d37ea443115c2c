/*
 * Computes pixel sizes for a two-column grid of squares above a control bar, from the display size
 * and two dimension resources.
 */
package com.melvera.ORV.Util;

import android.app.Activity;

import com.melvera.ORV.R;

public class LayoutHelper {
	
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getHeight();	
	}
	
	public static int getControlBarHeight(Activity activity) {
		return activity.getResources().getDimensionPixelSize(R.dimen.navigation_guidancebar_height);
	}
	
	public static int getSquareMargin(Activity activity) {
		return activity.getResources().getDimensionPixelSize(R.dimen.square_margin);
	}
	
	/**
	 * Two columns with margins on both outer edges and between them, e.g. width 1080 and margin 20
	 * give (1080 - 60) / 2 = 510.
	 */
	public static int getSquareWidth(Activity activity) {
		int screen_width = getScreenWidth(activity);
		int square_margin = getSquareMargin(activity);
		return (screen_width - 3 * square_margin) / 2;
	}
	
	/**
	 * Example: height 1200, width 510, margin 20, bar 100. Here 1020 + 60 + 100 = 1180 exceeds
	 * 800, so the height becomes (800 - 160) / 2 = 320, which is raised to the floor of 3/4 * 510
	 * = 382.
	 */
	public static int getSquareHeight(Activity activity) {
		int screen_height = getScreenHeight(activity);
		int square_width = getSquareWidth(activity);
		int square_margin = getSquareMargin(activity);
		int controlbar_height = getControlBarHeight(activity);
		int square_height = square_width;
		
		if ((2 * square_height + 3 * square_margin + controlbar_height) > 
		(screen_height * 2 / 3)) {
			square_height = ((screen_height * 2 / 3) - 3 * square_margin - controlbar_height) / 2;
			if (square_height < ((square_width * 3) / 4)) {
				square_height = ((square_width * 3) / 4);
			}
		}
		
		return square_height;
	}
	
	/**
	 * Rows with margins between and around them, plus the bar, e.g. 2 rows of 382 give 764 + 100 +
	 * 60 = 924.
	 */
	public static int getSlidingDrawerSize(Activity activity, int nRows) {
		int square_margin = getSquareMargin(activity);
		int controlbar_height = getControlBarHeight(activity); 
		int square_height = getSquareHeight(activity);
		
		return nRows * square_height + controlbar_height + (nRows + 1) * square_margin;
	}
}
