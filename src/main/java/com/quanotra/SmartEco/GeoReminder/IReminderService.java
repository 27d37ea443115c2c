package com.quanotra.SmartEco.GeoReminder;

import com.quanotra.EML.Location;

import java.util.List;

/**
 * Installs and removes reminders; each request tells its outcome to a listener.
 */
public interface IReminderService {

	/**
	 * Outcome of one request.
	 */
	interface ReminderRequestListener {
		void onRequestSucceeded();

		void onRequestFailed(int errorCode);
	}

	boolean addReminder(Reminder reminder, Location location, ReminderRequestListener resultListener);

	boolean removeRemindersById(List<String> remindersIdList, ReminderRequestListener resultListener);

	boolean removeReminders(List<Reminder> remindersList, ReminderRequestListener resultListener);
}
