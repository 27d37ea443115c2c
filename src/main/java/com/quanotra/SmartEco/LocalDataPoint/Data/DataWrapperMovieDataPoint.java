package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.MovieDataPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents one MovieDataPoint as a one-item wrapper; its name is the movie's title. The
 * constructor takes a reference on the point, and retain()/release() pass straight through.
 */
public class DataWrapperMovieDataPoint implements IDataWrapper
{
	private final MovieDataPoint mPoint;

	public DataWrapperMovieDataPoint(MovieDataPoint point)
	{
		mPoint = point;
		mPoint.retain();
	}

	@Override
	public String getProvider()
	{
		return mPoint.getProviderName();
	}

	@Override
	public List<String> getProviders()
	{
		List<String> providers = new ArrayList<String>(1);
		providers.add(getProvider());
		return providers;
	}

	@Override
	public Location getLocation()
	{
		return mPoint.getLocation();
	}

	@Override
	public Long getDistance()
	{
		return mPoint.getDistance();
	}

	@Override
	public boolean hasKey(String key)
	{
		return mPoint.hasKey(key);
	}

	@Override
	public String getValueForKey(String key)
	{
		return mPoint.getValueForKey(key);
	}

	@Override
	public String getName()
	{
		return mPoint.getTitle();
	}

	/** A movie is not a search result type. */
	@Override
	public SearchResultType getType()
	{
		return null;
	}

	@Override
	public List<Integer> getPOITypeIDs()
	{
		return null;
	}

	@Override
	public int getCount()
	{
		return 1;
	}

	@Override
	public IDataWrapper getItem(int pos)
	{
		if (pos != 0)
		{
			throw new IndexOutOfBoundsException();
		}
		return this;
	}

	@Override
	public void retain()
	{
		mPoint.retain();
	}

	@Override
	public void release()
	{
		mPoint.release();
	}

	@Override
	public void logRefCount()
	{
		mPoint.logRefCount();
	}
}
