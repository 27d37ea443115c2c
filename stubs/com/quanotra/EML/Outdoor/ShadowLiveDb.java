package com.quanotra.EML.Outdoor;

import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
 * "trail_number", "occasional") and <url>dirt_miles ("dirt_miles"), one item loaded at a time.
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

    /** The signed-in user's path on the owner's server; null with no server or no user. */
    private static URL url(int owner, String path) throws Exception {
        String token = EngineManager.getEngineManager().getEngine().getUserToken(false);
        String base = sUrls.get(owner);
        return base == null || token == null ? null : new URL(base + path + "?token=" + URLEncoder.encode(token, "UTF-8"));
    }

    /** The server's record at the path; null when it answers none. */
    static JSONObject get(int owner, String path) {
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
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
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
            try {
                URL url = url(mOwner, "user");
                if (url == null) {
                    return false;
                }
                JSONObject record = new JSONObject();
                for (Field field : LiveDbUser.class.getFields()) {
                    if (field.getName().startsWith("m_")) {
                        record.put(key(field), field.get(mReal));
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(record.toString().getBytes("UTF-8"));
                }
                return connection.getResponseCode() == 200;
            } catch (Exception e) {
                return false;
            }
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
