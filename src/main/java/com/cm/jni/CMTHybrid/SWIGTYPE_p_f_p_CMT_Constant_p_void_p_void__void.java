/*
 * Holds a long handle that only getCPtr reads, returning 0 for null; the no-argument constructor
 * also sets 0.
 */
package com.cm.jni.CMTHybrid;

public class SWIGTYPE_p_f_p_CMT_Constant_p_void_p_void__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_CMT_Constant_p_void_p_void__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_CMT_Constant_p_void_p_void__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_CMT_Constant_p_void_p_void__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
