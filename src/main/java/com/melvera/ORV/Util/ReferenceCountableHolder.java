package com.melvera.ORV.Util;

import com.quanotra.Common.ReferenceCountable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Starts at count 1. Each release() decrements, never below 0; reaching 0 drops the object.
 * close() drops it regardless of count.
 */
public class ReferenceCountableHolder<T> implements ReferenceCountable, Closeable {
	
	private T obj;
	private int count = 0;
	
	public ReferenceCountableHolder(T ref) {
		obj = ref;
		retain();

	}
	
	/**
	 * Retrieve the reference counted object.
	 * 
	 * Please call isValid() before access.
	 * 
	 * @return a pure object, or null if it's not valid anymore.
	 */
	public final T get() {
		return obj;
	}
	
	@Override
	public final void retain() {
		++count;
	}

	@Override
	public final void release() {
		
		if (count > 0) {
			--count;
		}
		
		if (count <= 0 && obj != null) {
			obj = null;
			count = 0;
			
		}
	}

	public final boolean isValid() {
		return get() != null;
	}
	
	@Override
	public void logRefCount() {
		android.util.Log.i(this.toString(), "logRefCount() = " + count);
	}
	
	@Override
	public final void close() throws IOException {
		obj = null;
		count = 0;
	}
}
