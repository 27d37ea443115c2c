package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Searching.ISearchResult;

/**
 * Provides the movies offered at the RedBox kiosks around the vehicle.
 */
public class RedBoxDataPointProvider extends SearchDataPointProvider
{
	/** The provider name of the kiosks' search results. */
	static final String PROVIDER_REDBOX = "RedBox";
	/** The radius searched and listed, in metres. */
	static final int KIOSK_RADIUS_M = 5000;
	/** The distance the vehicle moves before kiosks are searched anew, in metres. */
	static final int KIOSK_RESEARCH_DISTANCE_M = 1000;

	public RedBoxDataPointProvider(Engine engine, IAppLocaliser appLocaliser)
	{
		super(engine, new DoughnutSearchParameters(0, KIOSK_RADIUS_M, 360, 0, KIOSK_RADIUS_M, 360, 360, 360,
				0, KIOSK_RESEARCH_DISTANCE_M, KIOSK_RESEARCH_DISTANCE_M, 0, 0, 0, 0),
				LocalDataPointManager.PointType.MOVIE, PROVIDER_REDBOX, false);
	}

	@Override
	protected LocalDataPointManager.LocalDataPoint createPoint(ISearchResult result, GeographicCoord position, long distance)
	{
		return new MovieDataPoint(result, position, distance);
	}
}
