/*
 * Adds two enqueue methods to the base connection: a trail search and a trip-and-waypoint search,
 * each taking a map center and an origin filter.
 */
package com.melvera.ORV.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;

public interface ITrailSearchConnection extends IBaseWSearchConnection
{
	void enqueueSearch(GeographicCoord mapCenter, SearchResult searchOriginFilter);
	void enqueueTripAndWaypointSearch(GeographicCoord mapCenter, SearchResult searchOriginFilter);
}
