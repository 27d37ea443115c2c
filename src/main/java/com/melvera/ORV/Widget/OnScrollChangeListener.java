/*
 * Callback for scroll position changes and changes of the maximum scroll value.
 */
package com.melvera.ORV.Widget;

import android.view.View;

public interface OnScrollChangeListener {
    void onScrollChanged(View view, int currentX, int currentY, int oldY);
    void onMaxScrollValueChanged(int newMaxValue);
}
