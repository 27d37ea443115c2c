/*
 * Keeps reminders in a private SharedPreferences file as numbered slots, each slot a group of keys
 * ending in its number, plus one counter for the highest slot ever written. Slots are never
 * compacted: deleting only flags a slot empty, and later saves reuse a slot with the same name or
 * else the lowest empty slot. Readers walk slots 1 to the counter and skip flagged ones, so every
 * method relies on the counter and the flags agreeing; the private save writes both in one commit.
 */
package com.quanotra.SmartEco.GeoReminder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;

public class ReminderStore {

	private static final String TAG = ReminderStore.class.getName();
	
	/**
	 * Highest slot number written so far; 0 for a new or cleared file, so every loop below then
	 * runs no iterations.
	 */
	private static final String KEY_MAX_REMINDER_ID = TAG + ".reminderDBMaxReminderId";
	
	/**
	 * Each slot key gets the slot number appended, e.g. slot 3's name is stored under the name key
	 * plus 3. A missing empty flag reads as true, so a slot never written counts as free.
	 */
	private static final String KEY_REMINDER_EMPTY = TAG + ".reminderDBIsPositionEmpty_";
	private static final String KEY_REMINDER_NAME = TAG + ".reminderDBName_";
	private static final String KEY_REMINDER_TEXT = TAG + ".reminderDBText_";
	private static final String KEY_REMINDER_LAT = TAG + ".reminderDBLatitude_";
	private static final String KEY_REMINDER_LON = TAG + ".reminderDBLongitude_";
	private static final String KEY_REMINDER_RAD = TAG + ".reminderDBRadius_";
	private static final String KEY_REMINDER_TYPE = TAG + ".reminderDBType_";
	
	private String mPreferencesName;
	
	private Context mContext;
	
	public ReminderStore(Context context, String preferenceFileName){
		
		this.mContext = context;
		this.mPreferencesName = preferenceFileName; 
		
	}
		
	
	public boolean delete(String reminderId){
		
		SharedPreferences preferences = this.mContext.getSharedPreferences(this.mPreferencesName, Context.MODE_PRIVATE);

		int maxReminderId = preferences.getInt(KEY_MAX_REMINDER_ID,0);
		
		boolean deleted = false;
		// Every slot whose stored name matches is flagged, not just the first, and true is
		// returned if any such commit succeeded; the slot's other keys stay until overwritten.
		for(int i = 1; i <= maxReminderId; i++){
			
			String reminderName = preferences.getString(KEY_REMINDER_NAME + i, "");
			
			if(reminderName.equals(Reminder.idToName(reminderId))){
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(KEY_REMINDER_EMPTY + i, true);
				deleted = editor.commit() || deleted;
				
			}
			
		}
		
		return deleted;
		
	}
	
	/**
	 * Removes every key including the counter, so slot numbering restarts at 1 on the next save.
	 */
	public void deleteAll(){

		SharedPreferences preferences = this.mContext.getSharedPreferences(this.mPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
		
	}
	
	public void save(Reminder reminder){
		
		SharedPreferences preferences = this.mContext.getSharedPreferences(this.mPreferencesName, Context.MODE_PRIVATE);

		int maxReminderId = preferences.getInt(KEY_MAX_REMINDER_ID,0);
		
		// Used when no slot is free: one past the highest, which the private save then records as
		// the new counter.
		int firstFreePosition = maxReminderId + 1;
		
		// Loop to save in the first free position
		for(int i = maxReminderId; i >= 1; i--){
			
			// Check if the position is empty and get the name
			boolean isEmpty = preferences.getBoolean(KEY_REMINDER_EMPTY + i, true);
			String reminderName = preferences.getString(KEY_REMINDER_NAME + i, "");
			
			// Free position found
			if(isEmpty){
				
				// The loop runs downward, so the last assignment wins and the lowest empty slot is
				// chosen. With counter 3 and slots 2 and 3 empty, i=3 sets 3, then i=2 sets 2.
				firstFreePosition = i;
				
			}
			
			// The name is compared without checking the empty flag, so a deleted slot still
			// holding this name is rewritten and becomes live again.
			if(reminder.getName().equals(reminderName)){

				// Overwrite with the same data to update
				this.save(reminder, i);
				
				// Exit because it is already saved
				return;
				
			}
			
		}

		this.save(reminder, firstFreePosition);
			
	}
	
	public Reminder restoreByName(String reminderId){
		
		Reminder ret = null;
		
		SharedPreferences preferences = this.mContext.getSharedPreferences(this.mPreferencesName, Context.MODE_PRIVATE);

		int maxReminderId = preferences.getInt(KEY_MAX_REMINDER_ID,0);
		
		for(int i = 1; i <= maxReminderId; i++){
			
			String name = preferences.getString(KEY_REMINDER_NAME + i, "");
			String text = preferences.getString(KEY_REMINDER_TEXT + i, "");
			
			String latStr = preferences.getString(KEY_REMINDER_LAT + i, "0.0");
			String lonStr = preferences.getString(KEY_REMINDER_LON + i, "0.0");
			double lat = Double.parseDouble(latStr);
			double lon = Double.parseDouble(lonStr);
			
			int rad = preferences.getInt(KEY_REMINDER_RAD + i, 0);
			// The type is kept as its enum ordinal, so reordering ReminderType changes what saved
			// slots mean; a missing value reads as ENTRY.
			Reminder.ReminderType type = Reminder.ReminderType.values()[preferences.getInt(KEY_REMINDER_TYPE + i, Reminder.ReminderType.ENTRY.ordinal())];
			
			// All fields are read before this check for each slot visited; the first live slot
			// with the matching name is returned, otherwise null.
			if(!preferences.getBoolean(KEY_REMINDER_EMPTY + i, true) && name.equals(Reminder.idToName(reminderId))){
				
				ret = new Reminder(name, text, lat, lon, rad, type);
				
				break;
				
			}
			
		}
		
		return ret;
		
	}
	public List<Reminder> restoreAll(){
		
		SharedPreferences preferences = this.mContext.getSharedPreferences(this.mPreferencesName, Context.MODE_PRIVATE);

		int maxReminderId = preferences.getInt(KEY_MAX_REMINDER_ID,0);
		
		List<Reminder> ret = new LinkedList<Reminder>();
		
		for(int i = 1; i <= maxReminderId; i++){
			
			// Check if not empty. Empty means reminder already removed
			boolean isEmpty = preferences.getBoolean(KEY_REMINDER_EMPTY + i, true);
			
			if(!isEmpty){
				
				String name = preferences.getString(KEY_REMINDER_NAME + i, "");
				String text = preferences.getString(KEY_REMINDER_TEXT + i, "");
				
				String latStr = preferences.getString(KEY_REMINDER_LAT + i, "0.0");
				String lonStr = preferences.getString(KEY_REMINDER_LON + i, "0.0");
				double lat = Double.parseDouble(latStr);
				double lon = Double.parseDouble(lonStr);
				
				int rad = preferences.getInt(KEY_REMINDER_RAD + i, 0);
				Reminder.ReminderType type = Reminder.ReminderType.values()[preferences.getInt(KEY_REMINDER_TYPE + i, Reminder.ReminderType.ENTRY.ordinal())];
				
				ret.add(new Reminder(name, text, lat, lon, rad, type));
				
				
			}
			
		}
		
		return ret;
		
	}
		
	
	/**
	 * Latitude and longitude are written as strings because SharedPreferences has no double type;
	 * the restore methods parse them back.
	 */
	private void save(Reminder reminder, int position){
	
		SharedPreferences prefs = this.mContext.getSharedPreferences(this.mPreferencesName, Context.MODE_PRIVATE);
		int maxReminderId = prefs.getInt(KEY_MAX_REMINDER_ID,0);
		
		if(position > maxReminderId){
			
			maxReminderId = position;
			
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Save reminder parts to the same buffer
		editor.putBoolean(KEY_REMINDER_EMPTY + position, false);
		editor.putString(KEY_REMINDER_NAME + position, reminder.getName());
		editor.putString(KEY_REMINDER_TEXT + position, reminder.getText());
		editor.putString(KEY_REMINDER_LAT + position, String.valueOf(reminder.getLatitude()));
		editor.putString(KEY_REMINDER_LON + position, String.valueOf(reminder.getLongitude()));
		editor.putInt(KEY_REMINDER_RAD + position, reminder.getRadius());
		editor.putInt(KEY_REMINDER_TYPE + position, reminder.getType().ordinal());
	
		// Update the id
		editor.putInt(KEY_MAX_REMINDER_ID, maxReminderId);
		
		// The slot's keys and the raised counter go in one commit, so readers see them together.
		editor.commit();
		
	}

}
