/*
 * Runs one Mapsafe sync by taking the store from the held QuareRex resources and calling its sync;
 * destroy drops those resources, and every later sync throws IllegalStateException.
 */
package com.quanotra.SmartEco.QuareRexSync;

import android.content.Context;

import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.Persistence.StorageStore;

/**
 * Synchronises the Mapsafe store of the QuareRex resources.
 */
public class QuareRexSynchroniser implements IQuareRexSynchroniser {

	private QuareRexResources mQuareRexResources;

	public QuareRexSynchroniser(Context context, QuareRexResources quareRexResources) {
		mQuareRexResources = quareRexResources;
	}

	@Override
	public synchronized void syncMapsafe() throws Exception {
		// Null when the constructor was given null, or after destroy.
		if (mQuareRexResources == null) {
			throw new IllegalStateException("Synchroniser destroyed or without QuareRex resources");
		}
		StorageStore store = mQuareRexResources.getMapsafe();
		if (store == null) {
			throw new IllegalStateException("QuareRex has no Mapsafe");
		}
		store.sync();
	}

	@Override
	public synchronized void destroy() {
		// Both methods lock this object, so this waits for a running sync to finish.
		mQuareRexResources = null;
	}
}
