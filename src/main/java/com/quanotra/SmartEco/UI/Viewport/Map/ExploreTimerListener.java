package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Told when the camera has stayed in explore mode, untouched, for the explore timeout.
 */
public interface ExploreTimerListener {
    void onExploreTimer();
}
