package com.quanotra.AppUtils.InAppStore;

/**
 * The basic information of a StoreProduct. Titles are string resource names, not display text.
 * Times are in milliseconds since the epoch; an expiry time of 0 means none.
 */
public final class ProdInfoBasic {

  private ProdInfoBasic(int nativeID) {
    mNativeID = nativeID;
  }

  //
  // native methods definitions
  //
  private static native void initIDs();

  public native String getListTitle();

  public native String getListSubtitle();

  public native long getExpiryTime();

  public native void setExpiryTime(long expiryTime);

  /**
   * 0 for a product that is no subscription.
   */
  public native long getSubscriptionInterval();

  //
  // internal field
  //
  private final int mNativeID;

  //
  // class loading code
  //
  static {
    initIDs();
  }
}
