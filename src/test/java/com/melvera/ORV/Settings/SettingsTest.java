package com.melvera.ORV.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvera.ORV.Host;
import com.melvera.ORV.LocaleManager;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.ORVLoginReminderActivity;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings job, from the dashboard: the lists and what their rows set, back through the
 * screens, the EULA under product info, support; rows that need a premium licence are hidden (the
 * licence server grants none) and account features ask a signed-out user to sign in. A tall
 * screen shows the whole main list.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class, qualifiers = "h2000dp")
public class SettingsTest {
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void settingsFromTheDashboard() throws Exception {
        String commands = "tap Accept\ntap Settings\nshow\n"
                + "tap " + string(R.string.ID_SETTINGS_ITEM_GENERAL) + "\ntap " + string(R.string.ID_UNITS_KM) + "\nshow\nback\n"
                + "tap " + string(R.string.ID_SETTINGS_ITEM_MAP_DISPLAY) + "\nshow\ntap " + string(R.string.ID_ZOOM_BUTTON) + "\nback\n"
                + "tap " + string(R.string.ID_SETTINGS_ITEM_PRODUCT_INFO) + "\ntap " + string(R.string.ID_SETTINGS_EULA) + "\nshow\nback\nback\nshow\n"
                + "tap " + string(R.string.ID_SETTINGS_ITEM_USER_VOICE) + "\ntap " + string(R.string.ID_SUPPORT_PHONE).split(";")[0] + "\nshow\nback\n"
                + "tap " + string(R.string.ID_ACHIEVEMENTS) + "\n";
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host host = new Host();
        host.run(new BufferedReader(new StringReader(commands)), new PrintStream(screen, true, "UTF-8"));
        String[] shown = screen.toString("UTF-8").split("\n== ");

        // the main list: no navigation or in-app purchase rows without the premium licence
        String main = shown[shown.length - 7];
        assertTrue(main, main.startsWith(ORVTextItemsGroupListActivity.class.getName()));
        assertTrue(main.contains(string(R.string.ID_SETTINGS_ITEM_GENERAL)));
        assertFalse(main.contains(string(R.string.ID_SETTINGS_ITEM_NAVIGATION)));
        assertFalse(main.contains(string(R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES)));

        // general: the units row set kilometres, which the engine took
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(LocaleManager.UNITS_METRIC, settings.getString(string(R.string.PREF_KEY_UNITS), null));
        assertEquals(Engine.Units.UNITS_METRIC, EngineManager.getEngineManager().getEngine().getUnits());

        // one of the units pair is checked at a time
        String general = shown[shown.length - 6];
        assertTrue(general, general.matches("(?s).*\"" + string(R.string.ID_UNITS_MILES) + "\" \\[not checked\\].*\"" + string(R.string.ID_UNITS_KM) + "\" \\[checked\\].*"));

        // map display, reached back through general: no map view row without the licence; the zoom row hid the zoomer
        String mapDisplay = shown[shown.length - 5];
        assertTrue(mapDisplay.contains(string(R.string.ID_ZOOM_BUTTON)));
        assertFalse(mapDisplay.contains(string(R.string.ID_SETTINGS_MAP_VIEW)));
        assertFalse(settings.getBoolean(string(R.string.PREF_KEY_SHOW_ZOOMER), true));

        // product info's EULA row shows the EULA
        assertTrue(shown[shown.length - 4].contains("eulaWebView"));

        // back twice is the main list again
        assertTrue(shown[shown.length - 3].contains(string(R.string.ID_SETTINGS_ITEM_MAP_SAVE)));

        // support lists the addresses of its "label;address" values; the device has telephony: the phone row calls
        String support = shown[shown.length - 2];
        assertTrue(support.contains("\"" + string(R.string.ID_SUPPORT_EMAIL).split(";")[1] + "\""));
        assertTrue(support.contains("\"" + string(R.string.ID_SUPPORT_PHONE).split(";")[1] + "\""));
        assertTrue(shown[shown.length - 3].contains("(outside the app: Intent { act=android.intent.action.CALL dat=tel:"));

        // achievements want a signed-in user
        assertTrue(host.top() instanceof ORVLoginReminderActivity);
    }
}
