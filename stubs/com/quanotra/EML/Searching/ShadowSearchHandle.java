package com.quanotra.EML.Searching;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.ShadowEngine;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine's searches (libEML, not in this repository): the engine finds
 * nothing. The factories hand back the sessions and search handles the app sets up (Java faces,
 * natives at their defaults), and a scheduled search tells its listener once, on the main thread,
 * that it has completed with an empty result list, unless it was cancelled or its listener's
 * adapter destroyed first.
 */
@Implements(SearchHandle.class)
public class ShadowSearchHandle {
    private static final Map<Integer, ISearchProgressListener> sListeners = new HashMap<Integer, ISearchProgressListener>();
    private static final Set<ScheduledSearch> sCancelled = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<ScheduledSearch, Boolean>()));
    private static int sNextStub = 1;

    @Resetter
    public static synchronized void reset() {
        sListeners.clear();
        sCancelled.clear();
    }

    private static synchronized ISearchProgressListener listener(int stub) {
        return sListeners.get(stub);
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ISearchProgressListener listener = listener(stub);
                if (listener != null && !sCancelled.contains(scheduled)) {
                    listener.onSearchProgress(SearchProgress.SearchProgressCompleted, 0.0f,
                            ShadowEngine.face(SearchResultList.class));
                }
            }
        });
        return scheduled;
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

    /** The local search factory: a session and a handle for each search the app sets up. */
    @Implements(SearchFactory.class)
    public static class ShadowSearchFactory {
        private static SearchHandle handle() {
            return ShadowEngine.face(SearchHandle.class);
        }

        @Implementation
        protected SearchSession createSearchSessionKeyword(GeographicCoord aCenter) {
            return ShadowEngine.face(SearchSession.class);
        }

        @Implementation
        protected SearchSession createSearchSessionPOI(GeographicCoord aCenter) {
            return ShadowEngine.face(SearchSession.class);
        }

        @Implementation
        protected SearchHandle createKeywordSearch(String aKeyword, long aKeywordFlags, SearchSession aSession, SearchResult aResult,
                boolean aFullMatch, boolean aFuzzy, boolean aOldAttributesLegacyFlag, boolean aIncludeNames) {
            return handle();
        }

        @Implementation
        protected SearchHandle createPOITypeSearch(SearchResult aCategorySearch, String aFilterKeyword, long aKeywordFlags, SearchSession aSession) {
            return handle();
        }

        @Implementation
        protected SearchHandle createTripSearch(SearchSession aSession, int aTripCategory, String aFilterKeyword, long aKeywordFlags,
                double aRadius, List<String> aIncludes, List<String> anExcludes, List<String> aExtIncludes, List<String> aExtFilters,
                SearchSortOrder aSortOrder) {
            return handle();
        }

        @Implementation
        protected SearchHandle createPreloadedTripSearch(SearchSession aSession, int aTripCategory, String aFilterKeyword, long aKeywordFlags,
                double aRadius, List<String> aIncludes, List<String> anExcludes, List<String> aExtIncludes, List<String> aExtFilters,
                SearchSortOrder aSortOrder) {
            return handle();
        }

        @Implementation
        protected SearchHandle createSequentialSearch(List<SearchHandle> aSequence, long aMinResults, SearchSortOrder aSortOrder) {
            return handle();
        }
    }

    /** The server search factory: a handle for each search the app sets up. */
    @Implements(OffboardSearchFactory.class)
    public static class ShadowOffboardSearchFactory {
        @Implementation
        protected SearchHandle createKeywordSearch(String aKeyword, GeographicCoord aCenter, long aMaxResults, SearchResult aCategory,
                boolean aSearchStreets, boolean aSearchPlaces, boolean aSearchPOIs, boolean aRestrictedToCountryOfOrigin) {
            return ShadowEngine.face(SearchHandle.class);
        }

        @Implementation
        protected SearchHandle createPOICategorySearch(String aCountry, String aKeyword, GeographicCoord aCenter, long aMaxResults) {
            return ShadowEngine.face(SearchHandle.class);
        }
    }
}
