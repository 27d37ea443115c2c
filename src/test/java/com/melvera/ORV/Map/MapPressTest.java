package com.melvera.ORV.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.melvera.ORV.Trip.ORVTrackMeActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Track Me's waypoint menu, Point on map: the map view gets its viewport from its own renderer, a
 * press at a point of it gives that point's coordinates, and after Clear point a press elsewhere
 * gives others; the zoom buttons change the map size the viewport hands back. The point saved as a
 * waypoint, a press at its place on Track Me's map shows its bubble, which opens its details.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class MapPressTest {
    private final Host mHost = new Host();
    private final String[] mPoints = new String[2];
    private final float[] mMapSize = new float[1];

    private Runnable point(final int index) {
        return HostScript.at(mHost, ORVMapPreviewActivity.class,
                () -> mPoints[index] = ((TextView) mHost.top().findViewById(R.id.txtLocation)).getText().toString());
    }

    private float mapSize() {
        return ((BaseORVMapActivity) mHost.top()).getMapFragment().getMapController().getMapControllerState();
    }

    @Test
    public void pressesGiveTheirPointsAndZoomChangesTheMapSize() throws Exception {
        mHost.run(new HostScript("tap Accept", "tap btnTrackme", "tap btn_waypoint_white", "tap Point on map",
                "tap viewportView 100 100", point(0), "tap Clear point", "tap viewportView 250 300", point(1),
                (Runnable) () -> mMapSize[0] = mapSize(), "tap zoom_out",
                (Runnable) () -> assertEquals(2 * mMapSize[0], mapSize(), 1e-3),
                "tap zoom_in", "tap zoom_in",
                (Runnable) () -> assertEquals(mMapSize[0] / 2, mapSize(), 1e-3),
                "tap Save", "tap Campsite", "tap Next", "tap Save", "tap OK", "tap zoom_out", "tap zoom_out", "tap zoom_out",
                "tap zoom_out", "tap zoom_out", "tap zoom_out", "tap viewportView 168 196", "tap map_overlay_image_view",
                HostScript.at(mHost, ORVMapPreviewActivity.class, () -> {
                    assertEquals("Campsite 1", ((TextView) mHost.top().findViewById(R.id.txtObjectName)).getText().toString());
                    assertEquals("Campsite", ((TextView) mHost.top().findViewById(R.id.waypoint_details_type_value)).getText().toString());
                })),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        assertTrue(mPoints[0], mPoints[0].matches("-?\\d+\\.\\d+,\\s+-?\\d+\\.\\d+"));
        assertTrue(mPoints[1], mPoints[1].matches("-?\\d+\\.\\d+,\\s+-?\\d+\\.\\d+"));
        assertNotEquals(mPoints[0], mPoints[1]);
    }

    /**
     * A press on Track Me's map whose answer comes only after the system has saved the screen's
     * state (the user leaving it at once) is let go.
     */
    @Test
    public void aPressAnsweredAfterTheStateIsSavedIsLetGo() throws Exception {
        mHost.run(new HostScript("tap Accept", "tap btnTrackme", HostScript.at(mHost, ORVTrackMeActivity.class, () -> {
                    ((BaseORVMapActivity) mHost.top()).onPress(100, 100);
                    ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(mHost.top(), new Bundle());
                })),
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        assertTrue(String.valueOf(mHost.top()), mHost.top() instanceof ORVTrackMeActivity);
    }
}
