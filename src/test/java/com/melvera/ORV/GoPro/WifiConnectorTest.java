/*
 * Tests how WifiConnector reports failed camera connections. Each attempt goes through
 * connectAndScan: it sets the device's scan results, records every listener callback in mHeard,
 * calls connectBySSID and runs the main looper. The camera is missing first, then seen but not
 * saved, then saved and refused by the supplicant, and finally saved with no answer at all.
 */
package com.melvera.ORV.GoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How a camera connection fails: not found, not saved, a wrong password, no answer in a minute. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiConnectorTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private final WifiManager mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    private final List<String> mHeard = new ArrayList<>();
    /**
     * One connector serves every attempt, so each attempt must have ended before connectBySSID
     * accepts the next one.
     */
    private final WifiConnector mConnector = new WifiConnector();

    /** An attempt: the device's scan (which ends with a broadcast) finds the networks around. */
    private void connectAndScan(ScanResult... around) {
        shadowOf(mWifi).setScanResults(Arrays.asList(around));
        // The listener is set again for each attempt. Each callback adds one entry, and an error
        // is added by its enum name, so mHeard lists the reports in the order they came.
        mConnector.setOnConnectionStateChangedListener(new WifiConnector.OnConnectionStateChangedListener() {
            @Override
            public void onConnected(WifiInfo info) {
                mHeard.add("connected");
            }

            @Override
            public void onDisconnected(WifiInfo info) {
                mHeard.add("disconnected");
            }

            @Override
            public void onTimout() {
                mHeard.add("timeout");
            }

            @Override
            public void onError(WifiConnector.WifiConnectorError error) {
                mHeard.add(error.name());
            }
        });
        // The attempt must be accepted (true) before any failure is reported. Idling then runs
        // whatever the attempt posted to the main looper.
        assertTrue(mConnector.connectBySSID(mApp, "GP-TRAIL"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult network(String ssid, String bssid) {
        ScanResult found = new ScanResult();
        found.SSID = ssid;
        found.BSSID = bssid;
        return found;
    }

    @Test
    public void aCameraNotAroundOrNotSavedIsReportedAndAWrongPasswordOrSilenceEndTheAttempt() {
        ScanResult camera = network("GP-TRAIL", "d8:96:85:00:00:01");
        connectAndScan(network("HOME", "00:11:22:33:44:55"));
        connectAndScan(camera);
        WifiConfiguration saved = new WifiConfiguration();
        // A saved SSID is quoted, the way WifiConfiguration stores it; no key is set.
        saved.SSID = "\"GP-TRAIL\"";
        mWifi.addNetwork(saved);
        connectAndScan(camera);
        // Error 1 is WifiManager.ERROR_AUTHENTICATING, which a wrong password gives.
        mApp.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[NOT_FOUND, NOT_CONFIGURED, ERROR_AUTHENTICATING]", mHeard.toString());

        connectAndScan(camera);
        // After 59 s there are still the three earlier reports. One more second makes the minute,
        // and "timeout" comes as the fourth entry, at index 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(3, mHeard.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("timeout", mHeard.get(3));
        // the attempt is over: the next one may start
        assertTrue(mConnector.connectBySSID(mApp, "GP-TRAIL"));
    }
}
