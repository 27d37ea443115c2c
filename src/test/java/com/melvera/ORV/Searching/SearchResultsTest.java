package com.melvera.ORV.Searching;

import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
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
 * Search on the search server's data set (stubs/server/data/UnifiedSearchServer): a keyword's results with their distances, "Nothing found." for a keyword naming none, and Sort by name and distance.
 * The device's GPS puts it in Ouray, CO; the servers are there before the app.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SearchResultsTest {
    private static final String DISTANCE = "dist(nace|ance) +TextView +\"[0-9.]+ (m|km|ft|mi)\"";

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
    public void keywordsListTheirEntriesAndTheCardsSort() throws Exception {
        String shown = run(new Host(), "tap OK", "tap Accept", "gps 38.0228 -107.6714", "tap Search",
                "type editText zzqq", "show", "show", "show", "tap OK",
                "type editText bear", "show", "show", "show", "show", "show", "tap Done",
                "tap Sort", "tap Name", "show", "tap Nearest", "show");
        assertTrue(shown, shown.contains("\"Nothing found.\""));
        assertTrue(shown, shown.matches("(?s).*\"Upper Bear Creek Overlook\"\n +" + DISTANCE
                + ".*\"Black Bear Pass\".*" + DISTANCE + ".*"));
        String[] screens = shown.split("\n== ");
        assertTrue(screens[screens.length - 2].matches("(?s).*\"Black Bear Pass\".*\"Upper Bear Creek Overlook\".*"));
        assertTrue(last(shown), last(shown).matches("(?s).*\"Upper Bear Creek Overlook\".*\"Black Bear Pass\".*"));
    }
}
