/*
 * Builds the gas price search: an empty keyword search of the provider, filtered on the fuel type
 * the gas settings give when they give one. It is made along the route when createSearch gets a
 * route, and as a plain keyword search otherwise.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;

/**
 * Provides the gas stations around the vehicle (or along the route) with their prices for the fuel
 * type of the gas settings.
 */
public class GasDataPointProvider extends SearchDataPointProvider
{
	private final GasSettingsProvider mGasSettingsProvider;

	public GasDataPointProvider(Engine engine, DoughnutSearchParameters parameters,
			GasSettingsProvider gasSettingsProvider, boolean doAlongRoute)
	{
		this(engine, parameters, gasSettingsProvider, doAlongRoute, ContentKeys.KEY_PROVIDER_GASPRICES);
	}

	protected GasDataPointProvider(Engine engine, DoughnutSearchParameters parameters,
			GasSettingsProvider gasSettingsProvider, boolean doAlongRoute, String providerName)
	{
		// Every point of this provider and of its subclasses is typed GASBUDDY; only the provider
		// name differs.
		super(engine, parameters, LocalDataPointManager.PointType.GASBUDDY, providerName, doAlongRoute);
		mGasSettingsProvider = gasSettingsProvider;
	}

	/** The fuel type the search filters on. */
	protected String getFuelType()
	{
		return mGasSettingsProvider.getFuelType();
	}

	/**
	 * Searches the provider's stations, filtered on the fuel type.
	 */
	@Override
	protected SearchHandle createSearch(SearchFactory factory, SearchSession session, RouteResult route)
	{
		final String fuelType = getFuelType();
		final MutableKeyValuePairs filters = MutableKeyValuePairs.create();
		try
		{
			// Without a fuel type no fuel filter is added, and the filter set passed to the
			// factory stays empty.
			if (fuelType != null)
			{
				filters.addValueForKey(fuelType, ContentKeys.KEY_DATA_FUELTYPE);
			}
			if (route != null)
			{
				// Along the route, the reach and the result count come from the parameters'
				// along-route limits.
				return factory.createAlongRouteKeywordSearch("", 0, session, null, route,
						mParameters.getAlongRouteMaxDistance(), mParameters.getAlongRouteMaxResults(), false,
						getIncludes(), filters, null);
			}
			return factory.createKeywordSearch("", 0, session, null, false, false, false, true, getIncludes(), filters, null);
		}
		finally
		{
			// The filters are released on every path, also when a factory call throws, once the
			// search has been made with them.
			filters.release();
		}
	}
}
