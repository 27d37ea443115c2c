/*
 * Builds a Camera on a MapViewInternalState whose mode listener records every mode change, and
 * advances Robolectric's main looper clock to drive the explore timer. One test passes a timer
 * listener that calls follow(), so showing a point, zooming and then a timeout give SHOW, EXPLORE
 * and FOLLOW in that order. Another test passes null and expects explore to outlast three
 * timeouts. A third checks GeographicUtils.enlargeSmallRectangle on a single point and on a
 * rectangle already larger than the minimum.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera's modes, the explore timer that brings it back to follow mode, and the rectangle it
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
// instrumented: the native class setup (initIDs) of the coordinates becomes a no-op
@Config(instrumentedPackages = "com.quanotra.Common")
public class CameraTest {

    /**
     * Filled in the order the mode state reports changes; the full list is compared at the end,
     * which shows the starting FOLLOW mode is not reported.
     */
    private final List<CameraMode> mModes = new ArrayList<CameraMode>();
    private final MapViewInternalState mState = new MapViewInternalState("/themes/", "day",
            new CameraModeState.ChangeListener() {
                @Override
                public void onCameraModeChange(CameraMode cameraMode) {
                    mModes.add(cameraMode);
                }

                @Override
                public void onUseVehicleHeadingInFollowModeChange(boolean useVehicleHeadingInFollowMode) {
                }

                @Override
                public void on3DModeChange(boolean enable3DMode) {
                }
            });
    private Camera mCamera;

    @Test
    public void userTouchAfterShowExploresUntilTheTimerReturnsToFollow() {
        // The timer listener switches back to follow mode, so the mode can only return to FOLLOW
        // by the timer firing.
        mCamera = new Camera(mState, new ExploreTimerListener() {
            @Override
            public void onExploreTimer() {
                mCamera.follow();
            }
        });
        assertEquals(CameraMode.FOLLOW, mCamera.getMode());

        mCamera.showPoint(new GeographicCoord(51.5, -0.1));
        assertEquals(CameraMode.SHOW, mCamera.getMode());
        // Zooming while in SHOW mode switches to EXPLORE, and from here the explore timer runs.
        mCamera.zoom(0.5f);
        assertEquals(CameraMode.EXPLORE, mCamera.getMode());

        // a touch restarts the timer: nothing happens before the timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CameraModeState.EXPLORE_TIMEOUT_MS - 100));
        // The timer is reset between lock and unlock of the mode state. After another
        // EXPLORE_TIMEOUT_MS - 100 ms, nearly twice the timeout has passed in all but only timeout
        // - 100 since the reset, so the mode must still be EXPLORE.
        mState.getCameraModeState().lock();
        mState.getCameraModeState().resetExploreTimer();
        mState.getCameraModeState().unlock();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CameraModeState.EXPLORE_TIMEOUT_MS - 100));
        assertEquals(CameraMode.EXPLORE, mCamera.getMode());

        // 200 more milliseconds put the clock 100 ms past the timeout counted from the reset, so
        // the timer has fired and follow() has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(CameraMode.FOLLOW, mCamera.getMode());
        assertEquals(Arrays.asList(CameraMode.SHOW, CameraMode.EXPLORE, CameraMode.FOLLOW), mModes);
    }

    @Test
    public void exploreWithoutTimerStays() {
        // With a null timer listener nothing brings the camera out of explore mode, even after
        // three timeouts.
        mCamera = new Camera(mState, null);
        mCamera.explore();
        // zooming outside SHOW mode leaves the mode alone
        mCamera.zoom(2.0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * CameraModeState.EXPLORE_TIMEOUT_MS));
        assertEquals(CameraMode.EXPLORE, mCamera.getMode());
    }

    @Test
    public void aSinglePointIsGrownToAVisibleArea() {
        // A rectangle built from one coordinate has no extent. Enlarged to 100 metres, it should
        // keep its centre and measure about 100 metres, within half a metre, along both the
        // centre's meridian and its parallel by spherical distance.
        GeographicRect rect = new GeographicRect(51.5, -0.1);
        GeographicUtils.enlargeSmallRectangle(rect, 100.0);
        GeographicCoord centre = rect.getCentre();
        assertEquals(51.5, centre.getLatitude(), 1e-9);
        double height = GeographicDistance.calculateSphericalDistance(new GeographicCoord(rect.getLatMin(), -0.1), new GeographicCoord(rect.getLatMax(), -0.1));
        double width = GeographicDistance.calculateSphericalDistance(new GeographicCoord(51.5, rect.getLongMin()), new GeographicCoord(51.5, rect.getLongMax()));
        assertEquals(100.0, height, 0.5);
        assertEquals(100.0, width, 0.5);

        // a rectangle large enough already is left as it is
        GeographicRect large = new GeographicRect(-0.2, 51.4, 0.0, 51.6);
        // This rectangle spans far more than 100 metres, so comparing it with a fresh copy shows
        // that no bound changed.
        GeographicUtils.enlargeSmallRectangle(large, 100.0);
        assertEquals(new GeographicRect(-0.2, 51.4, 0.0, 51.6), large);
    }
}
