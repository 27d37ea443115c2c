package com.quanotra.SmartEco.Searching;

import com.quanotra.EML.POIIconType;
import com.quanotra.EML.POITypeMapping;

import java.util.List;

/**
 * Knows the POI types: their names, order, icons and the engine's type mapping. A POI is given by
 * the list of its type IDs.
 */
public interface IPOITypeManager
{
    /** POI types some code treats specially. */
    enum SpecialPOIType
    {
        PARKING
    }

    /** The localised name of the POI type. */
    String getName(List<Integer> poiTypeIDs);

    /** The key POI types are ordered by. */
    int getSortKey(List<Integer> poiTypeIDs);

    /** The drawable id of the POI type's icon. */
    int getIcon(List<Integer> poiTypeIDs);

    /** The engine's map icon of the POI type. */
    POIIconType getPOIIconType(List<Integer> poiTypeIDs);

    POITypeMapping getPOITypeMapping();

    boolean isSpecialPOIType(List<Integer> poiTypeIDs, SpecialPOIType specialPOIType);
}
