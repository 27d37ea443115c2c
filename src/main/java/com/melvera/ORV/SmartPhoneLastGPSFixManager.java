/*
 * Saves the last GPS fix in SharedPreferences and reads it back, falling back to a default
 * location from string resources when no fix has been saved. SharedPreferences has no double type,
 * so each coordinate is stored as the long holding the double's raw bits and converted back on
 * read.
 */
package com.melvera.ORV;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;

public final class SmartPhoneLastGPSFixManager implements LastGPSFixManager {
    public static final String SETTING_SMARTPHONE_GPS = "com.melvera.ORV.Settings.LastGPS";
    private static final String SETTING_LAST_GPS_FIX_LATITUDE = "gpslocationlistener.last_gps_fix.latitude";
    private static final String SETTING_LAST_GPS_FIX_LONGITUDE = "gpslocationlistener.last_gps_fix.longitude";
    private final SharedPreferences mSettings;
    private long mDefaultLocationLatitude;
    private long mDefaultLocationLongitude;

    public SmartPhoneLastGPSFixManager(final Context context, final SharedPreferences settings) {
        mSettings = settings;
        // The defaults are parsed once here and kept as raw bits, so they can be passed directly
        // as getLong defaults. A resource that is not a valid number makes Double.valueOf throw
        // NumberFormatException.
        mDefaultLocationLatitude = Double.doubleToRawLongBits(Double.valueOf(context.getString(R.string.DEFAULT_LOCATION_LATITUDE)));
        mDefaultLocationLongitude = Double.doubleToRawLongBits(Double.valueOf(context.getString(R.string.DEFAULT_LOCATION_LONGITUDE)));
    }

    @Override
    public void setCoordinates(double lattitude, double longitude) {
        final SharedPreferences.Editor settingsEditor = mSettings.edit();
        settingsEditor.putLong(SETTING_LAST_GPS_FIX_LATITUDE, Double.doubleToRawLongBits(lattitude));//Use this method to write doubles to the settings persistently
        settingsEditor.putLong(SETTING_LAST_GPS_FIX_LONGITUDE, Double.doubleToRawLongBits(longitude));
        // apply() writes to disk asynchronously, but the in-memory preferences are updated at
        // once, so a following getLatitude sees the new value.
        settingsEditor.apply();
    }

    @Override
    public double getLatitude() {
        // Returns the default latitude when no fix has ever been stored.
        return Double.longBitsToDouble(mSettings.getLong(SETTING_LAST_GPS_FIX_LATITUDE, mDefaultLocationLatitude));//Use this method to read a double from the settings
    }

    @Override
    public double getLongitude() {
        return Double.longBitsToDouble(mSettings.getLong(SETTING_LAST_GPS_FIX_LONGITUDE, mDefaultLocationLongitude));
    }
}
