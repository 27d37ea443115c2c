package com.quanotra.SmartEco.LocalDataPoint;

/**
 * The user's gas settings the gas price providers search with.
 */
public interface GasSettingsProvider
{
	/** The fuel type whose prices are searched, for example "Regular". */
	String getFuelType();
}
