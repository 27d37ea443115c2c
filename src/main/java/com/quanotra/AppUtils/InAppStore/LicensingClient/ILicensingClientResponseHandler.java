package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * Receives the licensing server's answer to one request of LicensingClientInstance: the callback
 * of the response type, or onLicensingServerError when no response came. The client calls it
 * through its NativeAdapter.
 */
public interface ILicensingClientResponseHandler
{
    public void onLicensingServerAddUserResponse(LicensingServerAddUserResponse licensingServerAddUserResponse);

    public void onLicensingServerAuthenticateResponse(LicensingServerAuthenticateResponse licensingServerAuthenticateResponse);

    public void onLicensingServerGetStoreConfigResponse(LicensingServerGetStoreConfigResponse licensingServerGetStoreConfigResponse);

    public void onLicensingServerGetLicensesResponse(LicensingServerGetLicensesResponse licensingServerGetLicensesResponse);

    public void onLicensingServerAddPurchaseResponse(LicensingServerAddPurchaseResponse licensingServerAddPurchaseResponse);

    public void onLicensingServerError();

    public NativeAdapter getNativeAdapter();

    public static class NativeAdapter
    {
        public NativeAdapter(ILicensingClientResponseHandler response_handler) {
            super();
            // A zero result is read as "no stub" by destroy() and finalize().
            mNativeID = createNativeStub(response_handler);
        }

        public void destroy() {
            if (0 != mNativeID) {
                // Clearing before release makes repeated destroy() calls harmless.
                final int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                if (0 != mNativeID) {
                    throw new IllegalStateException("ILicensingClientResponseHandler.NativeAdapter has not been destroy()ed");
                }
            }
            finally {
                super.finalize();
            }
        }

        private static native int  createNativeStub(ILicensingClientResponseHandler response_handler);
        private static native void destroyNativeStub(int nativeID);

        private static native void initIDs();

        private int mNativeID = 0;

        // Relies on the pre-condition that this class is initialised only
        // after the native counterpart has been registered.
        static { initIDs(); };
    }
}
