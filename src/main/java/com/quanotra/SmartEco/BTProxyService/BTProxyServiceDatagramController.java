package com.quanotra.SmartEco.BTProxyService;

import android.content.Context;

import com.quanotra.EML.Searching.ISearchResult;

/**
 * Exchanges datagrams with the Bluetooth proxy service. Its listeners tell the outcome of a send
 * and the datagrams and connection changes coming in.
 */
public class BTProxyServiceDatagramController {

	/**
	 * Outcome of one datagram sent.
	 */
	public interface SendDatagramResultListener {
		void succeeded(Context context);

		void linkAppNotInstalled(Context context);

		void linkServiceNotStarted(Context context);

		void notConnected(Context context);

		void noBluetooth(Context context);

		void invalidRequest(Context context);

		void rejected(Context context);
	}

	/**
	 * Datagrams and connection changes coming in from the proxy.
	 */
	public interface IncomingDatagramListener {
		void proxyConnected();

		void proxyDisconnected();

		void receivedSharedRoute(Context context, byte[] sharedRouteReceived);

		void receivedLocation(Context context, ISearchResult locationReceived);
	}
}
