package com.quanotra.EML;

/**
 * One location update, filled in by native code (see LocationDataSource). The fields are public
 * and written by the native side; a new instance holds zeroes.
 */
public class LocationData
{
	/**
	 * UTC date of the fix.
	 */
	public int year;
	public int month;
	public int day;
	/**
	 * UTC time of the fix, in seconds since the start of its day.
	 */
	public long UTCTimeStamp;
	/**
	 * Position in degrees.
	 */
	public double lat;
	public double lon;
	/**
	 * Altitude in metres.
	 */
	public double altitude;
	/**
	 * Speed in metres per second.
	 */
	public double speed;
	/**
	 * Heading in degrees.
	 */
	public double heading;
	/**
	 * Horizontal accuracy in metres.
	 */
	public float horizontalAccuracy;
	public float HDOP;
	public int numSatellitesUsed;
	public int fixQuality;
	/**
	 * True when the fix is valid.
	 */
	public boolean isActive;
}
