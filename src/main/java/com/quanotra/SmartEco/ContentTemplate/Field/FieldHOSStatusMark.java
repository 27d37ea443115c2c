/*
 * Shows or hides a remark marker TextView depending on whether HOS data reports a remark.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.DataWrapperHOSDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldHOSStatusMark implements IField<IDataWrapper> {

	public final static String FIELD_ID = "FieldHOSStatusMark";

	/**
	 * Kept between binds, so data that is not HOS data keeps the last shown state; it starts
	 * hidden.
	 */
	private boolean showRemark = false;

	@Override
	public boolean bindView(IDataWrapper data, View view) {
		if (data instanceof DataWrapperHOSDataPoint) {
			DataWrapperHOSDataPoint hosData = (DataWrapperHOSDataPoint) data;
			showRemark = hosData.hadHOSRemark();
		}

		if (showRemark) {
			((TextView) view).setVisibility(View.VISIBLE);
		} else {
			((TextView) view).setVisibility(View.INVISIBLE);
		}

		return true;
	}

}
