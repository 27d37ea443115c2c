package com.melvera.ORV.GoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Pairing a camera from Settings: power it on, turn on its Wi-Fi, the app finds it among the
 * networks around, asks its password and joins it, then keeps it for preview and gallery. The test
 * plays the device's Wi-Fi: what it finds and the connection it makes.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class, qualifiers = "h2000dp")
public class GoProPairingTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private final WifiManager mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);

    private static ScanResult network(String ssid, String bssid) {
        ScanResult found = new ScanResult();
        found.SSID = ssid;
        found.BSSID = bssid;
        return found;
    }

    private static WifiInfo on(String ssid, String bssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo wifi = Shadow.extract(info);
        wifi.setSSID(ssid);
        wifi.setBSSID(bssid);
        wifi.setNetworkId(networkId);
        wifi.setSupplicantState(SupplicantState.COMPLETED);
        return info;
    }

    /** The device has joined the network the app enabled last. */
    private Runnable joined() {
        return () -> {
            int id = shadowOf(mWifi).getLastEnabledNetwork().first;
            WifiConfiguration camera = shadowOf(mWifi).getWifiConfiguration(id);
            WifiInfo info = on(camera.SSID, "d8:96:85:00:00:01", id);
            shadowOf(mWifi).setConnectionInfo(info);
            mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
                    .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        };
    }

    @Test
    public void theCameraIsFoundJoinedWithItsPasswordAndKept() throws Exception {
        shadowOf(mWifi).setConnectionInfo(on("HOME", "00:11:22:33:44:55", 0));
        shadowOf(mWifi).setScanResults(Arrays.asList(network("HOME", "00:11:22:33:44:55"), network("GP-TRAIL", "d8:96:85:00:00:01")));
        Host host = new Host();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(new HostScript("tap Accept", "tap Settings", "tap Connect your camera", "tap Action camera, model 3", "tap Next", "tap Next",
                "type nameEdit hero1234", (Runnable) () -> ((TextView) host.top().findViewById(R.id.nameEdit))
                        .onEditorAction(EditorInfo.IME_ACTION_DONE), joined()), new PrintStream(screen, true, "UTF-8"));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertEquals("GP-TRAIL", settings.getString("NETWORK_CONNECTION", null));
        assertEquals("hero1234", settings.getString("NETWORK_CONNECTION_PASS", null));
        assertEquals(GoProUtils.GoPro.Hero3.getType(), settings.getInt(GoProUtils.TAG_GO_PRO, 0));
        String shown = screen.toString("UTF-8");
        assertTrue(shown.contains("\"" + mApp.getString(R.string.ID_CAMERA_WIFI_INFO) + "\""));
        assertTrue(shown.substring(shown.lastIndexOf("== ")).contains("\"" + mApp.getString(R.string.ID_CAMERA_PREVIEW) + "\""));
    }
}
