package com.quanotra.SmartEco.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A square on the navigation screen that shows the content of one data list. The name tells the
 * square which list it shows (for example "AGGREGATED_SEARCH").
 */
public class Rolodex extends FrameLayout
{
	public Rolodex(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setName(String name)
	{
		// Kept as the content description, where the screen's description of itself shows it.
		setContentDescription(name);
	}
}
