package com.melvera.ORV.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvera.ORV.Host;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.Journal.UserObjectsTest;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Track Me's saves: a track recorded from GPS fixes shows its time running and its length in miles;
 * a quick waypoint and one by coordinates are saved; Finish proposes a numbered name, the track is
 * saved under the typed one, the trail-complete screen shows its length and the dashboard the new
 * trail and its miles; after Settings > General > units (km), lengths are in kilometres.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class TrackMeSaveTest {
    private final Host mHost = new Host();

    private String shown(int id) {
        return UserObjectsTest.shown(mHost, id);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void trackMeSavesTrackAndWaypoints() throws Exception {
        List<Object> steps = UserObjectsTest.record(mHost, () -> {
            assertNotEquals("00:00:00", shown(R.id.track_time));
            // 247 m of track
            assertEquals("0.2", shown(R.id.track_distance));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ID_UNITS_MILES_TEXT), shown(R.id.track_distance_unit));
        }, () -> assertEquals("Track 1", shown(R.id.nameEditText)), () -> {
            assertEquals("Desert loop", shown(R.id.nameTrailComplete));
            assertEquals("+0.2", shown(R.id.dataLengthTrailComplete));
        });
        steps.addAll(Arrays.asList("tap " + RuntimeEnvironment.getApplication().getString(R.string.ID_COMMON_OKAY_BUTTON), "tap Dashboard",
                HostScript.at(mHost, MainORVActivity.class, () -> {
                    assertEquals("1", shown(R.id.txtTrails));
                    assertEquals("0.2", shown(R.id.txtMiles));
                })));
        mHost.run(new HostScript(steps.toArray()), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }

    @Test
    public void theSavedTripBeginsWithItsTrack() throws Exception {
        Runnable none = () -> { };
        // a second of the clock the engine stamps the track's points and the waypoints with
        List<Object> steps = UserObjectsTest.record(mHost, () -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }, none, none);
        steps.addAll(Arrays.asList("tap " + string(R.string.ID_COMMON_OKAY_BUTTON),
                HostScript.at(mHost, JournalActivity.class, () -> {
                    // the trip began at its track's first point, before the waypoint made while it recorded
                    String trip = journalDate("Desert loop"), waypoint = journalDate("Alpine spring");
                    assertTrue(trip + " " + waypoint, trip.compareTo(waypoint) < 0);
                })));
        mHost.run(new HostScript(steps.toArray()), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }

    /** The date and time of the Journal's row of that name. */
    private String journalDate(String name) {
        ListAdapter rows = ((ListView) mHost.top().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((TTWListItem) rows.getItem(i)).getName().equals(name)) {
                return ((TTWListItem) rows.getItem(i)).GetIsoDate();
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void kilometresAfterTheUnitsSetting() throws Exception {
        Runnable none = () -> { };
        List<Object> steps = UserObjectsTest.record(mHost, () -> {
            assertEquals("0.2", shown(R.id.track_distance));
            assertEquals(string(R.string.ID_UNITS_KM), shown(R.id.track_distance_unit));
        }, none, () -> assertTrue(shown(R.id.unitLengthTrailComplete).startsWith(string(R.string.ID_UNITS_KM))));
        steps.addAll(1, Arrays.asList("tap Settings", "tap " + string(R.string.ID_SETTINGS_ITEM_GENERAL),
                "tap " + string(R.string.ID_UNITS_KM), "back", "back"));
        mHost.run(new HostScript(steps.toArray()), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
