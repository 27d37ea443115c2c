package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.text.format.DateFormat;

import com.quanotra.AppUtils.Strings.TimeFormatter;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFormat {
	
	public static String stringForTime(long time) {

		// Going by the arithmetic, days holds whole hours and hours holds the minute part. For
		// example, 125 s gives days 0, hours 2, seconds 5, and the result is "2:05". 45 s gives
		// "45" plus the seconds unit text.
		long days = time / 60 / 60;
		long hours = (time / 60) % 60;
		long seconds = time % 60;

		if (days >= 1) {
			return stringForTimeValue(time, TimeFormatter.TimeUnit.eHoursAndMinutes);
		} else if (hours >= 1) {
			return hours + ":" + stringForTimeFormat(seconds);
		} else {
			return seconds + " "
					+ stringForTimeUnit(seconds, TimeFormatter.TimeUnit.eSeconds);
		}

	}

	public static String stringForTimeShortFormat(long time) {

		// For example, 90061 s gives days 1, hours 25, minutes 1, and the result is "01:01:01".
		// 300 s gives ":05".
		long days = time / 60 / 60 / 24;
		long hours = (time / 60 / 60);
		long minutes = (time / 60) % 60;
		long seconds = time % 60;

		if (days >= 1) {
			return stringForTimeFormat(days) + ":"
					+ stringForTimeFormat(hours % 24) + ":"
					+ stringForTimeFormat(minutes);
		} else if (hours >= 1) {
			return stringForTimeFormat(hours) + ":"
					+ stringForTimeFormat(minutes);
		} else if (minutes >= 1) {
			return ":" + stringForTimeFormat(minutes);
		} else {
			// Under a minute the value rounds to the nearest minute: 0–29 s shows ":00" and 30–59
			// s shows ":01".
			return ":" + stringForTimeFormat(seconds > 29 ? 1 : 0);
		}
	}

	public static String stringForTimeLongFormat(long time) {
		long hours = time / 60 / 60;
		if (hours >= 1) {
			return stringForTimeValue(time, TimeFormatter.TimeUnit.eHoursAndMinutes);
		} else {
			return stringForTimeValue(time, TimeFormatter.TimeUnit.eMinutes) + " "
					+ stringForTimeUnit(time, TimeFormatter.TimeUnit.eMinutes);
		}
	}

	public static String stringForTimeDetailFormat(long time) {

		long hour = time / 60 / 60;
		long minute = (time / 60) % 60;

		// For example, 7200 s gives "2 hrs" and 3900 s gives "1h 5m". Below an hour the minutes
		// are truncated, except for the 30–89 s band.
		if( hour >= 1 && minute == 0 ) {
			return Long.toString(hour) + " hrs";
		} else if (hour >= 1) {
			return Long.toString(hour) + "h " + minute + "m";
		} else if( time >= 30 && time < 90 ) {
			return "1 min";
		} else if( time < 30 ) {
			return "<1 min";
		} else {
			return Long.toString(minute) + " mins";
		} 
	}

	public static String stringForDelayTime(long time) {

		// Adding 30 s rounds to the nearest minute. For example, 89 s gives "0:01" and 90 s gives
		// "0:02". Times under 30 s are left as they are.
		if (time >= 30) {
			time += 30;
		}

		long hours = time / 60 / 60;
		long minutes = ((time / 60)) % 60;

		return hours + ":" + stringForTimeFormat(minutes);

	}

	/**
	 * Pads 0–9 to two digits. Negative values come back unpadded.
	 */
	private static String stringForTimeFormat(long time) {
		if (time == 0) {
			return "00";
		} else if (time < 10 && time > 0) {
			return "0" + time;
		} else {
			return time + "";
		}
	}

	/**
	 * Get the time unit text for the specified time value based on the user's
	 * preferences.
	 * 
	 * @param time
	 *            A time.
	 * @param defaultTimeUnit
	 *            The default time unit
	 * @return A string containing the unit of time.
	 */
	public static String stringForTimeUnit(long time,
			TimeFormatter.TimeUnit defaultTimeUnit) {
		Engine engine = EngineManager.getEngineManager().getEngine();
		TimeFormatter formatter = new TimeFormatter(engine, time, defaultTimeUnit);
		// The formatter is released even when the getter throws.
		try {
			return formatter.getUnitText(true);
		} finally {
			formatter.release();
		}
	}

	/**
	 * Get the time value text for the specified time value based on the user's
	 * preferences.
	 * 
	 * @param time
	 *            A time.
	 * @param defaultTimeUnit
	 *            The default time unit
	 * @return A string containing the value of time only without the unit of time.
	 */
	public static String stringForTimeValue(long time, TimeFormatter.TimeUnit defaultTimeUnit) {
		Engine engine = EngineManager.getEngineManager().getEngine();
		TimeFormatter formatter = new TimeFormatter(engine, time, defaultTimeUnit);
		try {
			return formatter.getValueText();
		} finally {
			formatter.release();
		}
	}
	
	public static String stringForETAValue(Context context, long remainingTime) {
		final Calendar eta = Calendar.getInstance();
		// remainingTime is in seconds and is added to now in milliseconds. Without a time zone
		// set, SimpleDateFormat prints in the default zone.
		long arrivalTime = eta.getTime().getTime() + 1000 * remainingTime;
		String output;

		if (DateFormat.is24HourFormat(context)) {
			// 24 hour format
			SimpleDateFormat utc24TimeFormat = new SimpleDateFormat("HH:mm");
			output = utc24TimeFormat.format(arrivalTime);
		} else {
			// 12 hour format
			SimpleDateFormat utc12TimeFormat = new SimpleDateFormat("h:mm a");
			output = utc12TimeFormat.format(arrivalTime);
		}

	    return output;
	}

	public static String stringForAmPm(Context context, long remainingTime) {
		String output;

		if (DateFormat.is24HourFormat(context)) {
			// 24 hour format
			output = TimeFormat.exceed24Hours(remainingTime);
		} else {
			// 12 hour format
			output = TimeFormat.stringForNextDayAmPm(remainingTime)
					+ TimeFormat.exceed24Hours(remainingTime);
		}

		return output;
	}

	private static String exceed24Hours(long time) {
		// Despite its name, hours counts whole days. For example, 90000 s gives "+1", and anything
		// under a day gives "".
		long hours = time / (60 * 60 * 24);

		if (hours <= 0)
			return "";

		return "+" + hours;
	}

	private static String stringForNextDayAmPm(long timeDiff) {
		String output;
		final Calendar eta = Calendar.getInstance();
		// Prints the AM/PM marker of the arrival instant in the default locale and zone.
		SimpleDateFormat utcDayFormat = new SimpleDateFormat("aa");
		output = utcDayFormat.format(eta.getTime().getTime()
				+ 1000 * timeDiff);
		return output;
	}
	

	/**
	 * Format a duration to a string in h:mm, or in minutes below one hour.
	 * 
	 * @param remainTime
	 *            Remaining duration in seconds to format
	 * @return Returns remaining duration formatted by h:mm, or the minutes only
	 */
	public static String stringForTTG(long remainTime) {

		long hours 	  = remainTime / 60 / 60;
		long minutes = ( remainTime / 60 ) % 60;
		String timeToGoal = null;

		// For example, 3900 s gives "1:05". 30–59 s gives "1", while under 30 s gives "0".
		if( hours >= 1 ) {
			timeToGoal = Long.toString(hours) + ":" + TimeFormat.stringForTimeFormat(minutes);
		} else if( remainTime >= 30 && remainTime <= 59 ) {
			timeToGoal = "1";
		} else
			timeToGoal = Long.toString(minutes);

		return timeToGoal;
	}

}
