/*
 * Adds to a persisted place the keyword of the area search it was picked from. The keyword is read
 * from the entity in the constructor and written after the base data in writeToBackingEntity.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;

/**
 * An area (city) picked from the results of an area search, with the text that was searched for.
 */
public class PersistedSelectedArea extends PersistedLocation {

	/**
	 * Package-visible so that PersistedSelectedStreet stores its keyword under this same key.
	 */
	static final String KEY_SEARCH_KEYWORD = "search.keyword";

	private String mSearchKeyword;

	public PersistedSelectedArea(BackingEntity backingEntity, DataStore.Transaction transaction) {
		super(backingEntity, transaction);
		if (backingEntity != null) {
			mSearchKeyword = backingEntity.getAttribute(KEY_SEARCH_KEYWORD);
		}
	}

	public void setLoadedData(DataStore.IDefaultLocationNameBuilder nameBuilder, Location location, String searchKeyword,
			SearchResultType searchResultType, String providerName) {
		// Passes a null name override, so the location's own name is kept, or the builder's
		// default when that name is empty. The keyword is set afterwards.
		setLoadedData(nameBuilder, location, searchResultType, providerName, null);
		mSearchKeyword = searchKeyword;
	}

	public String getSearchKeyword() {
		return mSearchKeyword;
	}

	@Override
	protected void writeToBackingEntity(BackingEntity entity) {
		super.writeToBackingEntity(entity);
		entity.setAttribute(KEY_SEARCH_KEYWORD, mSearchKeyword);
	}
}
