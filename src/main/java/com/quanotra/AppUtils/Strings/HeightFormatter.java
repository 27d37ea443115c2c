/*
 * Follows the same native-backed pattern as the other formatters, here for heights. Constructors
 * take an Engine and optionally a float value and the flag treat_negative_values_as_valid. The
 * getters return the text pieces and a RoundedDistance.Unit.
 */
package com.quanotra.AppUtils.Strings;

public final class HeightFormatter implements com.quanotra.Common.ReferenceCountable {

  public HeightFormatter(com.quanotra.EML.Engine engine) {
    nativeConstructor(engine);
  }

  public HeightFormatter(com.quanotra.EML.Engine engine, float value) {
    nativeConstructor(engine, value);
  }

  /**
   * The flag is passed on unchanged. The one- and two-argument constructors pass no flag, so how
   * negative values are handled there is left to their native overloads.
   */
  public HeightFormatter(com.quanotra.EML.Engine engine, float value, boolean treat_negative_values_as_valid) {
    nativeConstructor(engine, value, treat_negative_values_as_valid);
  }

  private HeightFormatter(int nativeID) {
    mNativeID = nativeID;
  }

  /**
   * checkRelease runs before mNativeID is reset to 0.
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

  private native void nativeConstructor(com.quanotra.EML.Engine engine);

  public native com.quanotra.EML.RoundedDistance.Unit getMajorUnit();

  /**
   * Takes only a flag; nothing in Java records it.
   */
  public native void setForVoices(boolean for_voices);

  private native void nativeConstructor(com.quanotra.EML.Engine engine, float value);

  private native void nativeConstructor(com.quanotra.EML.Engine engine, float value, boolean treat_negative_values_as_valid);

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

  public native boolean isSameAs(HeightFormatter rhs);
}
