package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.Field.IField;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the content presenters: a presenter holds the fields of one type of content template,
 * by field id, in the order they were added.
 */
public abstract class ContentPresenterBase {

	protected final Context mContext;
	private final Map<String, IField<IDataWrapper>> mFields = new LinkedHashMap<String, IField<IDataWrapper>>();

	protected ContentPresenterBase(Context context) {
		mContext = context;
	}

	/** The content template type the presenter shows, one of ContentTemplateType's. */
	public abstract String getContentTemplateType();

	/** Adds a field, replacing one with the same id. */
	protected void addField(String fieldId, IField<IDataWrapper> field) {
		mFields.put(fieldId, field);
	}

	/**
	 * The nested configuration of a field.
	 *
	 * @throws CommonConfig.ConfigurationException when the configuration lacks it
	 */
	protected CommonConfig getConfig(CommonConfig config, String key) throws CommonConfig.ConfigurationException {
		final CommonConfig fieldConfig = config.getConfig(key);
		if (fieldConfig == null) {
			throw new CommonConfig.ConfigurationException("Missing configuration: " + key);
		}
		return fieldConfig;
	}
}
