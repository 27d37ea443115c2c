package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.LocalDataPoint.AggregateSearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;

import java.util.Locale;

/**
 * The aggregated search provider of a content template, for the list named by the template's type.
 */
public class AggregatedSearchProvider extends AggregateSearchDataPointProvider
{
	/**
	 * @param type the name of the aggregate list, a LocalDataPointManager.ListType in any case
	 * @param engine the engine of the member providers; the aggregate does not use it
	 */
	public AggregatedSearchProvider(String type, Engine engine, LocalDataPointManager manager)
	{
		super(manager, LocalDataPointManager.ListType.valueOf(type.toUpperCase(Locale.US)));
	}
}
