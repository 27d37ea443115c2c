package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.ArrayList;
import java.util.List;

/**
 * A street picked from the results of a street search, with the text that was searched for and
 * the areas it was searched in.
 */
public class PersistedSelectedStreet extends PersistedLocation {

	static final String KEY_AFTER_AREAS = "search.afterAreas";

	private String mSearchKeyword;
	private List<String> mAfterAreaIDs = new ArrayList<String>();

	public PersistedSelectedStreet(BackingEntity backingEntity, DataStore.Transaction transaction) {
		super(backingEntity, transaction);
		if (backingEntity != null) {
			mSearchKeyword = backingEntity.getAttribute(PersistedSelectedArea.KEY_SEARCH_KEYWORD);
			mAfterAreaIDs = backingEntity.getListAttribute(KEY_AFTER_AREAS);
		}
	}

	public void setLoadedData(DataStore.IDefaultLocationNameBuilder nameBuilder, Location location, String searchKeyword,
			SearchResultType searchResultType, String providerName) {
		setLoadedData(nameBuilder, location, searchResultType, providerName, null);
		mSearchKeyword = searchKeyword;
	}

	public String getSearchKeyword() {
		return mSearchKeyword;
	}

	/**
	 * Records that the street was picked after searching in the (stored) areas.
	 */
	public void addSelectedAfterAreas(DataStore.Transaction transaction, PersistedSelectedArea[] areas) {
		if (areas == null) {
			return;
		}
		for (PersistedSelectedArea area : areas) {
			String areaID = area.getLocalUUID();
			if (areaID != null && !mAfterAreaIDs.contains(areaID)) {
				mAfterAreaIDs.add(areaID);
			}
		}
	}

	/**
	 * @return whether the street was picked after searching in one of the areas
	 */
	boolean wasSelectedAfterAnyOf(PersistedSelectedArea[] areas) {
		for (PersistedSelectedArea area : areas) {
			if (mAfterAreaIDs.contains(area.getLocalUUID())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void writeToBackingEntity(BackingEntity entity) {
		super.writeToBackingEntity(entity);
		entity.setAttribute(PersistedSelectedArea.KEY_SEARCH_KEYWORD, mSearchKeyword);
		entity.setListAttribute(KEY_AFTER_AREAS, mAfterAreaIDs);
	}
}
