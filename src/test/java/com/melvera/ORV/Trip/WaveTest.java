package com.melvera.ORV.Trip;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Track Me's Wave: with the message network connected (through Settings, at its https host, the
 * server stand-in), a paused track's Wave posts a status from the track's place there.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class WaveTest {
    private final List<HttpServer> mServers = new ArrayList<>();

    @After
    public void tearDown() {
        mServers.forEach(server -> server.stop(0));
        System.clearProperty("host.storage");
    }

    @Test
    public void wavePostsAStatusToTheConnectedNetwork() throws Exception {
        HostScript.signedIn("rider@example.org");
        Host host = new Host();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        HostScript.servers(mServers, log);
        // with the servers there from the start, the app finds the server's newer version first
        host.run(new HostScript("tap OK", "tap Accept", "tap btn_settings_id",
                tap(R.string.ID_SETTINGS_ITEM_SOCIAL_NETWORKS), tap(R.string.ID_TWITTER), tap(R.string.ID_SETTINGS_CONNECT),
                tap(R.string.ID_DONE), "back", "back", "tap btnTrackme", "tap trackme_action_button",
                "gps 45.0 7.0", "gps 45.001 7.0", "gps 45.002 7.001",
                (Runnable) () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)),
                "tap trackme_action_button", "tap jeepwave_action_button"), new PrintStream(screen, true, "UTF-8"));

        assertTrue(screen.toString("UTF-8"), log.toString("UTF-8").matches("(?s).*\nstatus 1: [^\n]+\nPOST /1.1/statuses/update.json 200\n.*"));
    }
}
