/*
 * Walks the Journal through one long HostScript, then checks a list item's constructor on its own.
 * Anonymous Runnables between the tap, type and enter commands assert on whichever activity is on
 * top. Each check therefore holds only if the steps before it ended on the expected screen. Host's
 * printed trace is captured in a byte stream and searched after the run for the name screen's
 * launch and for the intent that leaves the app.
 */
package com.melvera.ORV.Journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.Util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Journal from the dashboard: the log and wish lists with their sort menu, the edit mode and a
 * new trip's name and entry selection (the engine's trip database, stood in for, holds no entries),
 * and the TRX info screen the trail screens open.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class JournalTest {
    private final Host mHost = new Host();

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private JournalActivity journal() {
        // The failure message is the top activity's toString, so a wrong screen is named in the
        // report.
        assertTrue(String.valueOf(mHost.top()), mHost.top() instanceof JournalActivity);
        return (JournalActivity) mHost.top();
    }

    private View view(int id) {
        // Looks the id up on the current top activity, so the same id can resolve to different
        // views as screens change, or to null.
        return mHost.top().findViewById(id);
    }

    @Test
    public void listsEditModeNewTripAndTrxInfo() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        mHost.run(new HostScript("tap Accept", "tap btn_journal_id",
                new Runnable() {
                    @Override
                    public void run() {
                        assertEquals(JournalActivity.SwitchState.LOG_STATE, journal().getMode());
                        assertTrue(((CompoundButton) view(R.id.journal_log_list_selection)).isChecked());
                        assertEquals(text(R.string.ID_JOURNAL), journal().getBarManager().getTopBar().getTitle());
                    }
                },
                "tap sortButton",
                new Runnable() {
                    @Override
                    public void run() {
                        // The sort menu is a fragment added under this tag; the first tap adds it.
                        assertNotNull(journal().getFragmentManager().findFragmentByTag("JournalActivity.mbSortFragmentOpened"));
                    }
                },
                "tap sortButton",
                new Runnable() {
                    @Override
                    public void run() {
                        // A second tap on the same button removes it, so the button toggles the
                        // menu.
                        assertNull(journal().getFragmentManager().findFragmentByTag("JournalActivity.mbSortFragmentOpened"));
                    }
                },
                "tap journal_log_edit_button",
                new Runnable() {
                    @Override
                    public void run() {
                        // nothing is checked, so nothing can be deleted
                        assertFalse(view(R.id.bottom_bar_trip_journal_edit_delete_btn).isEnabled());
                        // In the log's edit mode the add button is visible; the wish list's edit
                        // mode below must hide it instead.
                        assertEquals(View.VISIBLE, view(R.id.btnEditTrailJournalAdd).getVisibility());
                    }
                },
                "tap " + text(R.string.ID_NEW_TRIP),
                "type nameEdit Desert run", "enter nameEdit",
                new Runnable() {
                    @Override
                    public void run() {
                        // the new trip's entries are picked from the list; none is picked yet
                        assertEquals(text(R.string.ID_JOURNAL_ADD_ENTRIES_TO_TRIP_TITLE), journal().getBarManager().getTopBar().getTitle());
                        // Save is found by its text in the bottom bar and stays disabled while no
                        // entry is selected.
                        assertFalse(HostScript.withText(journal().getBarManager().getBottomBar(), text(R.string.ID_COMMON_SAVE_BUTTON)).isEnabled());
                    }
                },
                "tap " + text(R.string.ID_COMMON_CANCEL_BUTTON), "tap " + text(R.string.ID_COMMON_OKAY_BUTTON),
                new Runnable() {
                    @Override
                    public void run() {
                        // discarding the new trip leaves the edit mode as well
                        assertNotNull(view(R.id.journal_log_edit_button));
                    }
                },
                "tap journal_wish_list_selection",
                new Runnable() {
                    @Override
                    public void run() {
                        // one of the pair is checked at a time
                        assertFalse(((CompoundButton) journal().getBarManager().getBottomBar().findViewById(R.id.journal_log_list_selection)).isChecked());
                    }
                },
                "tap journal_log_edit_button",
                new Runnable() {
                    @Override
                    public void run() {
                        // Entering edit mode from here keeps the wish-list mode set by the earlier
                        // tap.
                        assertEquals(JournalActivity.SwitchState.WISH_LIST_STATE, journal().getMode());
                        // no new trip from the wish list
                        assertEquals(View.INVISIBLE, view(R.id.btnEditTrailJournalAdd).getVisibility());
                    }
                },
                "tap btnEditTrailJournalCancel",
                new Runnable() {
                    @Override
                    public void run() {
                        // Cancel left the edit mode, so the edit button is back in the layout.
                        assertNotNull(view(R.id.journal_log_edit_button));
                        // Opens the info screen directly, passing ID_INFO, which the next step
                        // expects as the back button's label.
                        UIUtils.showTRXAdBanner(journal(), text(R.string.ID_INFO));
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Activity info = mHost.top();
                        // The screen started by the previous step must already be on top when this
                        // step runs.
                        assertTrue(info instanceof TrxInfoActivity);
                        assertEquals(text(R.string.ID_TRX_7_PROMO), ((TextView) view(R.id.promoText)).getText().toString());
                        assertEquals(text(R.string.ID_TRX_7_BUTTON), ((TextView) view(R.id.open_browser_btn)).getText().toString());
                        assertEquals(text(R.string.ID_INFO), ((BaseORVActivity) info).getBarManager().getTopBar().getBackButton().getText().toString());
                    }
                },
                "tap open_browser_btn",
                new Runnable() {
                    @Override
                    public void run() {
                        // the device's browser is outside the app; the one-time banner is gone with the screen
                        journal();
                        // The banner list on the application must be empty once the info screen
                        // has closed.
                        assertTrue(((MainApplication) RuntimeEnvironment.getApplication()).m_adBanner.m_banners.isEmpty());
                    }
                }), new PrintStream(screen, true, "UTF-8"));

        String shown = screen.toString("UTF-8");
        // 11000 is the request code the new-trip step uses to start the name screen for a result.
        assertTrue(shown.contains("-> " + EditNameActivity.class.getName() + " (for result 11000)"));
        // The browser button's VIEW intent is logged as leaving the app instead of starting an
        // activity in it.
        assertTrue(shown.contains("(outside the app: Intent { act=android.intent.action.VIEW"));
    }

    @Test
    public void listItemKeepsVisitedAndRecordedTime() {
        // Visited (3) and recorded time (5400) are the last two of the 21 constructor arguments,
        // and the getters must return them unchanged.
        TTWListItem item = new TTWListItem(0, TTWListItem.ItemType.WAYPOINT_TYPE, "Camp", "", 0, "", "", "0", "",
                0, 0, null, null, null, 0, "", 0, 7, false, 3, 5400);
        assertEquals(3, item.getVisited());
        assertEquals(5400, item.getRecTime());
    }
}
