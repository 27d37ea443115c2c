/*
 * Listens on the local broadcast manager for the sync service's status action and calls the
 * subclass's onReceive only when the status-type extra equals the type given at construction. The
 * receiver registers itself in the constructor. In single-shot mode it unregisters after the first
 * match, and an extra that is not a StatysType also unregisters it.
 */
package com.melvera.ORV.Synchronization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.ORV.Synchronization.SyncService.StatysType;

import java.lang.ref.WeakReference;

public abstract class SingleSyncServiceStatusReceiver extends BroadcastReceiver {

	/**
	 * The context is held weakly. Once it has been collected, start does nothing; stop still
	 * unregisters through the broadcast manager obtained at construction.
	 */
	private final WeakReference<Context> mContext;
	private final LocalBroadcastManager mBroadcastManager;
	private StatysType mStatus;
	private boolean mbSingleShot;

	public SingleSyncServiceStatusReceiver(Context context,
			StatysType statusType) {
		this(context, statusType, false);
	}
	
	public SingleSyncServiceStatusReceiver(Context context,
			StatysType statusType, boolean singleShot) {

		if (context==null){
			throw new java.lang.IllegalArgumentException("Context can not be null");
		}
		
		mContext = new WeakReference<Context>(context);
		mBroadcastManager = LocalBroadcastManager.getInstance(context);
		start();
		mStatus = statusType;
		mbSingleShot = singleShot;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			StatysType status = (StatysType) intent.getSerializableExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_TYPE");
			// A broadcast without a status-type extra gives null here, which never equals mStatus,
			// so it is ignored.
			if( mStatus.equals( status )){
				onReceive();
				if (mbSingleShot) {
					stop();
				}
			}
		} catch (java.lang.ClassCastException e) {
			// An unknown status type was received from the service
			stop();
		}
	}
	
	protected abstract void onReceive();
	
	public final void start() {
		// After the context has been collected, start registers nothing.
		if (mContext.get()!=null){
			IntentFilter filter = new IntentFilter("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_MESSAGE");
			LocalBroadcastManager.getInstance(mContext.get()).registerReceiver(this, filter);
		}
	}

	public final void stop() {
		mBroadcastManager.unregisterReceiver(this);
	}
}
