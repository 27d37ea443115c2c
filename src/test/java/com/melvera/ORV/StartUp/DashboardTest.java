/*
 * Drives the dashboard in Host with GPS off and network location on. Developer mode is already set
 * in the default shared preferences, so nothing is typed in Search. The script accepts the EULA
 * and answers Yes to the location prompt. It then opens the developer menu twice with a synthetic
 * two-finger press, once to turn the MJPEG stream on and once to turn it off. The checks read the
 * printed screens and the static bStartedServer flag of MobileWebCamHttpService, which must be
 * true between the two taps and false at the end.
 */
package com.melvera.ORV.StartUp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.melvera.MobileWebCamHttpService;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The dashboard's own prompt and menu: with GPS off it offers the location settings; in developer
 * mode (the magic word typed in Search) two fingers held on its bottom bar open the developer menu,
 * whose items act at once, here the screen's MJPEG stream.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class DashboardTest {


    /** Two fingers held on the dashboard's bottom bar (beside its buttons), lifted one after the other. */
    private static Runnable twoFingerPress(Host host) {
        // The events are built inside a Runnable, so they are made when the script reaches this
        // step and host.top() is the dashboard, not when the script is assembled.
        return () -> {
            View bar = ((BaseORVActivity) host.top()).getBarManager().getBottomBar();
            // Every event shares this down time, and the later events come 10, 600 and 700 ms
            // after it, so the second finger stays down for 590 ms.
            long down = SystemClock.uptimeMillis();
            MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                fingers[i] = new MotionEvent.PointerProperties();
                fingers[i].id = i;
                at[i] = new MotionEvent.PointerCoords();
                // Finger 0 lands at x 20 and finger 1 at x 60, both at y 10, so they are two
                // distinct points on the bar.
                at[i].x = 20 + 40 * i;
                at[i].y = 10;
            }
            // The pointer count is 1, so only finger 0 is down; the arrays hold two entries, but
            // obtain reads only as many as the count.
            bar.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            // ACTION_POINTER_DOWN with index 1 shifted into the action bits adds finger 1, raising
            // the pointer count to 2.
            bar.onTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            bar.onTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            // Finger 0 lifts last with ACTION_UP and a count of 1, which ends the gesture.
            bar.onTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        };
    }

    @Test
    public void withGpsOffItOffersTheLocationSettingsAndItsDeveloperMenuTurnsTheScreenStreamOnAndOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the developer flag is stored before Host creates the
        // first activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(BaseORVActivity.DEVELOPER_MODE_MAGIC_SETTING_KEY, true).commit();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Host host = new Host();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // String commands and Runnables mix in one script; the Runnable checks that the stream
        // server started after the first menu tap and before the second press.
        host.run(new HostScript("tap Accept", "tap " + app.getString(R.string.ID_COMMON_YES_BUTTON),
                twoFingerPress(host), "tap TURN ON MJPEG STREAM",
                (Runnable) () -> assertTrue(MobileWebCamHttpService.bStartedServer),
                twoFingerPress(host), "tap TURN OFF MJPEG STREAM"), new PrintStream(screen, true, "UTF-8"));

        assertTrue(host.top() instanceof MainORVActivity);
        // with GPS off the dashboard offers the location settings
        assertTrue(screen.toString("UTF-8").contains("\"" + app.getString(R.string.ID_GPS_OFF) + "\""));
        // Host logs an intent that leaves the app as "(outside the app: ...)", which shows that
        // Yes opened the location source settings.
        assertTrue(screen.toString("UTF-8").contains("(outside the app: Intent { act=" + Settings.ACTION_LOCATION_SOURCE_SETTINGS + " })"));
        // Factory Reset and TURN OFF MJPEG STREAM must both appear in the log, in this order.
        assertTrue(screen.toString("UTF-8").matches("(?s).*\"Factory Reset\".*\"TURN OFF MJPEG STREAM\".*"));
        assertFalse(MobileWebCamHttpService.bStartedServer);
    }
}
