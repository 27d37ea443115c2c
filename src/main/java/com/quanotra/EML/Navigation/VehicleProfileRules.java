package com.quanotra.EML.Navigation;

/**
 * Rules applied to the vehicle profile (see RouteUserPreferences.mVehicleProfileRules). A plain
 * value holder read by native code.
 */
public class VehicleProfileRules
{
}
