/*
 * LinearLayout that joins an up button, a down button and a CustomSeekbar, found by id after
 * inflation, to drive a ControllableScroll. Dragging the seek bar scrolls the view to that
 * progress, and the buttons call keyScrollUp and keyScrollDown. As an OnScrollChangeListener it
 * mirrors the view's position and maximum back into the seek bar. The controlled view must be set
 * before the user drags the seek bar.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvera.ORV.R;

public class CustomScrollBar extends LinearLayout implements AbsScrollBar, com.melvera.ORV.Widget.OnScrollChangeListener, View.OnClickListener
{
    private View mBtnUp = null;
    private View mBtnDown = null;
    private CustomSeekbar mCSeekBar = null;
    
    private ControllableScroll mControlledView = null;
    private CustomSeekbar.OnCustomSeekBarChangeListener mSeekBarListener = null;
   
    public CustomScrollBar(Context context) 
    {
    	super(context);
    }
    
    public CustomScrollBar(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate()
    {
    	super.onFinishInflate();
    	
    	// In the layout editor preview the children are not looked up and no listeners are
    	// attached.
    	if (!isInEditMode())
    	{
        	mBtnUp = findViewById(R.id.customVerticalScrollUp);
        	mBtnDown = findViewById(R.id.customVerticalScrollDown);
        	
        	mCSeekBar = (CustomSeekbar) findViewById(R.id.customVerticalScroll);
        	mSeekBarListener = new CustomSeekbar.OnCustomSeekBarChangeListener() 
        		{
        			@Override
        			public void onProgressChanged(CustomSeekbar seekBar, int progress, boolean fromUser)
        			{
        				// Only user drags scroll the view; progress set through setCurrentValue
        				// from onScrollChanged would otherwise feed back into another scroll.
        				if (fromUser)
        					mControlledView.scrollVerticalTo(progress);
        			}
        		};
        	mCSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        	
        	mBtnUp.setOnClickListener(this);
        	mBtnDown.setOnClickListener(this);
    	}
    }
        
    @Override
    protected void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
    	
    	// The seek bar listener is attached only while the bar is in a window and removed again on
    	// detach.
    	if (!isInEditMode())
    		mCSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
    	super.onDetachedFromWindow();
    	
    	if (!isInEditMode())
    		mCSeekBar.setOnSeekBarChangeListener(null);
    }
    
    @Override
    public void setMaximumValue(int value)
    {
    	mCSeekBar.setMax(value);
    }
    
    @Override
    public void setCurrentValue(int value)
    {
    	mCSeekBar.setProgress(value);
    }

    @Override
    public void setOnUpClickListener(View.OnClickListener listener)
    {
    	// Replaces this bar as the button's click handler, so onClick no longer forwards that
    	// button.
    	mBtnUp.setOnClickListener(listener);
    }

    @Override
    public void setOnDownClickListener(View.OnClickListener listener)
    {
    	mBtnDown.setOnClickListener(listener);
    }
    
    @Override
    public void setOnScrollListener(com.melvera.ORV.Widget.OnScrollChangeListener listener)
    {
    	
    }
    
	@Override
	public void onScrollChanged(View v, int childTop, int oldChildTop, int maxChildTop)
	{
		// childTop is used directly as progress, so it shares units with the value
		// scrollVerticalTo receives.
		setCurrentValue(childTop);
	}

	@Override
	public void onMaxScrollValueChanged(int value) 
	{
		setMaximumValue(value);
	}

	public void setControlledScrollView(ControllableScroll scroll) 
	{
		if (mControlledView != scroll)
		{
			mControlledView = scroll;
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Button clicks do nothing until setControlledScrollView has supplied a target.
		if (mControlledView != null)
		{
			if (v == mBtnUp)
			{
				mControlledView.keyScrollUp();
			}
			else if (v == mBtnDown)
			{
				mControlledView.keyScrollDown();
				
			}
		}
	}
}
