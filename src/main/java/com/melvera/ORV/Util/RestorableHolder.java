/*
 * Holds a reference-countable object, via ClosableHolder's get, set and isValid, across a Bundle
 * round trip. store hands the object to an ObjectDrop and saves the returned id under the key;
 * restore reads that id back and retrieves the object. restoreNew builds a holder and restores it
 * in one step.
 */
package com.melvera.ORV.Util;

import android.os.Bundle;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.UI.ObjectDrop;

public class RestorableHolder<T extends ReferenceCountable> extends ClosableHolder<T> {
	
	private final ObjectDrop<ReferenceCountable> mDrop;
	private final String mKey;
	
	public RestorableHolder(ObjectDrop<ReferenceCountable> drop, String bundleKey) {
		mDrop = drop;
		mKey = bundleKey;
	}
	
	public boolean store(Bundle bundle) {
		boolean rtn = false;
		
		if (bundle != null) {
			if (mKey != null) {
				if (isValid()) {
					if (mDrop != null) {
						// Only the long id goes into the Bundle; the object itself stays in the
						// drop.
						long id = mDrop.store(get());
						bundle.putLong(mKey, id);
						rtn = true;
						
					}
				}				
			}
		}		

		return rtn;
	}
	
	
	// please call isValid to checkout if restore is successful or not
	public boolean restore(Bundle bundle) {
		boolean rtn = false;
		
		if (bundle != null) {
			if (mKey != null) {
				if (mDrop != null) {
					if (bundle.containsKey(mKey)) {
						long id = bundle.getLong(mKey);
						// Unchecked cast; the object stored under this id must be a T.
						T data = (T)mDrop.retrieve(id);
						
						// it's possible that data in drop was cleared before we call retrieve here
						if (data != null)
							set(data);
						
						// Reflects the holder after the attempt; if the drop returned null, an
						// object held before is kept and can still make this true.
						rtn = isValid();
						
					}
				}
			}
		}
		
		return rtn;
	}

	public static final <T extends ReferenceCountable> RestorableHolder<T> restoreNew(
		ObjectDrop<ReferenceCountable> drop, String bundleKey, Bundle bundle) {
		
		RestorableHolder<T> holder = new RestorableHolder<T>(drop, bundleKey);
		holder.restore(bundle);
		
		return holder;
	}
}
