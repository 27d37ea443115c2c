package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

/**
 * Gives the square the background drawable its configuration names (the "Image" value) while the
 * square has no data to show.
 */
public class FieldEmptySquareBackground extends FieldSquareBackground {

	public FieldEmptySquareBackground(CommonConfig config) throws CommonConfig.ConfigurationException {
		super(config);
	}

	@Override
	public boolean bindView(IDataWrapper data, View view) {
		return setBackground(view, !hasContent(data));
	}
}
