/*
 * Presenter for the "HOS" template type. It keeps the resource provider but registers no fields,
 * because configure does nothing with the config.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.SquareStatus;

public class ContentPresenterHOS extends ContentPresenterBase {
	private final IResourceProvider mResourceProvider;

	public ContentPresenterHOS(CommonConfig config, Context context, IResourceProvider provider, SquareStatus status) throws CommonConfig.ConfigurationException {
		super(context);
		// Runs before mResourceProvider is assigned, so configure cannot rely on that field.
		this.configure(config);

		mResourceProvider = provider;
	}

	@Override
	public String getContentTemplateType() {
		return "HOS";
	}

	private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {

	}

}
