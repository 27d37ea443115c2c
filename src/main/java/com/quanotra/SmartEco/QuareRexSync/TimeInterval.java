package com.quanotra.SmartEco.QuareRexSync;

import java.util.concurrent.TimeUnit;

/**
 * A length of time in a unit.
 */
public final class TimeInterval {

	private final long mDuration;
	private final TimeUnit mUnit;

	public TimeInterval(long duration, TimeUnit unit) {
		mDuration = duration;
		mUnit = unit;
	}

	public long toNanos() {
		return mUnit.toNanos(mDuration);
	}
}
