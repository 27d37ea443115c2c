package com.quanotra.EML.Searching;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Outdoor.UserStore;
import com.quanotra.EML.ShadowEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine's searches (libEML, not in this repository). The engine searches a
 * small data set that the search server (servers.xml's UnifiedSearchServer) holds, entries.tsv, read
 * over HTTP at each search. A session keeps its centre; a search handle keeps what was asked:
 * a keyword search finds the places whose name holds the keyword (any case) and, where it is asked,
 * of the category's POI types, and, where places are asked, the towns whose city, state or ZIP holds
 * it; an area search (an address session) finds such towns; a trip search finds the trails whose
 * name holds the keyword and whose type, type2, difficulty and rating are among the ones asked (an
 * empty list asks for all); a trip's track and waypoint searches find those of its trip_id; the POI
 * type search finds a category for each POI type of the places; a sequential search runs its
 * searches in turn, their results one list. A result is its entry: its provider (the search server's
 * entries are the online provider's, "Online"; the user's objects have none), name,
 * type, position, great-circle distance from the session's centre, address, POI type ids and
 * key/values (a relative media link made absolute at the server's address). Lists are sorted by
 * distance or by name where asked, else kept in the data's order. A scheduled search tells its
 * listener once, on the main thread, that it has completed with its list, unless it was cancelled
 * or its listener's adapter destroyed first. No ranking, no map data.
 */
@Implements(SearchHandle.class)
public class ShadowSearchHandle {
    private static final String DATA = "entries.tsv";
    private static final Map<Integer, ISearchProgressListener> sListeners = new HashMap<Integer, ISearchProgressListener>();
    private static final Set<ScheduledSearch> sCancelled = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<ScheduledSearch, Boolean>()));
    private static final Map<Object, Object> sMade = Collections.synchronizedMap(new WeakHashMap<Object, Object>());
    private static int sNextStub = 1;

    @RealObject
    private SearchHandle mRealObject;

    @Resetter
    public static synchronized void reset() {
        sListeners.clear();
        sCancelled.clear();
        sMade.clear();
    }

    private static synchronized ISearchProgressListener listener(int stub) {
        return sListeners.get(stub);
    }

    /** An entry of the data set. */
    static final class Entry {
        String kind;
        String name;
        double lat;
        double lon;
        String city;
        String state;
        String zip;
        /** The provider that finds it: the search server's ("Online"), none for the user's own objects. */
        String provider = "";
        final List<Integer> poiTypes = new ArrayList<Integer>();
        final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

        String value(String key) {
            for (Map.Entry<String, List<String>> value : values.entrySet()) {
                if (value.getKey().equalsIgnoreCase(key)) {
                    return value.getValue().get(0);
                }
            }
            return "";
        }

        void put(String key, String value) {
            List<String> list = values.get(key);
            if (list == null) {
                list = new ArrayList<String>();
                values.put(key, list);
            }
            list.add(value);
        }

        boolean addressHolds(String keyword) {
            return holds(city, keyword) || holds(state, keyword) || holds(zip, keyword);
        }
    }

    /** A result: an entry as found from a session's centre. */
    static final class Found {
        final Entry entry;
        final GeographicCoord centre;

        Found(Entry entry, GeographicCoord centre) {
            this.entry = entry;
            this.centre = centre;
        }

        int distance() {
            return centre == null ? 0 : (int) Math.round(GeographicDistance.calculateSphericalDistance(centre, new GeographicCoord(entry.lat, entry.lon)));
        }
    }

    /** What a search handle was asked. */
    interface Query {
        List<Found> run(List<Entry> data);
    }

    static boolean holds(String text, String keyword) {
        return keyword == null || (text != null && text.toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US)));
    }

    /**
     * The user's own objects as entries: the trips (not the wish list's), the waypoints, and the
     * tracks and waypoints of a trip as of that trip.
     */
    private static List<Entry> users() {
        List<Entry> entries = new ArrayList<Entry>();
        for (UserStore.Obj obj : UserStore.objects()) {
            if (obj.kind.equals(UserStore.TRIP) && obj.key("Published").equalsIgnoreCase("true")) {
                continue;
            }
            Entry entry = new Entry();
            entry.kind = obj.kind;
            entry.name = obj.name;
            entry.lat = obj.lat;
            entry.lon = obj.lon;
            entry.city = "";
            entry.state = "";
            entry.zip = "";
            for (Map.Entry<String, String> key : obj.keys.entrySet()) {
                entry.put(key.getKey(), key.getValue());
            }
            entry.put("trip_id", Integer.toString(obj.kind.equals(UserStore.TRIP) ? obj.id : obj.tripId));
            entry.put("description", obj.description);
            entry.put("difficulty", obj.difficulty);
            entry.put("rating", obj.rating);
            entries.add(entry);
        }
        return entries;
    }

    /** The data set, from the search server (none where it does not answer), and the user's own objects. */
    static List<Entry> data() {
        List<Entry> data = users();
        String base = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.UnifiedSearchServer);
        if (base == null) {
            return data;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(base + DATA).openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] field = line.split("\t");
                Entry entry = new Entry();
                entry.provider = "Online";
                entry.kind = field[0];
                entry.name = field[1];
                entry.lat = Double.parseDouble(field[2]);
                entry.lon = Double.parseDouble(field[3]);
                entry.city = field[4];
                entry.state = field[5];
                entry.zip = field[6];
                if (field.length > 7 && !field[7].isEmpty()) {
                    for (String id : field[7].split(",")) {
                        entry.poiTypes.add(Integer.valueOf(id));
                    }
                }
                for (int n = 8; n < field.length; n++) {
                    int at = field[n].indexOf('=');
                    String value = field[n].substring(at + 1);
                    if (field[n].startsWith("media_file_link") && !value.contains("://")) {
                        value = base + value;
                    }
                    entry.put(field[n].substring(0, at), value);
                }
                data.add(entry);
            }
        } catch (Exception e) {
            return users();
        }
        return data;
    }

    /** The search server's trip of the trip_id as a result (from no centre); null where it has none. */
    public static SearchResult trip(String tripId) {
        for (Entry entry : data()) {
            if (entry.kind.equals("trip") && entry.provider.equals("Online") && entry.value("trip_id").equals(tripId)) {
                SearchResult result = ShadowEngine.face(SearchResult.class);
                sMade.put(result, new Found(entry, null));
                return result;
            }
        }
        return null;
    }

    private static SearchHandle handle(Query query) {
        SearchHandle handle = ShadowEngine.face(SearchHandle.class);
        sMade.put(handle, query);
        return handle;
    }

    private static GeographicCoord centre(SearchSession session) {
        return (GeographicCoord) sMade.get(session);
    }

    private static SearchSession session(GeographicCoord centre) {
        SearchSession session = ShadowEngine.face(SearchSession.class);
        sMade.put(session, centre == null ? null : centre.clone());
        return session;
    }

    private static Found found(Object result) {
        return (Found) sMade.get(result);
    }

    private static List<Found> sorted(List<Found> list, SearchSortOrder order) {
        if (order == SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN) {
            Collections.sort(list, new Comparator<Found>() {
                @Override
                public int compare(Found a, Found b) {
                    return Integer.compare(a.distance(), b.distance());
                }
            });
        } else if (order == SearchSortOrder.SORT_NAME) {
            Collections.sort(list, new Comparator<Found>() {
                @Override
                public int compare(Found a, Found b) {
                    return a.entry.name.compareToIgnoreCase(b.entry.name);
                }
            });
        }
        return list;
    }

    /** Places whose name holds the keyword (of the category's POI types where one is given), towns where asked. */
    private static Query keyword(final String keyword, final GeographicCoord centre, final SearchResult category,
            final boolean places, final boolean pois, final long max) {
        final Found asked = category == null ? null : found(category);
        return new Query() {
            @Override
            public List<Found> run(List<Entry> data) {
                List<Found> list = new ArrayList<Found>();
                for (Entry entry : data) {
                    boolean match = places && entry.kind.equals("town") && entry.addressHolds(keyword);
                    match |= pois && (entry.kind.equals("place") || (entry.kind.equals("waypoint") && asked == null)) && holds(entry.name, keyword)
                            && (asked == null || !Collections.disjoint(asked.entry.poiTypes, entry.poiTypes));
                    if (match && list.size() < max) {
                        list.add(new Found(entry, centre));
                    }
                }
                return sorted(list, SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN);
            }
        };
    }

    /** A category for each POI type of the places. */
    private static Query categories() {
        return new Query() {
            @Override
            public List<Found> run(List<Entry> data) {
                Set<Integer> types = new TreeSet<Integer>();
                for (Entry entry : data) {
                    types.addAll(entry.poiTypes);
                }
                List<Found> list = new ArrayList<Found>();
                for (Integer type : types) {
                    Entry category = new Entry();
                    category.kind = "category";
                    category.name = "";
                    category.poiTypes.add(type);
                    list.add(new Found(category, null));
                }
                return list;
            }
        };
    }

    private static boolean among(List<String> asked, String value) {
        return asked == null || asked.isEmpty() || asked.contains(value);
    }

    /** Trails whose name holds the keyword, of the types, type2s, difficulties and ratings asked. */
    private static Query trips(final GeographicCoord centre, final String keyword, final long max, final List<String> types,
            final List<String> types2, final List<String> difficulties, final List<String> ratings, final SearchSortOrder order) {
        return new Query() {
            @Override
            public List<Found> run(List<Entry> data) {
                List<Found> list = new ArrayList<Found>();
                for (Entry entry : data) {
                    if (entry.kind.equals("trip") && holds(entry.name, keyword)
                            && among(types, entry.value("type").toLowerCase(Locale.US)) && among(types2, entry.value("type2"))
                            && among(difficulties, entry.value("difficulty")) && among(ratings, entry.value("rating"))) {
                        list.add(new Found(entry, centre));
                    }
                }
                list = sorted(list, order);
                return list.size() > max ? new ArrayList<Found>(list.subList(0, (int) max)) : list;
            }
        };
    }

    /** The tracks or waypoints of a trip (or of a track's trip). */
    private static Query ofTrip(final SearchSession session, final SearchResult parent, final String kind) {
        final GeographicCoord centre = centre(session);
        final Found trip = found(parent);
        return new Query() {
            @Override
            public List<Found> run(List<Entry> data) {
                List<Found> list = new ArrayList<Found>();
                for (Entry entry : data) {
                    if (trip != null && entry.kind.equals(kind) && entry.value("trip_id").equals(trip.entry.value("trip_id"))) {
                        list.add(new Found(entry, centre));
                    }
                }
                return list;
            }
        };
    }

    private static List<Found> run(SearchHandle handle) {
        Query query = (Query) sMade.get(handle);
        return query == null ? new ArrayList<Found>() : query.run(data());
    }

    private static SearchResultList list(List<Found> found) {
        SearchResultList list = ShadowEngine.face(SearchResultList.class);
        sMade.put(list, found);
        return list;
    }

    @Implementation
    protected SearchResultList executeSynchronously() {
        return list(run(mRealObject));
    }

    @Implementation
    protected ScheduledSearch scheduleToRun(ISearchProgressListener.NativeAdapter nativeAdapter, boolean isForeground) {
        final ScheduledSearch scheduled = ShadowEngine.face(ScheduledSearch.class);
        final int stub;
        try {
            Field nativeID = ISearchProgressListener.NativeAdapter.class.getDeclaredField("mNativeID");
            nativeID.setAccessible(true);
            stub = nativeID.getInt(nativeAdapter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final SearchResultList results = list(run(mRealObject));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ISearchProgressListener listener = listener(stub);
                if (listener != null && !sCancelled.contains(scheduled)) {
                    listener.onSearchProgress(SearchProgress.SearchProgressCompleted, 0.0f, results);
                }
            }
        });
        return scheduled;
    }

    /** A list of results found. */
    @Implements(SearchResultList.class)
    public static class ShadowSearchResultList {
        @RealObject
        private SearchResultList mRealObject;

        @SuppressWarnings("unchecked")
        private List<Found> found() {
            List<Found> found = (List<Found>) sMade.get(mRealObject);
            return found == null ? Collections.<Found>emptyList() : found;
        }

        @Implementation
        protected int getResultCount() {
            return found().size();
        }

        @Implementation
        protected SearchResult getResultItem(int index) {
            SearchResult result = ShadowEngine.face(SearchResult.class);
            sMade.put(result, found().get(index));
            return result;
        }

        /** Each result is found by one provider: its merged result holds it alone. */
        @Implementation
        protected MergedSearchResult getMergedResults(int index) {
            MergedSearchResult merged = ShadowEngine.face(MergedSearchResult.class);
            sMade.put(merged, found().get(index));
            return merged;
        }
    }

    /** A merged result: one result, of its entry's provider. */
    @Implements(MergedSearchResult.class)
    public static class ShadowMergedSearchResult {
        @RealObject
        private MergedSearchResult mRealObject;

        @Implementation
        protected int getResultCount() {
            return 1;
        }

        @Implementation
        protected SearchResult getResultItem() {
            SearchResult result = ShadowEngine.face(SearchResult.class);
            sMade.put(result, sMade.get(mRealObject));
            return result;
        }

        @Implementation
        protected SearchResult getResultItem(int index) {
            return getResultItem();
        }

        @Implementation
        protected Set<String> getProviders() {
            return Collections.singleton(((Found) sMade.get(mRealObject)).entry.provider);
        }
    }

    /** A result: its entry as found from its session's centre. */
    @Implements(SearchResult.class)
    public static class ShadowSearchResult {
        @RealObject
        private SearchResult mRealObject;

        private Entry entry() {
            return found(mRealObject).entry;
        }

        @Implementation
        protected boolean isSameAs(SearchResult other) {
            return other != null && found(other) != null && found(other).entry == entry();
        }

        @Implementation
        protected SearchResultType getType() {
            switch (entry().kind) {
                case "town":
                    return SearchResultType.SEARCH_RESULT_AREA;
                case "trip":
                    return SearchResultType.SEARCH_RESULT_TRIP;
                case "track":
                    return SearchResultType.SEARCH_RESULT_TRAIL;
                case "waypoint":
                    return SearchResultType.SEARCH_RESULT_WAYPOINT;
                case "category":
                    return SearchResultType.SEARCH_RESULT_POI_CATEGORY;
                default:
                    return SearchResultType.SEARCH_RESULT_POI;
            }
        }

        @Implementation
        protected Location getLocation() {
            MutableKeyValuePairs values = MutableKeyValuePairs.create();
            for (Map.Entry<String, List<String>> key : entry().values.entrySet()) {
                for (String value : key.getValue()) {
                    values.addValueForKey(value, key.getKey());
                }
            }
            return ShadowEngine.face(LocationResolver.class).createOffroadLocation(new GeographicCoord(entry().lat, entry().lon), values);
        }

        @Implementation
        protected String getProviderName() {
            return entry().provider;
        }

        @Implementation
        protected void getPosition(GeographicCoord position) {
            position.setLatitude(entry().lat);
            position.setLongitude(entry().lon);
        }

        @Implementation
        protected void getOriginPosition(GeographicCoord position) {
            GeographicCoord centre = found(mRealObject).centre;
            if (centre != null) {
                position.setLatitude(centre.getLatitude());
                position.setLongitude(centre.getLongitude());
            }
        }

        @Implementation
        protected int getDistanceFromOrigin() {
            return found(mRealObject).distance();
        }

        @Implementation
        protected String getName() {
            return entry().name;
        }

        @Implementation
        protected List<String> getAddressLines() {
            Entry entry = entry();
            return new ArrayList<String>(Arrays.asList(entry.city + ", " + entry.state + " " + entry.zip));
        }

        @Implementation
        protected String getAddressComponent(AddressComponentType type) {
            switch (type) {
                case ADDRESS_COMPONENT_CITY:
                    return entry().city;
                case ADDRESS_COMPONENT_STATE:
                    return entry().state;
                case ADDRESS_COMPONENT_ZIP:
                    return entry().zip;
                case ADDRESS_COMPONENT_NAME:
                    return entry().name;
                default:
                    return "";
            }
        }

        @Implementation
        protected List<Integer> getPOITypeIDs() {
            return new ArrayList<Integer>(entry().poiTypes);
        }

        @Implementation
        protected long numberOfKeys() {
            return entry().values.size();
        }

        @Implementation
        protected String keyForIndex(long index) {
            return new ArrayList<String>(entry().values.keySet()).get((int) index);
        }

        @Implementation
        protected boolean doesKeyExist(String key) {
            return entry().values.containsKey(key);
        }

        @Implementation
        protected long numberOfValuesForKey(String key) {
            List<String> values = entry().values.get(key);
            return values == null ? 0 : values.size();
        }

        @Implementation
        protected String valueForKeyAtIndex(String key, long index) {
            return entry().values.get(key).get((int) index);
        }
    }

    /** The native side of a progress listener: which listener a search reports to. */
    @Implements(ISearchProgressListener.NativeAdapter.class)
    public static class ShadowNativeAdapter {
        @Implementation
        protected static int createNativeStub(ISearchProgressListener searchProgressListener) {
            synchronized (ShadowSearchHandle.class) {
                sListeners.put(sNextStub, searchProgressListener);
                return sNextStub++;
            }
        }

        @Implementation
        protected static void destroyNativeStub(int nativeID) {
            synchronized (ShadowSearchHandle.class) {
                sListeners.remove(nativeID);
            }
        }
    }

    @Implements(ScheduledSearch.class)
    public static class ShadowScheduledSearch {
        @RealObject
        private ScheduledSearch mRealObject;

        @Implementation
        protected void cancel() {
            sCancelled.add(mRealObject);
        }
    }

    /** The local search factory: sessions that keep their centre, and the searches asked of them. */
    @Implements(SearchFactory.class)
    public static class ShadowSearchFactory {
        @Implementation
        protected SearchSession createSearchSessionKeyword(GeographicCoord aCenter) {
            return session(aCenter);
        }

        @Implementation
        protected SearchSession createSearchSessionAddress(GeographicCoord aCenter) {
            return session(aCenter);
        }

        @Implementation
        protected SearchSession createSearchSessionAddress(GeographicCoord aCenter, String aProximityName) {
            return session(aCenter);
        }

        @Implementation
        protected SearchSession createSearchSessionPOI(GeographicCoord aCenter) {
            return session(aCenter);
        }

        /** As the app calls it: the keyword, its flags, the session, a category, then streets, places, places, POIs. */
        @Implementation
        protected SearchHandle createKeywordSearch(String aKeyword, long aKeywordFlags, SearchSession aSession, SearchResult aResult,
                boolean aFullMatch, boolean aFuzzy, boolean aOldAttributesLegacyFlag, boolean aIncludeNames) {
            return handle(keyword(aKeyword, centre(aSession), aResult, aFuzzy, aIncludeNames, Long.MAX_VALUE));
        }

        @Implementation
        protected SearchHandle createCombinedAreaSearch(String aKeyword, long aKeywordFlags, SearchSession aSession) {
            return handle(keyword(aKeyword, centre(aSession), null, true, false, Long.MAX_VALUE));
        }

        @Implementation
        protected SearchHandle createPOITypeSearch(SearchResult aCategorySearch, String aFilterKeyword, long aKeywordFlags, SearchSession aSession) {
            return handle(categories());
        }

        @Implementation
        protected SearchHandle createTripSearch(SearchSession aSession, int aTripCategory, String aFilterKeyword, long aKeywordFlags,
                double aRadius, List<String> aIncludes, List<String> anExcludes, List<String> aExtIncludes, List<String> aExtFilters,
                SearchSortOrder aSortOrder) {
            return handle(trips(centre(aSession), aFilterKeyword, aKeywordFlags, aIncludes, anExcludes, aExtIncludes, aExtFilters, aSortOrder));
        }

        @Implementation
        protected SearchHandle createPreloadedTripSearch(SearchSession aSession, int aTripCategory, String aFilterKeyword, long aKeywordFlags,
                double aRadius, List<String> aIncludes, List<String> anExcludes, List<String> aExtIncludes, List<String> aExtFilters,
                SearchSortOrder aSortOrder) {
            return createTripSearch(aSession, aTripCategory, aFilterKeyword, aKeywordFlags, aRadius, aIncludes, anExcludes,
                    aExtIncludes, aExtFilters, aSortOrder);
        }

        @Implementation
        protected SearchHandle createTripTrackSearch(SearchSession aSession, SearchResult aTripSearch) {
            return handle(ofTrip(aSession, aTripSearch, "track"));
        }

        @Implementation
        protected SearchHandle createPreloadedTripTrackSearch(SearchSession aSession, SearchResult aTripSearch) {
            return createTripTrackSearch(aSession, aTripSearch);
        }

        @Implementation
        protected SearchHandle createTripWaypointSearch(SearchSession aSession, SearchResult aTripSearch) {
            return handle(ofTrip(aSession, aTripSearch, "waypoint"));
        }

        @Implementation
        protected SearchHandle createPreloadedTripWaypointSearch(SearchSession aSession, SearchResult aTripSearch) {
            return createTripWaypointSearch(aSession, aTripSearch);
        }

        @Implementation
        protected SearchHandle createTrackWaypointSearch(SearchSession aSession, SearchResult aTrackSearch) {
            return handle(ofTrip(aSession, aTrackSearch, "waypoint"));
        }

        @Implementation
        protected SearchHandle createPreloadedTrackWaypointSearch(SearchSession aSession, SearchResult aTrackSearch) {
            return createTrackWaypointSearch(aSession, aTrackSearch);
        }

        @Implementation
        protected SearchHandle createSequentialSearch(List<SearchHandle> aSequence, long aMinResults) {
            return createSequentialSearch(aSequence, aMinResults, SearchSortOrder.SORT_NONE);
        }

        @Implementation
        protected SearchHandle createSequentialSearch(List<SearchHandle> aSequence, long aMinResults, final SearchSortOrder aSortOrder) {
            final List<Query> queries = new ArrayList<Query>();
            for (SearchHandle handle : aSequence) {
                queries.add((Query) sMade.get(handle));
            }
            return handle(new Query() {
                @Override
                public List<Found> run(List<Entry> data) {
                    List<Found> list = new ArrayList<Found>();
                    for (Query query : queries) {
                        if (query != null) {
                            list.addAll(query.run(data));
                        }
                    }
                    return sorted(list, aSortOrder);
                }
            });
        }
    }

    /** The server search factory: the same searches, from the centre given. */
    @Implements(OffboardSearchFactory.class)
    public static class ShadowOffboardSearchFactory {
        @Implementation
        protected SearchHandle createKeywordSearch(String aKeyword, GeographicCoord aCenter, long aMaxResults, SearchResult aCategory,
                boolean aSearchStreets, boolean aSearchPlaces, boolean aSearchPOIs, boolean aRestrictedToCountryOfOrigin) {
            return handle(keyword(aKeyword, aCenter == null ? null : aCenter.clone(), aCategory, aSearchPlaces, aSearchPOIs, aMaxResults));
        }

        @Implementation
        protected SearchHandle createPOICategorySearch(String aCountry, String aKeyword, GeographicCoord aCenter, long aMaxResults) {
            return handle(categories());
        }
    }
}
