package com.quanotra.AppUtils.InAppStore;

/**
 * A product licence as the licensing server issues it, to be stored with StoreData.addLicense.
 */
public final class LicenseBlob implements com.quanotra.Common.ReferenceCountable {

  private LicenseBlob(int nativeID) {
    mNativeID = nativeID;
  }

  /**
   * checkRelease runs while mNativeID is still set, and only then is the field cleared.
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
