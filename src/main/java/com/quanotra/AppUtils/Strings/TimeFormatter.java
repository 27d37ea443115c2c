/*
 * Formats a time value through native code bound to an Engine. Constructors may add a float value
 * and a TimeUnit, and SetTimePeriodMask takes a long mask. getMajorUnit returns a TimeUnit rather
 * than the distance unit used by the other formatters.
 */
package com.quanotra.AppUtils.Strings;

public final class TimeFormatter implements com.quanotra.Common.ReferenceCountable {

  /**
   * Passed as an enum object to the three-argument nativeConstructor and returned by getMajorUnit.
   */
  public enum TimeUnit {
    eSeconds,
    eMinutes,
    eHoursAndMinutes,
    eDecimalHours,
    eHours,
    eTimePeriod
  }

  /**
   * No method here takes this enum. SetTimePeriodMask accepts a plain long, so callers supply the
   * numeric mask themselves.
   */
  public enum TimePeriodMask {
    eUseSeconds,
    eUseMinutes,
    eUseHours,
    eUseDays
  }

  public TimeFormatter(com.quanotra.EML.Engine engine) {
    nativeConstructor(engine);
  }

  public TimeFormatter(com.quanotra.EML.Engine engine, float value) {
    nativeConstructor(engine, value);
  }

  public TimeFormatter(com.quanotra.EML.Engine engine, float value, TimeFormatter.TimeUnit unit) {
    nativeConstructor(engine, value, unit);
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

  private native void nativeConstructor(com.quanotra.EML.Engine engine);

  private native void nativeConstructor(com.quanotra.EML.Engine engine, float value);

  private native void nativeConstructor(com.quanotra.EML.Engine engine, float value, TimeFormatter.TimeUnit unit);

  private native void checkRelease();

  public native void SetTimePeriodMask(long mask);

  public native TimeFormatter.TimeUnit getMajorUnit();

  public native void setForVoices(boolean forVoices);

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

  /**
   * Private constructor placed after the static block. It stores an id and calls no
   * nativeConstructor.
   */
  private TimeFormatter(int nativeID) {
    mNativeID = nativeID;
  }

  @Override
  public native void logRefCount();

  @Override
  public native void release();

  @Override
  public native void retain();

  public native boolean isSameAs(TimeFormatter rhs);
}
