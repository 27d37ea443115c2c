/*
 * Runs the app in Host with the scripted command "location off" before the EULA is accepted. It
 * then checks that the dashboard showed the location prompt and that tapping Yes sent the location
 * source settings intent out of the app.
 */
package com.melvera.ORV.StartUp;

import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dashboard's location check: with the device's location off it offers the location settings. */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class LocationOffTest {
    @Test
    public void withLocationOffTheDashboardOpensTheLocationSettings() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        String yes = RuntimeEnvironment.getApplication().getString(R.string.ID_COMMON_YES_BUTTON);
        // The "show" command prints the current screen after the EULA closes, so the prompt's text
        // is in the log before Yes is tapped.
        new Host().run(new HostScript("location off", "tap Accept", "show", "tap " + yes), new PrintStream(screen, true, "UTF-8"));

        String shown = screen.toString("UTF-8");
        String prompt = RuntimeEnvironment.getApplication().getString(R.string.ID_DISABLE_CERTAIN_LOCATION);
        assertTrue(shown, shown.contains("== " + MainORVActivity.class.getName()) && shown.contains("\"" + prompt + "\""));
        assertTrue(shown.contains("(outside the app: Intent { act=android.settings.LOCATION_SOURCE_SETTINGS }"));
    }
}
