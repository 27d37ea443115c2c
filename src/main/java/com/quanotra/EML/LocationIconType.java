package com.quanotra.EML;

/**
 * Kinds of special location icon a MapViewport can show (see MapViewport.addSpecialIcon). Values
 * cross into native code by ordinal.
 */
public enum LocationIconType
{
};
