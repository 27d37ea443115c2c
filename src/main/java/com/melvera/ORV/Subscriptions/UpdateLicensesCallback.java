package com.melvera.ORV.Subscriptions;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;

/**
 * Holds the result of a license update until a listener is attached, then hands it to that
 * listener on the main thread, so a restore survives the activity's recreation.
 */
class UpdateLicensesCallback implements BaseStoreInstance.UpdateLicensesHandler {
    private BaseStoreInstance.UpdateLicensesHandler mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LicensingClientErrorCodes mResult;

    public UpdateLicensesCallback(BaseStoreInstance.UpdateLicensesHandler listener) {
        mListener = listener;
    }

    /**
     * Delivers only when both a listener and a result are present.
     */
    private void tryNotify() {
        if (mListener != null && mResult != null) {
            mListener.onLicensesUpdated(mResult);
        }
    }

    public void setListener(BaseStoreInstance.UpdateLicensesHandler listener) {
        mListener = listener;
        tryNotify();
    }

    @Override
    public void onLicensesUpdated(final LicensingClientErrorCodes result) {
        // Stored and delivered on the main looper, the thread setListener is called on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mResult = result;
                tryNotify();
            }
        });
    }
}
