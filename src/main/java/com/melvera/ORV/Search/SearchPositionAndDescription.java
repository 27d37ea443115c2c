/*
 * Pairs a geographic position with a one-line address description. It is built directly, from a
 * resolved Location, or from the engine's current GPS fix.
 */
package com.melvera.ORV.Search;

import com.melvera.ORV.Util.AddressFormatter;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;

public class SearchPositionAndDescription {

	private final GeographicCoord mPosition;
	private final String mDescription;
	
	public SearchPositionAndDescription(Location location) {
		this(location.getPosition(), new AddressFormatter(location).getCombinedLine());
	}
	
	public SearchPositionAndDescription(GeographicCoord position, String description) {
		mPosition = position;
		mDescription = description;
	}
	
	/**
	 * Returns null when the location provider has no fix. Otherwise it resolves the fix, then
	 * releases both the resolved location and the fix in finally blocks, even if building the
	 * description throws.
	 */
	public static SearchPositionAndDescription fromCurrentLocation(Engine engine) {
		SearchPositionAndDescription searchPosition = null;
		
		GPSLocation currentLocation = engine.getLocationProvider().getLocation();
		if (currentLocation != null) {
			try {
				Location resolvedLocation = engine.getLocationResolver().resolveLocation(currentLocation);
				try {
					searchPosition =  new SearchPositionAndDescription(resolvedLocation);
				} finally {
					resolvedLocation.release();
				}
			} finally {
				currentLocation.release();
			}
		}
		
		return searchPosition;
	}
	
	public GeographicCoord getPosition() { 
		return mPosition;
	}
	
	public String getDescription() {
		return mDescription;
	}
}
