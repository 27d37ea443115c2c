/*
 * Drives the app through one scripted run on a Host: it accepts the start screen, opens Track Me,
 * pushes the turn list from there and checks its title, then records a track from two GPS fixes,
 * finishes and names it, sets one difficulty value and saves. It then checks the trail-complete
 * screen and that its OK leads to the journal. String steps are commands and Runnable steps run
 * code against mHost.top(); each HostScript.at step also names the activity class it is for. The
 * printed screen output goes into a buffer that is never read.
 */
package com.melvera.ORV.Trip;

import static com.melvera.ORV.Trip.HostScript.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.DifficlutyGrid.DifficultyGridFragment;
import com.melvera.ORV.Host;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.MapPreview.EditObjectActivity;
import com.melvera.ORV.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The trail-complete screen as Track Me opens it once a recorded track (GPS fixes while it
 * records) is finished and saved under a typed name, and the turn list Track Me opens from its
 * guidance bar.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class TrailCompleteTest {
    /**
     * One Host per test instance; the script and the title() helper both read its current top
     * activity.
     */
    private final Host mHost = new Host();

    /**
     * Reads the top bar title of whatever activity is on top; the cast throws ClassCastException
     * if that activity does not extend BaseORVActivity.
     */
    private String title() {
        return ((BaseORVActivity) mHost.top()).getBarManager().getTopBar().getTitle();
    }

    @Test
    public void trailCompleteAndTurnList() throws Exception {
        // Order matters: the turn list is opened and closed with Done before recording starts. The
        // two gps steps are 0.001 degree of latitude apart, about 111 m, and sit between the two
        // action-button taps.
        mHost.run(new HostScript("tap Accept", "tap btnTrackme",
                HostScript.at(mHost, ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // Opens the turn list with an explicit Intent from the Track Me activity,
                        // not through a tap.
                        mHost.top().startActivity(new Intent(mHost.top(), TurnListActivity.class));
                    }
                }),
                HostScript.at(mHost, TurnListActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // Compares against the resource string, so the check holds in any locale
                        // the test runs with.
                        assertEquals(mHost.top().getString(R.string.ID_DESTINATIONS_LIST), title());
                    }
                }),
                tap(R.string.ID_DONE),
                "tap trackme_action_button", "gps 45.0 7.0", "gps 45.001 7.0",
                "tap trackme_action_button", "tap btn_finish", "type nameEditText Morning loop",
                HostScript.at(mHost, EditObjectActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // the form shows the difficulty grid: 4WD a must
                        assertTrue(mHost.top().findViewById(R.id.orv_difficulty_grid_item_wd).isShown());
                        // Clicks the child tagged "3" in the 4WD row; the next step reads that 3
                        // back from the fragment.
                        mHost.top().findViewById(R.id.orv_difficulty_grid_item_wd).findViewWithTag("3").performClick();
                    }
                }),
                HostScript.at(mHost, EditObjectActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // Uses the platform fragment manager (getFragmentManager) and finds the
                        // grid by its container id.
                        DifficultyGridFragment grid = (DifficultyGridFragment) mHost.top().getFragmentManager().findFragmentById(R.id.difficulty_grid);
                        // Index 0 of the difficulty values holds the 4WD row, the one clicked
                        // above.
                        assertEquals(3, grid.getDifficultyValues()[0]);
                    }
                }),
                tap(R.string.ID_COMMON_SAVE_BUTTON),
                "back",
                HostScript.at(mHost, TrailCompleteActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // back is no way out of it
                        assertEquals("Morning loop", ((TextView) mHost.top().findViewById(R.id.nameTrailComplete)).getText().toString());
                        // No hashtags were typed, so the count reads "0".
                        assertEquals("0", ((TextView) mHost.top().findViewById(R.id.dataHashtagsTrailComplete)).getText().toString());
                        // The title must be the finish text even after the back step just run.
                        assertEquals(mHost.top().getString(R.string.ID_FINISH_TEXT), title());
                        // The bottom bar background must be a ColorDrawable, or the cast fails;
                        // its colour must equal control_bar_background.
                        assertEquals(mHost.top().getColor(R.color.control_bar_background), ((ColorDrawable) ((BaseORVActivity) mHost.top())
                                .getBarManager().getBottomBar().getBackground()).getColor());
                    }
                }),
                tap(R.string.ID_COMMON_OKAY_BUTTON),
                HostScript.at(mHost, JournalActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // The OK on the trail-complete screen must leave the journal in LOG_STATE.
                        assertEquals(JournalActivity.SwitchState.LOG_STATE, ((JournalActivity) mHost.top()).getMode());
                    }
                })), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
