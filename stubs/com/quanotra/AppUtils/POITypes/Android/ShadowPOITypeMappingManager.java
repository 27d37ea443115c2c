package com.quanotra.AppUtils.POITypes.Android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's POI and waypoint type table (libEML, not in this repository):
 * it reads the device's type-name list it is given (a line "id TAB mnemonic TAB name" each) and
 * its sort-key list ("id TAB key"); a type's name and sort key are those of the first listed id.
 */
@Implements(POITypeMappingManager.class)
public class ShadowPOITypeMappingManager {
    private Map<Integer, String> mNames = new HashMap<Integer, String>();
    private Map<Integer, String> mSortKeys = new HashMap<Integer, String>();

    private static Map<Integer, String> read(String file, int column) {
        Map<Integer, String> values = new HashMap<Integer, String>();
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t");
                if (fields.length > column) {
                    values.put(Integer.valueOf(fields[0].trim()), fields[column].trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            // a missing or broken list names no type
        }
        return values;
    }

    private static String first(Map<Integer, String> values, List<Integer> ids) {
        for (Integer id : ids) {
            if (values.containsKey(id)) {
                return values.get(id);
            }
        }
        return null;
    }

    @Implementation
    protected void nativeConstructor(String poiTypeNamesFile, String sortKeysFile,
            POIIconTypeToIconMapping iconMapping, POITypeIDToIconMapping iconMappingOverride) {
        setPOITypeNamesFile(poiTypeNamesFile);
        mSortKeys = read(sortKeysFile, 1);
    }

    @Implementation
    protected void setPOITypeNamesFile(String poiTypeNamesFile) {
        mNames = read(poiTypeNamesFile, 2);
    }

    @Implementation
    protected String getName(List<Integer> poiTypeIDs) {
        String name = first(mNames, poiTypeIDs);
        return name == null ? "" : name;
    }

    @Implementation
    protected int getSortKey(List<Integer> poiTypeIDs) {
        String key = first(mSortKeys, poiTypeIDs);
        return key == null ? 0 : Integer.parseInt(key);
    }

    @Implementation
    protected boolean isPOIType(List<Integer> poiTypeIDs, int poiTypeID) {
        return poiTypeIDs.contains(poiTypeID);
    }
}
