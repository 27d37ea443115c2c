package com.quanotra.EML.Outdoor;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine's track store behind TrackDataProvider, TrackInfo and Track
 * (libEML, not in this repository). The active track is the fixes handed to the engine while a
 * track recorded (ShadowLocationDataReceiver); its length is the distance along those points, its
 * recorded time the device's time while it recorded and was not paused, its start and end time when
 * its first and last points came. Saving it keeps it in the engine's database (UserStore) under the
 * next id, in the active trip, as named by the app; a saved track is handed back by id, saved,
 * deleted and listed by a query; a default name is the base with the next free number. A track
 * object holds what it was filled with and what the app set on it.
 */
@Implements(TrackDataProvider.class)
public class ShadowTrackDataProvider {
    /** The active track's points: latitude and longitude each. */
    private static final List<double[]> sActive = new ArrayList<double[]>();
    /** The time recorded before the current stretch (ms), and when that stretch began (-1: none). */
    private static long sRecorded;
    private static long sSince = -1;
    /** When the active track's first and last points came (ISO 8601), "" before the first. */
    private static String sFirstTime = "";
    private static String sLastTime = "";

    public static void addPoint(double lat, double lon) {
        sActive.add(new double[] {lat, lon});
        sLastTime = UserStore.now();
        sFirstTime = sActive.size() == 1 ? sLastTime : sFirstTime;
    }

    @Resetter
    public static void reset() {
        sActive.clear();
        sRecorded = 0;
        sSince = -1;
        sFirstTime = sLastTime = "";
    }

    /** The engine starts (true) or stops or pauses (false) recording the active track. */
    public static void recording(boolean on) {
        if (on && sSince < 0) {
            sSince = SystemClock.elapsedRealtime();
        } else if (!on && sSince >= 0) {
            sRecorded += SystemClock.elapsedRealtime() - sSince;
            sSince = -1;
        }
    }

    /** The distance in metres along the points. */
    static double length(List<double[]> points) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            length += UserStore.distance(a[0], a[1], b[0], b[1]);
        }
        return length;
    }

    private static UserStore.Obj of(TrackInfo track) {
        return UserStore.of(track, UserStore.TRACK);
    }

    /** The active track as an object of the store's form (no id). */
    private static UserStore.Obj active() {
        UserStore.Obj track = new UserStore.Obj();
        track.kind = UserStore.TRACK;
        track.points = new ArrayList<double[]>(sActive);
        track.recTime = (int) ((sRecorded + (sSince < 0 ? 0 : SystemClock.elapsedRealtime() - sSince)) / 1000);
        if (!sActive.isEmpty()) {
            track.lat = sActive.get(0)[0];
            track.lon = sActive.get(0)[1];
            track.values.put("StartTime", sFirstTime);
            track.values.put("EndTime", sLastTime);
        }
        return track;
    }

    /** The ids the last query found. */
    private List<Integer> mIds = new ArrayList<Integer>();

    @Implementation
    protected static String GetDefName(String szTrackBasePath) {
        return UserStore.defName(UserStore.TRACK, szTrackBasePath);
    }

    @Implementation
    protected static int GetActiveTrackLength(double lat, double lon) {
        return (int) length(sActive);
    }

    @Implementation
    protected static boolean GetActiveTrack(Track trackObj) {
        UserStore.hold(trackObj, active());
        return true;
    }

    @Implementation
    protected static boolean GetActiveTrackInfo(TrackInfo trackInfo) {
        UserStore.hold(trackInfo, active());
        return true;
    }

    @Implementation
    protected static boolean ClearActiveTrack() {
        sActive.clear();
        sRecorded = 0;
        sSince = sSince < 0 ? -1 : SystemClock.elapsedRealtime();
        sFirstTime = sLastTime = "";
        return true;
    }

    @Implementation
    protected static boolean SaveActiveTrack(String srcBasePath, Track trackObj) {
        if (sActive.isEmpty()) {
            return false;
        }
        UserStore.Obj track = of(trackObj), active = active();
        track.points = active.points;
        track.recTime = active.recTime;
        track.lat = active.lat;
        track.lon = active.lon;
        track.values.putAll(active.values);
        track.tripId = ShadowTripDataProvider.sActiveTripId;
        UserStore.add(track);
        return true;
    }

    @Implementation
    protected boolean SaveObject(Track trackObj) {
        return UserStore.save(of(trackObj));
    }

    @Implementation
    protected boolean DeleteObject(Track trackObj) {
        return UserStore.remove(of(trackObj).id);
    }

    @Implementation
    protected static boolean GetObjectById(int ObjId, Track trackObj) {
        return UserStore.fill(trackObj, UserStore.TRACK, ObjId);
    }

    @Implementation
    protected static boolean GetObjInfoById(int ObjId, TrackInfo trackInfo) {
        return UserStore.fill(trackInfo, UserStore.TRACK, ObjId);
    }

    @Implementation
    protected boolean QueryObjects(String szQuery) {
        mIds = UserStore.query(szQuery);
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

    @Implementation
    protected boolean GetObject(int index, Track trackObj) {
        return UserStore.fill(trackObj, UserStore.TRACK, GetObjId(index));
    }

    @Implementation
    protected boolean GetObjInfo(int index, TrackInfo trackInfo) {
        return UserStore.fill(trackInfo, UserStore.TRACK, GetObjId(index));
    }

    /** A track object: what it was filled with. */
    @Implements(TrackInfo.class)
    public static class ShadowTrackInfo {
        @RealObject
        TrackInfo mReal;

        UserStore.Obj data() {
            return of(mReal);
        }

        @Implementation
        protected String GetName() {
            return data().name;
        }

        @Implementation
        protected int GetID() {
            return data().id;
        }

        @Implementation
        protected int GetTripId() {
            return data().tripId;
        }

        @Implementation
        protected int GetMnemonic() {
            return data().mnemonic;
        }

        @Implementation
        protected String GetDateTime() {
            return data().date;
        }

        /** When its first point came, else its date. */
        @Implementation
        protected String GetStartTime() {
            return data().values.getOrDefault("StartTime", data().date);
        }

        /** When its last point came, else its date. */
        @Implementation
        protected String GetEndTime() {
            return data().values.getOrDefault("EndTime", data().date);
        }

        @Implementation
        protected int GetRecTime() {
            return data().recTime;
        }

        @Implementation
        protected double GetLength() {
            return length(data().points);
        }

        @Implementation
        protected int GetPointsCount() {
            return data().points.size();
        }

        @Implementation
        protected double GetPointLat(int index) {
            return data().points.get(index)[0];
        }

        @Implementation
        protected double GetPointLon(int index) {
            return data().points.get(index)[1];
        }

        @Implementation
        protected double[] GetPoints() {
            List<double[]> points = data().points;
            double[] pairs = new double[points.size() * 2];
            for (int i = 0; i < points.size(); i++) {
                pairs[2 * i] = points.get(i)[0];
                pairs[2 * i + 1] = points.get(i)[1];
            }
            return pairs;
        }

        private double bound(int index, boolean max) {
            double bound = max ? -1000 : 1000;
            for (double[] point : data().points) {
                bound = max ? Math.max(bound, point[index]) : Math.min(bound, point[index]);
            }
            return data().points.isEmpty() ? 0 : bound;
        }

        @Implementation
        protected double GetMinLat() {
            return bound(0, false);
        }

        @Implementation
        protected double GetMaxLat() {
            return bound(0, true);
        }

        @Implementation
        protected double GetMinLon() {
            return bound(1, false);
        }

        @Implementation
        protected double GetMaxLon() {
            return bound(1, true);
        }

        @Implementation
        protected double[] GetDistAndBearing(double lat, double lon) {
            return data().distAndBearing(lat, lon);
        }

        @Implementation
        protected int ReadPublishedData(String key) {
            Integer count = data().published.get(key);
            return count == null ? 0 : count;
        }

        @Implementation
        protected boolean RecordPublishedData(String key) {
            UserStore.Obj stored = UserStore.get(data().id);
            if (stored == null) {
                return false;
            }
            stored.published.put(key, ReadPublishedData(key) + 1);
            data().published = stored.published;
            return UserStore.save(stored);
        }
    }

    /** What the app sets on a track object. */
    @Implements(Track.class)
    public static class ShadowTrack extends ShadowTrackInfo {
        @Implementation
        protected void SetName(String name) {
            data().name = name == null ? "" : name;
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
        protected void SetMnemonic(int mnemID) {
            data().mnemonic = mnemID;
        }

        @Implementation
        protected void SetDateTime(String szDateTime) {
            data().date = szDateTime == null ? "" : szDateTime;
        }

        @Implementation
        protected String GetDifficulty() {
            return data().difficulty;
        }

        @Implementation
        protected void SetDifficulty(String szDifficulty) {
            data().difficulty = szDifficulty == null ? "" : szDifficulty;
        }

        @Implementation
        protected String GetRating() {
            return data().rating;
        }

        @Implementation
        protected void SetRating(String szRating) {
            data().rating = szRating == null ? "" : szRating;
        }

        @Implementation
        protected String GetUUID() {
            return UUID.nameUUIDFromBytes(("track " + data().id).getBytes()).toString();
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
        protected void AddMedia(String path, String type, int ptId) {
            data().media.add(new String[] {path, type, Integer.toString(ptId)});
        }

        @Implementation
        protected void DeleteMedia(int index) {
            data().media.remove(index);
        }

        @Implementation
        protected int GetMediaCount() {
            return data().media.size();
        }

        @Implementation
        protected String GetMediaPath(int indx) {
            return data().media.get(indx)[0];
        }

        @Implementation
        protected String GetMediaType(int indx) {
            return data().media.get(indx)[1];
        }
    }
}
