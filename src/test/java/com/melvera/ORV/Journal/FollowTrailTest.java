/*
 * Records a short track with one waypoint, saves it as "Morning loop", then follows it from the
 * Journal and waits for guidance and two alarms in turn. The HostScript mixes string commands with
 * Runnable steps that until builds. Each of those steps polls a condition between commands, so the
 * later gps fixes are only fed once the earlier state has been reached. The printed trace goes to
 * a discarded byte stream.
 */
package com.melvera.ORV.Journal;

import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A saved trail from Journal: Follow trail, then Follow to start, starts guidance to the trail's
 * start; a fix near the trail's waypoint brings that waypoint's alarm (its popup), and a fix far
 * off the trail the track-leaving alarm.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class FollowTrailTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Host.
     */
    private final Host mHost = new Host();

    /**
     * Resolves labels from resources so that tap commands match the text the app actually shows.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns a step that blocks until the condition holds or about 300 rounds of 50 ms (15 s)
     * have passed, failing with "no " plus the description.
     */
    private static Runnable until(String what, BooleanSupplier condition) {
        return () -> {
            for (int round = 0; round < 300 && !condition.getAsBoolean(); round++) {
                // Advances the looper's clock so that posted and delayed work runs, while the real
                // sleep below gives work on other threads time to progress.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Checked once more after the loop, so a condition that became true during the last
            // round still passes.
            if (!condition.getAsBoolean()) {
                throw new AssertionError("no " + what);
            }
        };
    }

    private boolean showing(String text) {
        // Searches the whole window of the top activity for a view with that text; the result is
        // null when none exists.
        View view = HostScript.withText(mHost.top().getWindow().getDecorView(), text);
        // isShown also requires every ancestor to be visible, so a popup that exists but is hidden
        // does not count.
        return view != null && view.isShown();
    }

    @Test
    public void followToStartGuidesAndAlarms() throws Exception {
        // The trail runs from 45.0,7.0 to 45.003,7.002. The distance wait expects "0.2 mi" because
        // that last fix is about 333 m north and 157 m east of the start, roughly 368 m or 0.23
        // mi. The fix 45.0011 7.0 lies next to the Campsite waypoint recorded at 45.001, while
        // 45.01 7.01 is about a kilometre off the track.
        mHost.run(new HostScript("tap Accept", "tap btnTrackme", "tap trackme_action_button", "gps 45.0 7.0",
                "gps 45.001 7.0", "tap btn_waypoint_white_upper", "tap Campsite", "tap " + text(R.string.ID_COMMON_SAVE_BUTTON),
                "gps 45.002 7.001", "gps 45.003 7.002",
                "tap trackme_action_button", "tap btn_finish", "type nameEditText Morning loop",
                "tap " + text(R.string.ID_COMMON_SAVE_BUTTON), "back", "tap " + text(R.string.ID_COMMON_OKAY_BUTTON),
                "tap Morning loop", "tap " + text(R.string.app_trip_btnfollowtrailbutton), "tap " + text(R.string.app_trip_btnfollowtostart),
                until("guidance", () -> EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().getState()
                        == ActiveGuidanceManager.State.STATE_NORMAL),
                HostScript.at(mHost, ORVTrackMeActivity.class, () -> { }),
                until("distance to the start", () -> "0.2 mi".equals(
                        ((TextView) mHost.top().findViewById(R.id.view_guidancebar_distance)).getText().toString())),
                "gps 45.0011 7.0",
                until("waypoint alarm", () -> showing("Campsite 1")),
                "gps 45.01 7.01",
                until("track-leaving alarm", () -> showing(text(R.string.ID_ROUTE_DEVIATION_TEXT)))),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
