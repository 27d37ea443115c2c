/*
 * Adds continueSearch and two enqueue overloads to the base connection. The longer overload takes
 * a keyword, attribute lists and a sort order.
 */
package com.melvera.ORV.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchSortOrder;

import java.util.List;

public interface ITripSearchConnection extends IBaseWSearchConnection
{
	void continueSearch();
	void enqueueSearch(GeographicCoord mapCenter);
	void enqueueSearch(GeographicCoord mapCenter, String searchKeyword, List<String> optionalAttributeIds, List<String> optionalAttributeValues, List<String> restrictAttributeIds, SearchSortOrder sortOrder);
}
