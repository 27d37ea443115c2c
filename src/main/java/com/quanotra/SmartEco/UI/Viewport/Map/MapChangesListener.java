package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Listener for map scale changes; the new scale arrives as an int.
 */
public interface MapChangesListener {
    //called when the map scale changes
    void onScaleChanged(int scale);
}
