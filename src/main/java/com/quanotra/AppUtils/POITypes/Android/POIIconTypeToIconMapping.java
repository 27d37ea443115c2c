package com.quanotra.AppUtils.POITypes.Android;

/**
 * Maps each POI icon type to its icon. Handed to POITypeMappingManager.
 */
public final class POIIconTypeToIconMapping implements com.quanotra.Common.ReferenceCountable {

  public POIIconTypeToIconMapping() {
    nativeConstructor();
  }

  private POIIconTypeToIconMapping(int nativeID) {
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

  private native void nativeConstructor();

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
