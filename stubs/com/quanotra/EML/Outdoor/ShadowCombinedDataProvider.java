package com.quanotra.EML.Outdoor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's combined query over the user's waypoints, tracks and trips
 * behind CombinedDataProvider (libEML, not in this repository): the ids the queries find in the
 * engine's database (UserStore), merged into one list in their sort where the app asks, else one
 * query's after another's; an id's type is the kind it was stored as.
 */
@Implements(CombinedDataProvider.class)
public class ShadowCombinedDataProvider {
    private static final java.util.regex.Pattern SORT = java.util.regex.Pattern.compile("(?i)sort_by\\s*\\(\\s*([^()]*(\\([^()]*\\))?)\\s*\\)");

    /** The ids the last queries found. */
    private List<Integer> mIds = new ArrayList<Integer>();

    @Implementation
    protected boolean QueryObjects(String[] query, boolean useAnd) {
        List<UserStore.Obj> found = new ArrayList<UserStore.Obj>();
        String sort = "";
        for (String each : query) {
            for (int id : UserStore.query(each)) {
                found.add(UserStore.get(id));
            }
            java.util.regex.Matcher matcher = SORT.matcher(each);
            sort = matcher.find() ? matcher.group(1).trim().toLowerCase(java.util.Locale.US) : sort;
        }
        if (useAnd) {
            Collections.sort(found, UserStore.comparator(sort));
        }
        mIds = new ArrayList<Integer>();
        for (UserStore.Obj obj : found) {
            mIds.add(obj.id);
        }
        return true;
    }

    @Implementation
    protected int Size() {
        return mIds.size();
    }

    @Implementation
    protected int GetObjId(int idx) {
        return idx < 0 || idx >= mIds.size() ? 0 : mIds.get(idx);
    }

    /** The app hands an id (GetObjId's). */
    @Implementation
    protected static int GetObjType(int idx) {
        String kind = UserStore.kind(idx);
        return UserStore.WAYPOINT.equals(kind) ? CombinedDataProvider.UgdsWaypoint
                : UserStore.TRACK.equals(kind) ? CombinedDataProvider.UgdsTrack
                : UserStore.TRIP.equals(kind) ? CombinedDataProvider.UgdsTrip : CombinedDataProvider.UgdsUnknown;
    }
}
