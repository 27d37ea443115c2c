package com.melvera.ORV.MapPreview.TripContent;

import com.quanotra.Common.GeographicRect;

/**
 * Supplies the current trip's name and bounding box; the box is written into outRect.
 */
public interface TripData
{
	// Retrieve the name of the current trip.  
	public abstract String GetTripName();
	
	// Retrieves the geographic bounding box for the current trip.
	public abstract boolean GetTripBoundingBox(final GeographicRect outRect);
	
}
