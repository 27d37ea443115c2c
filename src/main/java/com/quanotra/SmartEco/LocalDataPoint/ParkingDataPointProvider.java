package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchSession;

/**
 * Provides the parking places around the vehicle from the engine's parking information search.
 * When restricted to the origin country, only places in the country the vehicle is in are listed.
 */
public class ParkingDataPointProvider extends SearchDataPointProvider
{
	/** The radius searched and listed, in metres. */
	static final int PARKING_RADIUS_M = 2000;
	/** The most parking places listed. */
	static final int PARKING_LIMIT = 20;
	/** The distance the vehicle moves before parking is searched anew, in metres. */
	static final int PARKING_RESEARCH_DISTANCE_M = 500;

	private final boolean mRestrictedToOriginCountry;

	public ParkingDataPointProvider(Engine engine, boolean restrictedToOriginCountry)
	{
		super(engine, new DoughnutSearchParameters(0, PARKING_RADIUS_M, 360, 0, PARKING_RADIUS_M, 360, 360, 360,
				0, PARKING_RESEARCH_DISTANCE_M, PARKING_RESEARCH_DISTANCE_M, 0, PARKING_LIMIT, 0, 0),
				LocalDataPointManager.PointType.PARKING, null, false);
		mRestrictedToOriginCountry = restrictedToOriginCountry;
	}

	@Override
	protected SearchHandle createSearch(SearchFactory factory, SearchSession session, RouteResult route)
	{
		return factory.createParkingInfoSearch(PARKING_RADIUS_M, PARKING_LIMIT, session);
	}

	/** The parking information comes from an online service. */
	@Override
	protected boolean usesNetwork()
	{
		return true;
	}

	@Override
	protected boolean isVisible(LocalDataPointManager.LocalDataPoint point)
	{
		if (!mRestrictedToOriginCountry)
		{
			return true;
		}
		final MovingPos vehicle = mEngine.getLocationProvider().getMostRecentPos();
		if (vehicle == null || vehicle.mGeographicCoord == null)
		{
			return false;
		}
		final String originCountry = mEngine.getISOCountryCode(vehicle.mGeographicCoord);
		return originCountry != null && originCountry.equals(mEngine.getISOCountryCode(point.getPosition()));
	}
}
