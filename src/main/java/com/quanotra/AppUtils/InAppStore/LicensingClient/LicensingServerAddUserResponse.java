package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * The licensing server's answer to an add-user request. Has only a private constructor: the licensing client creates it. Every getter reads through
 * native code.
 */
public final class LicensingServerAddUserResponse implements com.quanotra.Common.ReferenceCountable {

  private LicensingServerAddUserResponse(int nativeID) {
    mNativeID = nativeID;
  }

  /**
   * checkRelease runs before the handle is cleared.
   */
  @Override
  protected void finalize() {
    checkRelease();
    mNativeID = 0;
  }

  //
  // native methods definitions
  //
  private static native void initIDs();

  public native String getDeviceToken();

  public native String getUserToken();

  public native LicensingClientErrorCodes getErrorCode();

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
}
