/*
 * Shows RegistrationDialog in a bare Robolectric activity, clicks one of its three list items, and
 * reads the activity start it asks for. Sign in and New account each open
 * ORVTextItemsGroupListActivity for result, under the dialog's request code and with a KEY extra
 * naming the page. The third item starts nothing.
 */
package com.melvera.ORV.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * An unregistered user asked to navigate (GoActivity) signs in or creates an account on the
 * settings screen, which answers the host under the dialog's request code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrationDialogTest {

    /**
     * A fresh host per call keeps earlier starts out of the result. executePendingTransactions
     * makes the dialog exist before getDialog, and idling the looper runs the click's posted work.
     * The method returns null when no activity was started.
     */
    private static ShadowActivity.IntentForResult choose(int item) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RegistrationDialog dialog = RegistrationDialog.newInstance(2);
        dialog.show(host.getFragmentManager(), null);
        host.getFragmentManager().executePendingTransactions();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The dialog's list must have exactly three items.
        assertEquals(3, alert.getListView().getCount());
        alert.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host).getNextStartedActivityForResult();
    }

    @Test
    public void signInAndNewAccountOpenTheirSettingsPages() {
        ShadowActivity.IntentForResult signIn = choose(0);
        // The request code is the 2 passed to newInstance.
        assertEquals(2, signIn.requestCode);
        assertEquals(ORVTextItemsGroupListActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(ORVTextItemsGroupListActivity.KEY_REGISTER_WITH_PROMT, signIn.intent.getIntExtra("KEY", -1));

        ShadowActivity.IntentForResult newAccount = choose(1);
        assertEquals(ORVTextItemsGroupListActivity.KEY_NEW_ACCOUNT, newAccount.intent.getIntExtra("KEY", -1));
        Intent intent = newAccount.intent;
        // The New account intent also carries 0 under the key named by the ID_KEY_RESOURCE string.
        assertEquals(0, intent.getIntExtra(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.ID_KEY_RESOURCE), -1));

        // The third item starts no activity, so no start for result is recorded.
        assertNull(choose(2));
    }
}
