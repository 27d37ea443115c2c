package com.melvera.ORV.GoPro;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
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
 * Recording a track with a paired camera: Track Me joins the camera's network and has it start
 * recording (the engine's camera client, at the Wi-Fi gateway's camera web server); ending the
 * track has it stop.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class GoProRecordTest {
    private final List<HttpServer> mServers = new ArrayList<>();

    @After
    public void tearDown() {
        mServers.forEach(server -> server.stop(0));
    }

    @Test
    public void trackMeStartsAndStopsTheCamerasRecording() throws Exception {
        GoProTest.pairedCamera();
        Host host = new Host();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        HostScript.servers(mServers, log);
        // with the servers there from the start, the app finds the server's newer version first
        host.run(new HostScript("tap OK", "tap Accept", "tap btnTrackme", "tap trackme_action_button",
                "gps 45.0 7.0", "gps 45.001 7.0", "gps 45.002 7.001",
                (Runnable) () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)),
                "tap trackme_action_button", "tap btn_finish", tap(R.string.ID_EDIT_DISCARD_BATTON), tap(R.string.ID_COMMON_OKAY_BUTTON)),
                new PrintStream(screen, true, "UTF-8"));

        String served = log.toString("UTF-8");
        assertTrue(screen.toString("UTF-8") + served, served.matches("(?s).*GET /gp/status 200\nGET /gp/record\\?on=1 200\n.*GET /gp/record\\?on=0 200\n.*"));
    }
}
