/*
 * Runs one long script for a signed-in user and starts StandInServer on port 8080 from inside it.
 * The script syncs, resets the dirt miles and syncs again, then records and saves a short trip,
 * runs Delete all data and ends in the Journal. The printed screens are then searched: some screen
 * must show non-zero miles from the first sync, and the dashboard printed just before the track-me
 * screen opens must read 0. The last two screens must be a dashboard reading 0 and a Journal with
 * no list items.
 */
package com.melvera.ORV.Settings;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Resets > off-road miles clears the user's dirt miles on the LiveDb server too, so the dashboard
 * reads 0 also after the next sync (which reads them from there). Resets > Delete all data deletes
 * the trails as well: after a trail is saved, the dashboard reads 0 and the Journal's Log is empty.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class ResetDirtMilesTest {

    /**
     * Assigned by the servers runnable when the script reaches that step, and stopped once the run
     * returns.
     */
    private HttpServer mServer;

    @After
    public void tearDown() {
        System.clearProperty("host.storage");
    }

    @Test
    public void theDirtMilesStayZeroAfterASync() throws Exception {
        HostScript.signedIn("rider@example.com");
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // Wrapped in a Runnable so the script starts the server right after "tap Accept". The
        // IOException is rethrown as an AssertionError because Runnable.run cannot throw checked
        // exceptions.
        Runnable servers = () -> {
            try {
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        };
        String sync = tap(R.string.ID_SETTINGS_ITEM_MANUAL_SYNC);
        new Host().run(new HostScript("tap Accept", servers, "tap Settings", sync, "tap OK", "tap OK", "back", "show",
                "tap Settings", tap(R.string.ID_SETTINGS_ITEM_RESETS), tap(R.string.ID_RESETS_DIRT_MILES), "tap OK", "back", "back",
                "tap Settings", sync, "tap OK", "tap OK", "back", "show",
                (Runnable) () -> assertEquals(0, new ORVLiveDBManager().getDirtMiles(), 0),
                "tap btnTrackme", "tap trackme_action_button", "gps 45.0 7.0", "gps 45.001 7.0", "tap trackme_action_button",
                "tap btn_finish", tap(R.string.ID_COMMON_SAVE_BUTTON), tap(R.string.ID_COMMON_OKAY_BUTTON), "tap Dashboard",
                "tap Settings", tap(R.string.ID_SETTINGS_ITEM_RESETS), tap(R.string.ID_RESETS_DELETE_ALL_DATA), "tap OK", "back", "back",
                "tap btn_journal_id"), new PrintStream(screen, true, "UTF-8"));
        mServer.stop(0);
        String out = screen.toString("UTF-8");
        String[] shown = out.split("\n== ");
        String synced = null;
        // Keeps the first screen whose txtMiles does not read "0". Once synced is set, the ternary
        // returns it unchanged, so later screens cannot replace it.
        for (String one : shown) {
            synced = synced == null && one.contains("txtMiles") && !one.matches("(?s).*txtMiles +TextView +\"0\".*") ? one : synced;
        }
        assertTrue(screen.toString("UTF-8"), synced != null);
        // after the sync, before the trail is recorded
        String dashboard = HostScript.last(out.substring(0, out.indexOf("-> " + ORVTrackMeActivity.class.getName())));
        assertTrue(dashboard, dashboard.matches("(?s).*txtMiles +TextView +\"0\".*"));
        // The last two screens are the dashboard shown after Delete all data and the Journal
        // opened by btn_journal_id.
        String deleted = shown[shown.length - 2], journal = shown[shown.length - 1];
        assertTrue(deleted, deleted.matches("(?s).*txtMiles +TextView +\"0\".*"));
        assertTrue(journal, journal.startsWith(JournalActivity.class.getName()) && !journal.contains("journalListItemName"));
    }
}
