/*
 * Opens several navigation screens in turn from the main activity, each from an explicit Intent,
 * and checks what each shows with no route, no traffic events and no place. The traffic step first
 * writes the last-update timestamp to the default preferences, so that the screen shows an age.
 * The place info and go screens are expected to close at once, which leaves MainORVActivity on top
 * with a toast. Steps run in the order given, and each check reads whatever mHost.top() is at that
 * moment.
 */
package com.melvera.ORV.TurnList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.PlaceInfo.GoActivity;
import com.melvera.ORV.PlaceInfo.PlaceInfoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Traffic.TrafficActivity;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens navigation opens: the turn list (no route, so only its "calculating" row), the
 * traffic list (no events; the age of the last update), and the place info and go screens, which
 * close with a message when their place cannot be had.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class GuidanceScreensTest {
    /**
     * One Host per test; every step goes through its top activity.
     */
    private final Host mHost = new Host();

    /**
     * Resolves strings through the Robolectric application, so it works in a static helper
     * whatever activity is on top.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds a step that starts the given screen from whichever activity is on top when the step
     * runs, not when it is built.
     */
    private Runnable open(final Class<? extends Activity> type) {
        return new Runnable() {
            @Override
            public void run() {
                mHost.top().startActivity(new Intent(mHost.top(), type));
            }
        };
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is absent.
     */
    private String shownText(int id) {
        return ((TextView) mHost.top().findViewById(id)).getText().toString();
    }

    @Test
    public void turnListTrafficAndPlaceScreens() throws Exception {
        mHost.run(new HostScript("tap Accept", open(TurnListActivity.class),
                new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(mHost.top() instanceof TurnListActivity);
                        // With no route, the only row shows the "calculating" text.
                        assertEquals(text(R.string.ID_MYROUTE_TURN_TEXT_CALCULATING), shownText(R.id.turnListItemText));
                    }
                },
                // no paused route to ask about: back leaves
                "back",
                new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(mHost.top() instanceof MainORVActivity);
                        // Stores a timestamp 150 s in the past; commit() writes it synchronously,
                        // before the traffic screen opens in the next step.
                        PreferenceManager.getDefaultSharedPreferences(mHost.top()).edit().putLong(
                                text(R.string.PREF_KEY_TRAFFIC_LAST_UPDATE_TIMESTAMP),
                                System.currentTimeMillis() - 150 * DateUtils.SECOND_IN_MILLIS).commit();
                    }
                },
                open(TrafficActivity.class),
                new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(mHost.top() instanceof TrafficActivity);
                        assertEquals(text(R.string.ID_TRAFFIC_NO_EVENTS), shownText(R.id.trafficEventTypeAndDistance));
                        // 150 s shows as 2 minutes in the "several minutes" format, joined to the
                        // label by one space.
                        assertEquals(text(R.string.ID_TRAFFIC_LAST_UPDATE_LABEL) + " "
                                + String.format(text(R.string.ID_TRAFFIC_LAST_UPDATE_TIME_SEVERAL_MIN), 2L),
                                shownText(R.id.trafficEventsLastUpdateTime));
                    }
                },
                "tap " + text(R.string.ID_COMMON_CLOSE_BUTTON),
                open(PlaceInfoActivity.class),
                new Runnable() {
                    @Override
                    public void run() {
                        // PlaceInfoActivity had no place to show, so it is already gone and the
                        // main activity is back on top.
                        assertTrue(mHost.top() instanceof MainORVActivity);
                        assertEquals(text(R.string.ID_PLACEINFO_LOCATION_NOT_DETERMINED_ERROR_MESSAGE), ShadowToast.getTextOfLatestToast());
                        // Clears the recorded toasts so that the next check can only see the toast
                        // from GoActivity.
                        ShadowToast.reset();
                    }
                },
                open(GoActivity.class),
                new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(mHost.top() instanceof MainORVActivity);
                        // GoActivity also lacks a place and closes with the same message.
                        assertEquals(text(R.string.ID_PLACEINFO_LOCATION_NOT_DETERMINED_ERROR_MESSAGE), ShadowToast.getTextOfLatestToast());
                    }
                }), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
