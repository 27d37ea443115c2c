package com.quanotra.EML.Outdoor;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Point;

import com.quanotra.EML.BitmapSurface;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the native engine's waypoint type table behind WaypointDataProvider (libEML, not in
 * this repository): the engine knows the mnemonics the app's type templates name (the name of each
 * type element in res/xml/waypoint_types, waypoint_types2, ...), in their order; a mnemonic's id
 * is its place in that list, from 1 (0: none). It draws no type icons: a known type's icon is a
 * plain square of the size asked (GetBitmapDimension, GetMnemBitmap), nothing drawn in it; the
 * other bitmap sizes are none.
 * The user's waypoints are kept in the engine's database (UserStore): a waypoint added goes to the
 * active trip (none where no trip is active) or to the trip the app names; handed back by id,
 * saved, deleted, listed by a query; a default name is the base with the next free number.
 */
@Implements(WaypointDataProvider.class)
public class ShadowWaypointDataProvider {
    private static List<String> sMnemonics;

    private static List<String> mnemonics() {
        if (sMnemonics == null) try {
            List<String> mnemonics = new ArrayList<String>();
            Application app = ActivityThread.currentApplication();
            Resources resources = app.getResources();
            String pkg = app.getPackageName();
            for (int n = 1, id; (id = resources.getIdentifier("waypoint_types" + (n == 1 ? "" : n), "xml", pkg)) != 0; n++) {
                XmlResourceParser parser = resources.getXml(id);
                for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                    String name = event == XmlPullParser.START_TAG && parser.getName().equals("type")
                            ? parser.getAttributeValue(null, "name") : null;
                    if (name != null && !mnemonics.contains(name)) {
                        mnemonics.add(name);
                    }
                }
            }
            sMnemonics = mnemonics;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return sMnemonics;
    }

    @Implementation
    protected int GetMnemCount() {
        return mnemonics().size();
    }

    @Implementation
    protected int GetMnemIdByIdx(int pIdx) {
        return pIdx + 1;
    }

    @Implementation
    protected String GetMnemNameByIdx(int pIdx) {
        return mnemonics().get(pIdx);
    }

    @Implementation
    protected static int GetMnemIdByName(String pName, boolean pPOI) {
        return mnemonics().indexOf(pName) + 1;
    }

    @Implementation
    protected static String GetMnemNameById(int pID, boolean pPOI) {
        return pID < 1 || pID > mnemonics().size() ? null : mnemonics().get(pID - 1);
    }

    @Implementation
    protected static Point GetBitmapWidthHeight(int pBrandId, int pMnem, int pWidth, int pHeight, boolean pPOI) {
        return new Point();
    }

    /** A waypoint type's icon is a square of the size asked; none for another id or a POI type. */
    @Implementation
    protected static int GetBitmapDimension(int pBrandId, int pMnem, int pWidth, int pHeight, boolean pPOI) {
        return pPOI || GetMnemNameById(pMnem, false) == null ? 0 : Math.min(pWidth, pHeight);
    }

    /** Nothing is drawn: the surface stays as the caller made it. */
    @Implementation
    protected static boolean GetMnemBitmap(int pBrandId, int pMnem, int pWidth, int pHeight, BitmapSurface pBitmap, boolean pFiltered, boolean pPOI) {
        return GetBitmapDimension(pBrandId, pMnem, pWidth, pHeight, pPOI) > 0;
    }

    /**
     * The id of the first waypoint the query (the app's store query) finds with that name, and
     * that type and position where they are given (not 0); 0 where none.
     */
    @Implementation
    protected static int GetObjIdByData(String pQuery, String pName, int pMnemonic, double pLat, double pLon) {
        for (int id : UserStore.query(pQuery)) {
            UserStore.Obj obj = UserStore.get(id);
            if (obj.name.equalsIgnoreCase(pName) && (pMnemonic == 0 || obj.mnemonic == pMnemonic)
                    && (pLat == 0 && pLon == 0 || obj.lat == pLat && obj.lon == pLon)) {
                return id;
            }
        }
        return 0;
    }

    /** The ids the last query found. */
    private List<Integer> mIds = new ArrayList<Integer>();

    private static UserStore.Obj of(WaypointInfo waypoint) {
        return UserStore.of(waypoint, UserStore.WAYPOINT);
    }

    @Implementation
    protected static String GetDefName(String pName) {
        return UserStore.defName(UserStore.WAYPOINT, pName);
    }

    @Implementation
    protected boolean AddObject(Waypoint pObj) {
        of(pObj).tripId = ShadowTripDataProvider.sActiveTripId;
        UserStore.add(of(pObj));
        return true;
    }

    @Implementation
    protected boolean AddToTrip(Waypoint pObj, int tripID) {
        if (!UserStore.TRIP.equals(UserStore.kind(tripID))) {
            return false;
        }
        of(pObj).tripId = tripID;
        UserStore.add(of(pObj));
        return true;
    }

    @Implementation
    protected boolean SaveObject(Waypoint pObj) {
        return UserStore.save(of(pObj));
    }

    @Implementation
    protected boolean DeleteObject(Waypoint pObj) {
        return UserStore.remove(of(pObj).id);
    }

    /**
     * Ties the waypoint to the stored track that was recording at the waypoint's time (from the
     * track's start time to its end time, else from its date for its recorded time): the waypoint
     * takes the track's point of that time (the points evenly over it). False where no track was
     * recording then.
     */
    @Implementation
    protected static boolean SetTrackPtIdByTime(int pTimeFromStart, Waypoint pObj) {
        try {
            long at = Instant.parse(of(pObj).date).getEpochSecond();
            for (UserStore.Obj track : UserStore.objects()) {
                if (!track.kind.equals(UserStore.TRACK) || track.points.isEmpty() || track.date.isEmpty()) {
                    continue;
                }
                long start = Instant.parse(track.values.getOrDefault("StartTime", track.date)).getEpochSecond();
                long end = track.values.containsKey("EndTime") ? Instant.parse(track.values.get("EndTime")).getEpochSecond()
                        : start + track.recTime;
                if (start <= at && at <= end) {
                    int index = end == start ? 0 : (int) ((at - start) * (track.points.size() - 1) / (end - start));
                    of(pObj).lat = track.points.get(index)[0];
                    of(pObj).lon = track.points.get(index)[1];
                    return true;
                }
            }
        } catch (DateTimeParseException e) {
            return false;
        }
        return false;
    }

    @Implementation
    protected static boolean GetObjectById(int pID, Waypoint pObj) {
        return UserStore.fill(pObj, UserStore.WAYPOINT, pID);
    }

    @Implementation
    protected static boolean GetObjInfoById(int pID, WaypointInfo pInfo) {
        return UserStore.fill(pInfo, UserStore.WAYPOINT, pID);
    }

    @Implementation
    protected boolean GetObjectByIdEx(int pID, Waypoint pObj) {
        return UserStore.fill(pObj, UserStore.WAYPOINT, pID);
    }

    @Implementation
    protected boolean QueryObjects(String pName) {
        mIds = UserStore.query(pName);
        return true;
    }

    /** The waypoints that belong with the track: those of its trip. */
    @Implementation
    protected boolean SearchByTrack(int pTripId) {
        UserStore.Obj track = UserStore.get(pTripId);
        mIds = new ArrayList<Integer>();
        for (UserStore.Obj obj : UserStore.objects()) {
            if (track != null && obj.kind.equals(UserStore.WAYPOINT) && obj.tripId == track.tripId) {
                mIds.add(obj.id);
            }
        }
        return track != null;
    }

    @Implementation
    protected int Size() {
        return mIds.size();
    }

    @Implementation
    protected int GetObjId(int pIdx) {
        return pIdx < 0 || pIdx >= mIds.size() ? 0 : mIds.get(pIdx);
    }

    @Implementation
    protected boolean GetObject(int pIdx, Waypoint pObj) {
        return UserStore.fill(pObj, UserStore.WAYPOINT, GetObjId(pIdx));
    }

    @Implementation
    protected boolean GetObjInfo(int pIdx, WaypointInfo pInfo) {
        return UserStore.fill(pInfo, UserStore.WAYPOINT, GetObjId(pIdx));
    }

    /** A waypoint object: what it was filled with and what the app set on it. */
    @Implements(WaypointInfo.class)
    public static class ShadowWaypointInfo {
        @RealObject
        WaypointInfo mReal;

        UserStore.Obj data() {
            return of(mReal);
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
        protected String GetName() {
            return data().name;
        }

        @Implementation
        protected String GetDateTime() {
            return data().date;
        }

        @Implementation
        protected double GetLat() {
            return data().lat;
        }

        @Implementation
        protected double GetLon() {
            return data().lon;
        }

        @Implementation
        protected int GetMnemonic() {
            return data().mnemonic;
        }

        @Implementation
        protected String GetMnemonicName() {
            return GetMnemNameById(data().mnemonic, false);
        }

        /** No type icons are drawn: a bitmap has no size. */
        @Implementation
        protected Point GetBitmapWidthHeight(int pMnem, int pWidth, int pHeight) {
            return new Point();
        }

        @Implementation
        protected double[] GetDistAndBearing(double pLat, double pLon) {
            return data().distAndBearing(pLat, pLon);
        }

        @Implementation
        protected int ReadPublishedData(String key) {
            Integer count = data().published.get(key);
            return count == null ? 0 : count;
        }

        @Implementation
        protected boolean RecordPublishedData(String pData) {
            UserStore.Obj stored = UserStore.get(data().id);
            if (stored == null) {
                return false;
            }
            stored.published.put(pData, ReadPublishedData(pData) + 1);
            data().published = stored.published;
            return UserStore.save(stored);
        }
    }

    /** What the app sets on a waypoint object. */
    @Implements(Waypoint.class)
    public static class ShadowWaypoint extends ShadowWaypointInfo {
        @Implementation
        protected String GetDateTime() {
            return data().date;
        }

        @Implementation
        protected void SetDateTime(String dateTime) {
            data().date = dateTime == null ? "" : dateTime;
        }

        @Implementation
        protected void SetName(String sName) {
            data().name = sName == null ? "" : sName;
        }

        @Implementation
        protected void SetLat(double lat) {
            data().lat = lat;
        }

        @Implementation
        protected void SetLon(double lon) {
            data().lon = lon;
        }

        @Implementation
        protected double GetElev() {
            return data().elev;
        }

        @Implementation
        protected void SetElev(double elev) {
            data().elev = elev;
        }

        @Implementation
        protected boolean SetMnemonic(int mnemonic) {
            data().mnemonic = mnemonic > 0 && mnemonic <= mnemonics().size() ? mnemonic : 0;
            return data().mnemonic != 0;
        }

        @Implementation
        protected boolean SetMnemonic(String searchStr) {
            return SetMnemonic(GetMnemIdByName(searchStr, false));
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
        protected String GetUUID() {
            return UUID.nameUUIDFromBytes(("waypoint " + data().id).getBytes()).toString();
        }

        @Implementation
        protected String FindValue(String sKey) {
            return data().key(sKey);
        }

        @Implementation
        protected void SetKeyValue(String sKey, String sValue) {
            data().setKey(sKey, sValue);
        }

        @Implementation
        protected double GetTrkPtLat() {
            return Double.parseDouble(data().values.getOrDefault("trkPtLat", "0"));
        }

        @Implementation
        protected void SetTrkPtLat(double lat) {
            data().values.put("trkPtLat", Double.toString(lat));
        }

        @Implementation
        protected double GetTrkPtLon() {
            return Double.parseDouble(data().values.getOrDefault("trkPtLon", "0"));
        }

        @Implementation
        protected void SetTrkPtLon(double lon) {
            data().values.put("trkPtLon", Double.toString(lon));
        }

        @Implementation
        protected int GetTrkPtDist() {
            return Integer.parseInt(data().values.getOrDefault("trkPtDist", "0"));
        }

        @Implementation
        protected void SetTrkPtDist(int dist) {
            data().values.put("trkPtDist", Integer.toString(dist));
        }

        /** The app hands the file's path first, then its type. */
        @Implementation
        protected void AddMedia(String path, String type) {
            data().media.add(new String[] {path, type});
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
        protected String GetMediaPath(int index) {
            return data().media.get(index)[0];
        }

        @Implementation
        protected String GetMediaType(int index) {
            return data().media.get(index)[1];
        }
    }
}
