/*
 * Prepares a device on which an address once signed in with its password, starts the app and signs
 * out from the profile. It then tries to sign in with a different password and afterwards with the
 * right one, checking the engine's IsLoggedIn after each attempt. The screen before the last must
 * show the typed wrong password and the service's error. The server is started inside the script
 * and stopped once it ends.
 */
package com.melvera.ORV.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Signing in again: an address that signed in with a password (on this device) and signed out is refused with
 * another password (the sign-in service's error is shown) and signed in with its own.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class PasswordTest {
    /**
     * Resolves string resources from the running application, so taps use the app's own labels.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads the sign-in state through the engine manager, so it works only once the app's engine
     * exists, which is inside the script.
     */
    private static boolean signedIn() {
        return EngineManager.getEngineManager().getEngine().IsLoggedIn();
    }

    private HttpServer mServer;

    /** A device on which the address signed in with the password (the engine keeps both in its folder). */
    static void signedIn(String user, String password) throws Exception {
        HostScript.signedIn(user);
        Files.write(Paths.get(System.getProperty("host.storage"), "data/files/passwords"), (user + "=" + password).getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        // Clears the storage folder property so the next test does not reuse this device's files.
        System.clearProperty("host.storage");
    }

    @Test
    public void anotherPasswordIsRefusedItsOwnSignsIn() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Runnable servers = () -> {
            try {
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        };
        // The connect button is tapped by its resource label.
        String connect = "tap " + string(R.string.ID_SETTINGS_CONNECT);
        signedIn("rider@example.org", "trail2015");
        // Sign out, then two OKs, back into the profile, and a connect attempt with trail2016
        // instead of the stored trail2015.
        new Host().run(new HostScript("tap Accept", servers, "tap Settings", "tap " + string(R.string.ID_ACCOUNT_PROFILE),
                "tap btnSignOut", "tap OK", "tap OK", "tap " + string(R.string.ID_ACCOUNT_PROFILE),
                "type evEmail rider@example.org", "type evPassword trail2016", connect, "show",
                (Runnable) () -> assertFalse(signedIn()),
                "tap OK", "type evEmail rider@example.org", "type evPassword trail2015", connect,
                (Runnable) () -> {
                    assertTrue(signedIn());
                    assertEquals("rider@example.org", EngineManager.getEngineManager().getEngine().getUserId());
                }), new PrintStream(screen, true, "UTF-8"));
        mServer.stop(0);
        String[] shown = screen.toString("UTF-8").split("\n== ");
        // The screen before the last one is expected to hold the refused attempt, with the typed
        // password and the error text.
        String refused = shown[shown.length - 2];
        assertTrue(refused, refused.contains("\"trail2016\"") && refused.contains("Wrong e-mail address or password."));
    }
}
