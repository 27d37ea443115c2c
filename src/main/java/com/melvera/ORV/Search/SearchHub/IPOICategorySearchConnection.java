/*
 * Adds enqueuing a search by partial POI category name to the base connection.
 */
package com.melvera.ORV.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;

public interface IPOICategorySearchConnection extends IBaseWSearchConnection
{
	void enqueueSearch(String partialPOICategoryName, GeographicCoord mapCenter, SearchResult searchOriginFilter);
}
