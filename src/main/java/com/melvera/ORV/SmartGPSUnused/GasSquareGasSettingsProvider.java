package com.melvera.ORV.SmartGPSUnused;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotra.SmartEco.LocalDataPoint.GasSettingsProvider;

/**
 * Gas settings for the gas price searches, read from the default preferences on every call: the
 * fuel type stored under "GasSquare.FuelType", "Regular" until one is chosen.
 */
public final class GasSquareGasSettingsProvider implements GasSettingsProvider {

	private static final String PREFERENCE_FUEL_TYPE = "GasSquare.FuelType";
	private static final String DEFAULT_FUEL_TYPE = "Regular";

	private final SharedPreferences mSettings;

	public GasSquareGasSettingsProvider(Context context) {
		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public String getFuelType() {
		return mSettings.getString(PREFERENCE_FUEL_TYPE, DEFAULT_FUEL_TYPE);
	}
}
