package com.quanotra.SmartEco.Util;

import java.util.concurrent.Callable;

/**
 * Calls a Callable while holding a set of locks (wake lock, Wi-Fi lock...): they are taken in the
 * order given and let go in the reverse order, also when the call throws.
 */
public class CallWithLocksCallableWrapper<T> {

	/**
	 * A lock that can be taken and let go.
	 */
	public interface Lockable {
		void lock();

		void unlock();
	}

	private final Lockable[] mLockables;

	public CallWithLocksCallableWrapper(Lockable... lockables) {
		mLockables = lockables.clone();
	}

	public T call(Callable<T> callable) throws Exception {
		int locked = 0;
		try {
			for (; locked < mLockables.length; ++locked) {
				mLockables[locked].lock();
			}
			return callable.call();
		} finally {
			while (locked > 0) {
				mLockables[--locked].unlock();
			}
		}
	}
}
