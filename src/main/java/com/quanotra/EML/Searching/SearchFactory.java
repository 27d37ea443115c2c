/*
 * Native-backed factory for search sessions, search handles and result mergers. A session is
 * created around a center coordinate, and each search method takes one. Many searches also take an
 * earlier SearchResult, so a search can narrow a previous result, such as a street search over an
 * area result or a track search over a trip result. Composite methods combine existing handles
 * into merged, sequential, alternate or linked searches. The only constructor is private and just
 * stores the native handle.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;

import java.util.List;

public final class SearchFactory
{
	/**
	 * Native handle, written only by the private constructor.
	 */
	private int mNativeID;
    
  	private static native void initIDs(); 

  	/**
  	 * No Java code in this class calls it.
  	 */
  	private SearchFactory(int nativeID)
  	{
  		this.mNativeID = nativeID;
  	}
    
	static
	{
		initIDs();
	}
    
	/**
	 * Each session creator takes a center; the address and POI kinds also have an overload that
	 * adds a proximity name.
	 */
	public native SearchSession  createSearchSessionKeyword(GeographicCoord aCenter);
    public native SearchSession  createSearchSessionAddress(GeographicCoord aCenter);
    public native SearchSession  createSearchSessionAddress(GeographicCoord aCenter, String aProximityName);
    public native SearchSession  createSearchSessionPOI(GeographicCoord aCenter);
    public native SearchSession  createSearchSessionPOI(GeographicCoord aCenter, String aProximityName);
    
    public native SearchHandle  createKeywordSearch(String aKeyword, long aKeywordFlags, SearchSession aSession, SearchResult aResult, boolean aFullMatch, boolean aFuzzy, boolean aOldAttributesLegacyFlag, boolean aIncludeNames);
    /**
     * This overload adds an include list and two key-value sets for extra filters and values; the
     * along-route and special keyword searches extend the same way.
     */
    public native SearchHandle  createKeywordSearch(String aKeyword, long aKeywordFlags, SearchSession aSession, SearchResult aResult, boolean aFullMatch, boolean aFuzzy, boolean aOldAttributesLegacyFlag, boolean aIncludeNames, List<String> aIncludes, IKeyValuePairs aAdditionalFilters, IKeyValuePairs aAdditionalValues);
 
    /**
     * Limits the search to aRoute, with a maximum distance and result count; aUseHybrid is passed
     * straight to native code.
     */
    public native SearchHandle  createAlongRouteKeywordSearch(String aKeyword, long aKeywordFlags, SearchSession aSession, SearchResult aResult, RouteResult aRoute, int aMaxDistance, int aMaxResults, boolean aUseHybrid);
    public native SearchHandle  createAlongRouteKeywordSearch(String aKeyword, long aKeywordFlags, SearchSession aSession, SearchResult aResult, RouteResult aRoute, int aMaxDistance, int aMaxResults, boolean aUseHybrid, List<String> aIncludes, IKeyValuePairs aAdditionalFilters, IKeyValuePairs aAdditionalValues);

    public native SearchHandle  createSpecialKeywordSearch(String aKeyword, long aKeywordFlags, SearchSession aSession, SearchResult aResult);
    public native SearchHandle  createSpecialKeywordSearch(String aKeyword, long aKeywordFlags, SearchSession aSession, SearchResult aResult, List<String> aIncludes, IKeyValuePairs aAdditionalFilters, IKeyValuePairs aAdditionalValues);

    /**
     * Area, street, intersection and house-number searches each come as a plain and an NLT method
     * with identical parameters, so the choice rests only on which name is called.
     */
    public native SearchHandle  createAreaSearch(SearchResult aAreaResult, String aFilterKeyword, boolean aIncludeIntersections, long aKeywordFlags, SearchSession aSession);
    public native SearchHandle  createAreaSearchNLT(SearchResult aAreaResult, String aFilterKeyword, boolean aIncludeIntersections, long aKeywordFlags, SearchSession aSession);

    /**
     * Street, intersection and house-number searches take an earlier result as aAreaResult and
     * narrow it with a filter keyword.
     */
    public native SearchHandle  createStreetSearch(SearchResult aAreaResult, String aFilterKeyword, long aKeywordFlags, SearchSession aSession);
    public native SearchHandle  createStreetSearchNLT(SearchResult aAreaResult, String aFilterKeyword, long aKeywordFlags, SearchSession aSession);

    public native SearchHandle  createIntersectionSearch(SearchResult aAreaResult, String aFilterKeyword, long aKeywordFlags, SearchSession aSession);
    public native SearchHandle  createIntersectionSearchNLT(SearchResult aAreaResult, String aFilterKeyword, long aKeywordFlags, SearchSession aSession);
    
    public native SearchHandle  createHouseNumberSearch(SearchResult aAreaResult, String aFilterKeyword, long aKeywordFlags, SearchSession aSession);
    public native SearchHandle  createHouseNumberSearchNLT(SearchResult aAreaResult, String aFilterKeyword, long aKeywordFlags, SearchSession aSession);
    
    public native SearchHandle  createPOITypeSearch(SearchResult aCategorySearch, String aFilterKeyword, long aKeywordFlags, SearchSession aSession);
    /**
     * Needs both an area result and a category result; SearchResultFactory.createFromCategory
     * returns a SearchResult that fits the category argument.
     */
    public native SearchHandle  createPOISearch(SearchResult aAreaSearch, String aFilterKeyword, long aKeywordFlags, SearchResult aCategoryResult, SearchSession aSession);
    
    public native SearchHandle  createTripCatSearch(SearchSession aSession);
    /**
     * Takes a trip category, radius, include and exclude lists and a sort order;
     * createPreloadedTripSearch has the same parameter list.
     */
    public native SearchHandle  createTripSearch(SearchSession aSession, int aTripCategory, String aFilterKeyword, long aKeywordFlags, double aRadius, List<String> aIncludes, List<String> anExcludes, List<String> aExtIncludes, List<String> aExtFilters, SearchSortOrder aSortOrder);
    /**
     * Track and waypoint searches start from the result of an earlier trip search, and
     * createTrackWaypointSearch starts from a track search result.
     */
    public native SearchHandle  createTripTrackSearch(SearchSession aSession, SearchResult aTripSearch);
    public native SearchHandle  createTripWaypointSearch(SearchSession aSession, SearchResult aTripSearch);
    public native SearchHandle  createTrackWaypointSearch(SearchSession aSession, SearchResult aTrackSearch);
    public native SearchHandle  createPOIAlongRouteSearch(RouteResult aRoute, String aFilterKeyword, long aKeywordFlags, SearchResult aResult, int aMaxDistance, int aMaxResults, boolean aFallback, SearchSession aSession);
    public native SearchHandle  createClosestLocationSearch(SearchSession aSession);
    public native SearchHandle  createParkingInfoSearch(long anInitialSearchRadius, long aLimit, SearchSession aSession);
    public native SearchHandle  createCombinedAreaSearch(String aKeyword, long aKeywordFlags, SearchSession aSession);
    public native SearchHandle  createTripByIdSearch(SearchSession aSession, List<String> aIdList);
    /**
     * The preloaded trip, waypoint, track and UUID searches mirror the non-preloaded methods
     * parameter for parameter, except that the last one takes UUIDs where createTripByIdSearch
     * takes IDs.
     */
    public native SearchHandle  createPreloadedTripSearch(SearchSession aSession, int aTripCategory, String aFilterKeyword, long aKeywordFlags, double aRadius, List<String> aIncludes, List<String> anExcludes, List<String> aExtIncludes, List<String> aExtFilters, SearchSortOrder aSortOrder);
    public native SearchHandle  createPreloadedTripWaypointSearch(SearchSession aSession, SearchResult aTripSearch);
    public native SearchHandle  createPreloadedTripTrackSearch(SearchSession aSession, SearchResult aTripSearch);
    public native SearchHandle  createPreloadedTrackWaypointSearch(SearchSession aSession, SearchResult aTrackSearch);
    public native SearchHandle  createPreloadedTripByUuidSearch(SearchSession aSession, List<String> aUuidList);
    
    /**
     * Takes a single handle plus a flag for dropping duplicates.
     */
    public native SearchHandle  createMergedSearch(SearchHandle aSearchMerge, boolean aExcludeDuplicates);
    /**
     * Combines a list of handles with a minimum result count; the overload below adds a sort
     * order.
     */
    public native SearchHandle  createSequentialSearch(List<SearchHandle> aSequence, long aMinResults);
    public native SearchHandle  createSequentialSearch(List<SearchHandle> aSequence, long aMinResults, SearchSortOrder aSortOrder);
    public native SearchHandle  createAlternateSearch(SearchHandle aPrimary, SearchHandle aAlternate, long aMinResults);
    public native SearchHandle  createAlternateSearch(SearchHandle aPrimary, SearchHandle aAlternate, long aMinResults, SearchSortOrder aSortOrder);
    /**
     * Pairs a primary and a dependent search with a maximum delay for the dependent one.
     */
    public native SearchHandle  createLinkedSearch(SearchHandle aPrimary, SearchHandle aDependent, long aMaxDependentSearchDelay);
    
    /**
     * Four overloads drop trailing arguments from right to left, down to none.
     */
    public native SearchResultsMerger  createByDistanceSearchResultsMerger(long aInitialInsertions,long aLimit, boolean aExcludeDuplicates);
    public native SearchResultsMerger  createByDistanceSearchResultsMerger(long aInitialInsertions,long aLimit);
    public native SearchResultsMerger  createByDistanceSearchResultsMerger(long aInitialInsertions);
    public native SearchResultsMerger  createByDistanceSearchResultsMerger();
    
    /**
     * The class does not override equals, so this native method is the way to compare two
     * factories beyond Java references.
     */
    public native boolean  isSameAs(SearchFactory aFactory);
    
	/**
	 * Static, so it needs no factory instance, only a SearchProgress.
	 */
	public static native boolean hasFinished(SearchProgress aProgress);
    
}
