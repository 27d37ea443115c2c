package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Searching.SearchResultType;

import java.util.ArrayList;
import java.util.List;

/**
 * A persisted trip: an ordered list of persisted places, named by its alias. Its position is the
 * first place's.
 */
public class PersistedTrip extends PersistenceSearchResult {

	/**
	 * The kinds of trip.
	 */
	public enum TripType {
		NORMAL_TRIP
	}

	private static final String KEY_LOCATIONS = "trip.locations";
	private static final String KEY_TRIP_TYPE = "trip.type";

	private List<String> mLocationIDs = new ArrayList<String>();
	private TripType mTripType = TripType.NORMAL_TRIP;

	public PersistedTrip(BackingEntity backingEntity, DataStore.Transaction transaction) {
		super(backingEntity, transaction);
		if (backingEntity != null) {
			mLocationIDs = backingEntity.getListAttribute(KEY_LOCATIONS);
			String tripType = backingEntity.getAttribute(KEY_TRIP_TYPE);
			if (tripType != null) {
				mTripType = TripType.valueOf(tripType);
			}
		}
	}

	/**
	 * Makes the trip the list of the (stored) places.
	 */
	void setLocations(PersistedLocation[] locations, String aliasText, TripType tripType) {
		mLocationIDs = new ArrayList<String>();
		for (PersistedLocation location : locations) {
			mLocationIDs.add(location.getLocalUUID());
		}
		mName = aliasText;
		mTripType = tripType;
		mSearchResultType = SearchResultType.SEARCH_RESULT_TRIP;
		mPosition = locations.length > 0 ? locations[0].mPosition : null;
		if ((mName == null || mName.length() == 0) && locations.length > 0) {
			mName = locations[locations.length - 1].getName();
		}
	}

	/**
	 * @return the trip's places, in order; the caller releases each
	 */
	public PersistedLocation[] getLocations() {
		return mBackingEntity.getBackingStore().loadLocations(mLocationIDs);
	}

	@Override
	protected void writeToBackingEntity(BackingEntity entity) {
		super.writeToBackingEntity(entity);
		entity.setListAttribute(KEY_LOCATIONS, mLocationIDs);
		entity.setAttribute(KEY_TRIP_TYPE, mTripType.name());
	}
}
