/*
 * Holds one reference-counted object and ties its release to close, so the holder works in
 * try-with-resources. set releases the old object before retaining the new one, setNoCount adopts
 * an object without retaining it, and close releases whatever is held and empties the holder.
 * Every state change is synchronized on the holder.
 */
package com.melvera.ORV.Util;

import com.quanotra.Common.ReferenceCountable;

import java.io.Closeable;

public class ClosableHolder<T extends ReferenceCountable> implements Closeable {

    private T objRef = null;

    public ClosableHolder() {}

    public ClosableHolder(T ref) {
        set(ref);
    }

    public final synchronized T get() {
        return objRef;
    }

    public final void set(T ref) throws NullPointerException {
        set(ref, true);
    }

    public final void setNoCount(T ref) throws NullPointerException {
        set(ref, false);
    }

    public synchronized void set(T ref, boolean doRetain) {
        // Release the old reference holding.
        clear();
        objRef = ref;
        if (doRetain && (objRef != null)) {
            // Retain the new reference.
            objRef.retain();
        }
    }

    private synchronized void clear() {
        if (objRef != null) {
            objRef.release();
            objRef = null;
        }
    }

    public synchronized boolean isValid() {
        return objRef != null;
    }

    @Override
    public void close() {
        clear();
    }
}
