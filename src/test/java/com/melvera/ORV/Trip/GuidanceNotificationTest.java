/*
 * Starts signed in through HostScript.signedIn, which points the host.storage system property at a
 * temporary device folder. It then runs the backtrack script, waits for normal guidance, and
 * checks the first action of the posted notification. Next it cancels guidance from the bar,
 * finishes and saves the trail, and taps Exit from the dashboard. After the run, it counts the
 * notification lines in the printed screen log and checks that the last screen is the main
 * activity showing the sync request.
 */
package com.melvera.ORV.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * While a route is guided, the navigation service runs in the foreground with its notification,
 * whose Exit closes the app; the guidance bar's cancel ends the guidance. Signed in, with the trail
 * saved and not yet synchronized, the Exit asks to synchronize first.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class GuidanceNotificationTest {
    private final Host mHost = new Host();

    @After
    public void tearDown() {
        // System properties are JVM-wide, so this removes the value signedIn set before a later
        // test in the same JVM runs.
        System.clearProperty("host.storage");
    }

    private static Notification posted() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Takes the first notification the shadow recorded; with none posted, get(0) throws
        // instead of returning null.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void theServiceNotifiesWhileGuidingCancelEndsItAndExitAsksToSync() throws Exception {
        HostScript.signedIn("rider@example.org");
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        mHost.run(new HostScript(BacktrackTest.then(BacktrackTest.backtrack(),
                BacktrackTest.until("guidance", () -> BacktrackTest.guidance() == ActiveGuidanceManager.State.STATE_NORMAL),
                (Runnable) () -> {
                    // The first action is taken to be Exit, and the two asserts that follow
                    // confirm its title and target.
                    Notification.Action exit = posted().actions[0];
                    assertEquals(BacktrackTest.text(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_EXIT_TEXT), exit.title);
                    // The shadow returns the Intent wrapped by the PendingIntent, and its action
                    // must be the main activity's finish action.
                    assertEquals(MainORVActivity.ACTION_FINISH, shadowOf(exit.actionIntent).getSavedIntent().getAction());
                },
                "tap view_guidancebar_cancelButton", "tap " + BacktrackTest.text(R.string.ID_COMMON_YES_BUTTON),
                BacktrackTest.until("guidance ended", () -> BacktrackTest.guidance() == ActiveGuidanceManager.State.STATE_INACTIVE),
                "tap btn_finish", HostScript.tap(R.string.ID_COMMON_SAVE_BUTTON), HostScript.tap(R.string.ID_COMMON_OKAY_BUTTON),
                "tap Dashboard", HostScript.tap(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_EXIT_TEXT), "show")),
                new PrintStream(screen, true, "UTF-8"));
        // posted when the service starts, and again when guidance takes it to the foreground
        String line = "(notification: " + BacktrackTest.text(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_TITLE) + " "
                + BacktrackTest.text(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_ACTIVE_TEXT) + " [Exit])";
        // Pattern.quote keeps the parentheses and brackets in the line literal. The limit of -1
        // keeps trailing empty pieces, so pieces minus one equals the number of occurrences even
        // at the end of the text: "aXbX" splits to ["a","b",""], giving 3-1 = 2.
        assertEquals(2, screen.toString("UTF-8").split(java.util.regex.Pattern.quote(line), -1).length - 1);
        // This is the screen printed by the script's final "show", taken after Exit.
        String dashboard = HostScript.last(screen.toString("UTF-8"));
        assertTrue(dashboard, dashboard.startsWith(MainORVActivity.class.getName())
                && dashboard.contains(BacktrackTest.text(R.string.ID_SYNC_REQUEST_TEXT)));
    }
}
