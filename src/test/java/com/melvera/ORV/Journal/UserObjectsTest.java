package com.melvera.ORV.Journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.MapPreview.EditObjectActivity;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.Photo.PhotoViewerActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.Trip.TrailCompleteActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The user's own objects, which the engine keeps, in the Journal: after Track Me saved a track with
 * a quick waypoint and one by coordinates, the log lists the track and the waypoint of the log,
 * sorts them by name and by date, opens the waypoint's details (its attributes' Edit renames it and
 * changes its type; a photo added there shows in them and opens full screen) and the track's trail
 * view (with the waypoint saved on the track), makes a new trip of two selected rows (not under an
 * empty name) and deletes a row.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class UserObjectsTest {
    private final Host mHost = new Host();

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String shown(Host host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return shown(mHost, id);
    }

    /** Track Me: a track with a quick waypoint and one by coordinates, saved as "Desert loop". */
    public static List<Object> record(Host mHost, Runnable whileRecording, Runnable atFinish, Runnable atComplete) {
        return new ArrayList<Object>(Arrays.asList("tap Accept", "tap btnTrackme", "tap trackme_action_button",
                "gps 45.0 7.0", "gps 45.001 7.0", "gps 45.002 7.001",
                (Runnable) () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)),
                HostScript.at(mHost, ORVTrackMeActivity.class, whileRecording),
                "tap btn_waypoint_white_upper", "tap Campsite", "tap " + text(R.string.ID_COMMON_SAVE_BUTTON),
                "tap trackme_action_button", "tap btn_waypoint_white", "tap " + text(R.string.ID_COORDINATES),
                "type edtCoordLatDegrees 45.01", "type edtCoordLonDegrees 7.01", "enter edtCoordLonDegrees",
                "tap " + text(R.string.ID_COMMON_SAVE_BUTTON), "tap Viewpoint", "tap Next",
                "type nameEditText Alpine spring", "tap " + text(R.string.ID_COMMON_SAVE_BUTTON),
                "tap btn_finish", HostScript.at(mHost, EditObjectActivity.class, atFinish),
                "type nameEditText Desert loop", "tap " + text(R.string.ID_COMMON_SAVE_BUTTON),
                HostScript.at(mHost, TrailCompleteActivity.class, atComplete)));
    }

    private ListView list() {
        return mHost.top().findViewById(android.R.id.list);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TTWListItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** A finger on the list's row of that name. */
    private Runnable row(final String name) {
        return () -> {
            int position = rows().indexOf(name);
            assertTrue(rows().toString(), position >= 0);
            list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        };
    }

    @Test
    public void logListsSortsOpensGroupsAndDeletes() throws Exception {
        Runnable none = () -> { };
        List<Object> steps = record(mHost, none, none, none);
        steps.addAll(Arrays.asList("tap " + text(R.string.ID_COMMON_OKAY_BUTTON),
                HostScript.at(mHost, JournalActivity.class, () -> assertEquals(2, rows().size())),
                "tap sortButton", "tap " + text(R.string.ID_NAME),
                (Runnable) () -> assertEquals(Arrays.asList("Alpine spring", "Desert loop"), rows()),
                // newest first: the trip began with its track's first point, before the waypoint was made
                "tap " + text(R.string.ID_ORV_SEARCH_SORT_BY_DATE),
                (Runnable) () -> assertEquals(Arrays.asList("Alpine spring", "Desert loop"), rows()),
                "tap sortButton", row("Alpine spring"),
                HostScript.at(mHost, ORVMapPreviewActivity.class, () -> {
                    assertEquals("Alpine spring", shown(R.id.txtObjectName));
                    assertEquals("Viewpoint", shown(R.id.waypoint_details_type_value));
                }),
                // its attributes' Edit renames it and changes its type (the type list's Save, then the form's)
                "tap btnWaypointAttributes", "tap common_object_edit_button", "type nameEditText Alpine lake",
                "tap common_object_type_layout", "tap Fuel", "tap " + text(R.string.ID_COMMON_SAVE_BUTTON),
                "tap " + text(R.string.ID_COMMON_SAVE_BUTTON), "back",
                HostScript.at(mHost, ORVMapPreviewActivity.class, () -> {
                    assertEquals("Alpine lake", shown(R.id.txtObjectName));
                    assertEquals("Fuel", shown(R.id.waypoint_details_type_value));
                }),
                // a photo added in its details shows there when they open again, and opens full screen
                "tap btnEditWaypoint", "tap btnEditWaypointAddPhotos", HostScript.tapCell(mHost, 0, 0), "tap Add", "tap Done",
                "back", HostScript.at(mHost, JournalActivity.class, () -> assertEquals(Arrays.asList("Alpine lake", "Desert loop"), rows())),
                row("Alpine lake"),
                HostScript.at(mHost, ORVMapPreviewActivity.class,
                        () -> assertNotNull(((ImageView) mHost.top().findViewById(R.id.waypointImage1)).getDrawable())),
                "tap waypointImage1", HostScript.at(mHost, PhotoViewerActivity.class, () -> { }), "back", "back",
                row("Desert loop"),
                HostScript.at(mHost, ORVMapPreviewActivity.class, () -> {
                    // the trail view, with the waypoint saved on the track
                    assertEquals("Desert loop", shown(R.id.txtObjectName));
                    assertTrue(HostScript.withText(mHost.top().findViewById(android.R.id.content), "Campsite 1") != null);
                }),
                "back", "tap journal_log_edit_button", "tap " + text(R.string.ID_NEW_TRIP),
                HostScript.at(mHost, EditNameActivity.class, () -> assertEquals("Trip 1", shown(R.id.nameEdit))),
                "type nameEdit", "enter nameEdit",
                HostScript.at(mHost, EditNameActivity.class, () -> { }),
                "type nameEdit Weekend", "enter nameEdit", row("Desert loop"), row("Alpine lake"),
                "tap " + text(R.string.ID_COMMON_SAVE_BUTTON),
                HostScript.at(mHost, JournalActivity.class, () -> assertTrue(rows().toString(), rows().contains("Weekend"))),
                row("Weekend"),
                HostScript.at(mHost, ORVMapPreviewActivity.class, () -> {
                    // the trip's content: both rows it was made of
                    assertTrue(HostScript.withText(mHost.top().findViewById(android.R.id.content), "Desert loop") != null);
                    assertTrue(HostScript.withText(mHost.top().findViewById(android.R.id.content), "Alpine lake") != null);
                }),
                "back", "tap journal_log_edit_button", row("Alpine lake"),
                "tap bottom_bar_trip_journal_edit_delete_btn", "tap " + text(R.string.ID_COMMON_OKAY_BUTTON),
                (Runnable) () -> assertEquals(rows().toString(), -1, rows().indexOf("Alpine lake"))));
        mHost.run(new HostScript(steps.toArray()), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
