/*
 * Checks that a SearchContext written to a Parcel and read back through its CREATOR equals the
 * original. It also checks that the copy keeps its online source and its verified creation type,
 * and that equals ignores the search source but not the filter state.
 */
package com.melvera.ORV.Searching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.quanotra.Common.GeographicCoord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchContextTest {

    @Test
    public void survivesParcelAndComparesWithoutItsSource() {
        SearchContext context = new SearchContext("bear", ORVWSearchFilterState.getForTrails(),
                new GeographicCoord(45.5, -122.6), null, SearchContext.SOURCE_ON_LINE);
        Parcel parcel = Parcel.obtain();
        context.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start so that createFromParcel reads what writeToParcel just
        // wrote, not the empty space after it.
        parcel.setDataPosition(0);
        SearchContext back = SearchContext.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(context, back);
        assertTrue(back.isOnline());
        assertEquals(ORVWSearchFilterState.CREATION_TYPE_VERIFIED, back.filterState.mCreationType);

        SearchContext offline = new SearchContext(context);
        offline.searchSource = SearchContext.SOURCE_OFF_LINE;
        assertEquals(context, offline);
        // Swapping the trails filter state for the tracks one makes the contexts unequal, so the
        // filter state takes part in equals.
        offline.filterState = ORVWSearchFilterState.getForTracks();
        assertFalse(context.equals(offline));
    }
}
