/*
 * Runs the subclass's run() on a Handler once isReady() returns true, checking again every DELAY
 * milliseconds until then. Calling failed() stops further checks.
 */
package com.melvera.ORV.Util;

import android.os.Handler;

public abstract class LazyAction {
	
	private static final int DELAY = 100;
	
	
	private final Handler mHandler;
	private boolean mbFailed = false;
	
	// Retries until isReady() holds, unless failed() was called
	private final Runnable mAction = new Runnable() {

		@Override
		public void run() {
			if (isReady()){
				LazyAction.this.run();
			} else if (!mbFailed) {
				mHandler.postDelayed(mAction, DELAY);
			}
		}
	};
	
	public LazyAction(Handler h) {
		if (h == null) throw new IllegalArgumentException();
		mHandler = h;
	}
	
	/**
	 * new Handler() binds to the calling thread's looper, which must exist.
	 */
	public LazyAction() {
		this(new Handler());
	}
	
	/**
	 * The first check runs at once on the calling thread, so run() may execute before this
	 * returns.
	 */
	public void action() {
		this.mbFailed = false;
		mAction.run();		
	}
	
	public void actionDelayed() {
		actionDelayed(DELAY);
	}
	
	public void actionDelayed(int delay){
		this.mbFailed = false;
		this.mHandler.postDelayed(this.mAction, delay);
	}
	
	/**
	 * Cancels pending checks only; a run() already in progress is unaffected.
	 */
	public void destroy() {
		this.mHandler.removeCallbacks(this.mAction);
	}
	
	protected void failed() {
		mbFailed = true;
	}
	
	protected boolean isReady() {
		return true;
	}
	
	protected void run() {
		
	}
	
	public static interface Condition {
		public abstract boolean isReady();
	}
}
