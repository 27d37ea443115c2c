package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.POIIconType;

/**
 * Tells the map which POI icon types to draw.
 */
public interface POIIconVisibilityProvider {
    boolean get(POIIconType type);
}
