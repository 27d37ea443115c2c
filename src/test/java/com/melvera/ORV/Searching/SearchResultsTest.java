package com.melvera.ORV.Searching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Search jobs on the search server's data set (stubs/server/data/UnifiedSearchServer): a keyword's
 * results with their distances, the Trails category, Sort, a trail's details down to its waypoint's
 * photo, the wish list, and Find city/state/ZIP setting the centre. The device's GPS puts it in Ouray, CO.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SearchResultsTest {
    private static final String DISTANCE = "distnace +TextView +\"[0-9.]+ (m|km|ft|mi)\"";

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

    private static String last(String shown) {
        String[] screens = shown.split("\n== ");
        return screens[screens.length - 1];
    }

    @Test
    public void keywordsListTheirEntriesAndTheCardsSortAndNarrow() throws Exception {
        String shown = run(new Host(), "tap OK", "tap Accept", "gps 38.0228 -107.6714", "tap Search",
                "type editText zzqq", "show", "show", "show", "tap OK",
                "type editText bear", "show", "show", "show", "tap Done",
                "tap Sort", "tap Name", "show", "tap Sort", "tap Nearest", "show");
        assertTrue(shown, shown.contains("\"Nothing found.\""));
        assertTrue(shown, shown.matches("(?s).*\"Upper Bear Creek Overlook\"\n +" + DISTANCE
                + ".*\"Black Bear Pass\".*" + DISTANCE + ".*"));
        String[] screens = shown.split("\n== ");
        assertTrue(screens[screens.length - 2].matches("(?s).*\"Black Bear Pass\".*\"Upper Bear Creek Overlook\".*"));
        assertTrue(last(shown), last(shown).matches("(?s).*\"Upper Bear Creek Overlook\".*\"Black Bear Pass\".*"));
    }

    @Test
    public void aTrailsDetailsDownloadItsPhotoAndItIsSavedToTheWishList() throws Exception {
        HostScript.signedIn("rider@example.com");
        Host host = new Host();
        String shown = run(host, "tap OK", "tap Accept", "gps 38.0228 -107.6714", "tap Search",
                "type editText bear", "show", "show", "show", "tap Done", "tap Black Bear Pass",
                "tap btnSaveTrail", "show", "tap OK", "tap Bridal Veil Falls View", "show", "show", "show");
        assertTrue(shown, shown.contains("The trail was saved to your wish list."));
        assertTrue(last(shown), last(shown).matches("(?s).*waypoint_image_gridview.*waypoint_image_picture +ImageView.*"));
        assertTrue(mLog.toString("UTF-8"), mLog.toString("UTF-8").contains("GET /photos/bridal-veil-falls.png 200"));
    }

    @Test
    public void aTownFoundByNameOrZipCentresTheSearch() throws Exception {
        String shown = run(new Host(), "tap OK", "tap Accept", "gps 38.0228 -107.6714", "tap Search",
                "tap searchSubIconLayout", "tap Near…", "type searchEdit ouray", "show", "show", "show",
                "type searchEdit 84532", "show", "show", "show", "tap Moab",
                "type editText rev", "show", "show", "show");
        assertTrue(shown, shown.contains("\"Ouray, CO 81427\""));
        assertTrue(shown, shown.contains("\"Moab, UT 84532\""));
        assertTrue(last(shown), last(shown).matches("(?s).*tagText +TextView +\"Moab, UT\".*\"Hell's Revenge\".*"
                + DISTANCE + ".*"));
    }
}
