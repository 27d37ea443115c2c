package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * How the map camera moves.
 */
public enum CameraMode {
    /** The camera follows the vehicle. */
    FOLLOW,
    /** The user moves the map; the camera stays where it is put. */
    EXPLORE,
    /** The camera shows a given rectangle or point. */
    SHOW
}
