package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * One licence in a LicensingServerGetLicensesResponse. Has only a private constructor: the licensing client creates it. Every getter reads through
 * native code.
 */
public final class LicensingServerLicense implements com.quanotra.Common.ReferenceCountable {

  private LicensingServerLicense(int nativeID) {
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

  /**
   * The ID of the product the licence is for.
   */
  public native String getLicenseID();

  /**
   * The licence itself, for StoreData.addLicense. The caller releases it.
   */
  public native com.quanotra.AppUtils.InAppStore.LicenseBlob getLicenseBlob();

  /**
   * In seconds since the epoch.
   */
  public native long getExpiryTime();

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
