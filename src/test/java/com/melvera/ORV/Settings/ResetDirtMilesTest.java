package com.melvera.ORV.Settings;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Resets > off-road miles clears the user's dirt miles on the LiveDb server too, so the dashboard
 * reads 0 also after the next sync (which reads them from there).
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class ResetDirtMilesTest {

    private HttpServer mServer;

    @After
    public void tearDown() {
        System.clearProperty("host.storage");
    }

    @Test
    public void theDirtMilesStayZeroAfterASync() throws Exception {
        HostScript.signedIn("rider@example.com");
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Runnable servers = () -> {
            try {
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        };
        String sync = tap(R.string.ID_SETTINGS_ITEM_MANUAL_SYNC);
        new Host().run(new HostScript("tap Accept", servers, "tap Settings", sync, "tap OK", "tap OK", "back", "show",
                "tap Settings", tap(R.string.ID_SETTINGS_ITEM_RESETS), tap(R.string.ID_RESETS_DIRT_MILES), "tap OK", "back", "back",
                "tap Settings", sync, "tap OK", "tap OK", "back", "show",
                (Runnable) () -> assertEquals(0, new ORVLiveDBManager().getDirtMiles(), 0)), new PrintStream(screen, true, "UTF-8"));
        mServer.stop(0);
        String[] shown = screen.toString("UTF-8").split("\n== ");
        String synced = null;
        for (String one : shown) {
            synced = synced == null && one.contains("txtMiles") && !one.matches("(?s).*txtMiles +TextView +\"0\".*") ? one : synced;
        }
        assertTrue(screen.toString("UTF-8"), synced != null);
        String dashboard = shown[shown.length - 1];
        assertTrue(dashboard, dashboard.matches("(?s).*txtMiles +TextView +\"0\".*"));
    }
}
