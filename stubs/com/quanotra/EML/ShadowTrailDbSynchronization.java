package com.quanotra.EML;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Outdoor.UserStore;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.ShadowSearchHandle;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine's background sync of the user's trail database (libEML, not in
 * this repository): there is no trail database behind the stand-in, so a sync that is started sends
 * nothing; it fetches the trips the trail database server has copied to the signed-in user's wish
 * list (<TrailDbServer>wishlist?token=..., a trip_id a line) that the user's store lacks, each the
 * search server's trip of that trip_id, into the wish list, and reports, from its own thread as the
 * engine does, that it is done.
 * A trip of the user's (its folder, the trip's id) needs syncing until such a sync has finished.
 * The offline check holds where some trip of the store needs syncing; the server's data has changed
 * where its wish list holds a trip the store lacks; the full check holds where either does.
 */
@Implements(TrailDbSynchronization.class)
public class ShadowTrailDbSynchronization {
    /** The trips a finished sync has taken. */
    private static final Set<String> sSynced = ConcurrentHashMap.newKeySet();

    /** A new device's engine has synced nothing. */
    @Resetter
    public static void reset() {
        sSynced.clear();
    }

    @Implementation
    protected boolean tripNeedsSynchronization(String trailId) {
        return !sSynced.contains(trailId);
    }

    @Implementation
    protected boolean offlineCheckSynchronizationNeeded() {
        for (UserStore.Obj trip : UserStore.objects()) {
            if (trip.kind.equals(UserStore.TRIP) && tripNeedsSynchronization(String.valueOf(trip.id))) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected boolean dataOnServerChanged() {
        return !wishList().isEmpty();
    }

    @Implementation
    protected boolean fullCheckSynchronizationNeeded() {
        return offlineCheckSynchronizationNeeded() || dataOnServerChanged();
    }

    @Implementation
    protected boolean startBackgroundSynchronization(final ITrailDbSynchronizationListener listener) {
        final Thread caller = Thread.currentThread();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // the caller waits for the report once the sync has started
                for (int i = 0; i < 500 && caller.getState() != Thread.State.WAITING; i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                listener.onBeginTripSynchronization();
                Engine engine = EngineManager.getEngineManager().getEngine();
                for (SearchResult result : wishList()) {
                    engine.addSearchResultToWishlist(result);
                }
                for (UserStore.Obj trip : UserStore.objects()) {
                    if (trip.kind.equals(UserStore.TRIP)) {
                        sSynced.add(String.valueOf(trip.id));
                    }
                }
                listener.onEndTripSynchronization();
                listener.onSuccess();
            }
        }, "TrailDbSynchronization").start();
        return true;
    }

    /** The trail database server's wish list for the user: the search server's trips of the trip_ids the store lacks. */
    private static Collection<SearchResult> wishList() {
        Map<String, SearchResult> missing = new LinkedHashMap<String, SearchResult>();
        Engine engine = EngineManager.getEngineManager().getEngine();
        String base = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.TrailDbServer);
        String token = engine.getUserToken(false);
        if (base == null || token == null) {
            return missing.values();
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL(base + "wishlist?token=" + URLEncoder.encode(token, "UTF-8")).openStream(), StandardCharsets.UTF_8))) {
            for (String tripId; (tripId = in.readLine()) != null; ) {
                boolean kept = false;
                for (UserStore.Obj trip : UserStore.objects()) {
                    kept |= trip.kind.equals(UserStore.TRIP) && trip.key("trip_id").equals(tripId);
                }
                SearchResult result = kept || missing.containsKey(tripId) ? null : ShadowSearchHandle.trip(tripId);
                if (result != null) {
                    missing.put(tripId, result);
                }
            }
        } catch (IOException e) {
            // none copied (the server has no wish list for the user)
        }
        return missing.values();
    }
}
