/*
 * Runs the app through Search with servers already up: it types a query, shows screens, taps Done
 * and the save-map button, then checks that the last printed screen holds the saved-map message.
 * The servers started for the test are stopped after it.
 */
package com.melvera.ORV.Map;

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
 * Save map from Search's results: the visible area is small enough to save, and it is saved (the
 * servers there before the app).
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SearchSaveMapTest {
    /**
     * Filled by HostScript.servers so that tearDown can stop each server it started.
     */
    private final List<HttpServer> mServers = new ArrayList<>();

    @After
    public void tearDown() {
        // stop(0) closes each server at once and frees its port for the next test.
        mServers.forEach(server -> server.stop(0));
    }

    @Test
    public void theResultsMapIsSaved() throws Exception {
        // The servers start before Host.run, so they are there for the app's first request; their
        // output goes to a buffer that is never read.
        HostScript.servers(mServers, new ByteArrayOutputStream());
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        new Host().run(new HostScript("tap OK", "tap Accept", "tap Search", "type editText bear", "show", "show", "show",
                "tap Done", "tap save_map_2cache", "show", "show"), new PrintStream(screen, true, "UTF-8"));
        // Printed screens are separated by "\n== ", so the last element is the screen after the
        // final "show", and it doubles as the failure message.
        String[] screens = screen.toString("UTF-8").split("\n== ");
        assertTrue(screens[screens.length - 1], screens[screens.length - 1].contains("\"The map was saved.\""));
    }
}
