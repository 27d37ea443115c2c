/*
 * Wraps database helpers that are implemented natively. The public constructor sets up an instance
 * through nativeConstructor. The static upgradeDbByDif converts its progress listener to a
 * NativeAdapter and then calls the native overload that does the work.
 */
package com.quanotra.AppUtils;

public final class PreloadedDBUtils implements com.quanotra.Common.ReferenceCountable {

  public PreloadedDBUtils() {
    nativeConstructor();
  }

  private PreloadedDBUtils(int nativeID) {
    mNativeID = nativeID;
  }

  static
  public boolean upgradeDbByDif(String old_name,
    String dif_name,
    String new_name,
    com.quanotra.EML.IProgressStateListener listener)
  {
    // Takes the old, dif and new names and returns the native result unchanged. A null listener
    // throws NullPointerException before the native call.
    return upgradeDbByDif(old_name,
      dif_name,
      new_name,
      listener.getNativeAdapter());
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

  private native void nativeConstructor();

  static
  private native boolean upgradeDbByDif(String old_name,
                                        String dif_name,
                                        String new_name,
                                        com.quanotra.EML.IProgressStateListener.NativeAdapter listener);

  private native void checkRelease();

  //
  // internal field
  //
  private int mNativeID;

  //
  // class loading code
  //
  static {
    // Class initialization runs initIDs before the static upgradeDbByDif can be called.
    initIDs();
  }

  @Override
  public native void logRefCount();

  @Override
  public native void release();

  @Override
  public native void retain();

  public native boolean isSameAs(PreloadedDBUtils rhs);
}
