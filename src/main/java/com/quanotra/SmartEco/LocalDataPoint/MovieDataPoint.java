package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCounted;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;

/**
 * A movie offered at a kiosk near the vehicle. The point holds a reference on the search result
 * describing it until it is fully released.
 */
public class MovieDataPoint extends ReferenceCounted implements LocalDataPointManager.LocalDataPoint
{
	private final ISearchResult mResult;
	private final GeographicCoord mPosition;
	private final long mDistance;

	/**
	 * @param result the search result; it is retained
	 * @param position the kiosk's position
	 * @param distance the distance from the vehicle to the kiosk, in metres
	 */
	public MovieDataPoint(ISearchResult result, GeographicCoord position, long distance)
	{
		mResult = result;
		mPosition = position;
		mDistance = distance;
		mResult.retain();
	}

	@Override
	public LocalDataPointManager.PointType getDataPointType()
	{
		return LocalDataPointManager.PointType.MOVIE;
	}

	@Override
	public GeographicCoord getPosition()
	{
		return mPosition;
	}

	/** The same title at the same kiosk. */
	@Override
	public boolean isSameAs(LocalDataPointManager.LocalDataPoint other)
	{
		if (!(other instanceof MovieDataPoint))
		{
			return false;
		}
		final MovieDataPoint otherMovie = (MovieDataPoint) other;
		final String title = getTitle();
		return mPosition.equals(otherMovie.mPosition) && (title == null ? otherMovie.getTitle() == null : title.equals(otherMovie.getTitle()));
	}

	public String getTitle()
	{
		return getValueForKey(ContentKeys.KEY_DATA_TITLE);
	}

	/** The kiosk's location; the caller must release it. */
	public Location getLocation()
	{
		return mResult.getLocation();
	}

	public long getDistance()
	{
		return mDistance;
	}

	public String getProviderName()
	{
		return mResult.getProviderName();
	}

	public String getValueForKey(String key)
	{
		return mResult.valueForKeyAtIndex(key, 0);
	}

	public boolean hasKey(String key)
	{
		final String value = getValueForKey(key);
		return value != null && !value.isEmpty();
	}

	@Override
	protected void fullyReleased()
	{
		mResult.release();
	}
}
