/*
 * Declares a POI search connection. It sets a route for along-route searching and a base position,
 * and enables category and item searches. It also changes the item keyword, subscribes listeners
 * to category or item results, and creates a subcategory connection from a parent result.
 */
package com.melvera.ORV.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchResult;

public interface IPOISearchConnection
{
	void setAlongRouteSearch(RouteResult routeResult);
	void changeBasePosition(GeographicCoord base_pos);

	void setCategorySearchesEnabled(boolean isEnabled);
	void setItemSearchesEnabled(boolean isEnabled);
	
	void changeItemSearchKeyword(String keyword);
	
	void subscribeToCategoryResults(SearchConnection.ISearchResultListener subscriber);	
	void unsubscribeFromCategoryResults(SearchConnection.ISearchResultListener subscriber);
	
	void subscribeToItemResults(SearchConnection.ISearchResultListener subscriber);	
	void unsubscribeFromItemResults(SearchConnection.ISearchResultListener subscriber);
	
	SearchConnection createSubcategoryConnection(SearchResult parent);
}
