package com.quanotra.SmartEco.QuareRexSync;

import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A thread that runs a task again and again until interrupted. Each run returns when the next one
 * is due, as a System.nanoTime() value; a run that throws is followed by the next one after the
 * fallback delay.
 */
public class VariableDelayRepeatedExecutionThread extends Thread {

	private static final String TAG = "VariableDelayRepeatedExecutionThread";

	private final Callable<Long> mCallable;
	private final TimeInterval mFallbackDelay;

	public VariableDelayRepeatedExecutionThread(Callable<Long> callable, String name, TimeInterval fallbackDelay) {
		super(name);
		mCallable = callable;
		mFallbackDelay = fallbackDelay;
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			long nextRun;
			try {
				Long due = mCallable.call();
				nextRun = due != null ? due : System.nanoTime() + mFallbackDelay.toNanos();
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				Logger.e(TAG, getName() + " failed", e);
				nextRun = System.nanoTime() + mFallbackDelay.toNanos();
			}
			long delay = nextRun - System.nanoTime();
			if (delay > 0) {
				try {
					TimeUnit.NANOSECONDS.sleep(delay);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}
