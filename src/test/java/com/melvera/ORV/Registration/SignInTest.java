package com.melvera.ORV.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The account job: under Settings, Account profile, the form refuses a malformed address; with a
 * well-formed one and a password the user signs in and the signed-in profile shows that address
 * and the user's profile as the LiveDb server (here the server stand-in) holds it (no licence
 * follows: the licence server refuses the device's registration).
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SignInTest {
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static boolean signedIn() {
        return EngineManager.getEngineManager().getEngine().IsLoggedIn();
    }

    private HttpServer mServer;

    @Test
    public void aMalformedAddressIsRefusedAWellFormedOneSignsIn() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host host = new Host();
        // the servers come once the app has started (before, its update check would reach them)
        Runnable servers = () -> {
            try {
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        };
        host.run(new HostScript("tap Accept", servers, "tap Settings", "tap " + string(R.string.ID_ACCOUNT_PROFILE),
                "type evEmail rider@", "type evPassword trail2015", "show",
                new Runnable() {
                    @Override
                    public void run() {
                        assertFalse(signedIn());
                    }
                },
                "tap OK", "type evEmail rider@example.com", "tap " + string(R.string.ID_SETTINGS_CONNECT), "show",
                new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(signedIn());
                        assertEquals("rider@example.com", EngineManager.getEngineManager().getEngine().getUserId());
                        assertFalse(((MainApplication) RuntimeEnvironment.getApplication()).getStoreInstance().isRegistered());
                        // the licence server answered the device's registration (refused)
                        assertTrue(ShadowLog.getLogsForTag("BaseStoreInstance").stream()
                                .anyMatch(log -> log.msg.startsWith("onLicensingServerAuthenticateResponse")));
                    }
                }), new PrintStream(screen, true, "UTF-8"));
        mServer.stop(0);
        String[] shown = screen.toString("UTF-8").split("\n== ");

        // the form as shown with the malformed address, and the last screen
        String refused = shown[shown.length - 4], profile = shown[shown.length - 1];
        assertTrue(refused, refused.contains(string(R.string.ID_WARNING_INCORRECT_EMAIL)));
        assertFalse(refused.contains(string(R.string.ID_SETTINGS_CONNECT)));
        assertTrue(profile, profile.contains("\"rider@example.com\"") && profile.contains("btnSignOut"));
        assertTrue(profile, profile.contains("\"Trail Rider\"") && profile.contains("\"Alex Rider\"") && profile.contains("\"Moab\""));
    }
}
