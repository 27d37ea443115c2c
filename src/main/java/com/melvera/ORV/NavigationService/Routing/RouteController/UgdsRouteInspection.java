/*
 * Polls the engine for objects near the most recent position on one route while started. start
 * posts this runnable to the supplied handler after 1 second, each run reschedules itself every 5
 * seconds while still started, and stop removes the pending run. Non-empty results go to
 * handleInspectionResult.
 */
package com.melvera.ORV.NavigationService.Routing.RouteController;

import android.os.Handler;

import com.melvera.ORV.Util.Log;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.TripDataProvider;

public abstract class UgdsRouteInspection implements Runnable {
	private static final String LOG_TAG = "UgdsRouteInspection";
	private static final int INSPECTION_DELAY_FIRST_MILLIS = 1 * 1000;
	private static final int INSPECTION_DELAY_MILLIS = 5 * 1000;

	private boolean mbStarted = false;

	protected final int mRouteId;
	private final Handler mHandler;
	private final Engine mEngine;

	public UgdsRouteInspection(Engine engine, Handler handler, int routeId) {
		mHandler = handler;
		mEngine = engine;
		mRouteId = routeId;
	}

	/**
	 * Repeated start calls are ignored; removing callbacks first keeps a single pending run.
	 */
	public void start() {
		if (!mbStarted) {
			mbStarted = true;
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, INSPECTION_DELAY_FIRST_MILLIS);
			Log.d(LOG_TAG, "Inspection started");
		}
	}

	public void stop() {
		if (mbStarted) {
			mbStarted = false;
			mHandler.removeCallbacks(this);
			Log.d(LOG_TAG, "Inspection stoped");
		}
	}

	public boolean isStarted() {
		return mbStarted;
	}

	@Override
	public void run() {
		GeographicCoord pos = mEngine.getLocationProvider().getMostRecentPos().mGeographicCoord;
		// A negative route id stops the inspection, so the check below does not reschedule.
		if (mRouteId >= 0) {
			int[] res = TripDataProvider.InspectObjects(pos.getLatitude(), pos.getLongitude(), 5, 128, mRouteId);
			if (res != null && res.length > 0) {
				Log.d(LOG_TAG, "results count = " + res.length);
				handleInspectionResult(res);
			}
		} else {
			stop();
		}

		if (mbStarted) {
			mHandler.postDelayed(this, INSPECTION_DELAY_MILLIS);
		}
	}

	public abstract void handleInspectionResult(int[] results);
}
