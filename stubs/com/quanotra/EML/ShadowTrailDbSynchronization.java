package com.quanotra.EML;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's background sync of the user's trail database (libEML, not in
 * this repository): there is no trail database behind the stand-in, so a sync that is started has
 * nothing to send or fetch and reports, from its own thread as the engine does, that it is done.
 */
@Implements(TrailDbSynchronization.class)
public class ShadowTrailDbSynchronization {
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
                listener.onEndTripSynchronization();
                listener.onSuccess();
            }
        }, "TrailDbSynchronization").start();
        return true;
    }
}
