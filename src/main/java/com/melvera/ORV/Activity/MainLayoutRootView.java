/*
 * Root RelativeLayout that moves the map fragment's layout to index 0 when added, so it draws
 * under every child that RelativeLayout stacks above it.
 */
package com.melvera.ORV.Activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvera.ORV.R;

public class MainLayoutRootView extends RelativeLayout {

	@Override
	public void addView(View child) {
		// Make sure the map fragment layout always sits below the other children
		if (child.getId() == R.id.map_fragment_main_layout) {
			super.addView(child, 0);
		} else {
			// Other children are appended at the end, so they are drawn above the map.
			super.addView(child);
		}
	}

	public MainLayoutRootView(Context context) {
		super(context);
	}

	public MainLayoutRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainLayoutRootView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

}
