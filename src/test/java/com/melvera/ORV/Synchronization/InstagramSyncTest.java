/*
 * Runs one long Host script with a signed-in user and local HTTP servers that log their requests
 * to log. The script connects the photo network in Settings and records a short track from three
 * GPS fixes over ten seconds of main looper time. It then saves the track, runs Synchronize now,
 * and opens the trip from the Journal. The last map preview screen must list at least two
 * waypoints named Instagram, and the server log must show photo2.png served.
 */
package com.melvera.ORV.Synchronization;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvera.ORV.Host;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The photo network's photos in the sync: with the network connected, Synchronize now brings the
 * user's recent photos taken while a saved track recorded (the network's https host, the server
 * stand-in) in as waypoints of the track's trip, which the Journal's trip shows.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class InstagramSyncTest {
    /**
     * HostScript.servers adds its servers to this list, so tearDown can stop each one.
     */
    private final List<HttpServer> mServers = new ArrayList<>();

    @After
    public void tearDown() {
        mServers.forEach(server -> server.stop(0));
        // The host.storage system property is cleared so it does not carry over into the next test
        // in the same JVM.
        System.clearProperty("host.storage");
    }

    @Test
    public void theSyncBringsThePhotosOfASavedTrackInAsWaypoints() throws Exception {
        HostScript.signedIn("rider@example.org");
        Host host = new Host();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // The servers start before host.run, so they are already running when the app makes its
        // first request.
        HostScript.servers(mServers, log);
        // The Runnable advances the main looper by ten seconds after the three fixes and before
        // recording is stopped.
        host.run(new HostScript("tap OK", "tap Accept", "tap btn_settings_id", tap(R.string.ID_SETTINGS_ITEM_SOCIAL_NETWORKS),
                tap(R.string.ID_INSTAGRAM), tap(R.string.ID_SETTINGS_CONNECT), tap(R.string.ID_DONE), "back", "back",
                "tap btnTrackme", "tap trackme_action_button", "gps 45.0 7.0", "gps 45.001 7.0", "gps 45.002 7.001",
                (Runnable) () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)),
                "tap trackme_action_button", "tap btn_finish", "tap Save", tap(R.string.ID_COMMON_OKAY_BUTTON),
                "tap Dashboard", "tap btn_settings_id", tap(R.string.ID_SETTINGS_ITEM_MANUAL_SYNC), tap(R.string.ID_COMMON_OKAY_BUTTON),
                tap(R.string.ID_COMMON_OKAY_BUTTON), "back", "tap btn_journal_id", "tap journalListItemName"), new PrintStream(screen, true, "UTF-8"));

        String shown = screen.toString("UTF-8");
        // Only the text from the last map preview screen onward is checked, which is the trip
        // opened from the Journal.
        String trip = shown.substring(shown.lastIndexOf("== " + ORVMapPreviewActivity.class.getName()));
        // The pattern repeated twice requires at least two waypoint rows named Instagram; on
        // failure, the full screen log and the server log are shown as the message.
        assertTrue(shown + log, trip.matches("(?s)(.*track_or_waypoint_name +TextView +\"Instagram\"){2}.*"));
        assertTrue(log.toString("UTF-8").contains("GET /instagram/photo2.png 200"));
    }
}
