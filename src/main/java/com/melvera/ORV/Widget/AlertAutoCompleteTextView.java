package com.melvera.ORV.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Auto-complete field that can draw a red underline beneath its text.
 */
public class AlertAutoCompleteTextView extends AutoCompleteTextView {

    public static final float DEFAULT_UNDERLINE_WIDTH  = 3;

	/**
	 * Edit text with conditional highlighting.
	 * <p>
	 *     There might be some text in TexBox, that does not fits into widget width.
     *     And only the end of TextBox with cursor is visible. So in that case only
     *     the end of text under TexBox would be highlighted.
     * </p>
	 * @param context
	 *     Application context.
	 * @param attrs
	 *     Set of attributes.
	 */
	public AlertAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public AlertAutoCompleteTextView(Context context) {
        this(context, null);
    }

	private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();

    /**
     * Stroke width in pixels, 3 by default.
     */
    private float mUnderlineWidth = DEFAULT_UNDERLINE_WIDTH;

	//------------------------------------------------
	//Drawers
	private interface Drawer{
		public void draw(Canvas canvas);
	}

	//Version for displaying highlight
	private final Drawer underlineDrawer = new Drawer() {
		@Override
		public void draw(Canvas canvas) {
			
			//get text bounds
            float textSize = getTextSize();
			textPaint.setTextSize(textSize);
			// Measures the whole text, so long text gives a line wider than the visible part.
			float endLinePosition = textPaint.measureText(getText().toString());

            //Init line, that underlines the text.
			linePaint.setColor(Color.RED);
            linePaint.setStrokeWidth(mUnderlineWidth);

			//Draw line (untill last symbol in TexBox)
			canvas.drawLine(0, canvas.getHeight() - 1, endLinePosition, canvas.getHeight() - 1, linePaint);
		}
	};
	//Version without highlight
	private final Drawer blankDrawer = new Drawer() {
		@Override
		public void draw(Canvas canvas) {

		}
	};
	//Current drawer used by Custom TextBox.
	private Drawer mDrawer = blankDrawer;
	
	/**
	 * Enables or disables underline.
	 * @param value
	 */
	public void setUnderline(boolean value)
	{
		mDrawer = value ? underlineDrawer : blankDrawer;
	}

    public boolean isUnderline() {
        // Compares by identity, so this is true only while underlineDrawer is active.
        return !mDrawer.equals(blankDrawer);
    }

    public float getUnderlineWidth() {
        return mUnderlineWidth;
    }

    public void setUnderlineWidth(float underlineWidth) {
        this.mUnderlineWidth = underlineWidth;
    }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Runs after super.onDraw so the line is painted over the text.
		mDrawer.draw(canvas);
	}
}
