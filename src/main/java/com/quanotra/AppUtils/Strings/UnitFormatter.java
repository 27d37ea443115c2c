/*
 * General formatter bound to an Engine and backed by native code, built with or without a float
 * value. Unlike the other formatters it has no getMajorUnit; it offers only the text getters and
 * setForVoices.
 */
package com.quanotra.AppUtils.Strings;

public final class UnitFormatter implements com.quanotra.Common.ReferenceCountable {

  public UnitFormatter(com.quanotra.EML.Engine engine) {
    nativeConstructor(engine);
  }

  public UnitFormatter(com.quanotra.EML.Engine engine, float value) {
    nativeConstructor(engine, value);
  }

  /**
   * Stores an id without native setup, unlike the two public constructors.
   */
  private UnitFormatter(int nativeID) {
    mNativeID = nativeID;
  }

  /**
   * checkRelease must run while mNativeID still holds its id, and the field is cleared only
   * afterwards.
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

  private native void nativeConstructor(com.quanotra.EML.Engine engine);

  private native void checkRelease();

  public native void setForVoices(boolean for_voices);

  private native void nativeConstructor(com.quanotra.EML.Engine engine, float value);

  public native String getUnitText();

  public native String getUnitText(boolean plural);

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

  public native boolean isSameAs(UnitFormatter rhs);
}
