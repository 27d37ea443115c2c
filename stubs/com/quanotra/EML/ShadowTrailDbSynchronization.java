package com.quanotra.EML;

import com.quanotra.EML.Outdoor.UserStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's background sync of the user's trail database (libEML, not in
 * this repository): there is no trail database behind the stand-in, so a sync that is started has
 * nothing to send or fetch and reports, from its own thread as the engine does, that it is done.
 * A trip of the user's (its folder, the trip's id) needs syncing until such a sync has finished.
 */
@Implements(TrailDbSynchronization.class)
public class ShadowTrailDbSynchronization {
    /** The trips a finished sync has taken. */
    private static final Set<String> sSynced = ConcurrentHashMap.newKeySet();

    @Implementation
    protected boolean tripNeedsSynchronization(String trailId) {
        return !sSynced.contains(trailId);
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
}
