package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.List;

/**
 * The content of a square: one data point or search result, or several merged ones, seen through
 * the same getters so the content template fields can bind any of them. getItem gives the merged
 * items; a single item is its own only item.
 */
public interface IDataWrapper extends ReferenceCountable
{
	String getProvider();

	/** All providers of the merged items. */
	List<String> getProviders();

	/** The location, or null; the caller must release it. */
	Location getLocation();

	/** The distance from the vehicle in metres, or null when there is none. */
	Long getDistance();

	boolean hasKey(String key);

	String getValueForKey(String key);

	String getName();

	SearchResultType getType();

	List<Integer> getPOITypeIDs();

	int getCount();

	/** The item at the position; not retained beyond the wrapper. */
	IDataWrapper getItem(int pos);
}
