package com.quanotra.SmartEco.Persistence;

import com.quanotra.SmartEco.ContentTemplate.ContentKeys;
import com.quanotra.SmartEco.GeoReminder.Reminder;

import java.util.Collections;

/**
 * A persisted place with a reminder on it. The reminder's name, text, radius and type are kept as
 * the place's key/value data (the ContentKeys reminder keys).
 */
public class PersistedLocationReminder extends PersistedLocation {

	public PersistedLocationReminder(BackingEntity backingEntity, DataStore.Transaction transaction) {
		super(backingEntity, transaction);
	}

	/**
	 * Adds the reminder's data to the place's key/value data.
	 */
	void setReminder(Reminder reminder, String originalLocationProvider) {
		mKeyValues.put(ContentKeys.KEY_DATA_REMINDER_NAME, Collections.singletonList(reminder.getName()));
		mKeyValues.put(ContentKeys.KEY_DATA_REMINDER_TEXT, Collections.singletonList(reminder.getText()));
		mKeyValues.put(ContentKeys.KEY_DATA_REMINDER_RADIUS, Collections.singletonList(Integer.toString(reminder.getRadius())));
		mKeyValues.put(ContentKeys.KEY_DATA_REMINDER_TYPE, Collections.singletonList(reminder.getType().name()));
		if (originalLocationProvider != null) {
			mKeyValues.put(ContentKeys.KEY_DATA_REMINDER_ORIGINAL_LOCATION_PROVIDER,
					Collections.singletonList(originalLocationProvider));
		}
	}
}
