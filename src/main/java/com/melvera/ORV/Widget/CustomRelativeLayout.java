/*
 * RelativeLayout whose children flagged with layout_pixels_percents treat a width or height of 1
 * to 100 as a percentage of the layout's size inside its padding. onMeasure first measures
 * normally, then converts each flagged child's values to pixels and remeasures that child. The
 * last pixel values applied are remembered, so a later pass can tell its own converted value apart
 * from a newly set percentage.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melvera.ORV.R;

public class CustomRelativeLayout extends RelativeLayout
{
    public CustomRelativeLayout(Context context) 
    {
    	super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) 
    {
    	this(context, attrs, 0);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle)     
    {
    	super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// The normal measure comes first because the percentages are computed from
    	// getMeasuredWidth and getMeasuredHeight.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int nCount = getChildCount();
        for (int i = 0; i < nCount; i++) 
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) 
            {
            	final LayoutParams param = (LayoutParams) child.getLayoutParams();
            	if (param.mPixelPercens)
            	{
            	    // A height that differs from the last applied pixels is new input and is read
            	    // again as a percent, or 0 outside 1 to 100 (MATCH_PARENT, or 250 px). For
            	    // example, 50 with an inner height of 800 gives 400, stored in both height and
            	    // mAppliedHeight; on the next pass the two match, so 50 % is kept and
            	    // recomputed against the current size.
            	    if (param.height != param.mAppliedHeight)
            		    param.mPercentHeight = isValueValid(param.height) ? param.height : 0;
            	    if (param.mPercentHeight > 0)
            		    param.height = param.mAppliedHeight = precentOf(getHeightWithoutPaddings(), param.mPercentHeight);
			
            	    if (param.width != param.mAppliedWidth)
            		    param.mPercentWidth = isValueValid(param.width) ? param.width : 0;
            	    if (param.mPercentWidth > 0)
            		    param.width = param.mAppliedWidth = precentOf(getWidthWithoutPaddings(), param.mPercentWidth);
			
            	    child.setLayoutParams(param);
            	    
            	    // Only this child is remeasured with the converted pixel sizes against the
            	    // parent's original specs.
            	    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            	}
            }
        }
    }
    
    private final boolean isValueValid(int value)
    {
    	return (value > 0 && value <= 100);
    }
    
    private final int getWidthWithoutPaddings()
    {
    	return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }
    
    private final int getHeightWithoutPaddings()
    {
    	return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }
    
    /**
     * Integer division truncates, so 333 at 50 % gives 166.
     */
    private final int precentOf(int value, int precent)
    {
		return (value * precent) / 100;
    }

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) 
	{
		return new CustomRelativeLayout.LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) 
	{
	    return p instanceof LayoutParams;
	}
    
    public static class LayoutParams extends RelativeLayout.LayoutParams
    {
    	/**
    	 * Set from XML in the attribute constructor, and public so code can set it on params it
    	 * creates itself.
    	 */
    	public boolean mPixelPercens = false;
    	private int mPercentWidth = 0;
    	private int mPercentHeight = 0;
    	/**
    	 * MIN_VALUE is a starting value no real width or height equals, so the first pass always
    	 * treats the given size as input.
    	 */
    	private int mAppliedWidth = Integer.MIN_VALUE;
    	private int mAppliedHeight = Integer.MIN_VALUE;
    	
		public LayoutParams(int width, int height)
		{
			super(width, height);
		}
		
		public LayoutParams(Context c, AttributeSet attrs) 
		{
			super(c, attrs);

			final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.CustomRelativeLayout);
			
			//First attribute of the CustomRelativeLayout styleable.
			mPixelPercens = a.getBoolean(R.styleable.CustomRelativeLayout_layout_pixels_percents, mPixelPercens);
			
			a.recycle();
		}

		/**
		 * Params copied from a plain ViewGroup.LayoutParams start with the percent flag off.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) 
		{
		    super(source);
		}
    }
}
