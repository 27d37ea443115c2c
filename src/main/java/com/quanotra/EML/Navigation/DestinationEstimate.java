package com.quanotra.EML.Navigation;

/**
 * Time and distance from the start of a route to one of its destinations, as returned by
 * RouteResult.calcDestinationEstimates. A plain value holder filled in by native code.
 */
public class DestinationEstimate
{
	/**
	 * Travel time in seconds.
	 */
	public long mTimeToDestination;
	/**
	 * Distance in metres.
	 */
	public long mDistanceToDestination;
}
