/*
 * Image button that steps a state counter on each touch release and shows it as the drawable's
 * image level, so a level-list drawable can give each state its own image. With the default of 3
 * states the counter goes 0, 1, 2, then back to 0.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import java.util.Locale;

public class MultistateButton extends ImageButton
{
	private int m_nState;
	private int m_nTotalStates = 3;
	
	public MultistateButton(Context context) {
		super(context);
	}

	public MultistateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultistateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void SetTotalNumOfStates(int nNumOfStates)
	{
		m_nTotalStates = nNumOfStates;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The state advances on every ACTION_UP, even one that ends outside the button; super
		// still handles the event, but true is always returned.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_UP:
				m_nState++;
				if(m_nState >= m_nTotalStates)
					m_nState = 0;
				
				setImageLevel(m_nState);
		}
		
		super.onTouchEvent(event);
		return true;
	}
	
	public int getState()
	{
		return m_nState;
	}
	
	public void setState(int state) {
		// Accepts only 0 through m_nTotalStates minus one, the same range the touch cycling stays
		// within.
		if (state < 0 || state >= m_nTotalStates)
			throw new IllegalStateException(String.format(Locale.getDefault(), "state must be non negative and less then m_nTotalStates but %d", state));
		m_nState = state;	
		setImageLevel(m_nState);
	}
}
