package com.melvera.ORV.DifficlutyGrid;

import android.view.View;
import android.view.ViewGroup;

/**
 * Callback applied to each child view of a parent during a traversal.
 */
interface ItemProcess {
    void process(View child, ViewGroup parent);
}
