package com.melvera.ORV.Synchronization;

import static org.junit.Assert.assertTrue;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.Trip.HostScript;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sync job: Settings > Synchronize now, for a signed-in user, has SyncService sync the user's data with the server;
 * the engine's trail database synchronisation reports it done, so the sync screen closes, and Settings, with the
 * engine's vector map cache there, saves the wish list's maps and reports the sync complete.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SyncTest {
    @After
    public void tearDown() {
        System.clearProperty("host.storage");
    }

    @Test
    public void theSyncScreenReportsACompleteSync() throws Exception {
        final Host host = new Host();
        HostScript.signedIn("rider@example.com");
        BufferedReader commands = new BufferedReader(new StringReader("tap Accept\ntap btn_settings_id\ntap "
                + RuntimeEnvironment.getApplication().getString(R.string.ID_SETTINGS_ITEM_MANUAL_SYNC) + "\ntap OK\nshow\nshow\nshow\n"));
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(commands, new PrintStream(screen, true, "UTF-8"));
        String[] shown = screen.toString("UTF-8").split("\n== ");

        String settings = shown[shown.length - 1];
        assertTrue(screen.toString("UTF-8"), screen.toString("UTF-8").contains("-> " + ORVSynchronizeActivity.class.getName()));
        assertTrue(settings, settings.startsWith(ORVTextItemsGroupListActivity.class.getName())
                && settings.contains(RuntimeEnvironment.getApplication().getString(R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS)));
        assertTrue(host.top() instanceof ORVTextItemsGroupListActivity);
    }
}
