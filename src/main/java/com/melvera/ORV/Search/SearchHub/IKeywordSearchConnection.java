/*
 * Declares a keyword search connection with three enqueue overloads, result subscription and
 * cancellation.
 */
package com.melvera.ORV.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;

public interface IKeywordSearchConnection
{
	/**
	 * Takes keywords, a map center, an origin filter and flags choosing addresses, POIs,
	 * intersections and trails.
	 */
	void enqueueSearch(String keywords,
							GeographicCoord mapCenter, 
							SearchResult searchOriginFilter,
							boolean includeAddresses,
							boolean includePois,
							boolean includeIntersections,
							boolean includeTrails);
	
	/**
	 * Adds an online flag and a distance-sort flag.
	 */
	void enqueueSearchEx(boolean isSearchingOnline,
							String keywords,
							GeographicCoord mapCenter, 
							SearchResult searchOriginFilter,
							boolean isSortedByDistance);

	/**
	 * The same as the previous overload, plus flags for addresses, POIs and trails.
	 */
	void enqueueSearchEx(boolean isSearchingOnline,
							String keywords,
							GeographicCoord mapCenter, 
							SearchResult searchOriginFilter,
							boolean isSortedByDistance,
							boolean searchAddresses,
							boolean searchPOIs,
							boolean searchTrails);

	void subscribeToResults(SearchConnection.ISearchResultListener subscriber);
	void unsubscribeFromResults(SearchConnection.ISearchResultListener subscriber);
	
	void cancelSearch();
}
