package com.melvera.ORV.Registration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The account job: a signed-out user signs in under Settings, Account profile. The engine's login
 * (its account server) refuses here, so the screen reports the failure, the user stays signed out
 * and the device is not registered with the licence server.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SignInTest {
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void aRefusedSignInLeavesTheUserSignedOut() throws Exception {
        String commands = "tap Accept\ntap Settings\ntap " + string(R.string.ID_ACCOUNT_PROFILE) + "\nshow\n"
                + "type evEmail rider@example.org\ntype evPassword trail2015\ntap " + string(R.string.ID_SETTINGS_CONNECT) + "\nshow\n";
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host host = new Host();
        host.run(new BufferedReader(new StringReader(commands)), new PrintStream(screen, true, "UTF-8"));
        String[] shown = screen.toString("UTF-8").split("\n== ");

        String signIn = shown[shown.length - 2];
        assertTrue(signIn, signIn.contains("evEmail") && signIn.contains("evPassword"));
        assertTrue(signIn.contains(string(R.string.ID_SETTINGS_NEW_ACCOUNT)));
        assertTrue(shown[shown.length - 1].contains(string(R.string.ID_USER_DATA_SYNCHRONIZING_FAILED)));

        assertFalse(EngineManager.getEngineManager().getEngine().IsLoggedIn());
        assertFalse(((MainApplication) RuntimeEnvironment.getApplication()).getStoreInstance().isRegistered());
    }
}
