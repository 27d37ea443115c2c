/*
 * Sends two broadcasts to the ExpirationReminder receiver and checks what each leaves behind: a
 * system time change must set a preference flag and post no notification, and an explicit alarm
 * intent must post one notification built from its extras. The main looper is idled after each
 * send so that the receiver has run before the assertions read its results.
 */
package com.melvera.ORV.InAppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.CategoryListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest's receiver: clock changes mark the store's data stale; expiry alarms become a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpirationReminderTest {

    @Test
    public void aClockChangeMarksTheStoreDirtyAndAnExpiryAlarmNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        String dirty = app.getString(R.string.PREF_KEY_INAPPSTORE_DIRTY);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Robolectric queues the broadcast on the main looper, so without this idle the preference
        // read below would run before the receiver did.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of false means this passes only if the receiver actually wrote true under
        // the dirty key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(dirty, false));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification yet, so the one looked up later can only come from the alarm intent, not
        // from the time change.
        assertEquals(0, shadowOf(notifications).size());

        // the alarm that initReminders sets a day before a feature's licence expires
        Intent alarm = new Intent(app, ExpirationReminder.class).setAction("Trails" + R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_DAY_MESSAGE)
                .putExtra("ExpirationReminder.text", R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_DAY_MESSAGE)
                .putExtra("ExpirationReminder.feature", "Trails").putExtra("ExpirationReminder.time", 1234567890000L);
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup is by tag "ExpirationReminder" and id 1; if the receiver posts under another
        // pair this returns null and the next line throws.
        Notification shown = shadowOf(notifications).getNotification("ExpirationReminder", 1);
        // The expected text combines the feature extra "Trails" with the one-day message resource
        // passed as the text extra.
        assertEquals("Trails expires tomorrow", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's timestamp comes from the time extra rather than from the current
        // clock.
        assertEquals(1234567890000L, shown.when);
        assertEquals(CategoryListActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Tapping the notification must start the activity directly, not send a broadcast.
        assertFalse(shadowOf(shown.contentIntent).isBroadcast());
    }
}
