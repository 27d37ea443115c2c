/*
 * Extends LinearLayout measurement so that every child fills the layout's inner size across the
 * orientation axis. After the normal pass, each child that is smaller than that padded cross size
 * is measured again at exactly that size, keeping its measured length along the axis.
 */
package com.melvera.ORV.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class EqualSizeLinearLayout extends LinearLayout {

	@SuppressLint("NewApi")
	public EqualSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EqualSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EqualSizeLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int allChildrenSpaceSize;
        
        // Gives the cross-axis space inside the padding; for example, a horizontal layout measured
        // 100 px tall with 10 px top and bottom padding gives 80.
        if(getOrientation() == HORIZONTAL) {
        	allChildrenSpaceSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        } else {
        	allChildrenSpaceSize = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        }
        
        int childCount = getChildCount();
        for(int i=0; i<childCount; i++) {
            View child = getChildAt(i);
            
            if(getOrientation() == HORIZONTAL) {
                // Only smaller children are measured again; larger ones keep their size, and the
                // layout's own measured size is not recomputed afterwards.
                if(child.getMeasuredHeight() < allChildrenSpaceSize) {
                	child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), 
                			MeasureSpec.makeMeasureSpec(allChildrenSpaceSize, MeasureSpec.EXACTLY));
                }
            } else {
                if(child.getMeasuredWidth() < allChildrenSpaceSize) {
                	child.measure(MeasureSpec.makeMeasureSpec(allChildrenSpaceSize, MeasureSpec.EXACTLY), 
                			MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }  
            }
        }
	}

}
