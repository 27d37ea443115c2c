/*
 * Schedules and shows notifications warning that a purchased feature's license is about to expire.
 * initReminders pairs each feature name with its group of product ids and asks the store for that
 * group's last expiry. addFeature then sets up to three wake-up alarms, one month, one week and
 * one day before that expiry, keeping only those still in the future. Each alarm broadcasts back
 * to this receiver, whose onReceive builds the notification from the intent extras. A system
 * time-change broadcast instead marks the store data dirty in the default shared preferences.
 */
package com.melvera.ORV.InAppStore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.CategoryListActivity;
import com.melvera.ORV.Util.CustomNotification;

import java.util.Calendar;

public class ExpirationReminder extends BroadcastReceiver {
    
    // 'Notifications' parameters for the ExpirationReminder
    private static final String NOTIFICATION_TAG = "ExpirationReminder";
    /**
     * Every reminder uses this tag and id, so a new notification replaces one still showing
     * instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    
    // Intent extras for the notification
    private static final String DATA_TEXT = "ExpirationReminder.text";
    /**
     * DATA_TEXT carries a string resource id, DATA_FEATURE the name formatted into it, and
     * DATA_EXPIRATION_TIME the expiry in epoch milliseconds.
     */
    private static final String DATA_FEATURE = "ExpirationReminder.feature";
    private static final String DATA_EXPIRATION_TIME = "ExpirationReminder.time";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Mark the store data dirty on system time change
        String action = intent.getAction();
        // A time-change broadcast carries no reminder extras, so it only sets the dirty flag and
        // returns without notifying.
        if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putBoolean(context.getString(R.string.PREF_KEY_INAPPSTORE_DIRTY), true);
            // commit writes synchronously, so the flag is stored before the receiver returns.
            edit.commit();
            return;
        }
        
        // Extract the intent data
        Intent intentCatList = new Intent(context, CategoryListActivity.class);
        String notification_title = context.getString(R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_TITLE);
        // The message resource is a format string that takes the feature name as its argument.
        String notification_text = context.getString(intent.getIntExtra(DATA_TEXT, 0), intent.getStringExtra(DATA_FEATURE));
        // The notification is stamped with the expiry time rather than the time the alarm fired.
        long time = intent.getLongExtra(DATA_EXPIRATION_TIME, 0);
        
        // Prepare the notification
        Notification notification = new CustomNotification.LongMessageBuilder(context).
                setSmallIcon(R.drawable.adp_global_launchersmall_icon).
                setAutoCancel(true).
                setContentIntent(PendingIntent.getActivity(context, 0, intentCatList, 0)).
                setContentTitle(notification_title).
                setContentText(notification_text).
                setWhen(time).
                build();
  
        // Display the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
    }
    
    private static void addReminder(Context context, int message, String feature, long when, long expiryTime) {
        Intent intent = new Intent(context, ExpirationReminder.class);
        intent.putExtra(DATA_TEXT, message);
        intent.putExtra(DATA_FEATURE, feature);
        intent.putExtra(DATA_EXPIRATION_TIME, expiryTime);
        // A unique action keeps each reminder's PendingIntent distinct
        intent.setAction(feature + message);
        // PendingIntent matching ignores extras, so the distinct action set above is what
        // separates the three reminders for one feature. With flags 0, a matching PendingIntent
        // that already exists is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, and set replaces any alarm held
        // for an equal PendingIntent.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
    }
    
    /**
     * Each offset is measured back from the expiry. For example, an expiry 10 days away schedules
     * the one-day and one-week reminders and skips the one-month one.
     */
    private static void addFeature(Context context, String feature, long from) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.setTimeInMillis(from);
        
        // Remind the user one day before expiry
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        if (calendar.getTimeInMillis() > now)
            addReminder(context, R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_DAY_MESSAGE, feature, calendar.getTimeInMillis(), from);
        
        // The calendar is reset because add changed it in place.
        calendar.setTimeInMillis(from);
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        if (calendar.getTimeInMillis() > now)
            addReminder(context, R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_WEEK_MESSAGE, feature, calendar.getTimeInMillis(), from);

        calendar.setTimeInMillis(from);
        calendar.add(Calendar.MONTH, -1);
        if (calendar.getTimeInMillis() > now)
            addReminder(context, R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_MONTH_MESSAGE, feature, calendar.getTimeInMillis(), from);
    }

    /**
     * The two resource arrays are parallel: entry i of the feature names belongs with entry i of
     * the product-array ids.
     */
    public static void initReminders(MainApplication context) {
        String[] features = context.getResources().getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_NAME);
        TypedArray arrays = context.getResources().obtainTypedArray(R.array.ID_CATEGORY_LIST_PRODUCT_ARRAYS);
        try {
            for (int i=0; i < features.length; i++) {
            	long time = context.getStoreInstance().getLastExpiry(context.getResources().getStringArray(arrays.getResourceId(i, 0)));
                // An expiry of 0 is treated as nothing to remind about.
                if (time != 0)
                    ExpirationReminder.addFeature(context, features[i], time);
            }
        } finally {
            // The TypedArray is recycled even when the store lookup throws.
            arrays.recycle();
        }
    }
}
