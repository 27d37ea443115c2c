/*
 * Attaches FilterMenuFragment to a bare activity, records each state its listener receives and,
 * after each click, reads the last one. Clicking the view tagged "4" must give TYPE_PLACES with
 * the sort switched from rating to distance and the rating controls disabled; clicking the view
 * tagged "3" and then the 5 rating button must give TYPE_TRAILS with that rating set.
 */
package com.melvera.ORV.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.melvera.ORV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterMenuFragmentTest {

    @Test
    public void placesDropTheSortsTheyLackAndRatingBoxesSetTheirFlag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FilterMenuFragment fragment = new FilterMenuFragment();
        final List<ORVWSearchFilterState> states = new ArrayList<ORVWSearchFilterState>();
        fragment.setOnFilterStateChangedListener(states::add);
        // Starting sorted by rating makes the places click show the sort falling back to distance.
        fragment.setFilterState(new ORVWSearchFilterState(ORVWSearchFilterState.TYPE_ALL,
                ORVWSearchFilterState.SORT_BY_RATING));
        // commitNow adds the fragment synchronously, so getView is non-null right after.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();

        view.findViewWithTag("4").performClick();
        ORVWSearchFilterState places = states.get(states.size() - 1);
        assertEquals(ORVWSearchFilterState.TYPE_PLACES, places.mType);
        assertEquals(ORVWSearchFilterState.SORT_BY_DISTANCE, places.mSortBy);
        assertFalse(view.findViewById(R.id.orv_search_filter_sort_by_rating).isEnabled());
        assertFalse(view.findViewById(R.id.orv_search_filter_rating_5_button).isEnabled());

        view.findViewWithTag("3").performClick();
        view.findViewById(R.id.orv_search_filter_rating_5_button).performClick();
        ORVWSearchFilterState trails = states.get(states.size() - 1);
        assertEquals(ORVWSearchFilterState.TYPE_TRAILS, trails.mType);
        // Rating flags are zero-based, so the 5 button sets index 4.
        assertTrue(trails.mRating[4]);
        assertTrue(trails.isRatingSet());
        assertFalse(trails.isDifficultySet());
    }
}
