/*
 * Adds continueSearch and four enqueueSearch overloads to the base connection. The overloads add,
 * in turn, a keyword, a selected result, and optional and restricting attribute id and value lists
 * together with a sort order.
 */
package com.melvera.ORV.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSortOrder;

import java.util.List;

public interface ITripAndKeywordSearch extends IBaseWSearchConnection
{
	void continueSearch();

	void enqueueSearch(GeographicCoord mapCenter);
	void enqueueSearch(GeographicCoord mapCenter, String queryKeyword);
	void enqueueSearch(GeographicCoord mapCenter, String queryKeyword, SearchResult searchSelection);
	void enqueueSearch(GeographicCoord mapCenter, String keywords, List<String> optionalAttributeIds, List<String> optionalAttributeValues, List<String> restrictAttributeIds, List<String> restrictAttributeValues, SearchSortOrder sortOrder);
}
