/*
 * Accepts incoming Bluetooth RFCOMM connections on one server socket opened at construction and
 * wraps each accepted socket's streams as a socket client. createConnection blocks in accept,
 * keeps only the newest accepted socket and records failures in mLastError instead of throwing.
 * stop closes both the server socket and that newest socket, while getLastError and
 * getLastConnectedAddress read the shared state.
 */
package com.quanotra.btproxy.androidserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.quanotra.SmartConnect.ISocketClient;
import com.quanotra.SmartConnect.ISocketFactory;
import com.quanotra.SmartConnect.SocketClientAdapter;
import com.quanotra.btproxy.DebugUtils;
import com.quanotra.btproxy.protocol.ProtocolDefinitions;

import java.io.IOException;

public class BluetoothRfcommSocketFactory implements ISocketFactory {
	
	public static String TAG = "BluetoothRFCOMM";
	
	/**
	 * Error codes are negative; 0 means no failure has been recorded yet.
	 */
	public static final int ERROR_TRYING_TO_CLOSE_SERVER = -3;
	public static final int NULL_RETURNED_WHEN_ACCEPTING = -2;
	public static final int IO_EXCEPTION_WHILE_ACCEPTING = -1;
	
	private static final String BLUETOOTH_CONNECTION_NAME = "Magellan BTProxyServer";
	
	private int mLastError = 0;
	
	private final BluetoothAdapter mAdapter;
	private final BluetoothServerSocket mServerSocket;
	private BluetoothSocket mLastCreatedSocket;
	
	/**
	 * Listening is registered once here under the fixed name and protocol UUID, so a failure
	 * surfaces as IOException from the constructor.
	 */
	BluetoothRfcommSocketFactory() throws IOException {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(BLUETOOTH_CONNECTION_NAME, ProtocolDefinitions.BLUETOOTH_UUID);
	}
	
	/**
	 * Returns null on any failure, so callers must check getLastError; a successful accept leaves
	 * an earlier error code unchanged.
	 */
	public ISocketClient createConnection() {
		SocketClientAdapter newClient = null;
		try {
			BluetoothSocket returnSocket = null;
		 	// Blocks until a client connects or the server socket is closed by stop, which makes
		 	// accept throw IOException.
		 	returnSocket = mServerSocket.accept();
		 	if (returnSocket == null) {
		 		DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "Server socket returned NULL... ");
		 		mLastError = NULL_RETURNED_WHEN_ACCEPTING;
		 	}
		 	else {
		 		// Only one client is served at a time; if closing the old socket throws, the new
		 		// socket is never stored and null is returned with IO_EXCEPTION_WHILE_ACCEPTING.
		 		if (mLastCreatedSocket != null) {
		 			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "New connection received. Closing old one");
		 			mLastCreatedSocket.close();
		 		}
		 		mLastCreatedSocket = returnSocket;
		 		DebugUtils.doLog(TAG, "Accepted: ");
		 		newClient = new SocketClientAdapter(mLastCreatedSocket.getInputStream(), mLastCreatedSocket.getOutputStream());
		 	}
		} catch (IOException e) {
			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "Exception while in server bluetooth socket", e);
			mLastError = IO_EXCEPTION_WHILE_ACCEPTING;
		}
		
		return newClient;
	}
	
	public void stop() {
		try {
			// If this close throws, the last client socket is left open.
			mServerSocket.close();
			if (mLastCreatedSocket != null)
				mLastCreatedSocket.close();
		} catch (IOException e) {
			DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Exception closing the bluetooth socket factory", e);
			mLastError = ERROR_TRYING_TO_CLOSE_SERVER;
		}
	}
	
	@Override
	public int getLastError() {
		return mLastError;
	}
	
	/**
	 * Returns the last device connected through Bluetooth, or null if none.
	 */
	public BluetoothDevice getLastConnectedAddress() {
		return mLastCreatedSocket == null ? null : mLastCreatedSocket.getRemoteDevice();
	}
	

}
