package com.quanotra.SmartEco.LocalDataPoint;

import java.util.List;

/**
 * Replaces the content of a provider's list and tells what changed.
 */
final class LocalDataPointLists
{
	private LocalDataPointLists()
	{
	}

	/**
	 * Fills the list with the points (taking a reference on each).
	 *
	 * @return LIST_CHANGED unless the list held the same points in the same order before; then
	 *         DISTANCES_UPDATED, or NO_CHANGE for an empty list
	 */
	static LocalDataPointManager.ListChangeType replace(LocalDataPointManager.LocalDataPointList list,
			List<? extends LocalDataPointManager.LocalDataPoint> points)
	{
		boolean same = list.size() == points.size();
		for (int i = 0; same && i < points.size(); ++i)
		{
			same = list.getNonRetained(i).isSameAs(points.get(i));
		}
		list.clear();
		for (LocalDataPointManager.LocalDataPoint point : points)
		{
			list.add(point);
		}
		if (same)
		{
			return points.isEmpty() ? LocalDataPointManager.ListChangeType.NO_CHANGE
					: LocalDataPointManager.ListChangeType.DISTANCES_UPDATED;
		}
		return LocalDataPointManager.ListChangeType.LIST_CHANGED;
	}
}
