package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.UnitFormat;

/**
 * Shows the data's distance in the user's units. Without a distance the view is INVISIBLE,
 * keeping its layout space.
 */
public class FieldDistance implements IField<IDataWrapper> {

	@Override
	public boolean bindView(IDataWrapper data, View view) {
		final Long distance = data.getDistance();
		if (distance == null) {
			view.setVisibility(View.INVISIBLE);
			return false;
		}
		((TextView) view).setText(UnitFormat.stringForDistance(distance.longValue()));
		view.setVisibility(View.VISIBLE);
		return true;
	}
}
