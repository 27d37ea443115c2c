/*
 * Runs Track Me's map options against the default SharedPreferences. The first test taps Tracks
 * and expects the stored visibility int to read 1; the 2 is only the fallback returned when the
 * key is absent. It then taps 3D, expects TrxInfoActivity on top, and after the run expects the
 * orientation preference to hold the 2D entry. The second test calls UIUtils.updateMapView
 * directly with preferences set by hand. It checks that North Up comes back after 3D is chosen
 * twice, the second time with a stored value equal in text but a different String object, and then
 * 2D is chosen.
 */
package com.melvera.ORV.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvera.ORV.Host;
import com.melvera.ORV.Journal.TrxInfoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Track Me's map options: Tracks shows tracks only from then on; 3D is a premium feature, so an
 * unpaid app shows its offer and the map stays 2D.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class MapOptionsTest {
    @Test
    public void tracksIsKeptAndUnpaid3DStays2D() throws Exception {
        final Host host = new Host();
        // The same preferences object is used by the Runnables during the run and read again after
        // run returns.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        host.run(new HostScript("tap Accept", "tap btnTrackme", "tap btnMapOptions", "tap map_options_tracks_radio_button",
                (Runnable) () -> assertEquals(1, prefs.getInt(host.top().getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY), 2)),
                "tap map_options_3D",
                (Runnable) () -> assertTrue(String.valueOf(host.top()), host.top() instanceof TrxInfoActivity)),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        assertTrue(prefs.getString(RuntimeEnvironment.getApplication().getString(R.string.PREF_KEY_MAP_ORIENTATION), "")
                .equals(RuntimeEnvironment.getApplication().getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D)));
    }

    @Test
    public void choosing3DAgainAfterARestartKeepsThe2DModeToGoBackTo() throws Exception {
        final Host host = new Host();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        host.run(new HostScript("tap Accept", "tap btnTrackme", (Runnable) () -> {
                    String key = host.top().getString(R.string.PREF_KEY_MAP_ORIENTATION);
                    String northUp = host.top().getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP);
                    String threeD = host.top().getString(R.string.ID_MAP_ORIENTATION_ENTRY_3D);
                    // commit writes before returning, so the first updateMapView call already sees
                    // North Up stored.
                    prefs.edit().putString(key, northUp).commit();
                    UIUtils.updateMapView(threeD, host.top());
                    // read back from storage after a restart: equal text, another object
                    prefs.edit().remove(key).commit();
                    // new String gives equal text in a distinct object, so only an equals
                    // comparison, not ==, would match it to threeD.
                    prefs.edit().putString(key, new String(threeD)).commit();
                    UIUtils.updateMapView(threeD, host.top());
                    UIUtils.updateMapView(host.top().getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D), host.top());
                    // Going to 2D after the repeated 3D must have restored the North Up mode
                    // stored before the first 3D call.
                    assertEquals(northUp, prefs.getString(key, null));
                }), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
