package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

import java.util.Map;

/**
 * A reference-counted list of search results. Items are reached by index, singly or merged with
 * the duplicates other providers found.
 */
public interface ISearchResultList extends ReferenceCountable
{
	public int getResultCount();

	/**
	 * The caller must release the returned result.
	 */
	public ISearchResult getResultItem(int index);

	/**
	 * The result at index together with the matching results of other providers. The caller must
	 * release it.
	 */
	public IMergedSearchResult getMergedResults(int index);

	/**
	 * The results split into one list per provider, keyed by provider name.
	 */
	public Map<String, SearchResultList> getResultsSegregatedByProviderName();
}
