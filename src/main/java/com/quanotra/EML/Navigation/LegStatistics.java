package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicRect;

/**
 * Figures of one leg of a route, or of the whole route (see RouteResult.Statistics). A plain value
 * holder filled in by native code.
 */
public class LegStatistics
{
	/**
	 * The rectangle that holds the leg's path.
	 */
	public GeographicRect boundsRect;
	/**
	 * Travel time in seconds.
	 */
	public long travelTime;
	/**
	 * Length in metres.
	 */
	public long length;
}
