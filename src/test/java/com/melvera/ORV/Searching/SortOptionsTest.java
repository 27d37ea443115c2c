package com.melvera.ORV.Searching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortOptionsTest {

    /** The sort menu finds options by their text and hands back their string id. */
    @Test
    public void everySortTheResultScreenAppliesIsInTheMenuUnderItsOwnId() {
        Context context = RuntimeEnvironment.getApplication();
        int[] sorts = {R.string.ID_ORV_SEARCH_SORT_BY_NEAREST, R.string.ID_NAME, R.string.ID_TYPE,
                R.string.ID_ORV_SEARCH_FILTER_HEADER_DIFFICULTY, R.string.ID_RATING,
                R.string.ID_ORV_SEARCH_SORT_BY_SOURCE, R.string.ID_ORV_SEARCH_SORT_BY_LENGTH,
                R.string.ID_ORV_SEARCH_SORT_BY_DATE};
        TypedArray menu = context.getResources().obtainTypedArray(R.array.serch_sort_by);
        for (int sort : sorts) {
            int index = UIUtils.getIndexByValueInStringResArray(context, R.array.serch_sort_by, sort);
            assertTrue(index >= 0);
            assertEquals(sort, menu.getResourceId(index, 0));
        }
        menu.recycle();
    }
}
