/*
 * Narrows the shared search provider to Foursquare points, tagged with the Foursquare provider
 * key, and lets the visibility provider decide which of them are shown.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;

/**
 * Provides the Foursquare places around the vehicle that the visibility provider shows.
 */
public class FoursquareDataPointProvider extends SearchDataPointProvider
{
	private final DataPointVisibilityProvider mVisibilityProvider;

	public FoursquareDataPointProvider(Engine engine, DoughnutSearchParameters parameters, DataPointVisibilityProvider visibilityProvider)
	{
		super(engine, parameters, LocalDataPointManager.PointType.FOURSQUARE, ContentKeys.KEY_PROVIDER_FOURSQUARE, false);
		mVisibilityProvider = visibilityProvider;
	}

	@Override
	protected boolean isVisible(LocalDataPointManager.LocalDataPoint point)
	{
		// The cast throws ClassCastException for a point that is not a SearchDataPoint.
		return mVisibilityProvider.isDataPointVisible((SearchDataPoint) point);
	}
}
