/*
 * Lists Mobile01 search points the same way: a search provider never run along the route, whose
 * points are filtered by the visibility provider.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;

/**
 * Provides the Mobile01 places around the vehicle that the visibility provider shows.
 */
public class Mobile01DataPointProvider extends SearchDataPointProvider
{
	private final DataPointVisibilityProvider mVisibilityProvider;

	public Mobile01DataPointProvider(Engine engine, DoughnutSearchParameters parameters, DataPointVisibilityProvider visibilityProvider)
	{
		super(engine, parameters, LocalDataPointManager.PointType.MOBILE01, ContentKeys.KEY_PROVIDER_MOBILE01, false);
		mVisibilityProvider = visibilityProvider;
	}

	@Override
	protected boolean isVisible(LocalDataPointManager.LocalDataPoint point)
	{
		// The cast holds only for SearchDataPoint points; another kind throws ClassCastException.
		return mVisibilityProvider.isDataPointVisible((SearchDataPoint) point);
	}
}
