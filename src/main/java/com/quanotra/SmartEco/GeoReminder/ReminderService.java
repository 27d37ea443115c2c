package com.quanotra.SmartEco.GeoReminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

/**
 * Base of the services that raise reminders: keeps the installed reminders in a
 * {@link ReminderStore} and shows a notification when one is raised. Subclasses install the
 * platform triggers (geofences) and call {@link #onReminderEvent}.
 */
public abstract class ReminderService extends Service implements IReminderService {

	private static final String TAG = ReminderService.class.getName();

	/**
	 * The preferences file of the installed reminders.
	 */
	private static final String REMINDER_STORE_NAME = "com.quanotra.SmartEco.GeoReminder.Reminders";

	private ReminderStore mReminderStore;

	@Override
	public void onCreate() {
		super.onCreate();
		mReminderStore = new ReminderStore(this, REMINDER_STORE_NAME);
	}

	/**
	 * No client binds to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * @return the reminders installed so far
	 */
	protected List<Reminder> getInstalledReminders() {
		return mReminderStore.restoreAll();
	}

	/**
	 * @return the installed reminder with the id, or null
	 */
	protected Reminder getReminderById(String reminderId) {
		for (Reminder reminder : mReminderStore.restoreAll()) {
			if (reminder.getId().equals(reminderId)) {
				return reminder;
			}
		}
		return null;
	}

	/**
	 * Records the reminder as installed (its trigger has been set up).
	 */
	protected void addReminder(Reminder reminder, Location location) {
		Logger.d(TAG, "Reminder installed: " + reminder);
		mReminderStore.save(reminder);
	}

	/**
	 * Records the reminders with the ids as no longer installed.
	 */
	protected void removeReminders(List<String> reminderIds) {
		for (String reminderId : reminderIds) {
			mReminderStore.delete(reminderId);
		}
	}

	/**
	 * A trigger of the reminder with the id fired. The reminder is raised when it is installed and
	 * of the type of the transition.
	 * 
	 * @return false when no reminder with the id is installed
	 */
	protected boolean onReminderEvent(String reminderId, Reminder.ReminderType type) {
		Reminder reminder = getReminderById(reminderId);
		if (reminder == null) {
			return false;
		}
		if (reminder.getType() == type) {
			Logger.i(TAG, "Reminder raised: " + reminder);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(android.R.drawable.ic_dialog_map)
					.setContentTitle(reminder.getName())
					.setContentText(reminder.getText())
					.setAutoCancel(true)
					.build();
			notificationManager.notify(reminder.getName().hashCode(), notification);
		}
		return true;
	}
}
