package com.quanotra.SmartEco.Util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanotra.EML.NetworkUsageMode;

/**
 * Decides from the ConnectivityManager whether the network that is up now may be used, given the
 * networks the user allows.
 */
public final class NetworkConnectivity {

	/**
	 * The networks a transfer may use.
	 */
	public enum AllowedNetworks {
		WIFI_ONLY,
		ANY_NETWORK,
		NO_NETWORK
	}

	private NetworkConnectivity() {
	}

	/**
	 * @return true when a network is connected and the allowed networks include its type: with
	 *         WIFI_ONLY only a Wi-Fi (or Ethernet) connection counts, with ANY_NETWORK any
	 *         connection does, with NO_NETWORK none does
	 */
	public static boolean determineConnectivity(AllowedNetworks allowedNetworks, ConnectivityManager connectivityManager) {
		if (allowedNetworks == AllowedNetworks.NO_NETWORK) {
			return false;
		}
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			return false;
		}
		if (allowedNetworks == AllowedNetworks.WIFI_ONLY) {
			int type = activeNetwork.getType();
			return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
		}
		return true;
	}

	/**
	 * @return NETWORK_USAGE_MODE_NORMAL when the connected network may be used, else
	 *         NETWORK_USAGE_MODE_OFFLINE
	 */
	public static NetworkUsageMode determineNetworkUsageMode(AllowedNetworks allowedNetworks, ConnectivityManager connectivityManager) {
		return determineConnectivity(allowedNetworks, connectivityManager)
				? NetworkUsageMode.NETWORK_USAGE_MODE_NORMAL
				: NetworkUsageMode.NETWORK_USAGE_MODE_OFFLINE;
	}
}
