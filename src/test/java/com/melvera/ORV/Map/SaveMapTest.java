package com.melvera.ORV.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.SavedMaps.SavedMapsListActivity;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Save map from Track Me's map options, signed in: the visible area's size and area are
 * estimated, Next asks for a name, the map is saved, and Settings' saved maps list it; its details
 * show its name and area, and a ticked row is deleted.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SaveMapTest {
    private final Host mHost = new Host();
    private final Activity[] mTrackMe = new Activity[1];

    @After
    public void tearDown() {
        System.clearProperty("host.storage");
    }

    @Test
    public void savedMapIsListed() throws Exception {
        HostScript.signedIn("rider@example.com");
        mHost.run(new HostScript("tap Accept", "tap btnTrackme", "tap zoom_out", "tap zoom_out", "tap btnMapOptions", "tap Save map",
                (Runnable) () -> mTrackMe[0] = mHost.top(), "tap btnMapSaveNext",
                (Runnable) () -> assertTrue(((TextView) mTrackMe[0].findViewById(R.id.mapSaveAreaValue)).getText().toString()
                        .matches("[0-9.]+ sq mi") && mTrackMe[0].findViewById(R.id.mapSaveSizeValue).isEnabled()),
                "type nameEdit Moab rim", "tap btnRight", "tap Done", "tap Dashboard", "tap btn_settings_id",
                "tap Saved maps",
                HostScript.at(mHost, SavedMapsListActivity.class,
                        () -> assertNotNull(HostScript.withText(mHost.top().getWindow().getDecorView(), "Moab rim"))),
                "tap Moab rim", HostScript.at(mHost, ORVMapPreviewActivity.class, () -> {
                    assertEquals("Moab rim", ((TextView) mHost.top().findViewById(R.id.txtObjectName)).getText().toString());
                    assertTrue(((TextView) mHost.top().findViewById(R.id.txtArea)).getText().toString().matches("[0-9.]+ sq mi"));
                }),
                // the list's edit button, a row ticked, its delete button and OK
                "tap Saved maps", "tap @24", "tap SavedMaps_list_selection_checkbox", "tap @28", "tap OK",
                HostScript.at(mHost, SavedMapsListActivity.class,
                        () -> assertNull(HostScript.withText(mHost.top().getWindow().getDecorView(), "Moab rim")))),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
