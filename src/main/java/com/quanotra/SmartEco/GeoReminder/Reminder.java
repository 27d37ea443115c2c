package com.quanotra.SmartEco.GeoReminder;

/**
 * A reminder tied to a circle on the map, raised on entering or on leaving it. Its name is built
 * from its id (see {@link #idToName(String)}), and the id is the geofence request id.
 */
public class Reminder {

	/**
	 * Whether the reminder is raised on entering or on leaving its circle.
	 */
	public enum ReminderType {
		ENTRY,
		EXIT
	}

	private static final String NAME_PREFIX = "Reminder_";

	private final String mName;
	private final String mText;
	private final double mLatitude;
	private final double mLongitude;
	private final int mRadius;
	private final ReminderType mType;

	public Reminder(String name, String text, double latitude, double longitude, int radius, ReminderType type) {
		mName = name;
		mText = text;
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mType = type;
	}

	/**
	 * @return the name a reminder with the given id has
	 */
	public static String idToName(String id) {
		return NAME_PREFIX + id;
	}

	/**
	 * @return the id the name was built from (the name itself when it was not built by idToName)
	 */
	public String getId() {
		return mName.startsWith(NAME_PREFIX) ? mName.substring(NAME_PREFIX.length()) : mName;
	}

	public String getName() {
		return mName;
	}

	public String getText() {
		return mText;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * @return the radius of the circle in metres
	 */
	public int getRadius() {
		return mRadius;
	}

	public ReminderType getType() {
		return mType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Reminder)) {
			return false;
		}
		Reminder other = (Reminder) o;
		return mName.equals(other.mName)
				&& (mText == null ? other.mText == null : mText.equals(other.mText))
				&& Double.compare(mLatitude, other.mLatitude) == 0
				&& Double.compare(mLongitude, other.mLongitude) == 0
				&& mRadius == other.mRadius
				&& mType == other.mType;
	}

	@Override
	public int hashCode() {
		int result = mName.hashCode();
		long bits = Double.doubleToLongBits(mLatitude);
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(mLongitude);
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		result = 31 * result + mRadius;
		return 31 * result + mType.hashCode();
	}

	@Override
	public String toString() {
		return mName + " (" + mType + ", " + mLatitude + ", " + mLongitude + ", " + mRadius + " m)";
	}
}
