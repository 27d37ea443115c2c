package com.melvera.ORV.SmartGPSUnused;

import android.content.Context;

import com.melvera.ORV.R;
import com.quanotra.SmartEco.Util.NetworkConnectivity.AllowedNetworks;

/**
 * Turns an allowed-networks preference entry (one of the ID_ALLOWED_NETWORKS_ENTRY_* strings) into
 * the networks a transfer may use.
 */
public final class AllowedNetworksUtils {

	private AllowedNetworksUtils() {
		throw new RuntimeException("No instantiation allowed");
	}

	/**
	 * The Wi-Fi only entry gives WIFI_ONLY and the "all" entry gives ANY_NETWORK. The "none" entry,
	 * the "undefined" entry and any other value give NO_NETWORK.
	 */
	public static AllowedNetworks getAllowedNetworks(Context context, String entry) {
		if (context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY).equals(entry)) {
			return AllowedNetworks.WIFI_ONLY;
		}
		if (context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL).equals(entry)) {
			return AllowedNetworks.ANY_NETWORK;
		}
		return AllowedNetworks.NO_NETWORK;
	}
}
