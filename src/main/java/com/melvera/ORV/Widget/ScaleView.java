package com.melvera.ORV.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvera.ORV.Util.UIUtils;

/**
 * Map scale bar. The map reports its size, the ground distance in metres across the map view
 * (the parent of this view); the bar shows the longest round distance (1, 2 or 5 times a power of
 * ten metres) that fits in this view's width, with its length written above it.
 */
public class ScaleView extends View {

    private float mMapSize = 0;
    private float mBarLength = 0;
    private String mLabel = null;
    private final Paint mBarPaint = new Paint();
    private final Paint mTextPaint = new Paint();

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        mBarPaint.setColor(0xFF000000);
        mBarPaint.setStrokeWidth(3 * density);
        mTextPaint.setColor(0xFF000000);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(12 * density);
    }

    /**
     * @param mapSize the map's size in metres across its view; 0 or less hides the bar
     */
    public void setScale(float mapSize) {
        mMapSize = mapSize;
        update();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    private void update() {
        mBarLength = 0;
        mLabel = null;
        final View map = (getParent() instanceof View) ? (View) getParent() : this;
        if (mMapSize <= 0 || map.getWidth() <= 0 || getWidth() <= 0) {
            return;
        }
        final double metresPerPixel = mMapSize / map.getWidth();
        final double maxMetres = metresPerPixel * getWidth();
        // Round down to 1, 2 or 5 times a power of ten: 730 m gives 500 m.
        final double power = Math.pow(10, Math.floor(Math.log10(maxMetres)));
        double round = power;
        if (power * 5 <= maxMetres) {
            round = power * 5;
        } else if (power * 2 <= maxMetres) {
            round = power * 2;
        }
        mBarLength = (float) (round / metresPerPixel);
        mLabel = UIUtils.getDistanceAndUnits((float) round);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBarLength <= 0) {
            return;
        }
        final float y = getHeight() - mBarPaint.getStrokeWidth();
        canvas.drawLine(0, y, mBarLength, y, mBarPaint);
        if (mLabel != null) {
            canvas.drawText(mLabel, 0, y - mBarPaint.getStrokeWidth(), mTextPaint);
        }
    }
}
