package com.melvera.ORV.Searching;

import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * Search jobs on the search server's data set (stubs/server/data/UnifiedSearchServer): a keyword's
 * results with their distances, Sort, and a town picked by its ZIP as the centre.
 * The device's GPS puts it in Ouray, CO.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SearchResultsTest {
    private HttpServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** The screens the host printed for the commands, the server started once the app has. */
    private String run(Host host, String... commands) throws Exception {
        List<Object> steps = new ArrayList<Object>(Arrays.asList((Object[]) commands));
        steps.add(1, (Runnable) () -> {
            try {
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(new HostScript(steps.toArray()), new PrintStream(screen, true, "UTF-8"));
        return screen.toString("UTF-8");
    }

    private static String last(String shown) {
        String[] screens = shown.split("\n== ");
        return screens[screens.length - 1];
    }

    @Test
    public void aKeywordListsItsEntriesWithDistancesAndSortReordersTheCards() throws Exception {
        String shown = run(new Host(), "tap Accept", "gps 38.0228 -107.6714", "tap Search", "type editText bear",
                "show", "show", "show", "show", "tap Done", "tap Sort", "tap Name", "show", "tap Sort", "tap Nearest", "show");
        assertTrue(shown.matches("(?s).*\"Upper Bear Creek Overlook\"\n +distnace +TextView +\"3577 m\".*"
                + "\"Black Bear Pass\".*distnace +TextView +\"14326 m\".*"));
        String[] screens = shown.split("\n== ");
        assertTrue(screens[screens.length - 2].matches("(?s).*\"Black Bear Pass\".*\"Upper Bear Creek Overlook\".*"));
        assertTrue(last(shown).matches("(?s).*\"Upper Bear Creek Overlook\".*\"Black Bear Pass\".*"));
    }

    @Test
    public void aTownPickedByItsZipCentresTheSearch() throws Exception {
        String shown = run(new Host(), "tap Accept", "gps 38.0228 -107.6714", "tap Search", "tap searchSubIconLayout",
                "tap Near…", "type searchEdit 84532", "show", "show", "show", "tap Moab",
                "type editText rev", "show", "show", "show");
        assertTrue(shown.matches("(?s).*\"Moab, UT 84532\".*\"174972 m\".*"));
        assertTrue(last(shown), last(shown).matches("(?s).*tagText +TextView +\"Moab, UT\".*\"Hell's Revenge\".*\"3048 m\".*"));
    }
}
