/*
 * Declares the address-search connection: methods to select area and street results, to enqueue
 * searches at three levels, and to subscribe or unsubscribe listeners for each level.
 */
package com.melvera.ORV.Search.SearchHub;

import com.quanotra.EML.Searching.SearchResult;

public interface IAddressSearchConnection
{
	/**
	 * Declares selection of an area or street result.
	 */
	void selectAreaResult(SearchResult area);
	void selectStreetResult(SearchResult street);
	
	/**
	 * One enqueue method for each level, each taking a partial text.
	 */
	void enqueueAreaSearch(String partialAddress);
	void enqueueStreetSearch(String partialAddress);
	void enqueueHouseNumberIntersectionSearch(String partialAddress);
	
	void subscribeToAreaResults(SearchConnection.ISearchResultListener listener);
	void subscribeToStreetResults(SearchConnection.ISearchResultListener listener);
	void subscribeToHouseNumberIntersectionResults(SearchConnection.ISearchResultListener listener);
	
	void unsubscribeFromAreaResults(SearchConnection.ISearchResultListener listener);
	void unsubscribeFromStreetResults(SearchConnection.ISearchResultListener listener);
	void unsubscribeFromHouseNumberIntersectionResults(SearchConnection.ISearchResultListener listener);	
}
