package com.melvera.ORV.Registration;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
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

/**
 * Creating an account under Settings, Account profile: the address, the password (asked twice) and
 * the user name are typed, New account signs up with the sign-in service (the server stand-in) and
 * signs the new user in, whose profile has that name.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class CreateAccountTest {

    private HttpServer mServer;

    @Test
    public void aNewAccountIsSignedUpAndSignedIn() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Runnable servers = () -> {
            try {
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        };
        new Host().run(new HostScript("tap Accept", servers, "tap Settings", tap(R.string.ID_ACCOUNT_PROFILE),
                tap(R.string.ID_SETTINGS_NEW_ACCOUNT),
                tap(R.string.ID_PROFILE_EMAIL), "type nameEdit dusty@example.net", "enter nameEdit",
                tap(R.string.ID_PASSWORD), "type nameEdit secret1", "enter nameEdit", "type nameEdit secret1", "enter nameEdit",
                tap(R.string.ID_PROFILE_NAME), "type nameEdit Jürgen", "enter nameEdit",
                tap(R.string.ID_SETTINGS_NEW_ACCOUNT), "show",
                new Runnable() {
                    @Override
                    public void run() {
                        assertEquals("dusty@example.net", EngineManager.getEngineManager().getEngine().getUserId());
                        // the user's own record, made by the sign-up from the form
                        assertEquals("Jürgen", new ORVLiveDBManager().requestUserProfile().getName());
                    }
                }), new PrintStream(screen, true, "UTF-8"));
        mServer.stop(0);
        String[] shown = screen.toString("UTF-8").split("\n== ");
        String created = shown[shown.length - 1];
        assertTrue(created, created.contains(RuntimeEnvironment.getApplication().getString(R.string.ID_ACCOUNT_CREATION_ON_LICENSES_SERVER_SUCCESS)));
    }
}
