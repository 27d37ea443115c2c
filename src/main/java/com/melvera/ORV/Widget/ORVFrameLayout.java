package com.melvera.ORV.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that tells a listener by how much its size changed.
 */
public class ORVFrameLayout extends FrameLayout {

    /**
     * Receives the change of width and height: new size minus old size.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int dw, int dh);
    }

    private OnSizeChangedListener mOnSizeChangedListener = null;

    public ORVFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w - oldw, h - oldh);
        }
    }
}
