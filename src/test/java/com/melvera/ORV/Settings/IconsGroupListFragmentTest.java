/*
 * Feeds a sorted set of achievements of five types to convertAchivementsDirtMilesExclusive and
 * checks the badges' drawables and texts in order. The miles badge is expected last, and the
 * TRAILS entry yields no badge. It then checks that convertAchivements returns null for an empty
 * set.
 */
package com.melvera.ORV.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.melvera.ORV.Synchronization.SyncServiceHelper;
import com.melvera.ORV.UserProfile.ORVLiveDBManager.Achivement;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Achievements from the live DB become badges (drawable and text) for the settings grid, the
 * sync screen and the trail-complete screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IconsGroupListFragmentTest {

    /**
     * Looks up a drawable id by name in the app package, so the expectations follow resource
     * names; getIdentifier gives 0 for an unknown name.
     */
    private static int drawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @Test
    public void convertsAchievementsToBadgesWithMilesLast() {
        Context context = RuntimeEnvironment.getApplication();
        // A TreeSet keeps the achievements in their natural ordering, so the badge order follows
        // Achivement's compareTo, not the order of the adds.
        SortedSet<Achivement> set = new TreeSet<Achivement>();
        // The 100 given here appears in the expected drawable _achievements_i_dirtmiles_100, and
        // this badge's text is expected empty.
        set.add(new Achivement("", "", "", 1, 100, -1, Achivement.Type.MILES, "2015-06-01", ""));
        set.add(new Achivement("", "US", "CO", 2, -1, -1, Achivement.Type.STATES, "2015-06-02", ""));
        set.add(new Achivement("Moab", "US", "UT", 3, -1, -1, Achivement.Type.PARKS, "2015-06-03", "state_park"));
        // The 3 given here appears in the expected drawable _achievements_i_territories_3.
        set.add(new Achivement("", "CA", "", 4, -1, 3, Achivement.Type.STATE_NUMBER, "2015-06-04", ""));
        set.add(new Achivement("", "", "", 5, -1, 7, Achivement.Type.TRAILS, "2015-06-05", "")); // no such badge

        ArrayList<IconsGroupListFragment.AchivementItemData> badges =
                SyncServiceHelper.convertAchivementsDirtMilesExclusive(set, context);
        // Four badges come from five achievements, because the TRAILS entry adds none.
        assertEquals(4, badges.size());
        assertEquals(drawable(context, "_achievements_us_state_co"), badges.get(0).getResourceId());
        assertEquals(drawable(context, "_achievements_i_badges_state_park"), badges.get(1).getResourceId());
        assertEquals("Moab", badges.get(1).getText());
        assertEquals(drawable(context, "_achievements_i_territories_3"), badges.get(2).getResourceId());
        assertEquals(drawable(context, "_achievements_i_dirtmiles_100"), badges.get(3).getResourceId());
        assertEquals("", badges.get(3).getText());

        assertNull(SyncServiceHelper.convertAchivements(new TreeSet<Achivement>(), context));
    }
}
