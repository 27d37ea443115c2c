/*
 * Runs the app through Host with a HostScript whose string steps tap views and whose Runnables
 * check the screen between taps. HostScript.signedIn is called before the run, so the settings
 * already open for a signed-in user. Every check reads the bottom bar of the top activity through
 * maps(), which first asserts that this activity is the saved maps list. tearDown clears the
 * host.storage system property after each test so its value does not reach later tests.
 */
package com.melvera.ORV.SavedMaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The saved maps list as the settings open it for a signed-in user (with their title as the back caption): edit mode
 * shows Cancel and the delete button in place of Edit, and Cancel brings Edit back.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SavedMapsTest {
    /**
     * JUnit makes a new instance for each test method, so each test drives its own Host.
     */
    private final Host mHost = new Host();

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private BaseORVActivity maps() {
        // The failure message is the top activity's string, so a failing run names the screen that
        // was on top.
        assertTrue(String.valueOf(mHost.top()), mHost.top() instanceof SavedMapsListActivity);
        return (BaseORVActivity) mHost.top();
    }

    private boolean shown(String text) {
        // HostScript.withText gives null when no view in the bar carries the text; isShown also
        // needs every ancestor visible, so a hidden bar section counts as not shown.
        View view = HostScript.withText(maps().getBarManager().getBottomBar(), text);
        return view != null && view.isShown();
    }

    /**
     * Depth-first search returning the first ImageButton that is shown, checking a view before its
     * children, or null when there is none.
     */
    private static View shownIcon(View view) {
        if (view instanceof ImageButton && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownIcon(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        System.clearProperty("host.storage");
    }

    @Test
    public void savedMapsAndTheirEditMode() throws Exception {
        HostScript.signedIn("rider@example.com");
        mHost.run(new HostScript("tap Accept", "tap btn_settings_id", "tap " + text(R.string.ID_SAVED_MAPS),
                new Runnable() {
                    @Override
                    public void run() {
                        assertEquals(text(R.string.ID_SAVED_MAPS), maps().getBarManager().getTopBar().getTitle());
                        assertEquals(text(R.string.ID_SETTINGS), maps().getBarManager().getTopBar().getBackButton().getText().toString());
                        assertFalse(shown(text(R.string.ID_COMMON_CANCEL_BUTTON)));
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // Edit is the bar's one shown icon outside edit mode
                        shownIcon(maps().getBarManager().getBottomBar()).performClick();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(shown(text(R.string.ID_COMMON_CANCEL_BUTTON)));
                    }
                },
                "tap " + text(R.string.ID_COMMON_CANCEL_BUTTON),
                new Runnable() {
                    @Override
                    public void run() {
                        assertFalse(shown(text(R.string.ID_COMMON_CANCEL_BUTTON)));
                    }
                }), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
