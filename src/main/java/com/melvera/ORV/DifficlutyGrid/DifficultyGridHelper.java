/*
 * Static view helpers for the difficulty grid: visiting direct children, dimming drawables and
 * switching background levels to mark selection.
 */
package com.melvera.ORV.DifficlutyGrid;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

class DifficultyGridHelper
{
    static final String HEADER_TEXT = "Header";
    static final int LEVEL_BCKG_DESELECT = 0;
    static final int LEVEL_BCKG_SELECT = 1;

    static void processChildredViews(ItemProcess actions, ViewGroup parent)
    {
        // Visits direct children only, not deeper descendants.
        for (int j = 0; j < parent.getChildCount(); ++j) {
            View child = parent.getChildAt(j);
            actions.process(child, parent);
        }
    }

    static void enableDrawable(Drawable drawable, boolean alfa) {
        // Full alpha when enabled, 127 (about half) when disabled.
        drawable.setAlpha(alfa ? 255 : 127);
    }

    static void selectView(View view, boolean select) {
        // Background level 1 marks selected, 0 deselected.
        view.getBackground().setLevel(select ? LEVEL_BCKG_SELECT : LEVEL_BCKG_DESELECT);
    }

    static void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        enableDrawable(view.getBackground(), enabled);
    }
}
