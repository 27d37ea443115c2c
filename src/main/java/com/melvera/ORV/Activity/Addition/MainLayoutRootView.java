package com.melvera.ORV.Activity.Addition;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvera.ORV.R;

/**
 * Root layout that keeps the map at the back and the notification control bar in front whenever a
 * view is added through addView(View).
 */
public class MainLayoutRootView extends RelativeLayout {

    /*
     * Keeps the map layout at the back and the
     * notification control bar on the top when adding a view
     */
    @Override
    public void addView(View child) {

        // Index 0 is drawn first, so the map stays behind every other child.
        if(child.getId() == R.id.map_fragment_main_layout) {
            super.addView(child, 0);
        } else {
            super.addView(child);
        }
        // Re-fronted after each add so that a newly added bar cannot cover the notification bar.
        View viewBar = findViewById(R.id.notificationControlBar);
        if(viewBar != null)
        {
            viewBar.bringToFront();
        }
    }

    /*
     * Constructors
     */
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
