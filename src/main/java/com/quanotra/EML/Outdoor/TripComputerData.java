/*
 * Holds one set of trip-computer statistics as plain fields with matching getters and setters:
 * times, distance, speeds, elevation gain and loss, climb and descent figures, and trail and
 * off-road counters. The class loads no data itself. TripComputerManager's native methods take an
 * instance of it as an argument. The static block registers the class with native code through
 * initIDs when the class is first initialized. Accessors copy values straight in and out with no
 * checks, so any range rule lives outside this class.
 */
package com.quanotra.EML.Outdoor;

public class TripComputerData {
	@SuppressWarnings("unused")
	int StructVersion; // version of the structure
	
	/**
	 * Dates, times and distances are stored as double, and this class fixes no unit for them. The
	 * setters accept any value, including negative numbers or NaN.
	 */
	@SuppressWarnings("unused")
	double StartDateTime;
	@SuppressWarnings("unused")
	double EndDateTime;
	@SuppressWarnings("unused")
	double DriveTime;
	@SuppressWarnings("unused")
	double Distance;
	@SuppressWarnings("unused")
	double MaxSpeed;
	@SuppressWarnings("unused")
	double AverageSpeed;
	@SuppressWarnings("unused")
	double AverageSpeedDist;
	/**
	 * ComputerStatus is a raw int, and this class declares no constants for its values.
	 */
	@SuppressWarnings("unused")
	int    ComputerStatus;
	@SuppressWarnings("unused")
	double MovingTime;
	@SuppressWarnings("unused")
	double StoppedTime;
	@SuppressWarnings("unused")
	double OverallAverageSpeed;
	@SuppressWarnings("unused")
	int Elevation;
	@SuppressWarnings("unused")
	int ElevationUp; 
	@SuppressWarnings("unused")
	int ElevationDown;
	@SuppressWarnings("unused")
	double CumulativeElevation; 
	@SuppressWarnings("unused")
	double AccentTime; 
	@SuppressWarnings("unused")
	double AccentDistance; 
	@SuppressWarnings("unused")
	double DecentTime; 
	@SuppressWarnings("unused")
	double DecentDistance; 
	@SuppressWarnings("unused")
	double AverageAccSpeed; 
	@SuppressWarnings("unused")
	double AverageDecSpeed; 
	@SuppressWarnings("unused")
	double MaxAccSpeed; 
	@SuppressWarnings("unused")
	double MaxDecSpeed; 
		
	// Is Barometric or GPS based elevation?
	@SuppressWarnings("unused")
	boolean IsBarometricElevation; 

	/**
	 * Trails, MagellanOffroad and DirtMiles travel in this object, but TripComputerManager also
	 * gives them their own native setters and getters for the current and the cumulative trip.
	 */
	@SuppressWarnings("unused")
	int Trails;
	@SuppressWarnings("unused")
	int MagellanOffroad; 
	@SuppressWarnings("unused")
	double DirtMiles; 

	static {
		// Runs once, when the class is initialized. If the native library holding initIDs is not
		// loaded by then, the JVM throws UnsatisfiedLinkError, and later uses of the class fail
		// with NoClassDefFoundError.
		initIDs();
	}

	private static native void initIDs();

	/**
	 * Each getter returns the field as stored and each setter overwrites it, so the last write
	 * wins, whether it came from Java or from native code.
	 */
	public int getTrails() {
		return Trails;
	}

	public void setTrails(int trails) {
		this.Trails = trails;
	}

	public int getMagellanOffroad() {
		return MagellanOffroad;
	}

	public void setMagellanOffroad(int magellanOffroad) {
		this.MagellanOffroad = magellanOffroad;
	}

	public double getDirtMiles() {
		return DirtMiles;
	}

	public void setDirtMiles(double dirtMiles) {
		this.DirtMiles = dirtMiles;
	}

	public double getStartDateTime() {
		return StartDateTime;
	}

	public void setStartDateTime(double startDateTime) {
		this.StartDateTime = startDateTime;
	}

	public double getEndDateTime() {
		return EndDateTime;
	}

	public void setEndDateTime(double endDateTime) {
		this.EndDateTime = endDateTime;
	}

	public double getDriveTime() {
		return DriveTime;
	}

	public void setDriveTime(double driveTime) {
		this.DriveTime = driveTime;
	}

	public double getDistance() {
		return Distance;
	}

	public void setDistance(double distance) {
		this.Distance = distance;
	}

	public double getMaxSpeed() {
		return MaxSpeed;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.MaxSpeed = maxSpeed;
	}

	public double getAverageSpeed() {
		return AverageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.AverageSpeed = averageSpeed;
	}

	public double getAverageSpeedDist() {
		return AverageSpeedDist;
	}

	public void setAverageSpeedDist(double averageSpeedDist) {
		this.AverageSpeedDist = averageSpeedDist;
	}

	public int getComputerStatus() {
		return ComputerStatus;
	}

	public void setComputerStatus(int computerStatus) {
		this.ComputerStatus = computerStatus;
	}

	public double getMovingTime() {
		return MovingTime;
	}

	public void setMovingTime(double movingTime) {
		this.MovingTime = movingTime;
	}

	public double getStoppedTime() {
		return StoppedTime;
	}

	public void setStoppedTime(double stoppedTime) {
		this.StoppedTime = stoppedTime;
	}

	public double getOverallAverageSpeed() {
		return OverallAverageSpeed;
	}

	public void setOverallAverageSpeed(double overallAverageSpeed) {
		this.OverallAverageSpeed = overallAverageSpeed;
	}

	public int getElevation() {
		return Elevation;
	}

	public void setElevation(int elevation) {
		this.Elevation = elevation;
	}

	public int getElevationUp() {
		return ElevationUp;
	}

	public void setElevationUp(int elevationUp) {
		this.ElevationUp = elevationUp;
	}

	public int getElevationDown() {
		return ElevationDown;
	}

	public void setElevationDown(int elevationDown) {
		this.ElevationDown = elevationDown;
	}

	public double getCumulativeElevation() {
		return CumulativeElevation;
	}

	public void setCumulativeElevation(double cumulativeElevation) {
		this.CumulativeElevation = cumulativeElevation;
	}

	public double getAccentTime() {
		return AccentTime;
	}

	public void setAccentTime(double accentTime) {
		this.AccentTime = accentTime;
	}

	public double getAccentDistance() {
		return AccentDistance;
	}

	public void setAccentDistance(double accentDistance) {
		this.AccentDistance = accentDistance;
	}

	public double getDecentTime() {
		return DecentTime;
	}

	public void setDecentTime(double decentTime) {
		this.DecentTime = decentTime;
	}

	public double getDecentDistance() {
		return DecentDistance;
	}

	public void setDecentDistance(double decentDistance) {
		this.DecentDistance = decentDistance;
	}

	public double getAverageAccSpeed() {
		return AverageAccSpeed;
	}

	public void setAverageAccSpeed(double averageAccSpeed) {
		this.AverageAccSpeed = averageAccSpeed;
	}

	public double getAverageDecSpeed() {
		return AverageDecSpeed;
	}

	public void setAverageDecSpeed(double averageDecSpeed) {
		this.AverageDecSpeed = averageDecSpeed;
	}

	public double getMaxAccSpeed() {
		return MaxAccSpeed;
	}

	public void setMaxAccSpeed(double maxAccSpeed) {
		this.MaxAccSpeed = maxAccSpeed;
	}

	public double getMaxDecSpeed() {
		return MaxDecSpeed;
	}

	public void setMaxDecSpeed(double maxDecSpeed) {
		this.MaxDecSpeed = maxDecSpeed;
	}

	/**
	 * The boolean accessor keeps the field's own Is prefix, giving isIsBarometricElevation rather
	 * than isBarometricElevation. Callers must use that exact name.
	 */
	public boolean isIsBarometricElevation() {
		return IsBarometricElevation;
	}

	public void setIsBarometricElevation(boolean isBarometricElevation) {
		this.IsBarometricElevation = isBarometricElevation;
	}

}
