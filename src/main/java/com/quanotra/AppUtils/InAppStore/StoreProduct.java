package com.quanotra.AppUtils.InAppStore;

/**
 * A product of the store, with its licence and installation state. Owned by the StoreData it came
 * from.
 */
public final class StoreProduct {

  public enum LicenseState {
    lsLicensed
  }

  public enum InstallationState {
    isUnpurchased,
    isPurchasing,
    isPurchased,
    isSubscribed,
    isExtending,
    isExpired,
    isDownloaded,
    isInstalling,
    isInstalled
  }

  private StoreProduct(int nativeID) {
    mNativeID = nativeID;
  }

  //
  // native methods definitions
  //
  private static native void initIDs();

  public native String getProductID();

  public native ProdInfoBasic getProdInfoBasic();

  public native StoreProduct.LicenseState getLicenseState();

  public native StoreProduct.InstallationState getInstallationState();

  public native void setInstallationState(StoreProduct.InstallationState state);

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
