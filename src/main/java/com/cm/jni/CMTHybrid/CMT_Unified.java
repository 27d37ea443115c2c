package com.cm.jni.CMTHybrid;

/**
 * SWIG proxy of the native CMT_Unified structure. Objects handed out by CMTHybrid do not own their
 * memory (cMemoryOwn false); only an owning proxy frees it through delete_CMT_Unified.
 */
public class CMT_Unified {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CMT_Unified(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CMT_Unified obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CMTHybridJNI.delete_CMT_Unified(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
