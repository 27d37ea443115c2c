package com.quanotra.SmartEco.EngineManager;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.SmartEco.EngineManager.EngineService.ActiveGuidancePersistenceListener;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.mutable.MutableEnum;
import com.quanotra.mutable.MutableLong;

import java.util.Date;

/**
 * A thread that periodically updates the active route.
 * 
 */
public class ActiveGuidanceUpdateThread extends Thread {

	private static final long UPDATE_INTERVAL = 1000;
	private static final int BREADCRUMB_INTERVAL = 1;

	private final Context mContext;
	private final boolean mSimulateUTCTime  = EngineServiceParameters.getInstance().checkBoolDebugProperty("SimulateUTCTime", false);
	
	private boolean mRunning = true;
	private boolean mExiting = false;
	private long mLastTime = SystemClock.uptimeMillis();
	private long mNextTime;
	private int mNextBreadcrumbCountdown;
	private EngineManager mEngineManager;
	private final MutableLong mDesiredUTCTime = new MutableLong(); 

	/**
	 * Receivers must register with exactly this action string.
	 */
	public static final String INTENT_ACTIVE_ROUTE_POINT_REACHED = "com.quanotra.SmartEco.EngineManager.ActiveRouteUpdateThread.INTENT_ACTIVE_ROUTE_POINT_REACHED"; //$NON-NLS-1$
	public static final String POINT_NAME = "POINT_NAME";
	public static final String POINT_TYPE = "POINT_TYPE";
	public static final String WAYPOINT_ARRIVED = "WAYPOINT_ARRIVED"; //Boolean


	/**
	 * Constructs a new ActiveGuidanceUpdateThread that updates the active route every second.
	 * 
	 */
	public ActiveGuidanceUpdateThread(Context context, EngineManager engine_mgr) {
		super("UpdateActiveRoute"); //$NON-NLS-1$
		mDesiredUTCTime.mValue = (new Date()).getTime();
		mNextTime = mLastTime + UPDATE_INTERVAL;
		mContext = context;
		mNextBreadcrumbCountdown = BREADCRUMB_INTERVAL;
		mEngineManager = engine_mgr;
	}

	
	/**
	 * Request a UTC jump
	 */
	public void requestUTCTimeJump(long jumpMS) {
		// This locks the counter rather than the thread. The run loop holds the thread's monitor
		// except while waiting, so a thread-level lock here would block callers until the next
		// wait.
		synchronized (mDesiredUTCTime) {
			mDesiredUTCTime.mValue += jumpMS;
		}
	}
	

	// Implements Thread interface

	@Override
	synchronized public void run() {

		// allow use of JNI services in this thread
		Engine.checkJNIThreadInit();

		for (;;) {
			
			// if we're expected to be exiting, then stop
			if (mExiting) {
				break;
			}
			
			final long timeNow = SystemClock.uptimeMillis();
			final long timeToWait;
			if (mRunning) {
				timeToWait = mNextTime - timeNow;
			} else {
				// While paused, the loop waits without a timeout until setRunning or askToExit
				// notifies it.
				timeToWait = Long.MAX_VALUE;
			}

			// The next update is scheduled from the time this update started. A late wakeup
			// therefore shifts later updates rather than running a burst to catch up.
			if (timeToWait <= 0) {
				runUpdate(timeNow);
				// set time for next update
				mNextTime = timeNow + UPDATE_INTERVAL;
			} else {
				// wait for time to expire or until notification, which means
				// something changed
				try {
					// The run loop holds this thread's monitor for its whole life, and wait
					// releases it. That is the only window where askToExit and setRunning can get
					// in and notify.
					wait(timeToWait);
				} catch (Exception e) {
					// ignore, just a notification
				}
			}
		}
	}

	// Public methods

	/**
	 * Tells the thread to gracefully exit.
	 * 
	 */
	public synchronized void askToExit() {
		mExiting = true;
		// runUpdate asserts this is non-null. That holds because mExiting is checked first under
		// the same monitor, so no update runs after exit.
		mEngineManager = null;
		notifyAll();
	}

	/**
	 * Sets the running state of the thread.
	 * 
	 * @param running
	 *            if true the updating is done, otherwise it is paused.
	 */
	public synchronized void setRunning(boolean running) {
		mRunning = running;
		notifyAll();
	}

	// private methods

	/** called to possibly run the update loop */
	private void runUpdate(long timeNow) {
		Assert.assertNotNull(mEngineManager);

		// calculate time since last update
		final long elaspsedTime = timeNow - mLastTime;
		mLastTime = timeNow;

		try {
			// get handle to engine if it exists
			Engine engine = mEngineManager.getEngine();

			if (engine != null) {
				LocationProvider locationProvider = engine.getLocationProvider();
				if (mSimulateUTCTime) {
					long desiredUTCTime;
					synchronized (mDesiredUTCTime) {
						final float timeFactor = locationProvider.getSimulationTimeFactor();
						// Simulated time advances by the real elapsed time scaled by the
						// simulation factor. For example, 1000 ms elapsed at factor 2.0 adds 2000
						// ms.
						mDesiredUTCTime.mValue += (long)(elaspsedTime * timeFactor);
						desiredUTCTime = mDesiredUTCTime.mValue;
					}
					
					// Check if they differ by more than a minute.
					final long utcTimeNow = (new Date()).getTime();
					// The system clock is only set when it drifts more than 60000 ms from the
					// simulated time, so it is not reset every second.
					if(Math.abs(desiredUTCTime - utcTimeNow) > 60000L){
						EngineServiceParameters.getInstance()
								.setSystemTime(desiredUTCTime);
					}
				}

				
				// Only get the guidance info when there is a guidance manager.
				ActiveGuidanceManager activeGuidanceManager = engine
						.getActiveGuidanceManager();
				if (activeGuidanceManager != null) {

					activeGuidanceManager.update();

					ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
					try {
						activeGuidanceManager.getGuidanceInfo(guidanceInfo);

						// count down to the next breadcrumb
						if (--mNextBreadcrumbCountdown <= 0) {

							// reset countdown for next time
							mNextBreadcrumbCountdown = BREADCRUMB_INTERVAL;
						}
						

						ActiveGuidanceManager.State guid_state = guidanceInfo.getState();
						switch( guid_state) {
						
							case STATE_VIA_POINT_REACHED:
							case STATE_DESTINATION_REACHED:{
										
								Intent i = new Intent(INTENT_ACTIVE_ROUTE_POINT_REACHED);
								
								// The point type is sent as the state's ordinal, so receivers must
								// decode it against the same enum order.
								i.putExtra(POINT_TYPE, guidanceInfo.getState().ordinal());
	
								if (guidanceInfo.getDestinationCount() > 0
										&& guidanceInfo.getDestination(0) != null
										&& guidanceInfo.getDestination(0).getName() != null) {

									i.putExtra(POINT_NAME, guidanceInfo.getDestination(0).getName());
									
								} else {
									/*	Without a named destination, the name is taken
										from the last guidance instruction.
									*/
									String waypoint_Name = "";
									long inscount = guidanceInfo.getInstructionCount();
									if(inscount > 0) {
										GuidanceInstruction instruction = null;									
										try {
											// The name comes from the last instruction, at index
											// count minus one.
											instruction = guidanceInfo.getInstruction(inscount - 1);
											if( instruction != null ) {
												waypoint_Name = instruction.getInstructionString();
											}
										}
										finally {
											// The instruction is released even if reading its
											// string throws.
											if(instruction != null) {
												instruction.release();
											}
										}
									}
									
									i.putExtra(POINT_NAME, waypoint_Name);
									// This flag is only set when the name came from an
									// instruction, not from a named destination.
									i.putExtra(WAYPOINT_ARRIVED, true);
								}
										
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
							}
							break;
							
							case STATE_NORMAL:{
								
								EngineManager engine_mgr = EngineManager.getEngineManager();
								if( engine_mgr != null) {
									ActiveGuidancePersistenceListener persistance = engine_mgr.getActiveGuidancePersistenceListener();
									
									if(persistance != null) {									
										//	save the active route if needed
										persistance.checkAndsaveActiveRouteToDataStore(guidanceInfo);
									}
								}
							}
							break;
							
							default:
								break;
						}
					}
					finally {
						// The guidance info is released only after the broadcast and the
						// persistence check have read it.
						guidanceInfo.release();
					}
				}
			}
		} catch (EngineException e) {
			// no engine
		}
	}

	private void sendBreadcrumb(Engine engine, boolean isOnRoute) {
		LocationProvider locationProvider =
				engine.getLocationProvider();
		double heading = 0;
		
		// mean speed over 1 second
		double speed = locationProvider.getMeanSpeed(1);
		
		GPSLocation currentLocation = locationProvider.getInterpolatedLocation();
		try {
			if (currentLocation.hasHeading()) {			
				heading = currentLocation.getHeading();
			} 
		} finally {
			if (currentLocation != null) {
				currentLocation.release();
			}
		}

		int speedLimit;
		MutableEnum eSpeedUnit = new MutableEnum();
		speedLimit = locationProvider.lookupSpeedLimit(eSpeedUnit);

		if (speedLimit != 0 && speedLimit != 255) {
			if (eSpeedUnit.mValue == LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR) {
				// At 1.609 km per mile, 30 mph becomes round(48.27) = 48 kph.
				speedLimit = (int)Math.round(speedLimit * 1.609);	// convert to kph
			}
		}

		
		locationProvider.getRoadType();
	}

}
