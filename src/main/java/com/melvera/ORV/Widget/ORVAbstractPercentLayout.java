package com.melvera.ORV.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.R;

/**
 * Base layout that sizes each child as a percentage of the parent's measure spec size, scaled by
 * correction coefficients. Subclasses place the children in onLayout.
 */
public abstract class ORVAbstractPercentLayout extends ViewGroup {

    private double mWidthCorrectionCoefficient = 100d / 100d;
    private double mHeightCorrectionCoefficient = 100d / 100d;


    /**
     * Scratch copy of one child's declared width and height while it is being measured. It holds a
     * single child at a time.
     */
    private int tmpWidth, tmpHeight;

    public ORVAbstractPercentLayout(Context context) {
        super(context);
    }

    public ORVAbstractPercentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ORVAbstractPercentLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
    	
        int maxWidth = 0;
        int maxHeight = 0;
        int childState = 0;
        final int WIDTH_SPEC = MeasureSpec.getSize(widthMeasureSpec);
        final int HEIGHT_SPEC = MeasureSpec.getSize(heightMeasureSpec);
        
        
        //children are measured only when the sizes are far from overflow
        if(WIDTH_SPEC < 1073741000 && HEIGHT_SPEC < 1073741000){
            for (int i = 0; i < count; ++i) {
                
            	
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // The declared sizes are saved before the percent handlers overwrite lp.width and
                // lp.height, and restored after measuring. The percent result therefore never
                // stays in the params, and each pass starts again from the declared values.
                storeChildDimen(lp);
                handleChildMinPercentParams(child, lp, widthMeasureSpec, heightMeasureSpec);
                handleChildPercentParams(lp, widthMeasureSpec, heightMeasureSpec);

                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

                processMeasureChild(child, lp);
                
                restoreChildDimen(lp);
                
                // This reads the measured sizes plus margins, so MATCH_PARENT and WRAP_CONTENT
                // children contribute their actual size.
                maxWidth  = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                
                // The combined child states let resolveSizeAndState report
                // MEASURED_STATE_TOO_SMALL.
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        // Respect the suggested minimum size
        maxWidth = Math.max(getSuggestedMinimumWidth(), maxWidth);
        maxHeight = Math.max(getSuggestedMinimumHeight(), maxHeight);

        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Hook called after measuring, while lp.width and lp.height still hold the percent-derived
     * sizes.
     */
    protected void processMeasureChild(View child, LayoutParams lp) {}

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
    
    
    private void storeChildDimen(LayoutParams lp){
    	tmpWidth = lp.width;
    	tmpHeight = lp.height;
    }
    
    private void restoreChildDimen(LayoutParams lp){
    	lp.width = tmpWidth;
    	lp.height = tmpHeight;
    }

    /**
     * Scales width_percent and height_percent only, not the min percents. With width_percent 50
     * and a coefficient of 0.9, the product truncates to 45. The scaled value is not checked
     * again, so it can go above 100.
     */
    public void setCorrectionCoefficients(double widthCoeff, double heightCoeff){
        mWidthCorrectionCoefficient = widthCoeff;
        mHeightCorrectionCoefficient = heightCoeff;
    }

    /**
     * Both arguments are whole measure specs, and only their size part is used. A spec size of 800
     * with width_percent 25 gives 200 px.
     */
    private void handleChildPercentParams(LayoutParams lp, int screenWidth, int screenHeight){
    	
    	if(lp.haveValidWidthPercent()){
    		lp.width = percentOf(MeasureSpec.getSize(screenWidth), (int)(lp.width_percent  * mWidthCorrectionCoefficient));
    	}
    	if(lp.haveValidHeightPercent()){
    		lp.height = percentOf(MeasureSpec.getSize(screenHeight), (int)(lp.height_percent  * mHeightCorrectionCoefficient));
    	}
    }
    
    /**
     * Minimum sizes are set on the child view itself and are not restored after the pass.
     */
    private void handleChildMinPercentParams(View child, LayoutParams lp, int screenWidth, int screenHeight){
    	if(lp.haveValidMinWidthPercent()){
    		child.setMinimumWidth(percentOf(MeasureSpec.getSize(screenWidth), lp.min_width_percent));
    	}
    	if(lp.haveValidMinHeightPercent()){
    		child.setMinimumHeight(percentOf(MeasureSpec.getSize(screenHeight), lp.min_height_percent));
    	}
    }
    
    private final int percentOf(int base, int percent){
        // Multiplies before dividing, so integer truncation happens once: 333 at 50 gives 166.
        // base * percent must fit in an int.
        return (base * percent) / 100;
    }
    
    /**
     * Per-child layout information associated with ORVAbstractPercentLayout:
     * percentages of the parent's width and height, and minimum width and height percentages.
     */
	public static class LayoutParams extends MarginLayoutParams {
		
		private static final int INVALID_PERCENT_VALUE = -1;
		
		public int width_percent = INVALID_PERCENT_VALUE;
		public int height_percent = INVALID_PERCENT_VALUE;
		public int min_width_percent = INVALID_PERCENT_VALUE;
		public int min_height_percent = INVALID_PERCENT_VALUE;

		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			
			TypedArray a = null; 
	        try{
	            // Indices 0 to 3 follow the attribute order of the ORVAbstractPercentLayout
	            // styleable.
	            a = c.obtainStyledAttributes(attrs, R.styleable.ORVAbstractPercentLayout);
	            
	          //because -1 is valid value in android:layout_
	            width_percent 		 = percentValidityCheck(a.getInt(R.styleable.ORVAbstractPercentLayout_width_percent, INVALID_PERCENT_VALUE));
	            // Any value outside 0..100 becomes -1, meaning unset. 0 is kept and yields a zero
	            // size.
	            height_percent 		 = percentValidityCheck(a.getInt(R.styleable.ORVAbstractPercentLayout_height_percent, INVALID_PERCENT_VALUE));
	            min_width_percent 	 = percentValidityCheck(a.getInt(R.styleable.ORVAbstractPercentLayout_min_width_percent, INVALID_PERCENT_VALUE));
	            min_height_percent 	 = percentValidityCheck(a.getInt(R.styleable.ORVAbstractPercentLayout_min_height_percent, INVALID_PERCENT_VALUE));
	            
	        }finally{
	            if(a != null){
	            	a.recycle();
	            }
	        }
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			// Copies the size, and the margins when the source carries them.
			super(source);
			if (source instanceof MarginLayoutParams) {
				MarginLayoutParams m = (MarginLayoutParams) source;
				leftMargin = m.leftMargin;
				topMargin = m.topMargin;
				rightMargin = m.rightMargin;
				bottomMargin = m.bottomMargin;
			}
		}
	        
	    
		
		public LayoutParams(LayoutParams source) {
			super(source);

			width_percent 		 = source.width_percent;
			height_percent 		 = source.height_percent;
			min_width_percent 	 = source.min_width_percent;
			min_height_percent 	 = source.min_height_percent;
		}
		
		
		/**
		 * Checks enter percent value for validity. Validity range is 0 to 100 inclusive
		 * @param precent_to_check percent value
		 * @return If percent value is < 0 or > 100 
		 * 		   returns INVALID_PERCENT_VALUE
		 * 		   else returns precent_to_check
		 */
		private final int percentValidityCheck(int precent_to_check){
			return isPercentValueValid(precent_to_check) ? precent_to_check : INVALID_PERCENT_VALUE;
		}
		
		
		/**
		 * Checks percent value for validity. Validity range is 0 to 100 inclusive
		 * @param value percent value
		 * @return false if percent value is < 0 or > 100
		 * 		   else true
		 */
		protected static final boolean isPercentValueValid(int value){
			// Both 0 and 100 are valid.
			return (value >= 0 && value <= 100);
		}
		
		
		/**
		 * Checks whenever percent width value of this view params valid
		 * @return Returns value returned by {@link #isPercentValueValid(int)} on {@link #width_percent}
		 */
		protected final boolean haveValidWidthPercent(){
			return isPercentValueValid(width_percent);
		}
		
		/**
		 * Checks whenever percent height value of this view params valid
		 * @return Returns value returned by {@link #isPercentValueValid(int)} on {@link #height_percent}
		 */
		protected final boolean haveValidHeightPercent(){
			return isPercentValueValid(height_percent);
		}
		
		/**
		 * Checks whenever percent min_width value of this view params valid
		 * @return Returns value returned by {@link #isPercentValueValid(int)} on {@link #min_width_percent}
		 */
		protected final boolean haveValidMinWidthPercent(){
			return isPercentValueValid(min_width_percent);
		}
		
		/**
		 * Checks whenever percent min_height value of this view params valid
		 * @return Returns value returned by {@link #isPercentValueValid(int)} on {@link #min_height_percent}
		 */
		protected final boolean haveValidMinHeightPercent(){
			return isPercentValueValid(min_height_percent);
		}
		
	}
}
