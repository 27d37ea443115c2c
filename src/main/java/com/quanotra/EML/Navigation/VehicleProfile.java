package com.quanotra.EML.Navigation;

/**
 * The vehicle that routes are calculated for (see RouteUserPreferences.mVehicleProfile). A plain
 * value holder read by native code.
 */
public class VehicleProfile
{
}
