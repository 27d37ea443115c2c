package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.Searching.IPOITypeManager;

/**
 * The map POIs of a content template's keyword (see MapBasedProvider), listed only while the search
 * providers aggregated into the aggregated search list find nothing. Parking places are left out,
 * as they have a provider of their own; the visibility provider decides on the rest.
 */
public class MapPOIConditionalProvider extends MapBasedProvider
{
	private final LocalDataPointManager mManager;
	private final DataPointVisibilityProvider mVisibilityProvider;
	private final IPOITypeManager mPoiTypeManager;

	public MapPOIConditionalProvider(CommonConfig config, Engine engine, LocalDataPointManager manager,
			DoughnutSearchParameters parameters, DataPointVisibilityProvider visibilityProvider,
			IPOITypeManager poiTypeManager) throws CommonConfig.ConfigurationException
	{
		super(config, engine, parameters);
		mManager = manager;
		mVisibilityProvider = visibilityProvider;
		mPoiTypeManager = poiTypeManager;
	}

	@Override
	public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
	{
		final LocalDataPointManager.LocalDataPointList searchResults =
				mManager.getAggregatedList(LocalDataPointManager.ListType.AGGREGATEDSEARCH);
		final boolean searchProvidersFoundNothing;
		try
		{
			searchProvidersFoundNothing = searchResults.isEmpty();
		}
		finally
		{
			searchResults.release();
		}
		if (searchProvidersFoundNothing)
		{
			return super.updateList(list);
		}
		if (list.isEmpty())
		{
			return LocalDataPointManager.ListChangeType.NO_CHANGE;
		}
		list.clear();
		return LocalDataPointManager.ListChangeType.LIST_CHANGED;
	}

	@Override
	protected boolean isVisible(LocalDataPointManager.LocalDataPoint point)
	{
		final SearchDataPoint place = (SearchDataPoint) point;
		return !mPoiTypeManager.isSpecialPOIType(place.getPOITypeIDs(), IPOITypeManager.SpecialPOIType.PARKING)
				&& mVisibilityProvider.isDataPointVisible(place);
	}
}
