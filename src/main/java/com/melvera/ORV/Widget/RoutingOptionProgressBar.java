package com.melvera.ORV.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress strip over the routing option's colour: the background (set by the caller to the
 * option's colour) shows through the done part, and the part still to go is shaded.
 */
public class RoutingOptionProgressBar extends View {

    private float mProgress = 0;
    private final Paint mRemainingPaint = new Paint();

    public RoutingOptionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRemainingPaint.setColor(0x80000000);
        mRemainingPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param progress from 0 (nothing done) to 1 (all done); values outside are clamped
     */
    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float doneWidth = getWidth() * mProgress;
        canvas.drawRect(doneWidth, 0, getWidth(), getHeight(), mRemainingPaint);
    }
}
