/*
 * Adds one enqueue method, taking a map center and an origin filter, to the base connection.
 */
package com.melvera.ORV.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;

public interface IWaypointSearchConnection extends IBaseWSearchConnection
{
	void enqueueSearch(GeographicCoord mapCenter, SearchResult searchOriginFilter);
}
