package com.melvera.ORV.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Backtrack from Track Me: the route runs back along the recorded track; the guidance bar shows
 * the next point and the distance to it along the legs, which a fix further on shortens; the turn
 * list lists a turn for each point to the track's start; a fix at the start brings the arrival
 * popup and ends guidance.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class BacktrackTest {
    private final Host mHost = new Host();

    /** The steps that record a short track and start the backtrack along it. */
    static Object[] backtrack() {
        return new Object[] {"tap Accept", "tap btnTrackme", "tap trackme_action_button", "gps 45.0 7.0",
                "gps 45.001 7.0", "gps 45.002 7.001", "gps 45.003 7.002",
                (Runnable) () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)),
                "tap trackme_action_button", "tap backtrack_action_button", "tap " + text(R.string.ID_COMMON_OKAY_BUTTON)};
    }

    static Object[] then(Object[] first, Object... more) {
        Object[] steps = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, steps, first.length, more.length);
        return steps;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits (the app's threads going on) until the condition holds. */
    static Runnable until(String what, BooleanSupplier condition) {
        return () -> {
            for (int round = 0; round < 1200 && !condition.getAsBoolean(); round++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            if (!condition.getAsBoolean()) {
                throw new AssertionError("no " + what);
            }
        };
    }

    static ActiveGuidanceManager.State guidance() {
        return EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().getState();
    }

    private String shown(int id) {
        View view = mHost.top().findViewById(id);
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    private boolean showing(String text) {
        View view = HostScript.withText(mHost.top().getWindow().getDecorView(), text);
        return view != null && view.isShown();
    }

    @Test
    public void guidesBackAlongTheTrackToItsStart() throws Exception {
        mHost.run(new HostScript(then(backtrack(), until("next point", () -> shown(R.id.view_guidancebar_distance).equals("446 ft")),
                (Runnable) () -> assertEquals("Straight on", shown(R.id.view_guidancebar_text)),
                "gps 45.0015 7.0005",
                until("shorter distance", () -> shown(R.id.view_guidancebar_distance).equals("223 ft")),
                "tap view_guidancebar_icon",
                HostScript.at(mHost, TurnListActivity.class, () -> {
                    assertNotNull(HostScript.withText(mHost.top().getWindow().getDecorView(), "446ft Bear left"));
                    assertNotNull(HostScript.withText(mHost.top().getWindow().getDecorView(), "364ft End of Back Track"));
                }),
                "back", "gps 45.0 7.0",
                until("arrival", () -> showing(text(R.string.ID_ARRIVING_NOTIFICATION_TEXT))),
                until("guidance ended", () -> guidance() == ActiveGuidanceManager.State.STATE_INACTIVE))),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
