package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

/**
 * Shows the data's name. Without a name the view is INVISIBLE, keeping its layout space.
 */
public class FieldName implements IField<IDataWrapper> {

	@Override
	public boolean bindView(IDataWrapper data, View view) {
		final String name = data.getName();
		if (name == null || name.isEmpty()) {
			view.setVisibility(View.INVISIBLE);
			return false;
		}
		((TextView) view).setText(name);
		view.setVisibility(View.VISIBLE);
		return true;
	}
}
