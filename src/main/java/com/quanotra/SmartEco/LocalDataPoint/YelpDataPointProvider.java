/*
 * Lists Yelp search results around the vehicle, nearest first, keeping only those the visibility
 * provider accepts; the base class searches and applies the doughnut.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;

/**
 * Provides the Yelp places around the vehicle that the visibility provider shows.
 */
public class YelpDataPointProvider extends SearchDataPointProvider
{
	private final DataPointVisibilityProvider mVisibilityProvider;

	public YelpDataPointProvider(Engine engine, DoughnutSearchParameters parameters, DataPointVisibilityProvider visibilityProvider)
	{
		// Naming the Yelp provider limits the search to its results and makes the provider count
		// as networked; false searches around the vehicle, not along the route.
		super(engine, parameters, LocalDataPointManager.PointType.YELP, ContentKeys.KEY_PROVIDER_YELP, false);
		mVisibilityProvider = visibilityProvider;
	}

	@Override
	protected boolean isVisible(LocalDataPointManager.LocalDataPoint point)
	{
		// The cast holds because the base createPoint, not overridden here, makes SearchDataPoint
		// objects.
		return mVisibilityProvider.isDataPointVisible((SearchDataPoint) point);
	}
}
