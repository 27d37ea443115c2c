/*
 * Builds IDataWrapper views over local data points and search results, picking the wrapper class
 * from the argument's type. It also reads keyed values from a wrapper or a search result as
 * String, Integer, Long or Float. The generic create tests the runtime type and forwards to the
 * matching typed overload. The number readers return null instead of throwing when a value cannot
 * be parsed.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.SmartEco.LocalDataPoint.HOSDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.IFTADataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.MovieDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

public final class DataUtils
{
	/**
	 * Tests run in this order and the first match wins, so a SearchDataPoint is wrapped as a
	 * search data point even if it also implements ISearchResult. A point that matches none of the
	 * five types yields null.
	 */
	public static IDataWrapper create(LocalDataPointManager.LocalDataPoint pnt) {

		if (pnt instanceof SearchDataPoint)
		{
			return create((SearchDataPoint) pnt);
		}
		else if (pnt instanceof MovieDataPoint)
		{
			return create((MovieDataPoint) pnt);
		}
		else if (pnt instanceof ISearchResult)
		{
			return create((ISearchResult) pnt);
		}
		else if (pnt instanceof HOSDataPoint)
		{
			return create((HOSDataPoint) pnt);
		}
		else if (pnt instanceof IFTADataPoint)
		{
			return create((IFTADataPoint) pnt);
		}

		return null;
	}

	public static IDataWrapper create(ISearchResult result)
	{
		return new DataWrapperSearchResult(result);
	}

	public static IDataWrapper create(MergedSearchResult result)
	{
		return new DataWrapperSearchDataPoint(result);
	}

	public static IDataWrapper create(SearchDataPoint point)
	{
		return new DataWrapperSearchDataPoint(point);
	}

	public static IDataWrapper create(MovieDataPoint point)
	{
		return new DataWrapperMovieDataPoint(point);
	}

	public static IDataWrapper create(HOSDataPoint point)
	{
		return new DataWrapperHOSDataPoint(point);
	}

	public static IDataWrapper create(IFTADataPoint point)
	{
		return new DataWrapperIFTADataPoint(point);
	}

	public static String getString(IDataWrapper data, String key)
	{
		return data.getValueForKey(key);
	}

	/**
	 * Integer.valueOf throws NumberFormatException for both a null and a non-numeric string, so a
	 * value such as null or "12a" gives null.
	 */
	public static Integer getInteger(IDataWrapper data, String key)
	{
		Integer value = null;
		try {
			value = Integer.valueOf(data.getValueForKey(key));
		} catch (NumberFormatException e) {
			// Return null
		}
		return value;
	}

	public static Long getLong(IDataWrapper data, String key)
	{
		Long value = null;
		try {
			value = Long.valueOf(data.getValueForKey(key));
		} catch (NumberFormatException e) {
			// Return null
		}
		return value;
	}

	/**
	 * Float.valueOf throws NullPointerException rather than NumberFormatException on null, so both
	 * are caught: "3.5" gives 3.5f, while "abc" or null gives null.
	 */
	public static Float getFloat(IDataWrapper data, String key)
	{
		Float value = null;
		try {
			value = Float.valueOf(data.getValueForKey(key));
		} catch (NumberFormatException | NullPointerException e) {
			// Return null
		}
		return value;
	}

	/**
	 * Only the value at index 0 is read, so any further values stored under the key are ignored.
	 */
	public static String getString(ISearchResult data, String key)
	{
		return data.valueForKeyAtIndex(key, 0);
	}

	public static Integer getInteger(ISearchResult data, String key)
	{
		Integer value = null;
		try {
			value = Integer.valueOf(data.valueForKeyAtIndex(key, 0));
		} catch (NumberFormatException e) {
			// Return null
		}
		return value;
	}

	public static Float getFloat(ISearchResult data, String key)
	{
		Float value = null;
		try {
			value = Float.valueOf(data.valueForKeyAtIndex(key, 0));
		} catch (NumberFormatException | NullPointerException e) {
			// Return null
		}
		return value;
	}
}
