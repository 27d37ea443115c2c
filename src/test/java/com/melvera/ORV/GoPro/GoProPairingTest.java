/*
 * Runs the whole app on a scripted Host: the script taps through the first screen and Settings
 * into camera pairing, types the password and prints the screens; the test then checks the saved
 * network, password and camera type, and what was shown.
 */
package com.melvera.ORV.GoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pairing a camera from Settings: power it on, turn on its Wi-Fi, the app finds it among the
 * networks around (the device's), asks its password and joins it, then keeps it for preview and gallery.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class, qualifiers = "h2000dp")
public class GoProPairingTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theCameraIsFoundJoinedWithItsPasswordAndKept() throws Exception {
        Host host = new Host();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // Each string is one step: tap by label, type into nameEdit, enter to submit it, and show
        // to print the current screen into the stream.
        host.run(new HostScript("tap Accept", "tap Settings", "tap Connect your camera", "tap Action camera, model 3", "tap Next", "tap Next",
                "type nameEdit hero1234", "enter nameEdit", "show"), new PrintStream(screen, true, "UTF-8"));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertEquals("Camera", settings.getString("NETWORK_CONNECTION", null));
        assertEquals("hero1234", settings.getString("NETWORK_CONNECTION_PASS", null));
        // getInt defaults to 0, so a missing camera type also fails.
        assertEquals(GoProUtils.GoPro.Hero3.getType(), settings.getInt(GoProUtils.TAG_GO_PRO, 0));
        String shown = screen.toString("UTF-8");
        assertTrue(shown.contains("\"" + mApp.getString(R.string.ID_CAMERA_WIFI_INFO) + "\""));
        // Only the text after the last "== " is searched, so the preview label must appear in the
        // final output, not just earlier.
        assertTrue(shown.substring(shown.lastIndexOf("== ")).contains("\"" + mApp.getString(R.string.ID_CAMERA_PREVIEW) + "\""));
    }
}
