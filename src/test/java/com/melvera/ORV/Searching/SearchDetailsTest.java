package com.melvera.ORV.Searching;

import static com.melvera.ORV.Trip.HostScript.last;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import com.melvera.ORV.Synchronization.SyncService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Search on the search server's data set (stubs/server/data/UnifiedSearchServer): a trail's details down to its waypoint's photo, downloaded from the server,
 * and Save to wish list of the online trail: the trail server copies it, the sync brings it to the Journal's Wish list, the wish list's maps are saved.
 * The device's GPS puts it in Ouray, CO; the servers are there before the app.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SearchDetailsTest {
    private final List<HttpServer> mServers = new ArrayList<>();
    private final ByteArrayOutputStream mLog = new ByteArrayOutputStream();

    @After
    public void tearDown() {
        mServers.forEach(server -> server.stop(0));
        System.clearProperty("host.storage");
    }

    /** The screens the host printed for the commands, the servers there before the app. */
    private String run(Host host, Object... steps) throws Exception {
        HostScript.servers(mServers, mLog);
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(new HostScript(steps), new PrintStream(screen, true, "UTF-8"));
        return screen.toString("UTF-8");
    }

    @Test
    public void aTrailsDetailsDownloadItsPhotoAndItIsSavedToTheJournalsWishList() throws Exception {
        HostScript.signedIn("rider@example.com");
        Host host = new Host();
        String shown = run(host, "tap OK", "tap Accept", "gps 38.0228 -107.6714", "tap Search",
                "type editText bear", "show", "show", "show", "tap Done", "tap Black Bear Pass",
                "tap btnSaveTrail", "show", "show", "show", "tap OK", "tap Bridal Veil Falls View", "show", "show", "show",
                (Runnable) () -> assertTrue(ShadowLog.getLogsForTag(SyncService.class.getName() + "$CacheDownloadListener").stream()
                        .anyMatch(log -> log.msg.equals("Map cash done with result:true"))),
                "back", "show", "back", "show", "back", "show", "back", "show", "tap Dashboard", "show",
                "tap btn_journal_id", "tap journal_wish_list_selection", "show");
        assertTrue(shown, shown.contains("The trail was saved to your wish list."));
        assertTrue(shown, shown.matches("(?s).*waypoint_image_gridview.*waypoint_image_picture +ImageView.*"));
        assertTrue(last(shown), last(shown).matches("(?s).*journalListItemName +TextView +\"Black Bear Pass\".*"));
        assertTrue(mLog.toString("UTF-8"), mLog.toString("UTF-8").contains(
                "GET /TrailDbServer/copy_trip.php?token=rider%40example.com&wishlist=1&trip_id=9104 200"));
        assertTrue(mLog.toString("UTF-8"), mLog.toString("UTF-8").contains("GET /UnifiedSearchServer/photos/bridal-veil-falls.png 200"));
    }
}
