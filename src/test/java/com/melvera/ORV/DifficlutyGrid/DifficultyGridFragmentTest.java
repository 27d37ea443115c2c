/*
 * Hosts DifficultyGridFragment in a bare activity, taps its rows by tag in TRAIL mode, and checks
 * that the listener gets a level only once every required row is set, then that the level and the
 * stored per-row bytes match a hand-worked rating.
 */
package com.melvera.ORV.DifficlutyGrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.melvera.ORV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DifficultyGridFragmentTest {

    private View mGrid;

    /**
     * Finds the row view by id, then the child carrying the tag, and clicks it as a user would.
     */
    private void tap(int rowId, String tag) {
        mGrid.findViewById(rowId).findViewWithTag(tag).performClick();
    }

    @Test
    public void tappingTheGridRatesTheTrailOnceEveryRowOutsideTheTerrainIsFilled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root);
        DifficultyGridFragment fragment = new DifficultyGridFragment();
        // commitNow attaches the fragment at once, so getView returns its grid right after.
        activity.getFragmentManager().beginTransaction().add(root.getId(), fragment).commitNow();
        fragment.setGridViewType(DifficultyGridFragment.DifGridModeDisplay.TRAIL);
        // One-slot array so the anonymous listener can write the reported value; the test reads -1
        // as not yet rated.
        final int[] reported = { 0 };
        fragment.setNotification(new DifficultyGridInterfaces() {
            @Override
            public void notify(int value) {
                reported[0] = value;
            }
        });
        mGrid = fragment.getView();

        tap(R.id.orv_difficulty_grid_item_wd, "3");      // must: weight 3
        assertEquals(-1, reported[0]);
        tap(R.id.orv_difficulty_grid_item_lo, "3");      // must: 5
        tap(R.id.orv_difficulty_grid_item_dirt, "1");    // dirt is a set of flags: 0 + 2 + 4
        tap(R.id.orv_difficulty_grid_item_dirt, "2");
        tap(R.id.orv_difficulty_grid_item_dirt, "3");
        for (int terrain : new int[] { R.id.orv_difficulty_grid_item_ter_mud, R.id.orv_difficulty_grid_item_ter_rock }) {
            tap(terrain, "DepthName");                    // switched on
            // The depth and avoidance buttons sit inside nested containers, found by tag under the
            // terrain's own row.
            mGrid.findViewById(terrain).findViewWithTag("DepthValues").findViewWithTag("3").performClick();
            mGrid.findViewById(terrain).findViewWithTag("Avoidance").findViewWithTag("2").performClick(); // 8 / (3 - 2)
        }
        tap(R.id.orv_difficulty_grid_item_pitch, "1");
        assertEquals(-1, reported[0]);                   // roll still empty
        // The last required row: this tap is what produces the first rating.
        tap(R.id.orv_difficulty_grid_item_roll, "1");

        // base 3 + 5 + 6 + 8 + 8 = 30; pitch and roll low scale it by 1.5 each: 45 + 45 = 90, level 3
        assertEquals(3, reported[0]);
        // getDifficulty must agree with the level the listener was told.
        assertEquals(3, fragment.getDifficulty());
        // mud and rock: switched on (1), depth 3 (bits 1-2), avoidance 2 (bits 3-4) = 23
        assertArrayEquals(new byte[] { 3, 3, 7, 23, 0, 0, 23, 0, 1, 1 }, fragment.getDifficultyValues());
    }
}
