package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.DynamicResourceProvider;

/**
 * Gives the square the background drawable its configuration names (the "Image" value), while the
 * square has data to show.
 */
public class FieldSquareBackground implements IField<IDataWrapper> {
	/** Configuration entry naming the drawable. */
	public final static String CONFIG_IMAGE = "Image";

	private final String mImageName;

	public FieldSquareBackground(CommonConfig config) throws CommonConfig.ConfigurationException {
		mImageName = config.getRequiredString(CONFIG_IMAGE);
	}

	@Override
	public boolean bindView(IDataWrapper data, View view) {
		return setBackground(view, hasContent(data));
	}

	/**
	 * Sets the drawable as the view's background and shows the view if show is set and the
	 * drawable exists; hides the view (INVISIBLE, keeping its space) otherwise.
	 *
	 * @return whether the background is shown
	 */
	protected boolean setBackground(View view, boolean show) {
		final int drawableId = DynamicResourceProvider.getResourceIDByName(view.getContext(),
				DynamicResourceProvider.ResourceType.Drawable, mImageName);
		if (show && drawableId != 0) {
			view.setBackgroundResource(drawableId);
			view.setVisibility(View.VISIBLE);
			return true;
		}
		view.setVisibility(View.INVISIBLE);
		return false;
	}

	protected static boolean hasContent(IDataWrapper data) {
		return data != null && data.getCount() > 0;
	}
}
