package com.quanotra.EML;

/**
 * How freely a provider may use the network. Values cross into native code by ordinal.
 */
public enum NetworkUsageMode
{
	/**
	 * The connected network may be used.
	 */
	NETWORK_USAGE_MODE_NORMAL,
	/**
	 * No network use.
	 */
	NETWORK_USAGE_MODE_OFFLINE
};
