package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Told on the controller's thread when the camera mode changes.
 */
public interface CameraModeChangeListener {
    void onCameraModeChange(CameraMode mode);
}
