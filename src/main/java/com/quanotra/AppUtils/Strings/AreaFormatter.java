/*
 * Formats an area value into text through native code tied to an Engine. A formatter is built with
 * or without a float value. getText, getValueText and getUnitText then read the result, and
 * setForVoices takes a flag before reading.
 */
package com.quanotra.AppUtils.Strings;

public final class AreaFormatter implements com.quanotra.Common.ReferenceCountable {

  public AreaFormatter(com.quanotra.EML.Engine engine) {
    nativeConstructor(engine);
  }

  /**
   * Each public constructor calls the nativeConstructor overload with the same parameters. The
   * value is set only at construction, because the class has no setter for it.
   */
  public AreaFormatter(com.quanotra.EML.Engine engine, float value) {
    nativeConstructor(engine, value);
  }

  private AreaFormatter(int nativeID) {
    mNativeID = nativeID;
  }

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

  private native void nativeConstructor(com.quanotra.EML.Engine engine);

  public native com.quanotra.EML.RoundedDistance.Unit getMajorUnit();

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

  public native boolean isSameAs(AreaFormatter rhs);
}
