package com.quanotra.EML.Outdoor;

import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native engine's LiveDb web client (libEML, not in this repository): a LiveDb
 * opened with the LiveDb server's URL asks that server over HTTP for the signed-in user's records,
 * with the engine's user token: GET <url>user?token=... fills LiveDbUser's public fields (a field
 * m_realName is the record's "real_name"), and save() PUTs them back to the same path; the
 * achievement lists are the server's <url>achievements ("park", "states", "state_numbers",
 * "trail_number", "occasional") and <url>dirt_miles ("dirt_miles"), one item loaded at a time; the
 * user's picture is PUT and read back at <url>picture, the vehicles are the list at <url>vehicles,
 * and deleting the dirt miles empties their list and zeroes the user's totals.
 */
@Implements(LiveDb.class)
public class ShadowLiveDb {
    private static final Map<Integer, String> sUrls = new ConcurrentHashMap<Integer, String>();
    @RealObject private LiveDb mReal;

    @Implementation
    protected boolean nativeConstructor(String liveDbUrl) throws Exception {
        if (liveDbUrl == null) {
            return false;
        }
        int id = sUrls.size() + 1;
        sUrls.put(id, liveDbUrl);
        Field nativeId = LiveDb.class.getDeclaredField("mNativeID");
        nativeId.setAccessible(true);
        nativeId.setInt(mReal, id);
        return true;
    }

    /** The owner of the LiveDb server at the URL, as a LiveDb opened there (for the engine's other parts). */
    static int owner(String liveDbUrl) {
        for (Map.Entry<Integer, String> entry : sUrls.entrySet()) {
            if (entry.getValue().equals(liveDbUrl)) {
                return entry.getKey();
            }
        }
        int id = sUrls.size() + 1;
        sUrls.put(id, liveDbUrl);
        return id;
    }

    /** The signed-in user's path on the owner's server; null with no server or no user. */
    private static URL url(int owner, String path) throws Exception {
        String token = EngineManager.getEngineManager().getEngine().getUserToken(false);
        String base = sUrls.get(owner);
        return base == null || token == null ? null : new URL(base + path + "?token=" + URLEncoder.encode(token, "UTF-8"));
    }

    /** What the server holds at the path; null when it answers none. */
    static byte[] bytes(int owner, String path) {
        try {
            URL url = url(owner, path);
            if (url == null) {
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The server's record at the path; null when it answers none. */
    static JSONObject get(int owner, String path) {
        try {
            byte[] record = bytes(owner, path);
            return record == null ? null : new JSONObject(new String(record, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends the body to the signed-in user's path by the method; false when the server does not take it. */
    static boolean send(String method, URL url, byte[] body) {
        try {
            if (url == null) {
                return false;
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean put(int owner, String path, Object record) {
        try {
            return send("PUT", url(owner, path), record.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Drops all the user's records on the LiveDb server at base. */
    public static boolean deleteAll(String base, String token) {
        try {
            return send("DELETE", new URL(base + "?token=" + URLEncoder.encode(token, "UTF-8")), null);
        } catch (Exception e) {
            return false;
        }
    }

    /** The LiveDb client's error for the code, thrown as the engine throws it (its number). */
    static Exception error(LiveDb.ErrorCode code) {
        return new Exception(String.valueOf(code.ordinal()));
    }

    /** The user's dirt miles are none: the record list is emptied and the user's totals zeroed. */
    @Implementation
    protected void deleteDirtMiles() throws Exception {
        int owner = id(mReal);
        JSONObject user = get(owner, "user");
        if (user == null || !put(owner, "dirt_miles", new JSONObject().put("dirt_miles", new JSONArray()))
                || !put(owner, "user", user.put("dirt_miles", 0).put("dirt_miles_record_count", 0))) {
            throw error(LiveDb.ErrorCode.ErrorFailedToConnect);
        }
    }

    private static int id(LiveDb liveDb) throws Exception {
        Field nativeId = LiveDb.class.getDeclaredField("mNativeID");
        nativeId.setAccessible(true);
        return nativeId.getInt(liveDb);
    }

    /** The list at key of the server's record at the path; empty when there is none. */
    static JSONArray list(int owner, String path, String key) {
        JSONObject record = get(owner, path);
        JSONArray list = record == null ? null : record.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /** The record's name for a public field m_someName: some_name. */
    private static String key(Field field) {
        return field.getName().substring(2).replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    /** Sets the object's public m_ fields from the record; false for no record. */
    static boolean fill(Object object, JSONObject record) {
        if (record == null) {
            return false;
        }
        try {
            for (Field field : object.getClass().getFields()) {
                if (field.getName().startsWith("m_") && record.has(key(field))) {
                    Object value = record.get(key(field));
                    if (field.getType() == String.class) {
                        field.set(object, record.isNull(key(field)) ? null : String.valueOf(value));
                    } else if (field.getType() == double.class) {
                        field.setDouble(object, record.getDouble(key(field)));
                    } else if (field.getType() == int.class) {
                        field.setInt(object, record.getInt(key(field)));
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(object, record.getBoolean(key(field)));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The server's user record: LiveDbUser's public fields, loaded and saved. */
    @Implements(LiveDbUser.class)
    public static class ShadowLiveDbUser {
        @RealObject private LiveDbUser mReal;
        private int mOwner;

        @Implementation
        protected boolean nativeConstructor(int ownerNativeID) {
            mOwner = ownerNativeID;
            return sUrls.containsKey(ownerNativeID);
        }

        @Implementation
        protected boolean update() {
            return fill(mReal, get(mOwner, "user"));
        }

        @Implementation
        protected boolean save() {
            return put(mOwner, "user", record(mReal));
        }

        /** The picture file is PUT at <url>picture. */
        @Implementation
        protected void uploadPicture(String picturePath) throws Exception {
            if (!send("PUT", url(mOwner, "picture"), Files.readAllBytes(new File(picturePath).toPath()))) {
                throw error(LiveDb.ErrorCode.ErrorFailedToConnect);
            }
        }

        /** The server's picture, in a file of the cache; null when the user has none. */
        @Implementation
        protected String downloadPicture() throws Exception {
            byte[] picture = bytes(mOwner, "picture");
            if (picture == null) {
                return null;
            }
            File file = File.createTempFile("picture", ".png");
            file.deleteOnExit();
            Files.write(file.toPath(), picture);
            return file.getPath();
        }
    }

    /** The object's public m_ fields as a record. */
    static JSONObject record(Object object) {
        try {
            JSONObject record = new JSONObject();
            for (Field field : object.getClass().getFields()) {
                if (field.getName().startsWith("m_")) {
                    record.put(key(field), field.get(object));
                }
            }
            return record;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user's vehicles, the list at <url>vehicles ("vehicles"): LiveDbVehicle's public fields
     * hold one at a time; an added one gets the next id; a model year is from 1900 to next year.
     */
    @Implements(LiveDbVehicle.class)
    public static class ShadowVehicle {
        @RealObject private LiveDbVehicle mReal;
        private int mOwner;
        private JSONArray mItems = new JSONArray();

        /** Reads the list again; its count is the object's. */
        private int load() throws Exception {
            mItems = list(mOwner, "vehicles", "vehicles");
            Field count = LiveDbVehicle.class.getDeclaredField("m_VehicleCount");
            count.setAccessible(true);
            count.setInt(mReal, mItems.length());
            return mItems.length();
        }

        private int indexOf(String id) {
            for (int i = 0; i < mItems.length(); i++) {
                if (mItems.optJSONObject(i).optString("id").equals(id)) {
                    return i;
                }
            }
            return -1;
        }

        private boolean store() throws Exception {
            boolean stored = put(mOwner, "vehicles", new JSONObject().put("vehicles", mItems));
            load();
            return stored;
        }

        private static boolean yearIsValid(int year) {
            return year >= 1900 && year <= Calendar.getInstance().get(Calendar.YEAR) + 1;
        }

        @Implementation
        protected int nativeConstructor(int ownerNativeID) throws Exception {
            mOwner = ownerNativeID;
            return load();
        }

        @Implementation
        protected boolean updateByIndex(int idx) throws Exception {
            load();
            return fill(mReal, mItems.optJSONObject(idx));
        }

        @Implementation
        protected boolean updateByID(String vehicleID) throws Exception {
            load();
            return fill(mReal, mItems.optJSONObject(indexOf(vehicleID)));
        }

        @Implementation
        protected boolean add() throws Exception {
            if (!yearIsValid(mReal.m_year)) {
                return false;
            }
            load();
            int id = 0;
            for (int i = 0; i < mItems.length(); i++) {
                id = Math.max(id, mItems.optJSONObject(i).optInt("id"));
            }
            mReal.m_id = String.valueOf(id + 1);
            mItems.put(record(mReal));
            return store();
        }

        @Implementation
        protected void save() throws Exception {
            if (!yearIsValid(mReal.m_year)) {
                throw error(LiveDb.ErrorCode.ErrorInvalidYearValue);
            }
            load();
            int at = indexOf(mReal.m_id);
            if (at < 0) {
                throw error(LiveDb.ErrorCode.ErrorVehicleNotFound);
            }
            mItems.put(at, record(mReal));
            if (!store()) {
                throw error(LiveDb.ErrorCode.ErrorFailedToConnect);
            }
        }

        @Implementation
        protected boolean removeByID(String vehicleID) throws Exception {
            load();
            int at = indexOf(vehicleID);
            if (at < 0) {
                return false;
            }
            mItems.remove(at);
            return store();
        }
    }

    /** One list of the server's: its items, loaded one at a time into the list object's fields. */
    static class Items {
        private JSONArray mItems = new JSONArray();

        int load(int owner, String path, String key) {
            mItems = list(owner, path, key);
            return mItems.length();
        }

        boolean update(Object object, int idx) {
            return fill(object, mItems.optJSONObject(idx));
        }
    }

    @Implements(LiveDbAchievementDirtMiles.class)
    public static class ShadowDirtMiles {
        @RealObject private LiveDbAchievementDirtMiles mReal;
        private final Items mItems = new Items();

        @Implementation
        protected int nativeConstructor(int ownerNativeID) {
            return mItems.load(ownerNativeID, "dirt_miles", "dirt_miles");
        }

        @Implementation
        protected boolean updateByIndex(int idx) {
            return mItems.update(mReal, idx);
        }
    }

    @Implements(LiveDbAchievementPark.class)
    public static class ShadowPark {
        @RealObject private LiveDbAchievementPark mReal;
        private final Items mItems = new Items();

        @Implementation
        protected int nativeConstructor(int ownerNativeID) {
            return mItems.load(ownerNativeID, "achievements", "park");
        }

        @Implementation
        protected boolean updateByIndex(int idx) {
            return mItems.update(mReal, idx);
        }
    }

    @Implements(LiveDbAchievementStates.class)
    public static class ShadowStates {
        @RealObject private LiveDbAchievementStates mReal;
        private final Items mItems = new Items();

        @Implementation
        protected int nativeConstructor(int ownerNativeID) {
            return mItems.load(ownerNativeID, "achievements", "states");
        }

        @Implementation
        protected boolean updateByIndex(int idx) {
            return mItems.update(mReal, idx);
        }
    }

    @Implements(LiveDbAchievementStateNumbers.class)
    public static class ShadowStateNumbers {
        @RealObject private LiveDbAchievementStateNumbers mReal;
        private final Items mItems = new Items();

        @Implementation
        protected int nativeConstructor(int ownerNativeID) {
            return mItems.load(ownerNativeID, "achievements", "state_numbers");
        }

        @Implementation
        protected boolean updateByIndex(int idx) {
            return mItems.update(mReal, idx);
        }
    }

    @Implements(LiveDbAchievementTrailNumber.class)
    public static class ShadowTrailNumber {
        @RealObject private LiveDbAchievementTrailNumber mReal;
        private final Items mItems = new Items();

        @Implementation
        protected int nativeConstructor(int ownerNativeID) {
            return mItems.load(ownerNativeID, "achievements", "trail_number");
        }

        @Implementation
        protected boolean updateByIndex(int idx) {
            return mItems.update(mReal, idx);
        }
    }

    @Implements(LiveDbOccasionalAchievement.class)
    public static class ShadowOccasional {
        @RealObject private LiveDbOccasionalAchievement mReal;
        private final Items mItems = new Items();

        @Implementation
        protected int nativeConstructor(int ownerNativeID) {
            return mItems.load(ownerNativeID, "achievements", "occasional");
        }

        @Implementation
        protected boolean updateByIndex(int idx) {
            return mItems.update(mReal, idx);
        }
    }
}
