/*
 * TextView that moves its drawing down so the text sits against the bottom edge of the view.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomAlignedTextView extends TextView 
{

	public BottomAlignedTextView(Context context) {
		super(context);
	}
	
	public BottomAlignedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BottomAlignedTextView(Context context, AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		//Apply vertical translate if needed.
		final float translateY = canvas.getHeight() - getTextSize();
		if (translateY != 0) 
		{
			//Align text to the bottom of View.
			canvas.translate(0, translateY);
		}

		super.onDraw(canvas);
	}
	
}
