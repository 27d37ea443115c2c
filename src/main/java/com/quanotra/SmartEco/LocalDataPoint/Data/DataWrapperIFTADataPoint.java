/*
 * Adapts an IFTADataPoint to IDataWrapper as a one-item collection. Name, provider, key lookups
 * and reference counting are forwarded to the point, while location, type and POI type IDs are
 * null.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.IFTADataPoint;

import java.util.ArrayList;
import java.util.List;

public class DataWrapperIFTADataPoint implements IDataWrapper
{
	private final IFTADataPoint mPoint;

	/**
	 * The constructor takes one reference on the point; retain and release below adjust that same
	 * count on the point.
	 */
	public DataWrapperIFTADataPoint(IFTADataPoint point)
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
	public Location getLocation()
	{
		return null;
	}
	
	/**
	 * Parses the point's distance text as a long, so "1200" gives 1200, and text that is not a
	 * whole number throws NumberFormatException.
	 */
	@Override
	public Long getDistance()
	{
		return Long.parseLong(mPoint.getDistance());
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

	@Override
	public List<String> getProviders()
	{
		List<String> providers = new ArrayList<String>(1);
		providers.add(getProvider());
		return providers;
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
}
