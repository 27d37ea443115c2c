package com.quanotra.EML;

/**
 * Kinds of POI icon the map draws. Values cross into native code by ordinal: UNKNOWN stays first
 * and NUM stays last, so NUM's ordinal is the number of kinds; new kinds go between them.
 */
public enum POIIconType
{
	POIIconType_UNKNOWN,
	POIIconType_PARKING,
	POIIconType_NUM
};
