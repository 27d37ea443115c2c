package com.melvera.ORV.DistributedRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.quanotra.EML.DistributedRoute.DistributedRouteState;
import com.quanotra.EML.Engine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A shared route: the engine reports this device's part in it to the app's listener, which keeps
 * whether the device takes part and, when a paused shared route becomes active again, asks about
 * resuming; the dialog screen shows the question asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class DistributedRouteTest {
    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    private static boolean participating() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        return prefs.getBoolean(app().getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), false);
    }

    @Test
    public void theListenerKeepsWhetherTheDeviceTakesPart() {
        DistributedRouteListener listener = new DistributedRouteListener(app(), new Engine(1) {
        }.getActiveGuidanceManager());

        listener.onStateChange(DistributedRouteState.DISTRIBUTED_ROUTE_STATE_INACTIVE);
        assertTrue(participating());

        // active again, but the device's guidance is not paused (no route here): nothing to ask
        listener.onStateChange(DistributedRouteState.DISTRIBUTED_ROUTE_STATE_ACTIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(participating());
        assertNull(shadowOf(app()).getNextStartedActivity());

        listener.onStateChange(DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING);
        assertFalse(participating());
    }

    @Test
    public void theScreenShowsTheQuestionItIsStartedFor() {
        DistributedRouteActivity.startOnResumeRouteNavigationDialog(app());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(DistributedRouteActivity.class.getName(), started.getComponent().getClassName());

        DistributedRouteActivity screen = Robolectric.buildActivity(DistributedRouteActivity.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_MESSAGE_TEXT),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // a new route's question needs the route: without one the screen closes
        Intent newRoute = new Intent(app(), DistributedRouteActivity.class);
        newRoute.putExtra(DistributedRouteActivity.KEY_TYPE_OF_DIALOG_TO_START, DistributedRouteActivity.DialogToStart.ON_NEW_ROUTE_DIALOG);
        assertTrue(Robolectric.buildActivity(DistributedRouteActivity.class, newRoute).create().get().isFinishing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aQuestionForTheRunningScreenReplacesTheShownOne() {
        Intent resume = new Intent(app(), DistributedRouteActivity.class);
        resume.putExtra(DistributedRouteActivity.KEY_TYPE_OF_DIALOG_TO_START, DistributedRouteActivity.DialogToStart.ON_RESUME_DIALOG);
        ActivityController<DistributedRouteActivity> screen = Robolectric.buildActivity(DistributedRouteActivity.class, resume).setup();

        // asked again while its question shows: the old one goes, the new one stays with its screen
        screen.newIntent(resume);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
