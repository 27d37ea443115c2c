package com.melvera.ORV.Trip;

import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The developer menu: after the magic word in Search, two fingers held on Track Me's bar open it; its Record Log
 * switches the GPS log on (a new log under /sdcard/gps_logs, and the menu offers to stop it).
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class DeveloperMenuTest {
    @Test
    public void twoFingersOnTrackMesBarOpenTheDeveloperMenuOnceItIsEnabled() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        File gpsLogs = new File("/sdcard/gps_logs");
        List<String> logs = gpsLogs.exists() ? Arrays.asList(gpsLogs.list()) : Arrays.asList();
        Host host = new Host();
        host.run(new HostScript("tap Accept", "tap Search", "type editText hiddenmenu", "enter editText", "back", "back",
                "tap btnTrackme", "longtap2 bottomControlBarTransparent", "show", "tap Record Log",
                "longtap2 bottomControlBarTransparent", "show"), new PrintStream(screen, true, "UTF-8"));

        String[] shown = screen.toString("UTF-8").split("\n== ");
        assertTrue(shown[shown.length - 2], shown[shown.length - 2].matches("(?s).*\"Record Log\".*\"Register\".*\"Factory Reset\".*"));
        assertTrue(shown[shown.length - 1], shown[shown.length - 1].contains("\"Stop Recording Log\""));
        assertTrue(Arrays.stream(gpsLogs.list()).anyMatch(log -> log.endsWith(".log") && !logs.contains(log)));
    }
}
