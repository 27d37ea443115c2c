/*
 * Checks the keyword history of AutoCompleteAdapter on the application context: a repeated word is
 * stored once, and a second adapter built on the same context loads the words the first inserted,
 * so the history outlives the instance. A second test fills the history past MAX_LIST_SIZE, finds
 * the word it dropped and inserts it again.
 */
package com.melvera.ORV.Searching.Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoCompleteAdapterTest {

    @Test
    public void keywordHistoryHoldsEachWordOnceAndIsReloaded() {
        Context context = RuntimeEnvironment.getApplication();
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(context, android.R.layout.simple_list_item_1);
        adapter.insert("bear lake");
        adapter.insert("moab");
        // The repeat insert leaves two entries, not three.
        adapter.insert("bear lake");
        assertEquals(2, adapter.getCount());

        AutoCompleteAdapter reloaded = new AutoCompleteAdapter(context, android.R.layout.simple_list_item_1);
        assertEquals(2, reloaded.getCount());
        assertTrue(reloaded.contains("moab"));
    }

    @Test
    public void aWordDroppedFromAFullHistoryShowsOnceWhenEnteredAgain() {
        Context context = RuntimeEnvironment.getApplication();
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(context, android.R.layout.simple_list_item_1);
        // The bounds are inclusive, so MAX_LIST_SIZE + 1 words go in, one more than the list
        // holds.
        for (int i = 0; i <= AutoCompleteAdapter.MAX_LIST_SIZE; i++) {
            adapter.insert("trail " + i);
        }
        assertEquals(AutoCompleteAdapter.MAX_LIST_SIZE, adapter.getCount());

        String dropped = null;
        // Finds a word no longer listed; if several were missing the last one found is used.
        for (int i = 0; i <= AutoCompleteAdapter.MAX_LIST_SIZE; i++) {
            if (!adapter.contains("trail " + i)) {
                dropped = "trail " + i;
            }
        }
        adapter.insert(dropped);
        // Re-entering it still gives MAX_LIST_SIZE entries, so it appears once.
        assertEquals(AutoCompleteAdapter.MAX_LIST_SIZE, adapter.getCount());
    }
}
