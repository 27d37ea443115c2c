/*
 * Signs a user in, runs the app through Settings to the account profile, picks the gallery's first
 * photo and confirms with OK. The LiveDb profile is read twice: its picture is null before the
 * pick and a bitmap with nonzero width after it. The server is started from inside the script,
 * once the app is running, and stopped at the end.
 */
package com.melvera.ORV.Photo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The signed-in user's profile photo, picked from the gallery, is sent to the LiveDb server, and
 * the profile read from there has it.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class ProfilePhotoTest {
    /**
     * Set only by the servers step inside the script; the stop at the end relies on that step
     * having run.
     */
    private HttpServer mServer;

    @After
    public void tearDown() {
        System.clearProperty("host.storage");
    }

    @Test
    public void thePickedPhotoIsTheServersProfilePicture() throws Exception {
        HostScript.signedIn("rider@example.org");
        Host host = new Host();
        Runnable servers = () -> {
            try {
                // Serves on port 8080 from stubs/server/data. An IOException is rethrown as an
                // AssertionError so that a failed start fails the test.
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        };
        // HostScript.tapCell(host, 0, 0) taps the first cell of the photo grid, which is the
        // picture that should reach the server.
        host.run(new HostScript("tap Accept", servers, "tap Settings", "tap " + RuntimeEnvironment.getApplication().getString(R.string.ID_ACCOUNT_PROFILE),
                (Runnable) () -> assertNull(new ORVLiveDBManager().requestUserProfile().getPicture()),
                "tap ivProfile", HostScript.tapCell(host, 0, 0), "tap OK",
                (Runnable) () -> {
                    Bitmap picture = new ORVLiveDBManager().requestUserProfile().getPicture();
                    assertTrue(picture != null && picture.getWidth() > 0);
                }), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        // Runs only after the whole script has finished.
        mServer.stop(0);
    }
}
