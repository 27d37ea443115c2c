/*
 * Binds a time field by setting the TextView to a constant time string and always reporting that
 * binding succeeded.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldTime implements IField<IDataWrapper> {
   public final static String FIELD_ID = "FieldTime";
	@Override
	public boolean bindView(IDataWrapper data, View view) {
		
		((TextView)view).setText("00:12");
		
		return true;
	}

}
