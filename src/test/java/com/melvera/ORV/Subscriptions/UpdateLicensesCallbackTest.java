package com.melvera.ORV.Subscriptions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A purchase restore outlives the activity that asked for it: the result waits for the next
 * listener (CategoryListActivity after recreation) and reaches it on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateLicensesCallbackTest {

    @Test
    public void holdsTheResultUntilAListenerIsAttached() {
        final List<LicensingClientErrorCodes> first = new ArrayList<LicensingClientErrorCodes>();
        final List<LicensingClientErrorCodes> second = new ArrayList<LicensingClientErrorCodes>();
        UpdateLicensesCallback callback = new UpdateLicensesCallback(first::add);

        callback.setListener(null); // the activity pauses
        callback.onLicensesUpdated(LicensingClientErrorCodes.NetworkError);
        assertEquals(0, first.size() + second.size()); // not before the main looper runs
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, first.size());

        callback.setListener(second::add); // the recreated activity resumes
        assertEquals(1, second.size());
        assertEquals(LicensingClientErrorCodes.NetworkError, second.get(0));
    }
}
