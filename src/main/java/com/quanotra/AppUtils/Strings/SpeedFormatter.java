package com.quanotra.AppUtils.Strings;

/**
 * Formats a speed given in the unit named by SpeedUnit. The constructor hands its exact arguments
 * to nativeConstructor.
 */
public final class SpeedFormatter implements com.quanotra.Common.ReferenceCountable {

  public enum SpeedUnit {
    eMetersPerSecond
  }

  public SpeedFormatter(com.quanotra.EML.Engine engine, float value, boolean for_voices, SpeedFormatter.SpeedUnit unit) {
    nativeConstructor(engine, value, for_voices, unit);
  }

  private SpeedFormatter(int nativeID) {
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

  private native void nativeConstructor(com.quanotra.EML.Engine engine, float value, boolean for_voices, SpeedFormatter.SpeedUnit unit);

  public native String getUnitText();

  public native String getValueText();

  public native String getText();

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
