/*
 * Signs a user in and replays the steps UserObjectsTest.record builds, given three no-op hooks. It
 * inserts a step that starts the HTTP servers, then records a second Track Me trail and checks
 * that both trails are listed in the journal. Finally it runs a manual sync from Settings and
 * checks the dashboard's trail count. Screen output is discarded.
 */
package com.melvera.ORV.Trip;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Journal.UserObjectsTest;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Signed in, Track Me's tracks are trails of their own (a second recording starts its own trip), and
 * the sync, which sets the dashboard from the user's LiveDb record, counts both new trails.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class TrailSyncTest {
    private final Host mHost = new Host();
    /**
     * Every server HostScript.servers adds here is stopped in tearDown.
     */
    private final List<HttpServer> mServers = new ArrayList<>();

    @After
    public void tearDown() {
        mServers.forEach(server -> server.stop(0));
        // Clears the host.storage system property so that a later test does not inherit it.
        System.clearProperty("host.storage");
    }

    private boolean listed(String name) {
        // True when any view under the content root shows exactly this name, as
        // HostScript.withText finds it.
        return HostScript.withText(mHost.top().findViewById(android.R.id.content), name) != null;
    }

    @Test
    public void theSyncCountsTheSignedInUsersNewTrails() throws Exception {
        HostScript.signedIn("rider@example.com");
        Runnable none = () -> { };
        List<Object> steps = UserObjectsTest.record(mHost, none, none, none);
        // Index 1 places the server start right after the first recorded step; a checked exception
        // is rethrown as AssertionError because Runnable.run cannot throw it.
        steps.add(1, (Runnable) () -> {
            try {
                HostScript.servers(mServers, new ByteArrayOutputStream());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // One OK tap string is reused for each dialog the script dismisses.
        String ok = tap(R.string.ID_COMMON_OKAY_BUTTON);
        // The expected "7" is the 5 trails of the user's record plus the two new ones, "Desert
        // loop" and "Second ride", which the journal check confirms first.
        steps.addAll(Arrays.asList(ok, "tap Dashboard", "tap btnTrackme", "tap trackme_action_button", "gps 45.1 7.1",
                "gps 45.101 7.1", "tap trackme_action_button", "tap btn_finish", "type nameEditText Second ride",
                tap(R.string.ID_COMMON_SAVE_BUTTON), ok,
                HostScript.at(mHost, JournalActivity.class, () -> assertTrue(listed("Desert loop") && listed("Second ride"))),
                "tap Dashboard", "tap Settings", tap(R.string.ID_SETTINGS_ITEM_MANUAL_SYNC), ok, ok, "back",
                // the user's record held 5 trails
                HostScript.at(mHost, MainORVActivity.class, () -> assertEquals("7", UserObjectsTest.shown(mHost, R.id.txtTrails)))));
        // The mixed list of strings and Runnables becomes the varargs of HostScript.
        mHost.run(new HostScript(steps.toArray()), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
