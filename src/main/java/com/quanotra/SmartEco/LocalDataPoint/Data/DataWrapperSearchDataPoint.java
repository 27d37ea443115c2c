package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents a place: either one SearchDataPoint, or a merged search result holding the same place
 * as found by several providers. For a merged result the getters read its first result and getItem
 * gives each result. The constructor takes a reference on what it wraps; retain()/release() pass
 * straight through.
 */
public class DataWrapperSearchDataPoint implements IDataWrapper
{
	private final SearchDataPoint mPoint;
	private final MergedSearchResult mMergedResult;
	/** The merged result's items, made on first use. */
	private List<IDataWrapper> mItems;

	public DataWrapperSearchDataPoint(SearchDataPoint point)
	{
		mPoint = point;
		mMergedResult = null;
		mPoint.retain();
	}

	public DataWrapperSearchDataPoint(MergedSearchResult mergedResult)
	{
		mPoint = null;
		mMergedResult = mergedResult;
		mMergedResult.retain();
	}

	@Override
	public String getProvider()
	{
		if (mPoint != null)
		{
			return mPoint.getProviderName();
		}
		final ISearchResult first = mMergedResult.getResultItem(0);
		try
		{
			return first.getProviderName();
		}
		finally
		{
			first.release();
		}
	}

	@Override
	public List<String> getProviders()
	{
		if (mPoint != null)
		{
			List<String> providers = new ArrayList<String>(1);
			providers.add(getProvider());
			return providers;
		}
		return new ArrayList<String>(mMergedResult.getProviders());
	}

	@Override
	public Location getLocation()
	{
		return mPoint != null ? mPoint.getLocation() : getItem(0).getLocation();
	}

	@Override
	public Long getDistance()
	{
		return mPoint != null ? Long.valueOf(mPoint.getDistance()) : getItem(0).getDistance();
	}

	@Override
	public boolean hasKey(String key)
	{
		return mPoint != null ? mPoint.hasKey(key) : getItem(0).hasKey(key);
	}

	@Override
	public String getValueForKey(String key)
	{
		return mPoint != null ? mPoint.getValueForKey(key) : getItem(0).getValueForKey(key);
	}

	@Override
	public String getName()
	{
		return mPoint != null ? mPoint.getName() : getItem(0).getName();
	}

	@Override
	public SearchResultType getType()
	{
		return mPoint != null ? mPoint.getSearchResultType() : getItem(0).getType();
	}

	@Override
	public List<Integer> getPOITypeIDs()
	{
		return mPoint != null ? mPoint.getPOITypeIDs() : getItem(0).getPOITypeIDs();
	}

	@Override
	public int getCount()
	{
		return mPoint != null ? 1 : mMergedResult.getResultCount();
	}

	@Override
	public synchronized IDataWrapper getItem(int pos)
	{
		if (mPoint != null)
		{
			if (pos != 0)
			{
				throw new IndexOutOfBoundsException();
			}
			return this;
		}
		if (mItems == null)
		{
			mItems = new ArrayList<IDataWrapper>();
			for (int i = 0; i < mMergedResult.getResultCount(); ++i)
			{
				final ISearchResult result = mMergedResult.getResultItem(i);
				mItems.add(new DataWrapperSearchResult(result));
				result.release();
			}
		}
		return mItems.get(pos);
	}

	@Override
	public void retain()
	{
		if (mPoint != null)
		{
			mPoint.retain();
		}
		else
		{
			mMergedResult.retain();
		}
	}

	/**
	 * The items made for a merged result hold references of their own; they are given back when
	 * the wrapper is released.
	 */
	@Override
	public synchronized void release()
	{
		if (mPoint != null)
		{
			mPoint.release();
			return;
		}
		if (mItems != null)
		{
			for (IDataWrapper item : mItems)
			{
				item.release();
			}
			mItems = null;
		}
		mMergedResult.release();
	}

	@Override
	public void logRefCount()
	{
		if (mPoint != null)
		{
			mPoint.logRefCount();
		}
		else
		{
			mMergedResult.logRefCount();
		}
	}
}
