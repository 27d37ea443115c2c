package com.melvera.ORV.Synchronization;

import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sync job: the dashboard's sync screen has SyncService sync the user's data with the server;
 * the engine's trail database synchronisation reports it done, so the screen reports the sync
 * complete and closes when it is acknowledged.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SyncTest {
    @Test
    public void theSyncScreenReportsACompleteSync() throws Exception {
        final Host host = new Host();
        // After the start, the dashboard opens its sync screen, as it does when there is data to sync.
        BufferedReader commands = new BufferedReader(new StringReader("tap Accept\nsync\nshow\ntap OK\n")) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if ("sync".equals(line)) {
                    ORVSynchronizeActivity.open(host.top(), false);
                    line = "show";
                }
                return line;
            }
        };
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(commands, new PrintStream(screen, true, "UTF-8"));
        String[] shown = screen.toString("UTF-8").split("\n== ");

        String sync = shown[shown.length - 2];
        assertTrue(sync, sync.startsWith(ORVSynchronizeActivity.class.getName()));
        assertTrue(sync.contains(RuntimeEnvironment.getApplication().getString(R.string.ID_TRAIL_UPDATE_DONE)));
        assertTrue(host.top() instanceof MainORVActivity);
    }
}
