package com.melvera.ORV.SmartGPSUnused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.preference.PreferenceManager;

import com.melvera.ORV.R;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.SmartEco.Util.NetworkConnectivity.AllowedNetworks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartGPSUnusedRulesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void allowedNetworksEntriesMapToNetworks() {
        assertEquals(AllowedNetworks.ANY_NETWORK, AllowedNetworksUtils.getAllowedNetworks(mContext,
                mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL)));
        assertEquals(AllowedNetworks.WIFI_ONLY, AllowedNetworksUtils.getAllowedNetworks(mContext,
                mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY)));
        assertEquals(AllowedNetworks.NO_NETWORK, AllowedNetworksUtils.getAllowedNetworks(mContext,
                mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE)));
        assertEquals(AllowedNetworks.NO_NETWORK, AllowedNetworksUtils.getAllowedNetworks(mContext, null));
    }

    @Test
    public void alertsFilterPassesConfiguredTypesUnlessSwitchedOff() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        AlertsFilter filter = new AlertsFilter(prefs, mContext);
        assertTrue(filter.isAlertEnabled(SafetyAlert.Type.TYPE_TRACK_LEAVING));
        assertFalse(filter.isAlertEnabled(SafetyAlert.Type.TYPE_SCHOOL_ZONE));
        prefs.edit().putBoolean("AlertVisibility.TYPE_TRACK_LEAVING", false).commit();
        assertFalse(filter.isAlertEnabled(SafetyAlert.Type.TYPE_TRACK_LEAVING));
    }

    private static SensorEvent jolt(long millis, float x) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setTimestamp(millis * 1000000L)
                .setValues(new float[] {x, 0f, 9.81f}).build();
    }

    @Test
    public void threeStrongJoltsWithinTheWindowMakeOneShake() {
        final int[] shakes = {0};
        ShakeDetector detector = new ShakeDetector(mContext, new ShakeDetector.ShakeDetectorListener() {
            @Override public void onShakeDetected() { shakes[0]++; }
        });
        detector.onSensorChanged(jolt(1000, 40f));
        detector.onSensorChanged(jolt(1100, 2f));   // too weak: not counted
        detector.onSensorChanged(jolt(1200, 40f));
        assertEquals(0, shakes[0]);
        detector.onSensorChanged(jolt(1300, 40f));
        assertEquals(1, shakes[0]);
        // Within the pause after a shake nothing counts; jolts too far apart start over.
        detector.onSensorChanged(jolt(2000, 40f));
        detector.onSensorChanged(jolt(4000, 40f));
        detector.onSensorChanged(jolt(6000, 40f));
        detector.onSensorChanged(jolt(6100, 40f));
        assertEquals(1, shakes[0]);
        detector.destroy();
    }
}
