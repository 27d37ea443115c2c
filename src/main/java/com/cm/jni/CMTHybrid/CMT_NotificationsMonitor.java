package com.cm.jni.CMTHybrid;

/**
 * SWIG proxy of the native CMT_NotificationsMonitor structure. Objects handed out by CMTHybrid do not own their
 * memory (cMemoryOwn false); only an owning proxy frees it through delete_CMT_NotificationsMonitor.
 */
public class CMT_NotificationsMonitor {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CMT_NotificationsMonitor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CMT_NotificationsMonitor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CMTHybridJNI.delete_CMT_NotificationsMonitor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
