package com.quanotra.EML.Outdoor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine's trip store behind TripDataProvider, TripInfo and Trip (libEML,
 * not in this repository): the store takes the user the app sets; the trips the app adds are kept
 * in the engine's database (UserStore) under the next id, handed back by id, saved, deleted (with
 * what they hold; all those the last query found at once) and listed by a query; one trip at a
 * time is active, and what is added meanwhile goes to it (ShadowTrackDataProvider,
 * ShadowWaypointDataProvider); copying objects into a trip adds copies of them (of a trip: of what
 * it holds); a default name is the base with the next free number. A trip's folder (its media) is
 * under the engine's, its list items are what it holds.
 */
@Implements(TripDataProvider.class)
public class ShadowTripDataProvider {
    /** The active trip's id, 0 for none. */
    static int sActiveTripId;

    @Resetter
    public static void reset() {
        sActiveTripId = 0;
    }

    /** The ids the last query found. */
    private List<Integer> mIds = new ArrayList<Integer>();

    private static UserStore.Obj of(TripInfo trip) {
        return UserStore.of(trip, UserStore.TRIP);
    }

    @Implementation
    protected static boolean SetUserId(String userId) {
        return userId != null;
    }

    @Implementation
    protected static String GetDefName(String objName) {
        return UserStore.defName(UserStore.TRIP, objName);
    }

    @Implementation
    protected boolean AddObject(Trip trip) {
        UserStore.add(of(trip));
        return true;
    }

    @Implementation
    protected boolean SaveObject(Trip trip) {
        return UserStore.save(of(trip));
    }

    @Implementation
    protected boolean DeleteObject(Trip trip) {
        return UserStore.remove(of(trip).id);
    }

    /** The trips the last query found, with what they hold. */
    @Implementation
    protected boolean DeleteAll() {
        boolean deleted = true;
        for (int id : mIds) {
            deleted &= UserStore.remove(id);
        }
        mIds = new ArrayList<Integer>();
        return deleted;
    }

    @Implementation
    protected static boolean GetObjectById(int publicId, Trip trip) {
        return UserStore.fill(trip, UserStore.TRIP, publicId);
    }

    @Implementation
    protected static boolean GetObjInfoById(int publicId, TripInfo objInfo) {
        return UserStore.fill(objInfo, UserStore.TRIP, publicId);
    }

    @Implementation
    protected boolean QueryObjects(String query) {
        mIds = UserStore.query(query);
        return true;
    }

    @Implementation
    protected int Size() {
        return mIds.size();
    }

    @Implementation
    protected int GetObjId(int index) {
        return index < 0 || index >= mIds.size() ? 0 : mIds.get(index);
    }

    /** The app hands the index in the last query's list. */
    @Implementation
    protected boolean GetObject(int index, Trip pTrip) {
        return UserStore.fill(pTrip, UserStore.TRIP, GetObjId(index));
    }

    @Implementation
    protected boolean GetObjInfo(int index, TripInfo objInfo) {
        return UserStore.fill(objInfo, UserStore.TRIP, GetObjId(index));
    }

    @Implementation
    protected static boolean StartTrip(int tripId) {
        if (!UserStore.TRIP.equals(UserStore.kind(tripId))) {
            return false;
        }
        sActiveTripId = tripId;
        return true;
    }

    @Implementation
    protected static boolean StopActiveTrip() {
        sActiveTripId = 0;
        return true;
    }

    @Implementation
    protected static int GetActiveTripId() {
        return UserStore.kind(sActiveTripId) == null ? 0 : sActiveTripId;
    }

    /** Copies of the objects (of a trip: of what it holds) are added to the trip. */
    @Implementation
    protected static boolean CopyObjects(int objId, int[] objList, boolean addObjToTrip) {
        if (!UserStore.TRIP.equals(UserStore.kind(objId))) {
            return false;
        }
        for (int id : objList) {
            UserStore.Obj obj = UserStore.get(id);
            List<Integer> ids = obj == null ? new ArrayList<Integer>()
                    : obj.kind.equals(UserStore.TRIP) ? obj.members : java.util.Collections.singletonList(id);
            for (int copied : ids) {
                UserStore.Obj copy = UserStore.get(copied);
                copy.tripId = objId;
                UserStore.add(copy);
            }
        }
        return true;
    }

    /** The user's trips that hold the public (search server's) trip id, as the wish list keeps them. */
    @Implementation
    protected static int[] GetObjIdByPublicId(int tripId) {
        List<Integer> ids = new ArrayList<Integer>();
        for (UserStore.Obj obj : UserStore.objects()) {
            if (obj.kind.equals(UserStore.TRIP) && obj.key("trip_id").equals(Integer.toString(tripId))) {
                ids.add(obj.id);
            }
        }
        int[] found = new int[ids.size()];
        for (int n = 0; n < found.length; n++) {
            found[n] = ids.get(n);
        }
        return found;
    }

    /** A trip object: what it was filled with. */
    @Implements(TripInfo.class)
    public static class ShadowTripInfo {
        @RealObject
        TripInfo mReal;

        UserStore.Obj data() {
            return of(mReal);
        }

        @Implementation
        protected int GetID() {
            return data().id;
        }

        @Implementation
        protected String GetName() {
            return data().name;
        }

        /** When it began, as the app set it, else when it was added. */
        @Implementation
        protected String GetDateTime() {
            return data().date;
        }

        /** The trip's own folder in the engine's, with a separator at its end. */
        @Implementation
        protected String GetPath() {
            File folder = UserStore.folder();
            File path = new File(folder == null ? new File(System.getProperty("java.io.tmpdir")) : folder, "trips/" + data().id);
            path.mkdirs();
            return path.getPath() + File.separator;
        }

        /** Its members' extent: the least longitude and latitude, then the greatest. */
        @Implementation
        protected double[] GetBoundingBoxNat() {
            double[] box = {data().lon, data().lat, data().lon, data().lat};
            boolean first = true;
            for (int id : data().members) {
                UserStore.Obj member = UserStore.get(id);
                List<double[]> points = member.kind.equals(UserStore.TRACK) ? member.points
                        : java.util.Collections.singletonList(new double[] {member.lat, member.lon});
                for (double[] point : points) {
                    box[0] = first ? point[1] : Math.min(box[0], point[1]);
                    box[1] = first ? point[0] : Math.min(box[1], point[0]);
                    box[2] = first ? point[1] : Math.max(box[2], point[1]);
                    box[3] = first ? point[0] : Math.max(box[3], point[0]);
                    first = false;
                }
            }
            return box;
        }

        @Implementation
        protected int ReadPublishedData(String fileName) {
            Integer count = data().published.get(fileName);
            return count == null ? 0 : count;
        }

        @Implementation
        protected boolean RecordPublishedData(String fileName) {
            UserStore.Obj stored = UserStore.get(data().id);
            if (stored == null) {
                return false;
            }
            stored.published.put(fileName, ReadPublishedData(fileName) + 1);
            data().published = stored.published;
            return UserStore.save(stored);
        }
    }

    /** What the app sets on a trip object, and the list of what it holds. */
    @Implements(Trip.class)
    public static class ShadowTrip extends ShadowTripInfo {
        @Implementation
        protected String GetName() {
            return data().name;
        }

        @Implementation
        protected String GetPath() {
            return super.GetPath();
        }

        @Implementation
        protected void SetName(String name) {
            data().name = name == null ? "" : name;
        }

        @Implementation
        protected String GetUUID() {
            return UUID.nameUUIDFromBytes(("trip " + data().id).getBytes()).toString();
        }

        @Implementation
        protected String GetDescription() {
            return data().description;
        }

        @Implementation
        protected void SetDescription(String description) {
            data().description = description == null ? "" : description;
        }

        @Implementation
        protected String GetDifficulty() {
            return data().difficulty;
        }

        @Implementation
        protected void SetDifficulty(String difficulty) {
            data().difficulty = difficulty == null ? "" : difficulty;
        }

        @Implementation
        protected String GetRating() {
            return data().rating;
        }

        @Implementation
        protected void SetRating(String rating) {
            data().rating = rating == null ? "" : rating;
        }

        @Implementation
        protected double GetDistance() {
            return Double.parseDouble(data().values.getOrDefault("Distance", "0"));
        }

        @Implementation
        protected void SetDistance(double dist) {
            data().values.put("Distance", Double.toString(dist));
        }

        @Implementation
        protected void SetTimeBegin(String timeBegin) {
            data().date = timeBegin == null ? "" : timeBegin;
        }

        @Implementation
        protected void SetTimeEnd(String timeEnd) {
            data().values.put("TimeEnd", timeEnd == null ? "" : timeEnd);
        }

        @Implementation
        protected double GetFirstPointLat() {
            return data().lat;
        }

        @Implementation
        protected double GetFirstPointLon() {
            return data().lon;
        }

        @Implementation
        protected String FindValue(String key) {
            return data().key(key);
        }

        @Implementation
        protected void SetKeyValue(String key, String val) {
            data().setKey(key, val);
        }

        @Implementation
        protected int GetListItemCount() {
            return data().members.size();
        }

        @Implementation
        protected int GetListItemUgdsID(int listItemindx) {
            return data().members.get(listItemindx);
        }

        /** "Trail" for a track, "Waypoint" for a waypoint. */
        @Implementation
        protected String GetListItemType(int listItemindx) {
            return UserStore.TRACK.equals(UserStore.kind(data().members.get(listItemindx))) ? "Trail" : "Waypoint";
        }
    }
}
