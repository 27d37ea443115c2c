/*
 * Forwards each result delivered through ResultReceiver to the Receiver given at construction, on
 * the handler's thread.
 */
package com.melvera.ORV.ResourceDownload;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries BundleDownloadService's results (codes 1-8, see BundleDownloadService) to the activity's
 * Receiver on the handler's thread.
 */
public class DownloadResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    /**
     * May be null; results are then dropped.
     */
    private final Receiver mReceiver;

    public DownloadResultReceiver(Handler handler, Receiver receiver) {
        super(handler);
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Without a receiver, results are ignored instead of raising an error.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
