package com.quanotra.SmartEco.ContentTemplate;

import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * Marks locations with the content template type they are shown with, so a stored or passed-on
 * location keeps its presentation.
 */
public final class ContentTemplateResolver {

	/** The key the content template type is stored under. */
	public static final String KEY_CONTENT_TEMPLATE_TYPE = "contentTemplateType";

	private ContentTemplateResolver() {
	}

	/**
	 * Marks the location with the type of the content template whose data provider is the given
	 * search provider.
	 *
	 * @return the marked location, or the location itself when no template has that provider; in
	 *         both cases with a reference for the caller
	 */
	public static Location createContentTemplateLocation(Location location, String searchProviderName) {
		return createContentTemplateLocation(location, searchProviderName, findTemplateType(searchProviderName));
	}

	/**
	 * Marks the location with the given content template type.
	 *
	 * @param searchProviderName the provider the location came from; not needed when the type is
	 *        given
	 * @param contentTemplateType the type, or null to leave the location as it is
	 * @return a new location holding the location's values and the type, or the location itself
	 *         when the type is null; in both cases with a reference for the caller
	 */
	public static Location createContentTemplateLocation(Location location, String searchProviderName,
			String contentTemplateType) {
		if (contentTemplateType == null) {
			location.retain();
			return location;
		}

		final MutableKeyValuePairs keyValues = MutableKeyValuePairs.create();
		try {
			final long keyCount = location.numberOfKeys();
			for (int i = 0; i < keyCount; ++i) {
				final String key = location.keyForIndex(i);
				if (!KEY_CONTENT_TEMPLATE_TYPE.equals(key)) {
					keyValues.addValueForKey(location.valueForKeyAtIndex(key, 0), key);
				}
			}
			keyValues.addValueForKey(contentTemplateType, KEY_CONTENT_TEMPLATE_TYPE);

			final LocationResolver resolver = EngineManager.getEngineManager().getEngine().getLocationResolver();
			return resolver.createNetworkOrOffroadLocation(location.getPosition(), location.getAddressComponents(), keyValues);
		} finally {
			keyValues.release();
		}
	}

	/**
	 * The type of the first content template whose data section names the provider as its type
	 * (ignoring case), or null.
	 */
	static String findTemplateType(String searchProviderName) {
		if (searchProviderName == null) {
			return null;
		}
		for (ContentTemplateManager.TemplateHolder holder : ContentTemplateManager.getInstance().getTemplates()) {
			final CommonConfig data = holder.getDataConfig();
			if (data != null && searchProviderName.equalsIgnoreCase(data.getString(ContentProviderFactory.PROVIDER_TYPE))) {
				return holder.getType();
			}
		}
		return null;
	}
}
