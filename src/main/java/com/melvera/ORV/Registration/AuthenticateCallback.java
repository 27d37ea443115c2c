/*
 * Wraps an authentication listener so that a result arriving on any thread is re-posted to the
 * main thread, stored, and handed to whichever listener is attached at that moment. A listener
 * attached later through setListener gets the stored result at once. Both paths go through
 * tryNotify, which fires only when a listener and a result are both present, so each setListener
 * call after the result has arrived notifies again.
 */
package com.melvera.ORV.Registration;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;

class AuthenticateCallback implements ReferenceCountable, BaseStoreInstance.AuthenticateHandler {
    private BaseStoreInstance.AuthenticateHandler mListener;
    /**
     * Bound to the main looper, so the result is stored and delivered on the main thread rather
     * than on the thread that called onAuthenticated.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LicensingClientErrorCodes mResult;
    private boolean mWasRegistered;

    public AuthenticateCallback(BaseStoreInstance.AuthenticateHandler listener, boolean wasRegistered) {
        mListener = listener;
        mWasRegistered = wasRegistered;
    }

    public boolean wasRegistered() {
        return mWasRegistered;
    }

    private void tryNotify() {
        // Either piece may arrive first; the later arrival triggers delivery, and a null listener
        // just holds the result.
        if (mListener != null && mResult != null) {
            mListener.onAuthenticated(mResult);
        }
    }

    public void setListener(BaseStoreInstance.AuthenticateHandler listener) {
        mListener = listener;
        tryNotify();
    }

    @Override
    public void onAuthenticated(LicensingClientErrorCodes result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mResult = result;
                tryNotify();
            }
        });
    }

    @Override
    public void logRefCount() {
    }

    @Override
    public void retain() {

    }

    @Override
    public void release() {

    }
}
