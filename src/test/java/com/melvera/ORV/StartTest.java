/*
 * Runs the whole app in Host with a one-line script, "tap Accept". It then checks three things:
 * the engine load state ends as SUCCESS, the top activity is the dashboard, and the printed
 * screens show the EULA first and the dashboard's four buttons last.
 */
package com.melvera.ORV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvera.ORV.StartUp.EULAStartUpActivity;
import com.melvera.ORV.StartUp.MainORVActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start job: from the launcher the engine loads, and once the EULA is accepted the dashboard shows. */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class StartTest {
    @Test
    public void fromTheLauncherThroughTheEulaToTheDashboard() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host host = new Host();
        // Each screen Host prints goes to screen under a "== " header with its activity's class
        // name, and the checks below search for those headers.
        host.run(new BufferedReader(new StringReader("tap Accept\n")), new PrintStream(screen, true, "UTF-8"));

        assertEquals(MainApplication.EngineLoadState.SUCCESS,
                ((MainApplication) RuntimeEnvironment.getApplication()).getEngineLoadState());
        assertTrue(host.top() instanceof MainORVActivity);
        String shown = screen.toString("UTF-8");
        assertTrue(shown.contains("== " + EULAStartUpActivity.class.getName()));
        // Only the text after the last "== " header is matched, so the four buttons must appear in
        // this order on the final screen.
        assertTrue(shown.substring(shown.lastIndexOf("== ")).matches("(?s)== " + MainORVActivity.class.getName()
                + ".*btnTrackme.*btn_journal_id.*btn_search_id.*btn_settings_id.*"));
    }
}
