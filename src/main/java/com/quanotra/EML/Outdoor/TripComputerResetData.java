/*
 * Carries nine int fields for trip values such as distance, speeds, elevation and the off-road
 * counters. An instance is passed as the argument to TripComputerManager's resetCurrentTripField
 * and resetCumulativeTripField. Its static block registers the class with native code through
 * initIDs, and the accessors store values without checks.
 */
package com.quanotra.EML.Outdoor;

public class TripComputerResetData {
	int cumulativeElevation; 
	int magellanOffroad; 
	int trails; 
	/**
	 * dirtMiles is an int here, although TripComputerData keeps DirtMiles as a double. Every field
	 * starts at zero until it is set.
	 */
	int dirtMiles; 
	int elevation;
	int averageSpeed; 
	int maxSpeed; 
	int distance;         
	int driveTime; 

	static {
		initIDs();
	}

	private static native void initIDs();

	public int getDirtMiles() {
		return dirtMiles;
	}

	public void setDirtMiles(int dirtMiles) {
		this.dirtMiles = dirtMiles;
	}

	public int getTrails() {
		return trails;
	}

	public void setTrails(int trails) {
		this.trails = trails;
	}

	public int getMagellanOffroad() {
		return magellanOffroad;
	}

	public void setMagellanOffroad(int magellanOffroad) {
		this.magellanOffroad = magellanOffroad;
	}

	public int getDriveTime() {
		return driveTime;
	}

	public void setDriveTime(int driveTime) {
		this.driveTime = driveTime;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public int getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(int averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}


	public int getCumulativeElevation() {
		return cumulativeElevation;
	}

	public void setCumulativeElevation(int cumulativeElevation) {
		this.cumulativeElevation = cumulativeElevation;
	}
	
}
