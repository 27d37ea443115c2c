package com.melvera.ORV.SmartGPSUnused;

import android.app.Activity;
import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * While resumed, asks the engine once a minute whether it is daylight at the current position and
 * tells the listener when that changes (and once on the first answer). Without an engine or a
 * position nothing is reported.
 */
public final class DayModeController {

	public interface OnDayModeChangedListener {
		void onDayModeChanged(boolean isDay);
	}

	private static final long CHECK_INTERVAL_MS = 60000;

	private final Handler mHandler;
	private final OnDayModeChangedListener mListener;
	private Boolean mIsDay = null;

	private final Runnable mCheck = new Runnable() {
		@Override
		public void run() {
			checkDayMode();
			mHandler.postDelayed(this, CHECK_INTERVAL_MS);
		}
	};

	public DayModeController(Activity activity, OnDayModeChangedListener listener) {
		mHandler = new Handler(activity.getMainLooper());
		mListener = listener;
	}

	public void onResume() {
		mHandler.removeCallbacks(mCheck);
		mHandler.post(mCheck);
	}

	public void onPause() {
		mHandler.removeCallbacks(mCheck);
	}

	private void checkDayMode() {
		if (!EngineManager.isEngineReady()) {
			return;
		}
		final Engine engine = EngineManager.getEngineManager().getEngine();
		if (engine.getLocationProvider() == null) {
			return;
		}
		final MovingPos pos = engine.getLocationProvider().getMostRecentPos();
		final GeographicCoord coord = (pos == null) ? null : pos.mGeographicCoord;
		if (coord == null) {
			return;
		}
		final boolean isDay = engine.isDaylight(coord);
		if (mIsDay == null || mIsDay.booleanValue() != isDay) {
			mIsDay = Boolean.valueOf(isDay);
			mListener.onDayModeChanged(isDay);
		}
	}
}
