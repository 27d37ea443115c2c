/*
 * Adapts an HOSDataPoint to IDataWrapper as a one-item collection. Name, provider, key lookups and
 * reference counting are forwarded to the point, while location, distance, type and POI type IDs
 * are null. It also exposes the point's clock time, background name and duty-status flag.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.HOSDataPoint;

import java.util.ArrayList;
import java.util.List;

public class DataWrapperHOSDataPoint implements IDataWrapper
{
	private final HOSDataPoint mPoint;

	/**
	 * Takes one reference on the point for each wrapper built; retain and release below act on
	 * that same count of the point.
	 */
	public DataWrapperHOSDataPoint(HOSDataPoint point)
	{
		mPoint = point;
		mPoint.retain();
	}
	
	public String getTimePresent()
	{
		return mPoint.getTimeClock();
	}
	
	public String getBackground()
	{
		return mPoint.getBackgroundName();
	}

	public boolean hadHOSRemark()
	{
		return mPoint.isDutyStatus();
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

	@Override
	public Long getDistance()
	{
		return null;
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
