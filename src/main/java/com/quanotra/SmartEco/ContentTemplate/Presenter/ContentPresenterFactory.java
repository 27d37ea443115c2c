/*
 * Builds a content presenter from a configuration. The one-argument create reads the "Type" key
 * and hands it to the two-argument create. That method matches the type case-insensitively against
 * six names and builds the matching presenter with the context, resource provider and status
 * supplied at construction. Callers must handle a null result.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.SquareStatus;

public final class ContentPresenterFactory {
	private static final String TAG = ContentPresenterFactory.class.getSimpleName();

	private final Context mContext;

	private final IResourceProvider mProvider;
	private final SquareStatus mStatus;

	public ContentPresenterFactory(IResourceProvider provider, SquareStatus status, Context context) {
		mStatus = status;
		mProvider = provider;
		mContext = context;
	}

	public ContentPresenterBase create(CommonConfig config) {
		// A config without a "Type" entry passes null here, which the overload below logs as
		// undefined.
		return this.create(config.getString("Type", null), config);
	}

	public ContentPresenterBase create(String type, CommonConfig config) {
		ContentPresenterBase presenter = null;

		if (type == null) {
			Logger.e(TAG, "ContentPresenter type undefined");
		} else {
			try {
				// Because equalsIgnoreCase is used, a type of "poi" or "POI" selects the same
				// presenter.
				if (type.equalsIgnoreCase("Poi")) {
					presenter = new ContentPresenterPoi(config, mContext, mProvider, mStatus);
				} else if (type.equalsIgnoreCase("Gas")) {
					presenter = new ContentPresenterGas(config, mContext, mProvider, mStatus);
				} else if (type.equalsIgnoreCase("Movie")) {
					presenter = new ContentPresenterMovie(config, mContext, mProvider, mStatus);
				} else if (type.equalsIgnoreCase("Reminder")) {
					presenter = new ContentPresenterReminder(config, mContext, mProvider, mStatus);
				} else if(type.equalsIgnoreCase("IFTA")) {
					presenter = new ContentPresenterIFTA(config, mContext, mProvider, mStatus);
				} else if(type.equalsIgnoreCase("HOS")) {
					presenter = new ContentPresenterHOS(config, mContext, mProvider, mStatus);
				} else {
					// Unknown type
					Logger.e(TAG, "Unknown ContentPresenter type: " + type);
				}
			} catch(CommonConfig.ConfigurationException e) {
				// Failed to configure the content presenter. Possibly missing mandatory parameter
				Logger.d(TAG, "Failed to configure ContentPresenter: " + type);
			}
		}

		// Null in three cases: the type is null, the type is unknown, or configuration failed.
		return presenter;
	}

}
