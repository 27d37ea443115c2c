/*
 * Sets its own top and bottom padding on every layout as percentages of a reference height. In
 * SELF mode that height is its own measured height, and in SCREEN mode it is a height supplied
 * through setHeight. The percentages, the mode and a column count come from XML attributes, and
 * the column count is only stored and exposed through its getter and setter.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.melvera.ORV.R;

public class ExpandableListViewWithGrid extends ExpandableListView {
	private int numberColumns;
	private int paddingTopPercent = 8;
	private int paddingBottomPercent = 8;
    
    public static final int SCREEN = 1;
    public static final int SELF = 0;

    /**
     * Reference height for SCREEN mode; it stays 0 until setHeight is called, which makes both
     * paddings 0.
     */
    private int mSrcHeight = 0;
	private int mMode = SELF; 
	
	/**
	 * Only the constructors taking attributes read them. Otherwise numberColumns stays 0 and both
	 * paddings stay 8%.
	 */
	public ExpandableListViewWithGrid(Context context) {
		super(context);
	}

	public ExpandableListViewWithGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttrs(context, attrs);
	}
	
	public ExpandableListViewWithGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getAttrs(context, attrs);
	}
	
	 public int getNumberColumns(){
	        return numberColumns;
	    }
	 
	 public void setNumberOfColumns(int number) {
		 this.numberColumns = number;
	 }

	 public void setHeight(int height) {
		 mSrcHeight = height;
	 }

	private void getAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ExpandableListViewWithGrid);
		
		// attribute indices: columns, top padding %, bottom padding %, height mode
		numberColumns = a.getInteger(R.styleable.ExpandableListViewWithGrid_numColumns, 3);
		paddingTopPercent = a.getInteger(R.styleable.ExpandableListViewWithGrid_padding_top_percent, 8);
		paddingBottomPercent = a.getInteger(R.styleable.ExpandableListViewWithGrid_padding_bottom_percent, 8);
		// Any value other than SCREEN (1) takes the SELF branch in onLayout.
		mMode = a.getInteger(R.styleable.ExpandableListViewWithGrid_height_source, SELF);
		
		a.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(mMode == SCREEN) {
			setPadding(this.getPaddingLeft(), 
					percentOf(mSrcHeight, paddingTopPercent), 
					this.getPaddingRight(),
					percentOf(mSrcHeight, paddingBottomPercent));		
		} else {
			setPadding(this.getPaddingLeft(), 
				percentOf(this.getMeasuredHeight(), paddingTopPercent), 
				this.getPaddingRight(),
				percentOf(this.getMeasuredHeight(), paddingBottomPercent));
		}
	}
	
	private final boolean isPercentValueValid(int percent)
    {
        return percent >= 0 && percent <= 100;
    }

    /**
     * Uses integer arithmetic, which truncates; for example, 1000 px at 8% gives 80 and 99 px at
     * 8% gives 7, while a percentage outside 0..100 yields 0.
     */
    private final int percentOf(int realValue, int percent)
    {
        if (isPercentValueValid(percent))
        {
            return realValue * percent/100;
        }
        
        return 0;
    }
}
