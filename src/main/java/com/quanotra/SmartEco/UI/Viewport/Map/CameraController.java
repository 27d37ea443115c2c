package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;

/**
 * Moves the map camera. Calls between beginTransaction and endTransaction take effect together.
 */
public interface CameraController {
    void beginTransaction();

    void endTransaction();

    CameraMode getMode();

    /** Switches to FOLLOW mode. */
    void follow();

    /** Switches to EXPLORE mode without starting the explore timer. */
    void explore();

    /** Shows the rectangle and switches to SHOW mode. */
    void showRectangle(GeographicRect rect);

    /** Shows the area around the point and switches to SHOW mode. */
    void showPoint(GeographicCoord position);

    /** Scales the map around the anchor; a factor below 1 zooms in. */
    void zoom(float factor);

    /** Scales the map around the screen point; a factor below 1 zooms in. */
    void zoom(float screenX, float screenY, float factor);

    void setUseVehicleHeadingInFollowMode(boolean useVehicleHeadingInFollowMode);

    void set3DMode(boolean is3D);

    void setAutoZoomEnabled(boolean enabled);

    /** Moves the camera to the position; snapToDesired skips the animation. */
    void setPosition(GeographicCoord position, boolean snapToDesired);
}
