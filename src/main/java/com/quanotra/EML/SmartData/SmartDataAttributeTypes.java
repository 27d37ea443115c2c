package com.quanotra.EML.SmartData;

/**
 * Attribute types of the engine's smart data.
 */
public final class SmartDataAttributeTypes
{
	private SmartDataAttributeTypes() {}

	/**
	 * Kinds of road (see LocationProvider.getRoadType). Values cross into native code by ordinal.
	 */
	public enum RoadTypes
	{
	};
}
