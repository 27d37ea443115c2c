package com.melvera.ORV.Trip;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.MapPreview.EditObjectActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.WaypointType.WaypointSelectTypeActivity;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Track Me from the dashboard: the track records and pauses with the action button; the device's
 * GPS fixes, while it records, make a stretch of track, and only then can a quick waypoint, the
 * backtrack and Finish be had; a quick waypoint asks for its type, Backtrack's OK follows the
 * track back, Finish opens the trail's save form, and discarding the trail stops the track and
 * goes back to the dashboard.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class TrackMeTest {
    private final Host mHost = new Host();

    /** Ten seconds of the device's time: Track Me looks at the track length that often. */
    private static final Runnable tenSeconds = new Runnable() {
        @Override
        public void run() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
    };

    private static EngineManager.ActiveTrackManager track() {
        return EngineManager.getEngineManager().getActiveTrack();
    }

    private String title() {
        return ((BaseORVActivity) mHost.top()).getBarManager().getTopBar().getTitle();
    }

    private boolean shown(int id) {
        return mHost.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean enabled(int id) {
        return mHost.top().findViewById(id).isEnabled();
    }

    @Test
    public void recordPauseWaypointBacktrackAndFinish() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        mHost.run(new HostScript("tap Accept", "tap btnTrackme",
                HostScript.at(mHost, ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // a track is started for the screen, paused until the user starts it
                        assertTrue(track().isActive());
                        assertTrue(ORVTrackMeActivity.isActiveTrackPaused());
                        assertEquals(mHost.top().getString(R.string.ID_PAUSED), title());
                        assertTrue(shown(R.id.btn_finish));
                        assertFalse(enabled(R.id.btn_finish));
                    }
                }),
                "tap trackme_action_button", "gps 45.0 7.0", "gps 45.001 7.0", "gps 45.002 7.001", tenSeconds,
                HostScript.at(mHost, ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertFalse(ORVTrackMeActivity.isActiveTrackPaused());
                        assertEquals(mHost.top().getString(R.string.ID_RESUME), title());
                        assertTrue(shown(R.id.btn_waypoint_white_upper));
                        assertTrue(enabled(R.id.btn_waypoint_white_upper));
                        assertFalse(shown(R.id.btn_finish));
                    }
                }),
                "tap btn_waypoint_white_upper",
                HostScript.at(mHost, WaypointSelectTypeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertEquals(mHost.top().getString(R.string.ID_VIEW_QUICK_WAYPOINT_SELECT_TYPE), title());
                    }
                }),
                tap(R.string.ID_COMMON_CANCEL_BUTTON),
                "tap trackme_action_button",
                HostScript.at(mHost, ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(ORVTrackMeActivity.isActiveTrackPaused());
                        assertTrue(enabled(R.id.btn_finish));
                        assertTrue(enabled(R.id.backtrack_action_button));
                    }
                }),
                "tap backtrack_action_button", tap(R.string.ID_COMMON_OKAY_BUTTON),
                "tap btn_finish",
                HostScript.at(mHost, EditObjectActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(ORVTrackMeActivity.isActiveTrackPaused());
                    }
                }),
                tap(R.string.ID_EDIT_DISCARD_BATTON), tap(R.string.ID_COMMON_OKAY_BUTTON),
                HostScript.at(mHost, MainORVActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // the discarded trail's track is stopped
                        assertFalse(track().isActive());
                    }
                })), new PrintStream(screen, true, "UTF-8"));

        String shown = screen.toString("UTF-8");
        assertTrue(shown.contains("-> " + WaypointSelectTypeActivity.class.getName() + " (for result 2000)"));
        assertTrue(shown.contains("-> " + EditObjectActivity.class.getName() + " (for result 5000)"));
    }
}
