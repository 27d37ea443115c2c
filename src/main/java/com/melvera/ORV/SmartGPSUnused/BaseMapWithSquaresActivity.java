package com.melvera.ORV.SmartGPSUnused;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.Widget.SpeedLimitWidget;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;
import com.quanotra.mutable.MutableEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Map screen with squares (Rolodex views) beside the map. Subclasses hand in their squares and the
 * order string; once the engine is ready the map gets the engine and the squares named in the order
 * string are shown in that order, the others hidden. A speed limit widget can be kept current while
 * the activity is resumed.
 */
public abstract class BaseMapWithSquaresActivity extends BaseActivityWithEngine {

	/** Refresh interval of the speed limit widget, in milliseconds. */
	private static final long SPEED_LIMIT_UPDATE_DELAY = 1000;

	private MapFragment mMapFragment;
	private final ArrayList<Rolodex> mSquares = new ArrayList<Rolodex>();
	private boolean mResumed;
	private final Handler mHandler = new Handler();
	private Runnable mSpeedLimitRunnable;

	/**
	 * Adds the screen's squares, each named after the list it shows, to squares.
	 */
	protected abstract void initRolodexViews(ArrayList<Rolodex> squares);

	/**
	 * @return the names of the squares to show, comma separated, in display order
	 */
	protected abstract String getSquaresOrderString();

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		if (mMapFragment != null) {
			mMapFragment.onEngineReady(getEngine(), EngineManager.getEngineManager().getLocationListener());
		}

		mSquares.clear();
		initRolodexViews(mSquares);
		orderSquares(getSquaresOrderString());
	}

	/**
	 * Squares named in the order string are shown and brought to the front in that order; a square
	 * whose name is not listed is hidden.
	 */
	private void orderSquares(String order) {
		final List<String> names = new ArrayList<String>();
		for (String name : Arrays.asList(order.split(","))) {
			names.add(name.trim());
		}
		for (String name : names) {
			for (Rolodex square : mSquares) {
				if (name.equals(String.valueOf(square.getContentDescription()))) {
					square.setVisibility(View.VISIBLE);
					// Brings the listed squares to the front in the listed order.
					square.bringToFront();
				}
			}
		}
		for (Rolodex square : mSquares) {
			if (!names.contains(String.valueOf(square.getContentDescription()))) {
				square.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
	}

	@Override
	protected void onPause() {
		mResumed = false;
		super.onPause();
	}

	protected final boolean getResumed() {
		return mResumed;
	}

	public final MapFragment getMapFragment() {
		return mMapFragment;
	}

	protected final void setMapFragment(MapFragment mapFragment) {
		mMapFragment = mapFragment;
	}

	protected final Engine getEngine() {
		return ((MainApplication) getApplication()).getEngine();
	}

	protected final SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Shows the current road's speed limit in the widget every second until
	 * destroySpeedLimitWidgetRunnable. A null widget or no engine shows nothing.
	 */
	protected final void createSpeedLimitWidgetRunnable(final SpeedLimitWidget widget) {
		destroySpeedLimitWidgetRunnable();
		if (widget == null) {
			return;
		}
		mSpeedLimitRunnable = new Runnable() {
			@Override
			public void run() {
				final Engine engine = getEngine();
				if (engine != null && engine.getLocationProvider() != null) {
					final MutableEnum unit = new MutableEnum();
					final short limit = engine.getLocationProvider().lookupSpeedLimit(unit);
					// 0 means no speed limit, and 255 an unknown one; both leave the widget as it is.
					if (limit != 0 && limit != 255) {
						final LocationProvider.SpeedUnit speedUnit =
								(unit.mValue == LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR)
								? LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR
								: LocationProvider.SpeedUnit.SPEED_UNIT_KM_PER_HOUR;
						widget.setSpeedLimit(new SpeedLimitLookup.SpeedLimit(limit, speedUnit));
					}
				}
				mHandler.postDelayed(this, SPEED_LIMIT_UPDATE_DELAY);
			}
		};
		mHandler.post(mSpeedLimitRunnable);
	}

	protected final void destroySpeedLimitWidgetRunnable() {
		if (mSpeedLimitRunnable != null) {
			mHandler.removeCallbacks(mSpeedLimitRunnable);
			mSpeedLimitRunnable = null;
		}
	}
}
