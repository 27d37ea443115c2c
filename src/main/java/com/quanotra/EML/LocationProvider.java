package com.quanotra.EML;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Navigation.ITunnelSimListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.VehicleProfile;
import com.quanotra.EML.SmartData.SmartDataAttributeTypes;
import com.quanotra.mutable.MutableEnum;

/**
 * Wrapper around a native provider. The only constructor is private and takes an existing pointer,
 * so instances come from native code, not from Java callers.
 */
public final class LocationProvider {
	// Wraps an existing native object.
	private LocationProvider( int nNativePtr ) {
		mNativeID = nNativePtr;
	}
	
	/**
	 * pListener must not be null. getNativeAdapter() is called on it before anything reaches
	 * native code, so null throws NullPointerException here.
	 */
	public void setTunnelSimListener( ITunnelSimListener pListener ) {
		setTunnelSimListener( pListener.getNativeAdapter() );
	}

	/**
	 * Receives the adapter rather than the listener, so native code is handed the listener's stub.
	 */
	private native void setTunnelSimListener( ITunnelSimListener.NativeAdapter nativeListener );

	/**
	 * Determines location source
	 */
	public enum Validity {
		/**
		 * Reported through the MutableEnum argument of the position and location getters below.
		 */
		INVALID_LOCATION,     //< No valid location available
		LAST_KNOWN_LOCATION,  //< Last known location (e.g. if GPS is lost)
		CURRENT_LOCATION      //< Current location
	}

	public enum SpeedUnit {
		SPEED_UNIT_KM_PER_HOUR,
		SPEED_UNIT_MILES_PER_HOUR
	}

	/**
	 * Determine map matching mode for GetMapMatchedOrRawPos
	 */
	public enum MapMatchingMode {
		/**
		 * Read and set through getMapMatchingMode and setMapMatchingMode.
		 */
		MAPMATCHINGMODE_OFF,         ///< No map matching supported
		MAPMATCHINGMODE_VEHICLE,     ///< Vehicle map matching supported
		MAPMATCHINGMODE_PEDESTRIAN,  ///< Pedestrian map matching supported
		MAPMATCHINGMODE_BICYCLE,     ///< Bicycle map matching supported
		MAPMATCHINGMODE_MOPED,      ///< Moped (Pedestrian & Bicycle) map matching supported
		MAPMATCHINGMODE_POINTTOPOINT,///< Vehicle point to point map matching: like vehicle but using network roads (if accessible).
		/**
		 * Last constant. The enum crosses into native code, and inserting or reordering constants
		 * changes ordinal() of every constant after the change.
		 */
		MAPMATCHINGMODE_UNDEFINED
	}

	/**
	 * Get most recent moving position
	 * Attention: does not include interpolated positions
	 *
	 * @param pValidity [in] if not null, information on validity (current, last, invalid) is returned
	 * @return most recent moving position
	 */
	public native MovingPos getMostRecentPos( MutableEnum pValidity );
	/**
	 * Overload with no validity output. When a lost or last known position must be told apart from
	 * a current one, use the MutableEnum form.
	 */
	public native MovingPos getMostRecentPos();
	/**
	 * Current position
	 * If real or matched GPS position is not available, TrackingEngine computes interpolated
	 * positions to reduce display jumps e.g. in simulation mode. Note that position is
	 * extrapolated if no real or matched position has been available for a longer period.
	 * @param pValidity [in] if not null, information on validity (current, last, invalid) is returned
	 * @return current position
	 */
	public native MovingPos getInterpolatedPos( MutableEnum pValidity );
	/**
	 * May return an interpolated or extrapolated position, unlike getMostRecentPos. Successive
	 * calls can therefore differ without a new GPS update.
	 */
	public native MovingPos getInterpolatedPos();
	/**
	 * Current position
	 * If real or matched GPS position is not available, TrackingEngine computes interpolated
	 * positions to reduce display jumps e.g. in simulation mode. Note that position is
	 * extrapolated if no real or matched position has been available for a longer period.
	 * If map matching is enabled, the map matched position is provided instead of the raw position.
	 * @param pValidity [in] if not null, information on validity (current, last, invalid) is returned
	 * @return current position
	 */
	public native MovingPos getInterpolatedOrRawPos( MutableEnum pValidity );
	/**
	 * Same interpolation as getInterpolatedPos. The map matched position replaces the raw one only
	 * while map matching is enabled.
	 */
	public native MovingPos getInterpolatedOrRawPos();
	/**
	 * Current position
	 * If real or matched GPS position is not available, TrackingEngine computes interpolated
	 * positions to reduce display jumps e.g. in simulation mode. Note that position is
	 * extrapolated if no real or matched position has been available for a longer period.
	 * If map matching is enabled, the map matched position is provided instead of the raw position.
	 * @param pValidity [in] if not null,  information on validity (current, last, invalid) is returned
	 * @return current position
	 */
	public native MovingPos getMapMatchedOrRawPos( MutableEnum pValidity );
	/**
	 * Overload without validity output; the caller cannot tell a current position from a last
	 * known or invalid one.
	 */
	public native MovingPos getMapMatchedOrRawPos();
	/**
	 * Gets GPS speed
	 * Note that GetMostRecentPos is more frequently called than GetSpeed and provides
	 * the same value. It also contains the geographic position and validity information.
	 * @return speed [m/s]
	 */
	public native float getSpeedMS();

	/**
	 * Mean speed
	 * @param ulTimeMS [in] Length of time frame [ms]
	 *
	 * @return Mean speed [m/s] within specified time frame up to last GPS update
	 */
	public native float getMeanSpeed( long ulTimeMS );

	/**
	 * Gets type of road which is currently traveled on
	 * @return road type
	 */
	 public native SmartDataAttributeTypes.RoadTypes getRoadType();

	/**
	 * Current location
	 * Note that the MLD value is only valid if a real or simulated GPS position is provided.
	  * In the case of smoothed (interpolated) matched or raw GPS position it is invalid.
	 * @param pValidity [in] if not null, information on validity (current, last, invalid) is returned
	 * @return current location
	 */
	 public native GPSLocation getLocation( MutableEnum pValidity );
	 /**
	  * The MLD value in the returned location is only valid for a real or simulated GPS position,
	  * not for a smoothed one.
	  */
	 public native GPSLocation getLocation();

	/**
	 * Current location
	 * If real or matched GPS position is not available, TrackingEngine computes interpolated
	 * positions to reduce display jumps e.g. in simulation mode. Note that position is
	 * extrapolated if no real or matched position has been available for a longer period.
	 * Note that the MLD value is only valid if a real or simulated GPS position is provided.
	 * In the case of smoothed (interpolated) matched or raw GPS position it is invalid.
	 * @param pValidity [in] if not null, information on validity
	 * @return current location
	 */
	 public native GPSLocation getInterpolatedLocation( MutableEnum pValidity );
	 /**
	  * Interpolated form of getLocation. The MLD value is invalid whenever the position was
	  * smoothed.
	  */
	 public native GPSLocation getInterpolatedLocation();

	/**
	 * Current location
	 * If real or matched GPS position is not available, TrackingEngine computes interpolated
	 * positions to reduce display jumps e.g. in simulation mode. Note that position is
	 * extrapolated if no real or matched position has been available for a longer period.
	 * Note that the MLD value is only valid if a real or simulated GPS position is provided.
	 * In the case of smoothed (interpolated) matched or raw GPS position it is invalid.
	 * If map matching is enabled, the map matched position is provided instead of the raw position.
	 * @param pValidity [in] if not null, information on validity (current, last, invalid) is returned
	 * @return current location
	 */
	 public native GPSLocation getInterpolatedOrRawLocation( MutableEnum pValidity );
	 /**
	  * Same as getInterpolatedLocation, except that the map matched position takes the place of
	  * the raw one when map matching is enabled.
	  */
	 public native GPSLocation getInterpolatedOrRawLocation();

	/**
	 * Current location.
	 * If real or matched GPS position is not available, TrackingEngine computes interpolated
	 * positions to reduce display jumps e.g. in simulation mode. Note that position is
	 * extrapolated if no real or matched position has been available for a longer period.
	 * Note that the MLD value is only valid if a real or simulated GPS position is provided.
	 * In the case of smoothed (interpolated) matched or raw GPS position it is invalid.
	 * If map matching is enabled, the map matched position is provided instead of the raw position.
	 * @param pValidity [in]  information on validity (current, last, invalid) is returned
	 * @return current location
	 */
	public native GPSLocation getMapMatchedOrRawLocation( MutableEnum pValidity );
	/**
	 * Overload without validity output.
	 */
	public native GPSLocation getMapMatchedOrRawLocation();

	/**
	 * tTrue if trip and track recording use map matched positions (GetMapMatchedOrRawPos)
	 * Note that raw or matched GPS position are always provided by SetManualLocation
	 * @return  true if trip & track use map matched position
	 */

	public native boolean getFlagUseMMPosForTripAndTrack();

	/**
	 * Determines whether trip and track recording use map matched positions (GetMapMatchedOrRawPos)
	 * Note that raw or matched GPS position are always provided by SetManualLocation
	 * @param bUseMMPos [in] if true, use map matched position for trip and track
	 */
	public native void setFlagUseMMPosForTripAndTrack( boolean bUseMMPos );

	/**
	 * Normally speed and rotation of fast location updates is limited when driving along
	 * an alternative route at the same speed. But under certain circumstances as is the
	 * case during rerouting, it is appropriate to have a sudden jump in the route progress.
	 * Note that the LocationProvider keeps an object of the RouteDirector so that a reference
	 * must be kept to prevent the RouteDirector from being garbage collected.
	 * @param pAltRouteDir [in] pAltRouteDir the LocationProvider will jump to other route.
	 */
	public native void allowSimulatedRouteToChangeTo( RouteDirector pAltRouteDir );

    public native void setLocationJumpExpected();

	/**
	 * Gets map matching mode
	 * @return map matching mode
	 */
	public native MapMatchingMode getMapMatchingMode();
	/**
	 * Sets map matching mode
	 * @param eMode [in] map matching mode
	 */
	public native void setMapMatchingMode( MapMatchingMode eMode );

	// simulation mode
	/**
	 * Is simulating?
	 *
	 * @return true is currently simulating
	 */
	public native boolean isSimulating();
	/**
	 * Start simulation
	 *
	 * @return true if successful
	 */
	public native boolean startSimulation();
	/**
	 * Start simulation
	 * @param bKeepCurrentProgress [in] on: keep current progress
	 *                           off: start from the beginning
	 *
	 * @return true if successful
	 */
	public native boolean startSimulation(boolean bKeepCurrentProgress );
	/**
	 * Restart simulation
	 *
	 * @return true if successful
	 */
	public native boolean restartSimulation();
	/**
	 * Restart simulation
	 * @param bKeepCurrentProgress [in] on: keep current progress
	 *                           off: start from the beginning
	 *
	 * @return true if successful
	 */
	public native boolean restartSimulation( boolean bKeepCurrentProgress );
	/**
	 * Stop simulation
	 */
	public native void stopSimulation();
	/**
	 * Toggel simulation
	 * @param bOn [in] simulation on/off
	 */
	public native void toggleSimulation( boolean bOn );

	// features of simulation
	/**
	 * Gets simulation progress.
	 *
	 * @return percentage of simulation progress [0.0,100.0] or -1
	 */
	public native float getSimulationProgress();

	/**
	 * Set simulation progress.
	 * @param fValue [in] percent [0.0,100.0]
	 */
	public native void setSimulationProgress( float fValue );

	/**
	 * Time factor of simulation
	 *
	 * @return time factor of simulation or -1  [0.01 ... 100.0]
	 */
	public native float getSimulationTimeFactor();

	/**
	 * Sets time factor of simulation
	 * @param fValue [in] time factor of simulation [0.01 ... 100.0]
	 */

	public native void setSimulationTimeFactor( float fValue );

	/**
	 * Gets speed factor of simulation
	 *
	 * @return speed factor of simulation or -1 [0.01 ... 100.0]
	 */
	public native float getSimulationSpeedFactor();

	/**
	 * Sets speed factor of simulation.
	 * @param fValue [in] speed factor of simulation [0.01 ... 10.0]
	 */
	public native void setSimulationSpeedFactor( float fValue );

	/**
	 * Skip to next navigation instruction
	 */
	public native void skipToNextSimulationInstruction();

	/**
	 * Sets the next simulation instruction
	 * @param ID [in] next navigation instruction
	 */
	public native void setNextSimulationInstruction( long ID );

	/**
	 * Gets the next simulation instruction
	 *
	 * @return next navi instruction ID
	 */
	public native long getNextSimulationInstruction();

	//track recorder

	/**
	 * - track recorder -
	 * Set location as manual initial position for track recording and map matching
	 * @param loc [in] location of the position
	 */
	public native void setManualLocation( Location loc );

	/**
	 * - track recorder -
	 * Set GPS location as manual initial position for track recording and map matching
	 * @param loc [in] GPS location of the position
	 */
	public native void setManualLocation( GPSLocation loc );

	/**
	 * - track recorder -
	 * Cancel manual location and return to real GPS positions
	 */
	public native void cancelManualLocation();

	/**
	 * - track recorder -
	 * Is manual position set?
	 * @return true: if location is set manually
	 */
	public native boolean isManualPositionSet();

	/**
	 * @return true if track route mode is on.
	 */
	public native boolean getTrackRouteMode();
	/**
	 * @param bValue [in] If enabled, current positions are added to the track route
	 */
	public native void setTrackRouteMode( boolean bValue);
	/**
	 * If enabled, current positions are added to the track route
	 */
	public native void setTrackRouteMode();
	/**
	 * Checks whether a track start point has been passed. The result is true exactly once after
	 * the track is passed.
	 * @return TRUE if passed
	 */
	public native boolean isTrackStartPassed();
	/**
	 * Set track passed
	 */
	public native void SetTrackStartPassed();
	/**
	 * Set track passed
	 * @param b [in] true if passed
	 */
	public native void SetTrackStartPassed(boolean b);

	/**
	 * Returns the state of the engine
	 * @return the state
	 */
	public native int GetState();
	/**
	 * These are separate native calls, together with GetState(). Nothing here makes the four reads
	 * atomic, so read them back to back.
	 */
	public native double GetStateStartLat();
	public native double GetStateStartLon();
	public native int GetStateStartTime();

	/**
	 * Compares the wrapped native objects. Use it instead of == or equals; the class does not
	 * override equals, so both compare only the Java wrappers.
	 */
	public native boolean isSameAs( LocationProvider pOther );

	public native CrossStreetInfo getNextCrossStreetInfo();

	public native CrossStreetInfo getPrevCrossStreetInfo();

	/**
	 * Looks up the speed limit for the current position
	 * If HD live maps are used and the current road is covered by HD live maps then these have
	 * priority.
	 * @param pValidity return validity of position
	 * @return current speed limit [km/h], 0 = no speed limit
	 */
	public native short lookupSpeedLimit( MutableEnum pValidity );

	/**
	 * Returns the vehicle specific speed limit at the current position
	 * @param pProfile [in] vehicle profile for which the speed limit is desired
	 * @return vehicle specific speed limit  [km/h]
	 */
	public native short lookupTruckSpeedLimit( VehicleProfile pProfile );

	/**
	 * Determines if vehicle is on motorway
	 * @return true if on motorway
	 */
	public native boolean isOnMotorway();

	/**
	 * Native pointer given to the constructor; no Java code changes it afterwards. There is no
	 * finalize, so dropping a wrapper releases nothing from Java.
	 */
	private int mNativeID;
	private native static void initIDs();

	/**
	 * Runs initIDs once when the class loads, before any native method here can be called.
	 */
	static
	{
		initIDs();
	}
}
