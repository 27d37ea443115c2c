package com.melvera.ORV.SplitMap;

import android.preference.PreferenceManager;
import android.view.View;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapPreview.Route.RouteCalcHandlerView;
import com.melvera.ORV.R;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.RouteCalcHandler.RouteOptType;

import java.util.EnumSet;

/**
 * Split map screen that calculates routes to a place. The car options given to the constructor
 * are shown (and calculated) until pedestrian mode switches to the pedestrian option. Every
 * calculation update reaches onRouteCalculationUpdated on the UI thread, and the layout's go button
 * (R.id.goButton) calls onGoClicked.
 */
public abstract class RoutingSplitMapActivity extends BaseSplitMapActivity {

	private final EnumSet<RouteOptType> mCarOptions;
	private final EnumSet<RouteOptType> mCarCalculatedOptions;
	private RouteCalcHandler mRouteCalcHandler;
	private boolean mPedestrianMode = false;

	private final Runnable mCalculationUpdated = new Runnable() {
		@Override
		public void run() {
			onRouteCalculationUpdated();
		}
	};

	/**
	 * Held in a field because RouteCalcHandler keeps its status listener only weakly.
	 */
	private final RouteCalcHandler.IGlobalStatusListener mCalcStatusListener = new RouteCalcHandler.IGlobalStatusListener() {
		@Override
		public void onRouteCalcHandlerCalculationStarted(int presetPos) {
			runOnUiThread(mCalculationUpdated);
		}

		@Override
		public void onRouteCalcHandlerCalculationFinished(int presetPos) {
			runOnUiThread(mCalculationUpdated);
		}

		@Override
		public void onRouteCalcHandlerTimeAndDistance(int presetPos, RouteCalcHandler.TimeAndDistance[] timeAndDistance) {
			runOnUiThread(mCalculationUpdated);
		}
	};

	/**
	 * @param carOptions the options shown in car mode
	 * @param carCalculatedOptions the options calculated in car mode
	 */
	protected RoutingSplitMapActivity(EnumSet<RouteOptType> carOptions, EnumSet<RouteOptType> carCalculatedOptions) {
		mCarOptions = carOptions;
		mCarCalculatedOptions = carCalculatedOptions;
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		final EnumSet<RouteOptType> supported = mCarOptions.clone();
		supported.addAll(RouteOptType.ped());
		mRouteCalcHandler = new RouteCalcHandler(RouteOptType.Fastest, false, supported);
		mRouteCalcHandler.setEngineAndView(((MainApplication) getApplication()).getEngine(),
				new RouteCalcHandlerView(getMapController()) {
					@Override
					public void runOnUiThread(Runnable runnable) {
						RoutingSplitMapActivity.this.runOnUiThread(runnable);
					}

					@Override
					public EnumSet<RouteOptType> getVisiblePresets() {
						return mPedestrianMode ? RouteOptType.ped() : mCarOptions.clone();
					}

					@Override
					public EnumSet<RouteOptType> getCalculatedPresets() {
						return mPedestrianMode ? RouteOptType.noActive(RouteOptType.ped()) : mCarCalculatedOptions.clone();
					}

					@Override
					public EnumSet<RouteOptType> getRectPresets() {
						return getCalculatedPresets();
					}
				});
		mRouteCalcHandler.setGlobalStatusListener(mCalcStatusListener);

		final View goButton = findViewById(R.id.goButton);
		if (goButton != null) {
			goButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGoClicked();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		if (mRouteCalcHandler != null) {
			mRouteCalcHandler.release();
			mRouteCalcHandler = null;
		}
		super.onDestroy();
	}

	/**
	 * @return null until the engine is ready
	 */
	protected final RouteCalcHandler getRouteCalcHandler() {
		return mRouteCalcHandler;
	}

	/**
	 * Called on the UI thread whenever a route calculation starts, finishes or reports times and
	 * distances.
	 */
	protected void onRouteCalculationUpdated() {
	}

	/**
	 * The user asked to go to the place.
	 */
	public abstract void onGoClicked();

	protected final boolean isPedestrianMode() {
		return mPedestrianMode;
	}

	/**
	 * Switches between the car options and the pedestrian option and recalculates the routes to the
	 * same destinations.
	 */
	protected final void setPedestrianMode(boolean pedestrianMode) {
		if (mPedestrianMode == pedestrianMode) {
			return;
		}
		mPedestrianMode = pedestrianMode;
		if (mRouteCalcHandler != null) {
			mRouteCalcHandler.setRouteOpt(pedestrianMode ? RouteOptType.Pedestrian : RouteOptType.Fastest);
			final SmartList<Location> shown = mRouteCalcHandler.getShownDestinations();
			if (shown != null) {
				// A copy is handed on: starting the routes clears the handler's own list, which
				// is the one returned here.
				final SmartList<Location> destinations = new SmartList<Location>();
				try {
					destinations.addAll(shown);
				} finally {
					shown.release();
				}
				try {
					mRouteCalcHandler.restartRoutesIfRequired(destinations,
							PreferenceManager.getDefaultSharedPreferences(this));
				} finally {
					destinations.release();
				}
			}
		}
	}
}
