/*
 * Opens the vehicles screen and checks its top bar, which has the vehicles title and an
 * account-profile back button. It then enters edit mode and cancels it, checking which buttons
 * exist and which are enabled at each point. The view helper returns null for ids the top activity
 * lacks, so the asserts can tell edit mode from the list mode.
 */
package com.melvera.ORV.VehicleProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The vehicles screen as the account profile opens it: the list, and its edit mode (cancel, add
 * a vehicle, delete only with a vehicle checked).
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class VehicleProfileTest {
    /**
     * One Host per test; view() and the steps read its top activity.
     */
    private final Host mHost = new Host();

    /**
     * Returns null when the top activity has no view with this id.
     */
    private View view(int id) {
        return mHost.top().findViewById(id);
    }

    @Test
    public void vehiclesAndTheirEditMode() throws Exception {
        mHost.run(new HostScript("tap Accept",
                new Runnable() {
                    @Override
                    public void run() {
                        // Starts the vehicles screen directly from the activity on top after
                        // Accept.
                        mHost.top().startActivity(new Intent(mHost.top(), VehicleProfileActivity.class));
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        assertTrue(mHost.top() instanceof VehicleProfileActivity);
                        BaseORVActivity vehicles = (BaseORVActivity) mHost.top();
                        // The title and the back button text are compared with resource strings.
                        assertEquals(vehicles.getString(R.string.ID_VEHICLES), vehicles.getBarManager().getTopBar().getTitle());
                        assertEquals(vehicles.getString(R.string.ID_ACCOUNT_PROFILE),
                                vehicles.getBarManager().getTopBar().getBackButton().getText().toString());
                        // Outside edit mode the cancel button does not exist at all.
                        assertNull(view(R.id.btnVehicleProfileEditCancel));
                    }
                },
                "tap vehicleProfileBottomBarEditBtn",
                new Runnable() {
                    @Override
                    public void run() {
                        // nothing checked, nothing to delete
                        assertFalse(view(R.id.btnVehicleProfileEditDelete).isEnabled());
                        // Adding is possible with nothing checked.
                        assertTrue(view(R.id.btnVehicleProfileEditAddVehicle).isEnabled());
                    }
                },
                "tap btnVehicleProfileEditCancel",
                new Runnable() {
                    @Override
                    public void run() {
                        // After cancel, the edit-mode buttons are gone and the edit button is
                        // back.
                        assertNull(view(R.id.btnVehicleProfileEditCancel));
                        assertNotNull(view(R.id.vehicleProfileBottomBarEditBtn));
                    }
                }), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
