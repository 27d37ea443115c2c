package com.melvera.ORV.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout that represents the pop-up layout containing simple pop-up background
 * and small arrow on the bottom <br/>
 * The pop-up view should be set as background for this layout <br/>
 * (view.setBackground(pop_up_view_drawable)) or via xml attribute -
 * android:background="pop_up_view_drawable" <b>Note:</b><br/>
 * To get correct results you should specify the padding of poppup background,
 * because of svg elements can have weird sizes <br/>
 * For example: <br/>
 * <code>
 *  &lt;com.melvera.ORV.Widget.ORVMapPopUpMainLayout
        xmlns:android="http://schemas.android.com/apk/res/android"
        android:layout_width="wrap_content"
        android:layout_height="wrap_content"
        
        android:background="@drawable/map_popup"
        
        android:paddingBottom="10dip"
        android:paddingLeft="6dip"
        android:paddingRight="6dip"
        android:paddingTop="6dip"
        
        >
                                             	
 * &lt;/com.melvera.ORV.Widget.ORVMapPopUpMainLayout&gt;
 * <pre>
 * 	  _______________________
 *   /                       \
 *  /                         \
 *  | Margin                  |
 *  | width=mTailPaddingRight |
 *  |                         |
 *  |_________________________|
 *              / \ 
 *             /   \
 *            /     \
 *           /       \
 *          /_________\
 *   Tail height (mTailHeight)
 *   <b> Note: the tail takes the pressed color of the background when pressed</b>
 * </pre>
 * 
 * Note: The paddings are used to calculate tail height and padding, <i>the
 * bottom and left, respectively</i>
 */
public class ORVMapPopUpMainLayout extends FrameLayout {

    /**
     * Default settings flag
     */
    private static int INCORRECT_VALUE = 0;

    /**
     * Default settings flag
     */
    private static int INCORRECT_COLOLR = -1;
	/**
	 * Read from the background's current state on the first pressed draw and kept after that, even
	 * when the background changes.
	 */
	private int mColorPressed = INCORRECT_COLOLR;

    
    /**
     * Represents tail height
     */
    private int mTailHeight = INCORRECT_VALUE;

    /**
     * Represents pop-up view width
     */
    private int mTailWidth = INCORRECT_VALUE;

    /**
     * Tail padding from canvas left. <br/>
     * In other words represents canvas offset from its 0 point to start to draw
     * tail
     */
    private int mTailPaddingRight = 0;
    private Path mTailPath = null;

    private Paint mTailPaint = null;
    private int mColorNormal = 0;
    
    
    
    public ORVMapPopUpMainLayout(final Context context) {
        super(context);
        
        // init get tail height
        getTailHeightAndPreparePaint(getBackground());
    }

    /**
     * View's constructor applies an XML background through the overridden setter before this
     * class's field initializers run, and those initializers then reset the fields. The background
     * is therefore read again here.
     */
    public ORVMapPopUpMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init get tail height
        getTailHeightAndPreparePaint(getBackground());
        
    }
    
	public ORVMapPopUpMainLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getTailHeightAndPreparePaint(getBackground());
    }
	
	@Override
	@SuppressLint("NewApi")
	public void setBackground(Drawable background) {
		super.setBackground(background);
		//Update poppup path
		getTailHeightAndPreparePaint(background);
		
	}
	@Override
	@Deprecated
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		//Update poppup path
		getTailHeightAndPreparePaint(background);
	}
	
	
	
    
    
    
    private void getTailHeightAndPreparePaint(Drawable drw) {
        // nothing to measure without a background
        if (drw == null) {
            return;
        }
        getTailHeight(drw);
        prepareTailPaint(drw);
    }

    /**
     * Reads tail height and padding from the bottom and left padding values
     * 
     * @param drw Drawable to get paddings
     */
    private void getTailHeight(Drawable drw) {
        // NOTE: Tail height is a MIN height of a possible tail height
        // SVG elements(or almost all they) can represent actual size,
        // with rectangular shapes, but with figured elements, like tail
        // these elements gives insufficient sizes
        // Note: The paddings are used to calculate tail height and padding, the
        // bottom and left, respectively
        Rect paddings = new Rect();
        Drawable background = drw;
        // Values are taken only when the drawable reports padding; otherwise the earlier values
        // stay.
        if (background.getPadding(paddings)) {
            mTailHeight = paddings.bottom;
            mTailPaddingRight = paddings.left;
        }

    }
    
    public int getTailHeight() {
        return mTailHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        //Get exact size measurment of the pop-up view can be got here.
        View v = findViewById(android.R.id.widget_frame);
        if(v != null){
            mTailWidth = v.getMeasuredWidth();
        }
        
        
        prepareTailPath();

    }
    
    private int getColorFromDrawable(Drawable drw){
        
        Rect paddings = new Rect();
        // The drawable needs a positive intrinsic size, because createBitmap rejects zero or
        // negative dimensions.
        Rect rect = new Rect(0, 0, drw.getIntrinsicWidth(),  drw.getIntrinsicHeight());
        if (drw.getPadding(paddings)) {
            rect.left += paddings.left;
            rect.top += paddings.top;
            rect.right -= paddings.right;
            rect.bottom -= paddings.bottom;
        }
        
        // The bounds are restored so that sampling does not change how the background itself is
        // drawn.
        Rect oldBounds = drw.copyBounds();
        drw.setBounds(0, 0, drw.getIntrinsicWidth(),  drw.getIntrinsicHeight());
        
        Bitmap bmp = Bitmap.createBitmap( drw.getIntrinsicWidth(),  drw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drw.draw(new Canvas(bmp));
        drw.setBounds(oldBounds);
        
        
        // Samples at half the padded rect's size, not offset by its left and top. For 100x60 with
        // paddings 6/6/6/10, the rect is 88x44, so pixel (44, 22) is read.
        int color = bmp.getPixel(rect.width() / 2, rect.height() / 2);
        bmp.recycle();
        return color;
    }

    private void prepareTailPaint(Drawable drw) {
        mColorNormal = getColorFromDrawable(drw);
        
        mTailPaint = new Paint();
        mTailPaint.setStrokeWidth(2);
        mTailPaint.setColor(mColorNormal);
        mTailPaint.setAntiAlias(true);
    }

    private void prepareTailPath() {
        // 0 marks unset, so a zero tail height or width builds no path.
        if (mTailHeight != INCORRECT_VALUE && mTailWidth != INCORRECT_VALUE) {

            mTailPath = new Path();

            int height = getMeasuredHeight();
            int width = getTailWidth();

            // triangle point 1
            Point p1 = new Point(0, height - mTailHeight);
            // triangle point 2
            Point p2 = new Point(width, height - mTailHeight);
            // triangle point 3
            Point p3 = new Point(width / 2, height);

            mTailPath.setFillType(Path.FillType.EVEN_ODD);
            mTailPath.moveTo((float) p1.x, (float) p1.y - 0.8f);
            mTailPath.lineTo((float) p2.x, (float) p2.y - 0.8f);

            mTailPath.lineTo((float) p3.x, (float) p3.y);

            mTailPath.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The tail is drawn over the background. Children are drawn afterwards, on top of it.
        drawTail(canvas);
    }

    private void drawTail(Canvas canvas) {
        if (mTailPath == null || mTailPaint == null){ return; }
        
        mTailPaint.setColor(getTailColor());
        canvas.drawPath(mTailPath, mTailPaint);
    }
    private int getTailColor(){
        int color = mColorNormal;
        if(isPressed()){
            if(mColorPressed == INCORRECT_COLOLR){
                mColorPressed = getColorFromDrawable(getBackground().getCurrent());
            }
            color = mColorPressed;
        }
        return color;
    }
    
    public int getTailWidth(){
        // Child width plus the background's left padding, for example 80 + 6 = 86.
        return mTailWidth + mTailPaddingRight;
    }
}
