/*
 * Signs a user in, starts the HTTP server, and scripts the vehicles screen through two adds, one
 * edit and one delete. The first add uses year 3000, which must be refused, and is corrected to
 * 2015. The result is checked two ways: through ORVLiveDBManager after the steps, and in the
 * printed screen dumps. The refusal dump must carry the failure string, and the last dump must
 * list only the edited vehicle.
 */
package com.melvera.ORV.VehicleProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The signed-in user's vehicles: two are added (a model year out of range is refused), one is
 * edited, the other deleted; the list shows the one left, as the LiveDb server keeps it.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class VehiclesTest {
    /**
     * Set inside a step, because the server starts only after Accept; stopped after the run.
     */
    private HttpServer mServer;

    @After
    public void tearDown() {
        // Clears host.storage so a later test does not inherit it.
        System.clearProperty("host.storage");
    }

    /**
     * Builds one add sequence: enter edit mode and tap add, then for each of nickname, year and
     * make tap the row, type into nameEdit and press enter, then Save.
     */
    private static String[] add(String name, String year, String make) {
        return new String[] {"tap vehicleProfileBottomBarEditBtn", "tap btnVehicleProfileEditAddVehicle",
                "tap Nickname", "type nameEdit " + name, "enter nameEdit", "tap Year", "type nameEdit " + year, "enter nameEdit",
                "tap Make", "type nameEdit " + make, "enter nameEdit", "tap Save"};
    }

    @Test
    public void vehiclesAreAddedEditedAndDeleted() throws Exception {
        // The sign-in must come before the Host is made.
        HostScript.signedIn("rider@example.org");
        final Host host = new Host();
        List<Object> steps = new ArrayList<>();
        steps.add("tap Accept");
        steps.add((Runnable) () -> {
            try {
                // Port 8080 must be free; the server starts before the vehicles screen opens and
                // loads its list.
                mServer = StandInServer.start(8080, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            host.top().startActivity(new Intent(host.top(), VehicleProfileActivity.class));
        });
        // Year 3000 is refused on save.
        steps.addAll(List.of(add("Rock", "3000", "Jeep")));
        // Dumps the refusal screen, dismisses it, corrects the year to 2015 and saves again.
        steps.addAll(List.of("show", "tap OK", "tap Year", "type nameEdit 2015", "enter nameEdit", "tap Save"));
        steps.addAll(List.of(add("Mud", "2020", "Ford")));
        // Changes the make of "Mud", goes back, then checks "Rock" in edit mode, deletes it,
        // confirms, and dumps the final list.
        steps.addAll(List.of("tap Mud", "tap Make", "type nameEdit Toyota", "enter nameEdit", "back",
                "tap vehicleProfileBottomBarEditBtn", "tap Rock", "tap btnVehicleProfileEditDelete", "tap OK", "show"));
        steps.add((Runnable) () -> {
            // Reads the vehicles again through a fresh manager and copies them into a list for
            // indexed checks.
            List<ORVLiveDBManager.VehicleItem> left = new ArrayList<>(new ORVLiveDBManager().getVehicleProfilesList());
            // Expects exactly one vehicle left, "Mud", with the new make and its year 2020.
            assertEquals(1, left.size());
            assertEquals("Mud", left.get(0).getName());
            assertEquals("Toyota", left.get(0).getMake());
            assertEquals(2020, left.get(0).getYear());
        });
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        host.run(new HostScript(steps.toArray()), new PrintStream(screen, true, "UTF-8"));
        mServer.stop(0);
        // Splits the printed output into screen dumps at each "\n== " separator.
        String[] shown = screen.toString("UTF-8").split("\n== ");
        String refused = null;
        for (String one : shown) {
            // Keeps only the first dump that shows both "3000" and "OK", which is the refusal
            // dialog; later matches do not replace it.
            refused = refused == null && one.contains("\"3000\"") && one.contains("\"OK\"") ? one : refused;
        }
        assertTrue(screen.toString("UTF-8"), refused != null
                && refused.contains(RuntimeEnvironment.getApplication().getString(R.string.ID_UPDATE_PROFILE_FAILED)));
        // The last dump comes from the final "show" step.
        String list = shown[shown.length - 1];
        assertTrue(list, list.contains("\"Mud\"") && list.contains("\"Toyota\"") && !list.contains("\"Rock\""));
    }
}
