/*
 * Read-only view of an authentication result: the getters for device and user tokens, user id,
 * error code and message, API version and update tick are all native. The only constructor is
 * private and just stores an id, and retain and release handle lifetime.
 */
package com.quanotra.AppUtils.InAppStore.LicensingClient;

public final class LicensingServerAuthenticateResponse implements com.quanotra.Common.ReferenceCountable {

  private LicensingServerAuthenticateResponse(int nativeID) {
    mNativeID = nativeID;
  }

  @Override
  protected void finalize() {
    // checkRelease runs while the id is still set, and the field is zeroed only afterwards.
    checkRelease();
    mNativeID = 0;
  }

  //
  // native methods definitions
  //
  private static native void initIDs();

  public native String getDeviceToken();

  public native String getUserToken();

  public native String getUserId();

  public native LicensingClientErrorCodes getErrorCode();

  public native int getApiVersion();

  public native int getUpdateTick();

  public native String getErrorMessage();

  private native void checkRelease();

  //
  // internal field
  //
  private int mNativeID;

  //
  // class loading code
  //
  static {
    initIDs();
  }

  @Override
  public native void logRefCount();

  @Override
  public native void release();

  @Override
  public native void retain();

  public native boolean isSameAs(LicensingServerAuthenticateResponse rhs);

}
