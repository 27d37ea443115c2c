/*
 * Turns each of the four BTProxyService server and device callbacks into one info log entry under
 * a shared tag, and does nothing else; a device appears in the log through string concatenation.
 */
package com.melvera.ORV.btproxy.androidserver;

import android.bluetooth.BluetoothDevice;

import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.btproxy.androidserver.BTProxyService;

public class SilentBTProxyService extends BTProxyService {
	/**
	 * Tag used by every log call in this class.
	 */
	private static final String LOG_TAG = "SilentBTProxyService";

	@Override
	protected void onServerStarted() {
		Logger.i(LOG_TAG, "onServerStarted");
	}

	@Override
	protected void onServerStopped() {
		Logger.i(LOG_TAG, "onServerStopped");
	}

	@Override
	protected void onDeviceConnected(final BluetoothDevice remoteDevice) {
		Logger.i(LOG_TAG, "onDeviceConnected: " + remoteDevice);
	}

	@Override
	protected void onDeviceDisconnected(final BluetoothDevice remoteDevice) {
		Logger.i(LOG_TAG, "onDeviceDisonnected: " + remoteDevice);
	}
}
