package com.quanotra.SmartEco.ContentTemplate;

import com.quanotra.SmartEco.Location.CountryProvider;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

/** 
 * Picks the content template for the current country and passes it to the
 * content template manager.
 */
public class ContentTemplateReceiver {

	private static final String TAG = ContentTemplateReceiver.class
			.getSimpleName();

	private final CountryProvider.CountryChangedListener mCountryListener = new CountryProvider.CountryChangedListener() {
		@Override
		public void onCountryChanged(String newCountryCode,
				CountryProvider source) {
			Logger.d(TAG, "Received country update from "
					+ mCurrentCountryCode + " to " + newCountryCode);

			mCurrentCountryCode = newCountryCode;
			updateContentTemplateManager();
		}
	};
	private Map<String, String> mCurrentTemplates = new HashMap<String, String>();
	private final Map<String, String> mDefaultTemplates;
	private String mDefaultCountryCode;
	private String mCurrentCountryCode;
	private String mCurrentContent;

	public ContentTemplateReceiver(Map<String, String> defaultTemplates,
			CountryProvider countryProvider) {
		mDefaultTemplates = defaultTemplates;

		// The default country is read once here; later changes to it are not seen.
		mDefaultCountryCode = countryProvider.getDefaultCountry();

		// Listen to country change
		countryProvider.addListener(mCountryListener);
	}

	/**
	 * Received new content template config.
	 * 
	 * @param newProviders templates keyed by country code
	 */
	public void setCurrentTemplates(Map<String, String> newProviders) {
		Logger.d(TAG, "Received current template list update config for "
				+ newProviders.size() + " countries");

		mCurrentTemplates = newProviders;
		updateContentTemplateManager();
	}

	/**
	 * Re-evaluates the content template provider, and switches provider if the
	 * current provider is not set or outdated
	 */
	private void updateContentTemplateManager() {
		// mCurrentCountryCode stays null until the first country update arrives, so lookups before
		// then use a null key.
		String content = mCurrentTemplates.get(mCurrentCountryCode);

		// If content for the country is not set, then just get any content
		if (content == null && mCurrentTemplates.values().size() > 0) {
			// With no entry for the current country, any template is taken; which one depends on
			// the map's iteration order.
			content = mCurrentTemplates.values().iterator().next();
		}

		// If we still don't have any content for the country, fallback to
		// default.
		if (content == null) {
			// Fallback order: default template for the current country, then the current template
			// for the default country, then the default template for the default country.
			content = mDefaultTemplates.get(mCurrentCountryCode);

			// Try default template for the current country.
			if (content == null) {
				// Try default server template, then default template.
				content = mCurrentTemplates.get(mDefaultCountryCode);
				if (content == null) {
					content = mDefaultTemplates.get(mDefaultCountryCode);
				}
			}

			if (content == null) {
				Logger.e(TAG, "Unable to get content templates for country code: "
						+ mCurrentCountryCode);
			}
		}

		// The manager is told only when the content differs. The length check is a cheap test
		// before equals. When no content is found, the manager keeps what it had.
		if (content != null
				&& (mCurrentContent == null
						|| mCurrentContent.length() != content.length() || !mCurrentContent
						.equals(content))) {
			Logger.d(TAG, "Templates updated: Providers for country "
					+ mCurrentCountryCode + " now used.");
			mCurrentContent = content;

			ContentTemplateManager.getInstance().updateContent(content);
		}
	}
}
