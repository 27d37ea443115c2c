package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;

/**
 * Provides the MotorMouth gas stations and prices. With map POI searches, the POIs of the map data
 * are listed instead when MotorMouth finds nothing.
 */
public class MotorMouthDataPointProvider extends GasDataPointProvider
{
	private final boolean mDoMapPOISearches;

	public MotorMouthDataPointProvider(Engine engine, DoughnutSearchParameters parameters,
			GasSettingsProvider gasSettingsProvider, boolean doAlongRoute, boolean doMapPOISearches)
	{
		super(engine, parameters, gasSettingsProvider, doAlongRoute, ContentKeys.KEY_PROVIDER_MOTORMOUTH);
		mDoMapPOISearches = doMapPOISearches;
	}

	@Override
	protected SearchHandle createSearch(SearchFactory factory, SearchSession session, RouteResult route)
	{
		final SearchHandle providerSearch = super.createSearch(factory, session, route);
		if (!mDoMapPOISearches || providerSearch == null)
		{
			return providerSearch;
		}
		// The map's own POIs around the same centre, searched without a provider.
		final SearchHandle mapSearch = factory.createKeywordSearch("", 0, session, null, false, false, false, true);
		if (mapSearch == null)
		{
			return providerSearch;
		}
		try
		{
			return factory.createAlternateSearch(providerSearch, mapSearch, 1);
		}
		finally
		{
			providerSearch.release();
			mapSearch.release();
		}
	}
}
