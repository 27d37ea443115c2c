/*
 * Runs the app in Host through Settings to the map saving item and taps automatic satellite layer
 * saving, then closes the purchase screen that opens. The log is split into screens at each "\n==
 * " header. The second-to-last screen must be the purchase screen, with the unknown price and
 * disabled text, and the last must be the settings list again. The map layer preference must stay
 * unset, and the store must still report the raster tiles feature unlicensed.
 */
package com.melvera.ORV.Subscriptions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.melvera.ORV.Host;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The store job: a feature that needs a licence (satellite layer saving) opens the purchase screen
 * instead of changing the setting; the billing service sells nothing, so the screen offers no price
 * and closes without a purchase.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class StoreTest {
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void anUnlicensedFeatureOffersAPurchaseThatTheStoreCannotSell() throws Exception {
        String commands = "tap Accept\ntap Settings\ntap " + string(R.string.ID_SETTINGS_ITEM_MAP_SAVE)
                + "\ntap " + string(R.string.ID_AUTOMATIC_SATELLITE_LAYER_SAVE) + "\ntap sw_close_img_button\n";
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host host = new Host();
        host.run(new BufferedReader(new StringReader(commands)), new PrintStream(screen, true, "UTF-8"));
        String[] shown = screen.toString("UTF-8").split("\n== ");

        // The last piece is the screen shown after the close tap, so the piece before it is the
        // purchase screen.
        String purchase = shown[shown.length - 2];
        assertTrue(purchase, purchase.startsWith(ORVPurchasesActivity.class.getName()));
        // The satellite map line is its format string with the unknown-price text filled in, so no
        // real price was offered.
        assertTrue(purchase.contains(String.format(string(R.string.ID_SUBSCRIPTION_SATELLITE_MAP), string(R.string.ID_PRODUCT_UNKNOWN_PRICE))));
        assertTrue(purchase.contains(string(R.string.ID_SUBSCRIPTION_DISABLED)));

        // Host logs started activities as "-> class (for result code)", and request code 35000 is
        // checked as it stands.
        assertTrue(screen.toString("UTF-8").contains("-> " + ORVPurchasesActivity.class.getName() + " (for result 35000)"));
        assertTrue(host.top() instanceof ORVTextItemsGroupListActivity);
        // The tap did not write PREF_KEY_MAP_LAYER, so the setting itself stayed unchanged.
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(string(R.string.PREF_KEY_MAP_LAYER), null));
        assertFalse(((MainApplication) RuntimeEnvironment.getApplication()).getStoreInstance()
                .isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST));
    }
}
