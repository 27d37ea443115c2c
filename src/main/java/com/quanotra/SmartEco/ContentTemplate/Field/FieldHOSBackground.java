/*
 * Shows an HOS background image in an ImageView by resolving a drawable from its resource name and
 * caching it across binds.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.LocalDataPoint.Data.DataWrapperHOSDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.DynamicResourceProvider;

public class FieldHOSBackground implements IField<IDataWrapper> {

	public final static String FIELD_ID = "FieldGasLogo";

	private Drawable mImage;
	/**
	 * Name of the drawable to load on the next bind. It starts at a default so the first bind
	 * shows an image even without HOS data, and it is cleared once loaded.
	 */
	private String mImageResource = "hos_square_top_status_sb";
	private final IResourceProvider mProvider;

	public FieldHOSBackground(IResourceProvider provider) {
		mProvider = provider;
	}

	@Override
	public boolean bindView(IDataWrapper data, View view) {
		if (data instanceof DataWrapperHOSDataPoint) {
			DataWrapperHOSDataPoint hosData = (DataWrapperHOSDataPoint) data;
			// A null background name here keeps whatever image was loaded earlier.
			mImageResource = hosData.getBackground();
		}

		if (mImageResource != null) {
			mImage = view.getResources().getDrawable(
					DynamicResourceProvider.getResourceIDByName(
							view.getContext(),
							DynamicResourceProvider.ResourceType.Drawable,
							mImageResource));
			// Clearing the name lets later binds reuse mImage without resolving it again, until an
			// HOS data point sets a new name.
			mImageResource = null;

		}
		if (mImage != null) {
			((ImageView) view).setImageDrawable(mImage);
			((ImageView) view).setVisibility(View.VISIBLE);
		} else {
			((ImageView) view).setVisibility(View.INVISIBLE);
		}

		return true;
	}

}
