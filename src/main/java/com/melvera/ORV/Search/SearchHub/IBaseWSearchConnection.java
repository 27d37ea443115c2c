/*
 * Declares online mode, result subscription and cancellation, which other connection interfaces
 * extend.
 */
package com.melvera.ORV.Search.SearchHub;

public interface IBaseWSearchConnection
{
	void setSearchOnline(boolean isSearchOnline);

	void subscribeToResults(SearchConnection.ISearchResultListener subscriber);
	void unsubscribeFromResults(SearchConnection.ISearchResultListener subscriber);
	
	void cancelSearch();
}
