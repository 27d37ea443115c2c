package com.quanotra.EML;

/**
 * One traffic update, filled in by native code alongside a LocationData (see LocationDataSource).
 */
public class TrafficUpdateData
{
}
