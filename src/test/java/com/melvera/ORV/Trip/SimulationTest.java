/*
 * Builds on BacktrackTest's script. controls() inserts the developer-mode steps after the first
 * step and appends a wait for normal guidance and a long press on the waypoint button. The first
 * test stores the engine's latest position, starts the simulation, and waits until the latitude
 * falls below the stored one, since the route leads back from the last fix at 45.003 toward 45.0.
 * It then expects 10 m/s at 1x and 20 m/s after the speed button. The second test presses
 * next-instruction twice, waits for the distance to leave 446 ft, resets, and waits for 446 ft and
 * "Straight on" again.
 */
package com.melvera.ORV.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The developer's simulation: in developer mode (the search word) a long press on Track Me's
 * waypoint button shows its controls; started on a route, the engine's position moves along it at
 * the speed factor shown, which the speed button doubles; Reset after the next-instruction button
 * starts the guidance again from the route's first instruction.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SimulationTest {
    private final Host mHost = new Host();

    private static MovingPos position() {
        // The position is fetched anew on each call, so every check reads the provider's current
        // position.
        return EngineManager.getEngineManager().getEngine().getLocationProvider().getMostRecentPos();
    }

    private String shown(int id) {
        // Casts the found view directly, so a missing view fails with an exception, whereas
        // BacktrackTest's helper returns "".
        return ((TextView) mHost.top().findViewById(id)).getText().toString();
    }

    /** The steps that turn on developer mode, start a backtrack and show the simulation's controls. */
    private static Object[] controls() {
        Object[] backtrack = BacktrackTest.backtrack();
        Object[] developer = {"tap " + BacktrackTest.text(R.string.ID_SEARCH), "type editText hiddenmenu", "enter editText", "back", "back"};
        // backtrack[0] is "tap Accept", so the steps become Accept, Search, type, enter, back,
        // back, and only then the remaining backtrack steps starting with "tap btnTrackme".
        Object[] steps = BacktrackTest.then(new Object[] {backtrack[0]}, developer);
        steps = BacktrackTest.then(steps, java.util.Arrays.copyOfRange(backtrack, 1, backtrack.length));
        return BacktrackTest.then(steps,
                BacktrackTest.until("guidance", () -> BacktrackTest.guidance() == ActiveGuidanceManager.State.STATE_NORMAL),
                "longtap btn_waypoint_white");
    }

    @Test
    public void theSimulationMovesAlongTheRoute() throws Exception {
        // A lambda may capture only effectively final locals, so the start position is shared
        // between steps through this holder.
        AtomicReference<MovingPos> start = new AtomicReference<>();
        mHost.run(new HostScript(BacktrackTest.then(controls(),
                (Runnable) () -> {
                    assertEquals("1x", shown(R.id.replaySpeedFactorButton));
                    // Stored before the simulation starts, so the later wait measures movement
                    // from the position guidance had reached.
                    start.set(position());
                },
                "tap startToggleButton",
                BacktrackTest.until("a move", () -> position().mGeographicCoord.getLatitude() < start.get().mGeographicCoord.getLatitude()),
                (Runnable) () -> assertEquals(10, position().mSpeedMs, 0.01),
                "tap replaySpeedFactorButton",
                (Runnable) () -> {
                    assertEquals("2x", shown(R.id.replaySpeedFactorButton));
                    // 20 is the 10 m/s seen at 1x, doubled by the speed button.
                    assertEquals(20, position().mSpeedMs, 0.01);
                    assertTrue(EngineManager.getEngineManager().getEngine().getLocationProvider().isSimulating());
                })),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }

    @Test
    public void resetAfterNextStartsTheGuidanceAgain() throws Exception {
        // The two next-instruction taps move past the first instruction. The bar's distance is
        // then polled until it differs from 446 ft, and after Reset it is polled until it reads
        // 446 ft again.
        mHost.run(new HostScript(BacktrackTest.then(controls(),
                "tap startToggleButton", "tap nextInstructionButton", "tap nextInstructionButton",
                BacktrackTest.until("a later instruction", () -> !shown(R.id.view_guidancebar_distance).equals("446 ft")),
                "tap resetButton",
                BacktrackTest.until("the first instruction", () -> shown(R.id.view_guidancebar_distance).equals("446 ft")),
                (Runnable) () -> assertEquals("Straight on", shown(R.id.view_guidancebar_text)))),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
