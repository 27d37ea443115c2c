package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointProvider;

/**
 * The POIs of the map data matching the keyword a content template names (its "Keyword" value),
 * within its "Radius" (DEFAULT_RADIUS_M when absent) of the vehicle. No network is used.
 */
public class MapBasedProvider extends SearchDataPointProvider
{
	public static final String CONFIG_KEYWORD = "Keyword";
	public static final String CONFIG_RADIUS = "Radius";
	static final int DEFAULT_RADIUS_M = 1000;

	private final String mKeyword;

	public MapBasedProvider(CommonConfig config, Engine engine) throws CommonConfig.ConfigurationException
	{
		this(config, engine, circle(config.getInt(CONFIG_RADIUS, DEFAULT_RADIUS_M)));
	}

	protected MapBasedProvider(CommonConfig config, Engine engine, DoughnutSearchParameters parameters)
			throws CommonConfig.ConfigurationException
	{
		super(engine, parameters, LocalDataPointManager.PointType.POI, null, false);
		mKeyword = config.getRequiredString(CONFIG_KEYWORD);
	}

	@Override
	protected SearchHandle createSearch(SearchFactory factory, SearchSession session, RouteResult route)
	{
		return factory.createKeywordSearch(mKeyword, 0, session, null, false, false, false, true);
	}

	/** A whole circle of the radius, searched anew after a tenth of it. */
	private static DoughnutSearchParameters circle(int radius)
	{
		return new DoughnutSearchParameters(0, radius, 360, 0, radius, 360, 360, 360, 0, radius / 10f, radius / 10f, 0, 0, 0, 0);
	}
}
