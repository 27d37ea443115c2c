package com.melvera.ORV.Searching;

import static com.melvera.ORV.Trip.HostScript.last;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Search on the search server's data set (stubs/server/data/UnifiedSearchServer): a keyword's results with their distances, "Nothing found." for a keyword naming none, Sort by name and distance,
 * and the Trails category narrowing a keyword's results to trails.
 * The device's GPS puts it in Ouray, CO; the servers are there before the app.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SearchResultsTest {
    private static final String DISTANCE = "dist(nace|ance) +TextView +\"[0-9.]+ (m|km|ft|mi)\"";

    private final List<HttpServer> mServers = new ArrayList<>();
    private final ByteArrayOutputStream mLog = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mScreen = new ByteArrayOutputStream();
    private String mSorted;

    @After
    public void tearDown() {
        mServers.forEach(server -> server.stop(0));
        System.clearProperty("host.storage");
    }

    /** The screens the host printed for the commands, the servers there before the app. */
    private String run(Host host, Object... steps) throws Exception {
        HostScript.servers(mServers, mLog);
        host.run(new HostScript(steps), new PrintStream(mScreen, true, "UTF-8"));
        return mScreen.toString("UTF-8");
    }

    @Test
    public void keywordsListTheirEntriesTheCardsSortAndTrailsNarrowsThem() throws Exception {
        String shown = run(new Host(), "tap OK", "tap Accept", "gps 38.0228 -107.6714", "tap Search",
                "type editText zzqq", "show", "show", "show", "tap OK",
                "type editText bear", "show", "show", "show", "show", "show", "tap Done",
                "tap Sort", "tap Name", "show", "tap Nearest", "show",
                (Runnable) () -> mSorted = new String(mScreen.toByteArray(), StandardCharsets.UTF_8),
                "back", "show", "back", "show", "tap Search", "tap Trails", "show", "type editText bear", "show", "show", "show", "show");
        assertTrue(shown, shown.contains("\"Nothing found.\""));
        assertTrue(shown, shown.matches("(?s).*\"Upper Bear Creek Overlook\"\n +" + DISTANCE
                + ".*\"Black Bear Pass\".*" + DISTANCE + ".*"));
        String[] screens = mSorted.split("\n== ");
        assertTrue(screens[screens.length - 2].matches("(?s).*\"Black Bear Pass\".*\"Upper Bear Creek Overlook\".*"));
        assertTrue(last(mSorted), last(mSorted).matches("(?s).*\"Upper Bear Creek Overlook\".*\"Black Bear Pass\".*"));
        // the Trails category: of the keyword's results, the trail alone
        assertTrue(last(shown), last(shown).matches("(?s).*tagText +TextView +\"Trails\".*\"Black Bear Pass\".*"));
        assertFalse(last(shown), last(shown).contains("Upper Bear Creek Overlook") || last(shown).contains("Poughkeepsie Gulch"));
    }
}
