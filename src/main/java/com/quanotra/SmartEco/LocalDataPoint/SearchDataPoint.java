package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCounted;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;

import java.util.List;

/**
 * A place found by a search provider. The point holds a reference on the search result until it is
 * fully released.
 */
public class SearchDataPoint extends ReferenceCounted implements LocalDataPointManager.LocalDataPoint
{
	/** Places of different providers closer than this, with the same name, are the same place. */
	private static final double SAME_PLACE_DISTANCE_M = 50.0;

	private final LocalDataPointManager.PointType mType;
	private final ISearchResult mResult;
	private final GeographicCoord mPosition;
	private final long mDistance;

	/**
	 * @param type the kind of point
	 * @param result the search result; it is retained
	 * @param position the result's position
	 * @param distance the distance from the vehicle, in metres
	 */
	public SearchDataPoint(LocalDataPointManager.PointType type, ISearchResult result, GeographicCoord position, long distance)
	{
		mType = type;
		mResult = result;
		mPosition = position;
		mDistance = distance;
		mResult.retain();
	}

	@Override
	public LocalDataPointManager.PointType getDataPointType()
	{
		return mType;
	}

	@Override
	public GeographicCoord getPosition()
	{
		return mPosition;
	}

	/** The same kind of point from the same provider, with the same name at the same position. */
	@Override
	public boolean isSameAs(LocalDataPointManager.LocalDataPoint other)
	{
		if (!(other instanceof SearchDataPoint))
		{
			return false;
		}
		final SearchDataPoint otherPoint = (SearchDataPoint) other;
		return mType == otherPoint.mType && equal(getProviderName(), otherPoint.getProviderName())
				&& equal(getName(), otherPoint.getName()) && mPosition.equals(otherPoint.mPosition);
	}

	/**
	 * Whether the other point stands for the same place, whichever provider found it: the same
	 * name (ignoring case) within SAME_PLACE_DISTANCE_M.
	 */
	public boolean isSamePlace(SearchDataPoint other)
	{
		final String name = getName();
		return name != null && name.equalsIgnoreCase(other.getName())
				&& GeographicDistance.calculateSphericalDistance(mPosition, other.mPosition) < SAME_PLACE_DISTANCE_M;
	}

	public String getName()
	{
		return mResult.getName();
	}

	/** The result's location; the caller must release it. */
	public Location getLocation()
	{
		return mResult.getLocation();
	}

	/** The distance from the vehicle when the point was made, in metres. */
	public long getDistance()
	{
		return mDistance;
	}

	public String getProviderName()
	{
		return mResult.getProviderName();
	}

	public SearchResultType getSearchResultType()
	{
		return mResult.getType();
	}

	public List<Integer> getPOITypeIDs()
	{
		return mResult.getPOITypeIDs();
	}

	/** The first value stored under the key, or null. */
	public String getValueForKey(String key)
	{
		return mResult.valueForKeyAtIndex(key, 0);
	}

	public boolean hasKey(String key)
	{
		final String value = getValueForKey(key);
		return value != null && !value.isEmpty();
	}

	/** The brand of a gas station, or null. */
	public String getBrandName()
	{
		return getValueForKey(ContentKeys.KEY_DATA_BRAND);
	}

	/** Whether the place has a Yelp deal. */
	public boolean hasDeal()
	{
		return ContentKeys.KEY_PROVIDER_YELP.equals(getProviderName()) && hasKey(ContentKeys.KEY_DATA_DEALS);
	}

	/** Whether the place has a Foursquare special. */
	public boolean hasSpecial()
	{
		return ContentKeys.KEY_PROVIDER_FOURSQUARE.equals(getProviderName()) && hasKey(ContentKeys.KEY_DATA_DEALS);
	}

	@Override
	protected void fullyReleased()
	{
		mResult.release();
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
