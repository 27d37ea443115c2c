package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * The licensing server's answer to a get-licenses request. Has only a private constructor: the licensing client creates it. Every getter reads through
 * native code.
 */
public final class LicensingServerGetLicensesResponse implements com.quanotra.Common.ReferenceCountable {

  private LicensingServerGetLicensesResponse(int nativeID) {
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

  public native LicensingClientErrorCodes getErrorCode();

  /**
   * The licences of the user. The caller releases each one.
   */
  public native java.util.List<LicensingServerLicense> getLicenses();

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
