package com.melvera.ORV.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.quanotra.EML.Engine;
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
 * The account's password and its deletion, for a signed-in user: Change password asks for the
 * current password first and refuses another; with it, the new one is kept (the old one no longer
 * signs in). Delete account also asks for it: with another it is refused; with it the user's records
 * are dropped (the profile the user had edited is gone) and the user is signed out.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class AccountTest {
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Engine engine() {
        return EngineManager.getEngineManager().getEngine();
    }

    private HttpServer mServer;

    @After
    public void tearDown() {
        System.clearProperty("host.storage");
    }

    @Test
    public void thePasswordIsChangedAndTheAccountDeletedOnlyWithTheCurrentPassword() throws Exception {
        HostScript.signedIn("rider@example.com");
        Files.write(Paths.get(System.getProperty("host.storage"), "data/files/passwords"), "rider@example.com=trail2015".getBytes("UTF-8"));
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Runnable servers = () -> {
            try {
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        };
        String changePassword = "tap " + string(R.string.ID_PASSWORD), refused = "Wrong e-mail address or password.";
        new Host().run(new HostScript("tap Accept", servers, "tap Settings", "tap " + string(R.string.ID_ACCOUNT_PROFILE),
                "tap City", "type nameEdit Ouray", "enter nameEdit",
                changePassword, "type nameEdit trail2016", "enter nameEdit", "show",
                "tap OK", changePassword, "type nameEdit trail2015", "enter nameEdit",
                "type nameEdit newtrail1", "enter nameEdit", "type nameEdit newtrail1", "enter nameEdit", "show",
                (Runnable) () -> {
                    assertEquals(refused, engine().LoginUser("rider@example.com", "trail2015"));
                    assertEquals("Ok", engine().LoginUser("rider@example.com", "newtrail1"));
                    assertEquals("Ouray", new ORVLiveDBManager().requestUserProfile().getCity());
                },
                "tap OK", "tap Settings", "tap " + string(R.string.ID_SETTINGS_ITEM_RESETS), "tap " + string(R.string.ID_RESETS_DELETE_ACCOUNT),
                "type nameEdit trail2015", "enter nameEdit", "show",
                (Runnable) () -> assertTrue(engine().IsLoggedIn()),
                "tap OK", "tap " + string(R.string.ID_RESETS_DELETE_ACCOUNT), "type nameEdit newtrail1", "enter nameEdit", "show",
                (Runnable) () -> {
                    assertFalse(engine().IsLoggedIn());
                    // the address signs in anew, with any password, and its records are the server's first ones
                    assertEquals("Ok", engine().LoginUser("rider@example.com", "another1"));
                    assertEquals("Moab", new ORVLiveDBManager().requestUserProfile().getCity());
                }), new PrintStream(screen, true, "UTF-8"));
        mServer.stop(0);
        String out = screen.toString("UTF-8");
        assertTrue(out, out.contains(refused));
        assertTrue(out, out.contains(string(R.string.ID_WARNING_CHANGE_PASSWORD_OK)));
    }
}
