/*
 * Builds the presenter for the gas template type. The constructor passes the context to the base,
 * then configure registers the name, distance and two square-background fields, in that order,
 * under their ids. Each background field needs a nested configuration of its own name holding an
 * Image value. A missing one throws ConfigurationException out of the constructor, so no presenter
 * is made.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.ContentTemplateType;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDistance;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldEmptySquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldName;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareBackground;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.SquareStatus;

/**
 * Presents a gas station: its name and distance, on the square backgrounds.
 */
public class ContentPresenterGas extends ContentPresenterBase {
	public ContentPresenterGas(CommonConfig config, Context context, IResourceProvider provider, SquareStatus status) throws CommonConfig.ConfigurationException {
		super(context);
		this.configure(config);
	}

	@Override
	public String getContentTemplateType() {
		return ContentTemplateType.TYPE_GAS;
	}

	/**
	 * The background fields read sub-configs of their own names; a missing one throws.
	 */
	private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {
		this.addField("FieldName", new FieldName());
		this.addField("FieldDistance", new FieldDistance());
		this.addField("FieldSquareBackground", new FieldSquareBackground(this.getConfig(config, "FieldSquareBackground")));
		// Shown only when the data is null or its count is 0, the opposite of the field above, so
		// at most one background is visible.
		this.addField("FieldEmptySquareBackground", new FieldEmptySquareBackground(this.getConfig(config, "FieldEmptySquareBackground")));
	}

}
