package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;

/**
 * One result of a search: its name and address, its key/value data and where it lies relative to
 * the search origin. Results are reference-counted; a receiver that owns one must release it.
 */
public interface ISearchResult extends INameAndAddress, IKeyValuePairs, ReferenceCountable
{
	public SearchResultType getType();

	/**
	 * The caller must release the returned location.
	 */
	public Location getLocation();

	/**
	 * Name of the provider that found this result.
	 */
	public String getProviderName();

	/**
	 * Writes the result's position into position.
	 */
	public void getPosition(GeographicCoord position);

	/**
	 * Writes the position the search started from into position.
	 */
	public void getOriginPosition(GeographicCoord position);

	/**
	 * Extra distance in metres for a detour to the result from a route.
	 */
	public int getDetourDistance();

	/**
	 * Distance in metres from the search origin.
	 */
	public int getDistanceFromOrigin();

	/**
	 * How well the result matched the keyword; used to order results.
	 */
	public float getKeywordMatchRank();
}
