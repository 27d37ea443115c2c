/*
 * Camera turns camera requests into two kinds of effect. Viewport changes are queued on the shared
 * MapViewInternalState with postViewportOperation and run later against a MapViewport. Mode
 * changes go to the CameraModeState and are made while holding that state's lock. Each mode access
 * pairs lock and unlock in try/finally, so the lock is released even when the call throws.
 * beginTransaction and endTransaction expose the same lock so callers can group several calls, and
 * they must be called in pairs.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.MapViewport;
import com.quanotra.SmartEco.Util.Assert;

final class Camera implements CameraController {

    private final MapViewInternalState mState;
    /**
     * Passed to explore() only by the zoom methods, when they leave SHOW mode; the public
     * explore() passes null instead.
     */
    private final ExploreTimerListener mExploreTimerListener;

    public Camera(MapViewInternalState state, ExploreTimerListener exploreTimerListener) {
        mState = state;
        mExploreTimerListener = exploreTimerListener;
    }

    @Override
    public void beginTransaction() {
        // Leaves the mode-state lock held until endTransaction, so every call here needs a
        // matching endTransaction, including on error paths.
        mState.getCameraModeState().lock();
    }

    @Override
    public void endTransaction() {
        mState.getCameraModeState().unlock();
    }

    @Override
    public CameraMode getMode() {
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            return cameraModeState.getMode();
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void follow() {
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.follow();
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void explore() {
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.explore(null); // do not start the explore timer
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void showRectangle(GeographicRect rect) {
        // The copy is both enlarged and captured by the deferred operation, so the caller's rect
        // is never changed, and later edits to it cannot alter what the queued operation shows.
        final GeographicRect rectCopy = rect.clone();
        //ensure the final bounding rect will not contain just a single point - increase the rect if so
        GeographicUtils.enlargeSmallRectangle(rectCopy, 100.0);
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
            @Override
            public void run(MapViewport viewport) {
                viewport.setVisibleWorldRect(rectCopy, 1.6F, true);
            }
        });

        // The viewport operation is queued before the lock is taken, so the queue is not touched
        // while the mode lock is held.
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.show();
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void showPoint(GeographicCoord position) {
        // The rect starts empty and grows to hold just this one coordinate, so showRectangle will
        // enlarge it before framing it.
        GeographicRect boundingRect = new GeographicRect();
        Assert.assertNotNull(position);
        // If the assertion does not stop execution, a null position is ignored and neither the
        // viewport nor the mode changes.
        if(position!=null) {
            boundingRect.expandToIncludeCoord(position);
            showRectangle(boundingRect);
        }
    }

    @Override
    public void zoom(final float factor) {
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
            @Override
            public void run(MapViewport viewport) {
                viewport.manipulateMapScale(factor);
            }
        });
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            // Only SHOW mode switches to explore with the timer listener; in follow or explore
            // mode the zoom is applied but the mode and timer are left alone.
            if (cameraModeState.getMode() == CameraMode.SHOW)
                cameraModeState.explore(mExploreTimerListener); //start or restart the timer after the user touched the map
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void zoom(final float screenX, final float screenY, final float factor) {
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
            @Override
            public void run(MapViewport viewport) {
                viewport.manipulateMapScale(screenX, screenY, factor);
            }
        });
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            if (cameraModeState.getMode() == CameraMode.SHOW)
                cameraModeState.explore(mExploreTimerListener); //start or restart the timer after the user touched the map
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void setUseVehicleHeadingInFollowMode(boolean useVehicleHeadingInFollowMode) {
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.setUseVehicleHeadingInFollowMode(useVehicleHeadingInFollowMode);
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void set3DMode(boolean is3D) {
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.set3DMode(is3D);
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void setAutoZoomEnabled(boolean enabled) {
        CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.setAutoZoomEnabled(enabled);
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void setPosition(GeographicCoord position, final boolean snapToDesired) {
        // Unlike showPoint, a null position fails here with a NullPointerException from clone.
        final GeographicCoord geoPosition = position.clone();
        // No mode lock is taken here, so setPosition changes only the viewport and leaves the
        // camera mode unchanged.
        mState.clearViewportOperations(); // clear pending operations so they do not conflict with the new position
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation(false) {
            @Override
            public void run(MapViewport viewport) {
                viewport.setPosition(geoPosition, snapToDesired);
            }
        });
    }

}
