package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native engine's location resolver behind LocationResolver, and the Location it
 * makes (libEML, not in this repository): an off-road location is the coordinate and key/value
 * data it was made from, handed back as given (no map lookup, no address); a network location the
 * same, named by its info.
 */
@Implements(LocationResolver.class)
public class ShadowLocationResolver {
    /** What each made location was made from: its coordinate and key/value data. */
    private static final Map<Location, Object[]> sMade = new WeakHashMap<Location, Object[]>();

    @Implementation
    protected Location createOffroadLocation(GeographicCoord pCoord, IKeyValuePairs pKeyValues) {
        Location location = ShadowEngine.face(Location.class);
        sMade.put(location, new Object[] {pCoord, pKeyValues});
        return location;
    }

    /** A network location (with no road network here): the coordinate, its info as the destination's name. */
    @Implementation
    protected Location createNetworkLocation(GeographicCoord pCoord, String pLocalInfo) {
        MutableKeyValuePairs values = MutableKeyValuePairs.create();
        values.addValueForKey(pLocalInfo, "DestName");
        return createOffroadLocation(pCoord, values);
    }

    /** A location made here. */
    @Implements(Location.class)
    public static class ShadowLocation {
        @RealObject
        private Location mReal;

        private IKeyValuePairs values() {
            return (IKeyValuePairs) sMade.get(mReal)[1];
        }

        @Implementation
        protected GeographicCoord getPosition() {
            return (GeographicCoord) sMade.get(mReal)[0];
        }

        @Implementation
        protected long numberOfKeys() {
            return values().numberOfKeys();
        }

        @Implementation
        protected String keyForIndex(long index) {
            return values().keyForIndex(index);
        }

        @Implementation
        protected boolean doesKeyExist(String key) {
            return values().doesKeyExist(key);
        }

        @Implementation
        protected long numberOfValuesForKey(String key) {
            return values().numberOfValuesForKey(key);
        }

        @Implementation
        protected String valueForKeyAtIndex(String key, long index) {
            return values().valueForKeyAtIndex(key, index);
        }
    }
}
