package com.quanotra.SmartEco.Util;

import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;

/**
 * Map icons for search results.
 */
public final class MapIconUtil {

	private MapIconUtil() {
	}

	/**
	 * @return the map icon of the result's POI types
	 */
	public static MapIconTypeInfo getMapIconType(ISearchResult result, IPOITypeManager poiTypeManager) {
		return new MapIconTypeInfo(poiTypeManager.getPOIIconType(result.getPOITypeIDs()));
	}
}
