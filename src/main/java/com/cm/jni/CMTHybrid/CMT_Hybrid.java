package com.cm.jni.CMTHybrid;

/**
 * SWIG proxy of the native CMT_Hybrid structure. Objects handed out by CMTHybrid do not own their
 * memory (cMemoryOwn false); only an owning proxy frees it through delete_CMT_Hybrid.
 */
public class CMT_Hybrid {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CMT_Hybrid(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CMT_Hybrid obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CMTHybridJNI.delete_CMT_Hybrid(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
