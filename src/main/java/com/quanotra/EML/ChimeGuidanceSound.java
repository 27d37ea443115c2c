package com.quanotra.EML;

/**
 * The sound played ahead of a guidance instruction. Values cross into native code, so inserting a
 * constant renumbers every later one.
 */
public enum ChimeGuidanceSound
{
	cgsNone,
	cgsBells,
	cgsChimes,
	cgsBeeps,
	cgsVoice
};
