/*
 * Builds the presenter for the place template type with name, distance, deal and the two square
 * backgrounds, kept in that order by the base's insertion-ordered map. The constructor passes the
 * context up, then configure reads the nested configurations of the two background fields. A
 * missing one, or one without an Image value, throws ConfigurationException, and no presenter is
 * made.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.ContentTemplateType;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDistance;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldEmptySquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldName;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldTextDeal;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.SquareStatus;

/**
 * Presents a place: its name, distance and deal, on the square backgrounds.
 */
public class ContentPresenterPoi extends ContentPresenterBase {
	public ContentPresenterPoi(CommonConfig config, Context context, IResourceProvider provider, SquareStatus status) throws CommonConfig.ConfigurationException {
		super(context);
		this.configure(config);
	}

	@Override
	public String getContentTemplateType() {
		return ContentTemplateType.TYPE_POI;
	}

	/**
	 * The background fields read sub-configs of their own names; a missing one throws.
	 */
	private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {
		this.addField("FieldName", new FieldName());
		this.addField("FieldDistance", new FieldDistance());
		this.addField("FieldTextDeal", new FieldTextDeal());
		// Shown when the data's count is above 0; the next field covers the null or empty case.
		this.addField("FieldSquareBackground", new FieldSquareBackground(this.getConfig(config, "FieldSquareBackground")));
		this.addField("FieldEmptySquareBackground", new FieldEmptySquareBackground(this.getConfig(config, "FieldEmptySquareBackground")));
	}

}
