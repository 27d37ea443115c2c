/*
 * Lists MenuMania search points around the vehicle only, never along the route, keeping those the
 * visibility provider accepts.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;

/**
 * Provides the MenuMania places around the vehicle that the visibility provider shows.
 */
public class MenuManiaDataPointProvider extends SearchDataPointProvider
{
	private final DataPointVisibilityProvider mVisibilityProvider;

	public MenuManiaDataPointProvider(Engine engine, DoughnutSearchParameters parameters, DataPointVisibilityProvider visibilityProvider)
	{
		super(engine, parameters, LocalDataPointManager.PointType.MENUMANIA, ContentKeys.KEY_PROVIDER_MENUMANIA, false);
		mVisibilityProvider = visibilityProvider;
	}

	@Override
	protected boolean isVisible(LocalDataPointManager.LocalDataPoint point)
	{
		// Assumes each point given is a SearchDataPoint; any other kind throws ClassCastException
		// here.
		return mVisibilityProvider.isDataPointVisible((SearchDataPoint) point);
	}
}
