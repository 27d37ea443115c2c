/*
 * Drives a bare ActivityRegistry with pause and resume calls and records every listener callback
 * as text, so each test compares both the state and the exact order of events; sleeps of 1.3 s
 * cover the one-second window with some margin.
 */
package com.melvera.ORV;

import static org.junit.Assert.assertEquals;

import com.melvera.ORV.MainApplication.ActivityRegistry;
import com.melvera.ORV.MainApplication.ActivityRegistry.AppStatus;

import org.junit.Test;

/**
 * The registry tells whether the app went to the background: every activity reports its pause and
 * resume, and a pause counts only when no resume follows within a second.
 */
public class ActivityRegistryTest {

    /**
     * Listener that writes each callback as a word; all access is synchronized so get() sees
     * appends made from whatever thread delivers a callback.
     */
    private static final class Recorder implements MainApplication.ApplicationBackgroundStatusListener {
        final StringBuilder events = new StringBuilder();

        @Override
        public synchronized void onApplicationPausing() {
            events.append("pausing ");
        }

        @Override
        public synchronized void onApplicationPaused() {
            events.append("paused ");
        }

        @Override
        public synchronized void onApplicationResumed(boolean comesFromPausingState) {
            // Records the flag, e.g. "resumed(true)" when the resume cut short a pending pause.
            events.append("resumed(").append(comesFromPausingState).append(") ");
        }

        synchronized String get() {
            return events.toString().trim();
        }
    }

    @Test
    public void anActivitySwitchWithinTheWindowNeverReachesPaused() throws InterruptedException {
        ActivityRegistry registry = new ActivityRegistry();
        Recorder recorder = new Recorder();
        registry.register(recorder);

        registry.appActivityPaused();
        assertEquals(AppStatus.PAUSING, registry.getStatus());
        registry.appActivityResumed();
        // Waiting past the window shows that the earlier resume stopped the pause, since no
        // "paused" appears.
        Thread.sleep(1300);

        assertEquals(AppStatus.RESUMED, registry.getStatus());
        assertEquals("pausing resumed(true)", recorder.get());
    }

    @Test
    public void withoutAResumeTheAppIsInTheBackgroundAfterASecond() throws InterruptedException {
        ActivityRegistry registry = new ActivityRegistry();
        Recorder recorder = new Recorder();
        registry.register(recorder);

        registry.appActivityPaused();
        Thread.sleep(1300);
        assertEquals(AppStatus.PAUSED, registry.getStatus());

        // After a full pause, the resume reports false: it did not come from the pausing state.
        registry.appActivityResumed();
        assertEquals(AppStatus.RESUMED, registry.getStatus());
        assertEquals("pausing paused resumed(false)", recorder.get());

        // an unregistered listener hears nothing more
        registry.unregister(recorder);
        // These calls would fire callbacks on a registered listener; the recorder's text must stay
        // unchanged.
        registry.appActivityPaused();
        registry.appActivityResumed();
        assertEquals("pausing paused resumed(false)", recorder.get());
    }
}
