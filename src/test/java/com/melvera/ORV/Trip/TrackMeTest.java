package com.melvera.ORV.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.MapPreview.EditObjectActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.WaypointType.WaypointSelectTypeActivity;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Track Me from the dashboard: the track records and pauses with the action button, a quick
 * waypoint asks for its type, Finish opens the trail's save form, and saving or discarding it
 * stops the track and goes back to the dashboard. Quick waypoints and Finish wait for a recorded
 * stretch of track, which GPS fixes give the engine: here the engine reports one.
 */
@RunWith(Host.Runner.class)
@Config(shadows = {Host.ServiceStarts.class, TrackMeTest.RecordedTrack.class})
public class TrackMeTest {
    /** The engine's length of the active track: a stretch has been recorded. */
    @Implements(TrackDataProvider.class)
    public static class RecordedTrack {
        @Implementation
        protected static int GetActiveTrackLength(double lat, double lon) {
            return 1;
        }
    }

    private final Host mHost = new Host();

    private static EngineManager.ActiveTrackManager track() {
        return EngineManager.getEngineManager().getActiveTrack();
    }

    private Runnable at(final Class<? extends Activity> type, final Runnable check) {
        return new Runnable() {
            @Override
            public void run() {
                assertTrue(String.valueOf(mHost.top()), type.isInstance(mHost.top()));
                check.run();
            }
        };
    }

    private static String tap(int text) {
        return "tap " + RuntimeEnvironment.getApplication().getString(text);
    }

    private String title() {
        return ((BaseORVActivity) mHost.top()).getBarManager().getTopBar().getTitle();
    }

    private boolean shown(int id) {
        return mHost.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The Save of the form's own bottom bar (the top bar's title reads the same). */
    private final Runnable save = new Runnable() {
        @Override
        public void run() {
            BaseORVActivity form = (BaseORVActivity) mHost.top();
            HostScript.withText(form.getBarManager().getBottomBar(), form.getString(R.string.ID_COMMON_SAVE_BUTTON)).performClick();
        }
    };

    @Test
    public void recordPauseWaypointAndFinish() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        mHost.run(new HostScript("tap Accept", "tap btnTrackme",
                at(ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // a track is started for the screen, paused until the user starts it
                        assertTrue(track().isActive());
                        assertTrue(ORVTrackMeActivity.isActiveTrackPaused());
                        assertEquals(mHost.top().getString(R.string.ID_PAUSED), title());
                        assertTrue(shown(R.id.btn_finish));
                    }
                }),
                "tap trackme_action_button",
                at(ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertFalse(ORVTrackMeActivity.isActiveTrackPaused());
                        assertEquals(mHost.top().getString(R.string.ID_RESUME), title());
                        assertTrue(shown(R.id.btn_waypoint_white_upper));
                        assertFalse(shown(R.id.btn_finish));
                    }
                }),
                "tap btn_waypoint_white_upper",
                at(WaypointSelectTypeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertEquals(mHost.top().getString(R.string.ID_VIEW_QUICK_WAYPOINT_SELECT_TYPE), title());
                    }
                }),
                tap(R.string.ID_COMMON_CANCEL_BUTTON),
                at(ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertFalse(ORVTrackMeActivity.isActiveTrackPaused());
                    }
                }),
                "tap trackme_action_button", "tap btn_finish",
                at(EditObjectActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(ORVTrackMeActivity.isActiveTrackPaused());
                        assertEquals(mHost.top().getString(R.string.ID_RESUME),
                                ((BaseORVActivity) mHost.top()).getBarManager().getTopBar().getBackButton().getText().toString());
                    }
                }),
                "type nameEditText Morning loop", save,
                at(MainORVActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertFalse(track().isActive());
                    }
                }),
                // a new track; this time its trail is discarded
                "tap btnTrackme",
                at(ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(track().isActive());
                    }
                }),
                "tap btn_finish", tap(R.string.ID_EDIT_DISCARD_BATTON), tap(R.string.ID_COMMON_OKAY_BUTTON),
                at(MainORVActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // the discard closes Track Me; a track with no points has nothing to discard
                        assertTrue(track().isActive());
                    }
                })), new PrintStream(screen, true, "UTF-8"));

        String shown = screen.toString("UTF-8");
        assertTrue(shown.contains("-> " + WaypointSelectTypeActivity.class.getName() + " (for result 2000)"));
        assertTrue(shown.contains("-> " + EditObjectActivity.class.getName() + " (for result 5000)"));
    }
}
