/*
 * Starts the HTTP server on port 8080 over the stub data directory and scripts Settings to the
 * software update screen, then taps Download and Install. Once the run ends, it checks the printed
 * screen output for the intent that hands a package archive to the installer.
 */
package com.melvera.ORV.Update;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Settings > Software update: the update the OTA server (the server stand-in) holds is downloaded,
 * checked, unpacked, and its package handed to the device's installer.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SoftwareInstallTest {

    @Test
    public void theDownloadedUpdatesPackageGoesToTheInstaller() throws Exception {
        // The fixed port 8080 must be free; the data comes from stubs/server/data relative to the
        // working directory.
        HttpServer server = StandInServer.start(8080, new File("stubs/server/data"));
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        try {
            new Host().run(new HostScript("tap OK", "tap Accept", "tap Settings", tap(R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE),
                    tap(R.string.ID_DOWNLOAD), tap(R.string.ID_INSTALL)), new PrintStream(screen, true, "UTF-8"));
        } finally {
            // Stopping the server in finally frees the port even when the script fails.
            server.stop(0);
        }
        String shown = screen.toString("UTF-8");
        // The assertion message is the whole screen output; it passes only if a VIEW intent with
        // the package-archive MIME type was printed as leaving the app.
        assertTrue(shown, shown.contains("(outside the app: Intent { act=android.intent.action.VIEW dat=file:///... typ=application/vnd.android.package-archive"));
    }
}
