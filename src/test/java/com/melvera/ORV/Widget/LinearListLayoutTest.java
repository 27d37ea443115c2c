/*
 * Checks that LinearListLayout builds its rows when the main looper runs, from the adapter it
 * holds at that time. Rows are counted as the children of the layout's first child.
 */
package com.melvera.ORV.Widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rows are built later, from the message queue, out of whatever adapter is set by then. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LinearListLayoutTest {

    @Test
    public void changesBeforeTheQueuedRebuildRunsEndInTheAdaptersRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearListLayout list = new LinearListLayout(activity);
        // Gives the list a 400 by 800 pixel frame inside the activity's content.
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 800));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("a", "b")));

        // opened and closed again at once
        list.setAdapter(adapter);
        // Clearing the adapter before the queue runs means the pending rebuild sees null.
        list.setAdapter(null);
        shadowOf(Looper.getMainLooper()).idle();
        // No rows remain from the brief adapter.
        assertEquals(0, rows(list));

        list.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        // a same-size refresh, then a row more, each notified
        adapter.notifyDataSetChanged();
        adapter.add("c");
        shadowOf(Looper.getMainLooper()).idle();
        // Rows "a", "b" and "c" give 3 after both notifications are handled.
        assertEquals(3, rows(list));
    }

    private static int rows(LinearListLayout list) {
        // Rows are counted inside the layout's first child, not on the layout itself.
        return ((ViewGroup) list.getChildAt(0)).getChildCount();
    }
}
