package com.melvera.ORV.Trip;

import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The developer menu: after the magic word in Search, two fingers held on Track Me's bar open it. */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class DeveloperMenuTest {
    @Test
    public void twoFingersOnTrackMesBarOpenTheDeveloperMenuOnceItIsEnabled() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host host = new Host();
        host.run(new HostScript("tap Accept", "tap Search", "type editText hiddenmenu", "enter editText", "back", "back",
                "tap btnTrackme", "longtap2 bottomControlBarTransparent", "show"), new PrintStream(screen, true, "UTF-8"));

        String[] shown = screen.toString("UTF-8").split("\n== ");
        assertTrue(shown[shown.length - 1], shown[shown.length - 1].matches("(?s).*\"Register\".*\"Factory Reset\".*"));
    }
}
