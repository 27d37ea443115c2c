/*
 * Inflates the search screen layout into a bare activity and drives the DropDownListController on
 * it. The menu starts gone with four options; showing it and clicking position 2 hides it and
 * reports ID_SEARCH_NEAR_POINT_ON_MAP. Saving state while the menu is open and building a new
 * controller from that bundle restores it open.
 */
package com.melvera.ORV.Searching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.melvera.ORV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DropDownListControllerTest {

    @Test
    public void searchNearMenuReportsThePickedOptionAndComesBackAfterRecreation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.orv_activity_search_main, null);
        activity.setContentView(root);
        // A null bundle builds the controller as on a first start.
        DropDownListController controller = new DropDownListController(root, null, activity);
        final int[] picked = {0};
        controller.setListener((position, resourceId) -> picked[0] = resourceId);

        ListView menu = (ListView) root.findViewById(R.id.dropdownMenuList);
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(View.GONE, menu.getVisibility());

        controller.showMenu();
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performItemClick(null, 2, 0);
        // The menu is hidden at once, but the picked option is checked only after the main looper
        // runs its posted tasks.
        assertFalse(controller.isMenuVisible());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.string.ID_SEARCH_NEAR_POINT_ON_MAP, picked[0]);

        controller.showMenu();
        Bundle state = new Bundle();
        controller.saveState(state);
        // The second controller shares the same root views and reads the visible flag from the
        // saved bundle.
        assertTrue(new DropDownListController(root, state, activity).isMenuVisible());
    }
}
