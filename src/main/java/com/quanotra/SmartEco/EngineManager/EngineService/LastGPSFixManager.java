package com.quanotra.SmartEco.EngineManager.EngineService;

/**
 * Keeps the coordinates of the last GPS fix across runs, so a start without a fix yet has a
 * position to begin from.
 */
public interface LastGPSFixManager {

    void setCoordinates(double latitude, double longitude);

    double getLatitude();

    double getLongitude();
}
