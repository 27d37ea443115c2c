package com.melvera.ORV.Searching;

import static com.melvera.ORV.Trip.HostScript.last;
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
 * Search on the search server's data set (stubs/server/data/UnifiedSearchServer): Find city/state/ZIP lists a town for its name and its ZIP, and the town picked centres the search.
 * The device's GPS puts it in Ouray, CO; the servers are there before the app.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SearchCentreTest {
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
