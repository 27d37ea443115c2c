/*
 * Lets CallWithLocksCallableWrapper keep the device awake during its call: the wake lock is
 * acquired before the call starts and released afterwards.
 */
package com.quanotra.SmartEco.Util;

import android.os.PowerManager;

/**
 * A wake lock as a {@link CallWithLocksCallableWrapper.Lockable}.
 */
public class WakeLockLockable implements CallWithLocksCallableWrapper.Lockable {

	private final PowerManager.WakeLock mWakeLock;

	public WakeLockLockable(PowerManager.WakeLock wakeLock) {
		mWakeLock = wakeLock;
	}

	@Override
	public void lock() {
		mWakeLock.acquire();
	}

	@Override
	public void unlock() {
		// The wrapper calls this only after lock returned without throwing.
		mWakeLock.release();
	}
}
