/*
 * Adapts one engine search result to the getters the content template binds, mostly by direct
 * delegation, so a merged wrapper can hold one of these per result. Keys are read at value index
 * 0, and getItem answers only position 0, with the wrapper itself.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents one search result as a one-item wrapper. The constructor takes a reference on the
 * result, and retain()/release() pass straight through to it.
 */
public class DataWrapperSearchResult implements IDataWrapper
{
	private final ISearchResult mResult;

	public DataWrapperSearchResult(ISearchResult result)
	{
		mResult = result;
		// This reference is the one a later release() gives back; DataWrapperSearchDataPoint
		// releases its own result right after building one of these, so this retain keeps the
		// result alive.
		mResult.retain();
	}

	@Override
	public String getProvider()
	{
		return mResult.getProviderName();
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
		return mResult.getLocation();
	}

	/** A negative distance from the search origin means it is unknown. */
	@Override
	public Long getDistance()
	{
		final int distance = mResult.getDistanceFromOrigin();
		// For example, -1 gives null while 250 gives 250, widened from int to Long.
		return distance < 0 ? null : Long.valueOf(distance);
	}

	@Override
	public boolean hasKey(String key)
	{
		final String value = getValueForKey(key);
		// A key counts as present only when it has a non-empty value, so both a null and an empty
		// value give false.
		return value != null && !value.isEmpty();
	}

	@Override
	public String getValueForKey(String key)
	{
		// Only the first value stored under the key is read.
		return mResult.valueForKeyAtIndex(key, 0);
	}

	@Override
	public String getName()
	{
		return mResult.getName();
	}

	@Override
	public SearchResultType getType()
	{
		return mResult.getType();
	}

	@Override
	public List<Integer> getPOITypeIDs()
	{
		return mResult.getPOITypeIDs();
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
		mResult.retain();
	}

	@Override
	public void release()
	{
		mResult.release();
	}

	@Override
	public void logRefCount()
	{
		mResult.logRefCount();
	}
}
