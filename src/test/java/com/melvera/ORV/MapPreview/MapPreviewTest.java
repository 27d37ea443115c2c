/*
 * Drives Track Me's waypoint-by-coordinates flow through the scripted Host, and checks each screen
 * with a HostScript.at callback once the named activity is on top. The coordinate editor's Save
 * opens the map preview, and the preview's Save opens the waypoint type screen; back and Cancel
 * then return to Track Me. Each start-for-result is printed to the screen stream, which is
 * searched afterwards for the request code each screen was opened with.
 */
package com.melvera.ORV.MapPreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.WaypointType.WaypointTypeActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A waypoint by coordinates from Track Me's waypoint menu: the coordinates are typed on the
 * numeric keyboard, the map preview shows the point, and its Save asks for the waypoint's type
 * (the engine, stood in for, lists none, so Next stays off); Cancel goes back to Track Me.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class MapPreviewTest {
    /**
     * One host serves the whole test; view and the callbacks read its current top activity, so
     * they see whatever screen the script has reached.
     */
    private final Host mHost = new Host();

    /**
     * Labels come from the running application's resources, so taps and matches follow the app's
     * own text rather than literals.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Looks only in the current top activity; it gives null if that screen has no view with this
     * id.
     */
    private View view(int id) {
        return mHost.top().findViewById(id);
    }


    @Test
    public void waypointByCoordinates() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        mHost.run(new HostScript("tap Accept", "tap btnTrackme", "tap btn_waypoint_white",
                "tap " + text(R.string.ID_COORDINATES),
                HostScript.at(mHost, EditNameDescriptionActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // the numeric keyboard stands in for the system's, with the Save bar under it
                        assertEquals(View.VISIBLE, view(R.id.keyboardview).getVisibility());
                        // While the numeric keyboard shows, the bottom bar with Save is hidden and
                        // only the top bar stays.
                        assertFalse(((BaseORVActivity) mHost.top()).getBarManager().getBottomBar().isVisible());
                        assertTrue(((BaseORVActivity) mHost.top()).getBarManager().getTopBar().isVisible());
                    }
                }),
                "type edtCoordLatDegrees 45.5", "type edtCoordLonDegrees 122.25", "tap btnNorthSouth", "back",
                HostScript.at(mHost, EditNameDescriptionActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // back first puts the keyboard away and brings Save back
                        assertEquals(View.GONE, view(R.id.keyboardview).getVisibility());
                        // One tap on btnNorthSouth makes it read the south label, which is why the
                        // preview's latitude comes out negative.
                        assertEquals(text(R.string.ID_COORDINATES_S), ((TextView) view(R.id.btnNorthSouth)).getText().toString());
                        // withText finds the bottom bar's child labelled Save; clicking it is what
                        // opens the map preview.
                        HostScript.withText(((BaseORVActivity) mHost.top()).getBarManager().getBottomBar(),
                                text(R.string.ID_COMMON_SAVE_BUTTON)).performClick();
                    }
                }),
                HostScript.at(mHost, ORVMapPreviewActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // The typed 45.5 with south becomes -45.5, and each value prints with six
                        // decimals and whitespace between, as in "-45.500000, 122.250000".
                        assertTrue(((TextView) view(R.id.txtLocation)).getText().toString().matches("-45\\.500000,\\s+122\\.250000"));
                        HostScript.withText(((BaseORVActivity) mHost.top()).getBarManager().getBottomBar(),
                                text(R.string.ID_COMMON_SAVE_BUTTON)).performClick();
                    }
                }),
                HostScript.at(mHost, WaypointTypeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // With no type listed to choose, Next must be disabled on the type screen.
                        assertFalse(HostScript.withText(((BaseORVActivity) mHost.top()).getBarManager().getBottomBar(),
                                text(R.string.ID_NEXT)).isEnabled());
                    }
                }),
                "back", "tap " + text(R.string.ID_COMMON_CANCEL_BUTTON),
                HostScript.at(mHost, ORVTrackMeActivity.class, new Runnable() {
                    // The body is empty: reaching ORVTrackMeActivity after back and Cancel is
                    // itself the check.
                    @Override
                    public void run() {
                    }
                })), new PrintStream(screen, true, "UTF-8"));

        // Each start-for-result shows in the output as "-> class (for result code)", so the three
        // checks pin the request code used for the editor, the preview and the type screen.
        String shown = screen.toString("UTF-8");
        assertTrue(shown.contains("-> " + EditNameDescriptionActivity.class.getName() + " (for result 2100)"));
        assertTrue(shown.contains("-> " + ORVMapPreviewActivity.class.getName() + " (for result 7000)"));
        assertTrue(shown.contains("-> " + WaypointTypeActivity.class.getName() + " (for result 2000)"));
    }
}
