package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

import java.util.Set;

/**
 * One place as found by one or more providers: the results of every provider that found it.
 * Reference-counted; the receiver must release it.
 */
public interface IMergedSearchResult extends ReferenceCountable
{
	public int getResultCount();

	/**
	 * The representative result. The caller must release it.
	 */
	public ISearchResult getResultItem();

	/**
	 * The result at index, from 0 to getResultCount() - 1. The caller must release it.
	 */
	public ISearchResult getResultItem(int index);

	/**
	 * Names of the providers that found this place.
	 */
	public Set<String> getProviders();
}
