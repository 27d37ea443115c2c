package com.melvera.ORV.Registration;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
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
 * Forgot password, under Settings, Account profile: the address typed into the form (handed back
 * on the keyboard's action key) goes to the sign-in service (ContentManager's User/ResetPassword,
 * here the server stand-in), and the screen confirms what it answers; a malformed address gets the
 * service's refusal.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class PasswordResetTest {
    private final ByteArrayOutputStream mLog = new ByteArrayOutputStream();
    private HttpServer mServer;

    @Test
    public void theServiceConfirmsAResetForAnAddressAndRefusesAMalformedOne() throws Exception {
        String confirmed = RuntimeEnvironment.getApplication().getString(R.string.ID_COMFIRMATION_FORGOT_PASSWORD);
        Host host = new Host();
        Runnable enter = () -> ((TextView) host.top().findViewById(R.id.nameEdit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the servers come once the app has started (before, its update check would reach them)
        Runnable servers = () -> {
            PrintStream err = System.err;
            try {
                System.setErr(new PrintStream(mLog, true, "UTF-8"));
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            } finally {
                System.setErr(err);
            }
        };
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        try {
            host.run(new HostScript("tap Accept", servers, "tap Settings", "tap Account profile",
                    "tap btnPass", "type nameEdit rider.example.org", enter, "tap OK",
                    "tap btnPass", "type nameEdit rider@example.org", enter), new PrintStream(screen, true, "UTF-8"));
        } finally {
            mServer.stop(0);
        }
        String shown = screen.toString("UTF-8");
        int refused = shown.indexOf("\"That is no address\"");
        assertTrue(shown, refused > 0 && shown.indexOf("\"" + confirmed + "\"") > refused);
        String log = mLog.toString("UTF-8");
        assertTrue(log, log.contains("GET /ContentManagerServer/User/ResetPassword?email=rider%40example.org 200\n"));
    }
}
