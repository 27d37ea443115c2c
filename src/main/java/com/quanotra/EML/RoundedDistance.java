package com.quanotra.EML;

/**
 * A distance rounded for display, filled in by DistanceRounder.round.
 */
public class RoundedDistance
{
	/**
	 * Units a rounded distance can be shown in. Values cross into native code by ordinal.
	 */
	public enum Unit
	{
	};
}
