/*
 * Lets CallWithLocksCallableWrapper keep Wi-Fi up during its call: the Wi-Fi lock is acquired
 * before the call and released afterwards, also when it throws.
 */
package com.quanotra.SmartEco.Util;

import android.net.wifi.WifiManager;

/**
 * A Wi-Fi lock as a {@link CallWithLocksCallableWrapper.Lockable}.
 */
public class WifiLockLockable implements CallWithLocksCallableWrapper.Lockable {

	private final WifiManager.WifiLock mWifiLock;

	public WifiLockLockable(WifiManager.WifiLock wifiLock) {
		mWifiLock = wifiLock;
	}

	@Override
	public void lock() {
		mWifiLock.acquire();
	}

	@Override
	public void unlock() {
		// Reached only if acquire succeeded.
		mWifiLock.release();
	}
}
