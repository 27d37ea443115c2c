/*
 * Contract for a scroll bar widget: a maximum and current position, up and down button callbacks,
 * and a scroll listener.
 */
package com.melvera.ORV.Widget;

import android.view.View;

public interface AbsScrollBar 
{	
	 void setMaximumValue(int value);
	 
	 void setCurrentValue(int value);
	 
	 void setOnUpClickListener(View.OnClickListener listener);
	 
	 void setOnDownClickListener(View.OnClickListener listener);

	 void setOnScrollListener(OnScrollChangeListener listener);
}
