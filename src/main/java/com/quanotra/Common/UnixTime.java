package com.quanotra.Common;

import java.util.Calendar;
import java.util.TimeZone;

/*
 * A point in time as milliseconds since 1970-01-01 00:00:00 UTC.
 */
public final class UnixTime extends ReferenceCounted {

	/*
	 * The calendar fields of a UnixTime, in UTC.
	 */
	public static final class DateTime {
		public int mHour;
		public int mMinute;
		public int mSecond;
	}

	public UnixTime(long timestamp) {
		mTimestamp = timestamp;
	}

	/*
	 * Milliseconds since the epoch.
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	public void set(long timestamp) {
		mTimestamp = timestamp;
	}

	/*
	 * The time of day in UTC, e.g. 3723000 ms gives 01:02:03.
	 */
	public DateTime getDateTime() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(mTimestamp);
		DateTime dateTime = new DateTime();
		dateTime.mHour = calendar.get(Calendar.HOUR_OF_DAY);
		dateTime.mMinute = calendar.get(Calendar.MINUTE);
		dateTime.mSecond = calendar.get(Calendar.SECOND);
		return dateTime;
	}

	/*
	 * The time is plain Java data: nothing to free.
	 */
	@Override
	protected void fullyReleased() {
	}

	private long mTimestamp;
}
