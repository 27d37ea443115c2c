package com.quanotra.EML.Outdoor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native engine's database of the user's own objects (libEML, not in this
 * repository): the waypoints, tracks and trips the app adds, with what it set on them, under ids
 * from 1 (one count for all kinds); kept in a file in the engine's folder (so a restart keeps
 * them), in memory only where the engine has no folder. A query lists the ids of one kind with
 * the tag filter and sort the app passes (name, date, nearest a position). Read by the engine's
 * other stand-ins through objects() and get(id).
 */
public final class UserStore {
    public static final String WAYPOINT = "waypoint";
    public static final String TRACK = "track";
    public static final String TRIP = "trip";

    /** One stored object, as the app filled it. */
    public static final class Obj {
        /** WAYPOINT, TRACK or TRIP. */
        public String kind;
        public int id;
        public String name = "";
        /** The type: a waypoint type id (WaypointDataProvider's mnemonics), 0 for none. */
        public int mnemonic;
        /** A waypoint's position; a track's first point; a trip's first member's. */
        public double lat;
        public double lon;
        public double elev;
        /** ISO 8601 date and time the app set, or when it was added. */
        public String date = "";
        public String description = "";
        public String difficulty = "";
        public String rating = "";
        /** The trip it belongs to (0: none). */
        public int tripId;
        /** A track's points: latitude and longitude each. */
        public List<double[]> points = new ArrayList<double[]>();
        /** A track's recorded time in seconds. */
        public int recTime;
        /** A trip's members: the ids of its waypoints and tracks, in the order added. */
        public List<Integer> members = new ArrayList<Integer>();
        /** The key/value tags, in the order set. */
        public Map<String, String> keys = new LinkedHashMap<String, String>();
        /** Attached media: path and type each. */
        public List<String[]> media = new ArrayList<String[]>();
        /** How often each published datum was recorded (a wish list's visited, completed). */
        public Map<String, Integer> published = new HashMap<String, Integer>();
        /** Other plain values the app set by name (a trip's distance, times, ...). */
        public Map<String, String> values = new HashMap<String, String>();

        /** The tag's value, "" where none. */
        public String key(String key) {
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    return entry.getValue();
                }
            }
            return "";
        }

        /** Sets the tag, in place where it is set already. */
        public void setKey(String key, String value) {
            keys.put(key, value == null ? "" : value);
        }

        /** The distance (metres) and bearing (degrees from north) from a position to this object. */
        double[] distAndBearing(double fromLat, double fromLon) {
            double y = Math.sin(Math.toRadians(lon - fromLon)) * Math.cos(Math.toRadians(lat));
            double x = Math.cos(Math.toRadians(fromLat)) * Math.sin(Math.toRadians(lat))
                    - Math.sin(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lon - fromLon));
            return new double[] {distance(fromLat, fromLon, lat, lon), (Math.toDegrees(Math.atan2(y, x)) + 360) % 360};
        }

        Obj copy() {
            return fromJson(toJson());
        }

        JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("kind", kind).put("id", id).put("name", name).put("mnemonic", mnemonic)
                        .put("lat", lat).put("lon", lon).put("elev", elev).put("date", date)
                        .put("description", description).put("difficulty", difficulty).put("rating", rating)
                        .put("tripId", tripId).put("recTime", recTime)
                        .put("keys", new JSONObject(keys)).put("published", new JSONObject(published))
                        .put("values", new JSONObject(values)).put("members", new JSONArray(members));
                JSONArray points = new JSONArray();
                for (double[] point : this.points) {
                    points.put(point[0]).put(point[1]);
                }
                JSONArray media = new JSONArray();
                for (String[] item : this.media) {
                    media.put(new JSONArray(java.util.Arrays.asList(item)));
                }
                return json.put("points", points).put("media", media);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        static Obj fromJson(JSONObject json) {
            Obj obj = new Obj();
            obj.kind = json.optString("kind");
            obj.id = json.optInt("id");
            obj.name = json.optString("name");
            obj.mnemonic = json.optInt("mnemonic");
            obj.lat = json.optDouble("lat", 0);
            obj.lon = json.optDouble("lon", 0);
            obj.elev = json.optDouble("elev", 0);
            obj.date = json.optString("date");
            obj.description = json.optString("description");
            obj.difficulty = json.optString("difficulty");
            obj.rating = json.optString("rating");
            obj.tripId = json.optInt("tripId");
            obj.recTime = json.optInt("recTime");
            JSONArray points = json.optJSONArray("points");
            for (int i = 0; points != null && i + 1 < points.length(); i += 2) {
                obj.points.add(new double[] {points.optDouble(i), points.optDouble(i + 1)});
            }
            JSONArray members = json.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                obj.members.add(members.optInt(i));
            }
            JSONArray media = json.optJSONArray("media");
            for (int i = 0; media != null && i < media.length(); i++) {
                JSONArray item = media.optJSONArray(i);
                String[] fields = new String[item.length()];
                for (int j = 0; j < fields.length; j++) {
                    fields[j] = item.optString(j);
                }
                obj.media.add(fields);
            }
            strings(json.optJSONObject("keys"), obj.keys);
            strings(json.optJSONObject("values"), obj.values);
            JSONObject published = json.optJSONObject("published");
            for (java.util.Iterator<String> it = published == null ? null : published.keys(); it != null && it.hasNext(); ) {
                String key = it.next();
                obj.published.put(key, published.optInt(key));
            }
            return obj;
        }

        private static void strings(JSONObject json, Map<String, String> into) {
            for (java.util.Iterator<String> it = json == null ? null : json.keys(); it != null && it.hasNext(); ) {
                String key = it.next();
                into.put(key, json.optString(key));
            }
        }
    }

    private static final List<Obj> sObjects = new ArrayList<Obj>();
    private static int sLastId;
    private static File sFile;

    private UserStore() {
    }

    /** What each of the engine's Java faces (a Waypoint, Track, Trip ...) holds, by face. */
    private static final Map<Object, Obj> sFaces = new WeakHashMap<Object, Obj>();

    /** What the face holds: a new object of the kind (no id) until it is filled. */
    static synchronized Obj of(Object face, String kind) {
        Obj obj = sFaces.get(face);
        if (obj == null) {
            obj = new Obj();
            obj.kind = kind;
            sFaces.put(face, obj);
        }
        return obj;
    }

    /** Has the face hold obj. */
    static synchronized void hold(Object face, Obj obj) {
        sFaces.put(face, obj);
    }

    /** Fills the face with a copy of the stored object of the kind with this id; false where none. */
    static synchronized boolean fill(Object face, String kind, int id) {
        Obj stored = stored(id);
        if (stored == null || !stored.kind.equals(kind)) {
            return false;
        }
        sFaces.put(face, stored.copy());
        return true;
    }

    /** The kind of the stored object with this id, null where none. */
    static synchronized String kind(int id) {
        Obj stored = stored(id);
        return stored == null ? null : stored.kind;
    }

    /** Opens the store kept in the engine's folder (the engine factory calls it). */
    public static synchronized void open(String basePath) {
        sObjects.clear();
        sLastId = 0;
        sFile = basePath == null ? null : new File(basePath, "user-store.json");
        if (sFile != null && sFile.exists()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(sFile.toPath()), StandardCharsets.UTF_8));
                sLastId = json.optInt("lastId");
                JSONArray objects = json.getJSONArray("objects");
                for (int i = 0; i < objects.length(); i++) {
                    sObjects.add(Obj.fromJson(objects.getJSONObject(i)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The engine's folder, null where it has none. */
    static synchronized File folder() {
        return sFile == null ? null : sFile.getParentFile();
    }

    private static void write() {
        if (sFile == null) {
            return;
        }
        try {
            JSONArray objects = new JSONArray();
            for (Obj obj : sObjects) {
                objects.put(obj.toJson());
            }
            String text = new JSONObject().put("lastId", sLastId).put("objects", objects).toString(1);
            sFile.getParentFile().mkdirs();
            Files.write(sFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every stored object (copies), in the order added. */
    public static synchronized List<Obj> objects() {
        List<Obj> objects = new ArrayList<Obj>();
        for (Obj obj : sObjects) {
            objects.add(obj.copy());
        }
        return objects;
    }

    /** The stored object with this id (a copy), null where none. */
    public static synchronized Obj get(int id) {
        Obj obj = stored(id);
        return obj == null ? null : obj.copy();
    }

    private static Obj stored(int id) {
        for (Obj obj : sObjects) {
            if (obj.id == id) {
                return obj;
            }
        }
        return null;
    }

    /** Stores a copy of obj under the next id, which obj then takes; in its trip where it names one. */
    static synchronized int add(Obj obj) {
        obj.id = ++sLastId;
        if (obj.date == null || obj.date.isEmpty()) {
            obj.date = now();
        }
        obj.members = new ArrayList<Integer>();
        sObjects.add(obj.copy());
        link(obj.id, obj.tripId);
        write();
        return obj.id;
    }

    /**
     * Stores what obj holds now under its id (its members kept, a trip's position its first member's);
     * false where no such object.
     */
    static synchronized boolean save(Obj obj) {
        Obj stored = stored(obj.id);
        if (stored == null || !stored.kind.equals(obj.kind)) {
            return false;
        }
        Obj copy = obj.copy();
        copy.members = stored.members;
        if (copy.kind.equals(TRIP)) {
            copy.lat = stored.lat;
            copy.lon = stored.lon;
        }
        sObjects.set(sObjects.indexOf(stored), copy);
        if (copy.tripId != stored.tripId) {
            unlink(obj.id, stored.tripId);
            link(obj.id, copy.tripId);
        }
        write();
        return true;
    }

    /** Removes the object, and a trip's members with it; false where no such object. */
    static synchronized boolean remove(int id) {
        Obj stored = stored(id);
        if (stored == null) {
            return false;
        }
        for (Integer member : new ArrayList<Integer>(stored.members)) {
            remove(member);
        }
        sObjects.remove(stored);
        unlink(id, stored.tripId);
        write();
        return true;
    }

    private static void link(int id, int tripId) {
        Obj trip = stored(tripId);
        if (trip != null && !trip.members.contains(id)) {
            trip.members.add(id);
            if (trip.members.size() == 1) {
                Obj first = stored(id);
                trip.lat = first.lat;
                trip.lon = first.lon;
            }
        }
    }

    private static void unlink(int id, int tripId) {
        Obj trip = stored(tripId);
        if (trip != null) {
            trip.members.remove(Integer.valueOf(id));
        }
    }

    static String now() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    /** The base name with the next number no object of the kind is named by: "Track 1", "Track 2". */
    static synchronized String defName(String kind, String base) {
        for (int n = 1; ; n++) {
            String name = base + " " + n;
            boolean taken = false;
            for (Obj obj : sObjects) {
                taken |= obj.kind.equals(kind) && name.equalsIgnoreCase(obj.name);
            }
            if (!taken) {
                return name;
            }
        }
    }

    private static final Pattern CLAUSE = Pattern.compile("(search|sort_by|parent_trip)\\s*\\(\\s*([^()]*(\\([^()]*\\))?)\\s*\\)");
    private static final Pattern TAG = Pattern.compile("tag\\s*\\(\\s*([^()\\s]+)\\s*\\(([^()]*)\\)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NEAREST = Pattern.compile("nearest\\s*\\(\\s*([-0-9.eE]+)\\s*,\\s*([-0-9.eE]+)\\s*\\)");

    /**
     * The ids a query finds, in its sort. A query names the kind (search(waypoints), tracks,
     * trips, or waypoints_in_trips: waypoints whose trip the tags test), the sort (name, date:
     * newest first, nearest(lat, lon); else the order added), tags that all must hold
     * (tag(key(value|value)), "-" for none) and the trip the objects belong to (parent_trip(id)).
     */
    public static synchronized List<Integer> query(String query) {
        List<Obj> found = new ArrayList<Obj>();
        String kind = null;
        boolean tagsOnTrip = false;
        int parentTrip = -1;
        Matcher clause = CLAUSE.matcher(query.toLowerCase(Locale.US));
        String sort = "";
        while (clause.find()) {
            String value = clause.group(2).trim();
            if (clause.group(1).equals("search")) {
                tagsOnTrip = value.equals("waypoints_in_trips");
                kind = value.startsWith("waypoint") ? WAYPOINT : value.equals("tracks") ? TRACK
                        : value.equals("trips") ? TRIP : null;
            } else if (clause.group(1).equals("sort_by")) {
                sort = value;
            } else {
                parentTrip = Integer.parseInt(value);
            }
        }
        for (Obj obj : sObjects) {
            Obj tagged = tagsOnTrip ? stored(obj.tripId) : obj;
            boolean match = obj.kind.equals(kind) && tagged != null && (parentTrip < 0 || obj.tripId == parentTrip);
            Matcher tag = TAG.matcher(query);
            while (match && tag.find()) {
                String value = tagged.key(tag.group(1));
                boolean any = false;
                for (String allowed : tag.group(2).split("\\|")) {
                    allowed = allowed.trim();
                    any |= allowed.equals("-") ? value.isEmpty() : allowed.equalsIgnoreCase(value);
                }
                match = any;
            }
            if (match) {
                found.add(obj);
            }
        }
        Collections.sort(found, comparator(sort));
        List<Integer> ids = new ArrayList<Integer>();
        for (Obj obj : found) {
            ids.add(obj.id);
        }
        return ids;
    }

    /** The order of a sort_by clause's value (stable: the order added where it sees no difference). */
    static Comparator<Obj> comparator(String sort) {
        Matcher nearest = NEAREST.matcher(sort);
        if (nearest.find()) {
            final double lat = Double.parseDouble(nearest.group(1)), lon = Double.parseDouble(nearest.group(2));
            return new Comparator<Obj>() {
                @Override
                public int compare(Obj a, Obj b) {
                    return Double.compare(distance(lat, lon, a.lat, a.lon), distance(lat, lon, b.lat, b.lon));
                }
            };
        } else if (sort.equals("name")) {
            return new Comparator<Obj>() {
                @Override
                public int compare(Obj a, Obj b) {
                    return a.name.compareToIgnoreCase(b.name);
                }
            };
        } else if (sort.equals("date")) {
            return new Comparator<Obj>() {
                @Override
                public int compare(Obj a, Obj b) {
                    int order = b.date.compareTo(a.date);
                    return order != 0 ? order : b.id - a.id;
                }
            };
        }
        return new Comparator<Obj>() {
            @Override
            public int compare(Obj a, Obj b) {
                return 0;
            }
        };
    }

    /** The great-circle distance in metres (mean earth radius). */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
