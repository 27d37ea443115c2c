package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;

/**
 * A persisted place.
 */
public class PersistedLocation extends PersistenceSearchResult {

	/**
	 * Positions closer than this (in degrees) are the same place.
	 */
	private static final double SAME_POSITION_DEGREES = 1e-6;

	public PersistedLocation(BackingEntity backingEntity, DataStore.Transaction transaction) {
		super(backingEntity, transaction);
	}

	/**
	 * Takes the place's data from the location.
	 * 
	 * @param nameBuilder names a location that has no name
	 * @param nameOverride the name to give the place instead of the location's, or null
	 */
	public void setLoadedData(DataStore.IDefaultLocationNameBuilder nameBuilder, Location location,
			SearchResultType searchResultType, String providerName, String nameOverride) {
		copyFrom(location);
		if (nameOverride != null) {
			mName = nameOverride;
		} else if ((mName == null || mName.length() == 0) && nameBuilder != null) {
			mName = nameBuilder.getDefaultLocationName(location);
		}
		mSearchResultType = searchResultType == null ? SearchResultType.SEARCH_RESULT_UNDEFINED : searchResultType;
		mProviderName = providerName;
	}

	/**
	 * @return whether the other place has the same name and position
	 */
	boolean isSamePlace(PersistedLocation other) {
		if (mPosition == null || other.mPosition == null) {
			return false;
		}
		boolean sameName = mName == null ? other.mName == null : mName.equals(other.mName);
		return sameName
				&& Math.abs(mPosition.getLatitude() - other.mPosition.getLatitude()) < SAME_POSITION_DEGREES
				&& Math.abs(mPosition.getLongitude() - other.mPosition.getLongitude()) < SAME_POSITION_DEGREES;
	}

	/**
	 * Reads a search result type as stored in address data: its name ("SEARCH_RESULT_POI") or its
	 * number (the ordinal).
	 * 
	 * @return the type, or SEARCH_RESULT_UNDEFINED when the string is none of them
	 */
	public static SearchResultType stringToSearchResultType(String value) {
		if (value == null) {
			return SearchResultType.SEARCH_RESULT_UNDEFINED;
		}
		String trimmed = value.trim();
		for (SearchResultType type : SearchResultType.values()) {
			if (type.name().equals(trimmed)) {
				return type;
			}
		}
		try {
			int ordinal = Integer.parseInt(trimmed);
			if (ordinal >= 0 && ordinal < SearchResultType.values().length) {
				return SearchResultType.values()[ordinal];
			}
		} catch (NumberFormatException e) {
			// not a number
		}
		return SearchResultType.SEARCH_RESULT_UNDEFINED;
	}
}
