package com.quanotra.AppUtils.InAppStore;

/**
 * The products of a StoreController and their licences. Owned by the controller: obtained through
 * StoreController.getStoreData().
 */
public final class StoreData {

  private StoreData(int nativeID) {
    mNativeID = nativeID;
  }

  //
  // native methods definitions
  //
  private static native void initIDs();

  /**
   * The product with this ID, or null when the store has none.
   */
  public native StoreProduct findProduct(String productID);

  public native java.util.List<StoreProduct> enumerateProducts();

  /**
   * Stores the licence blob under the licence ID (e.g. "PROD:" + product ID); false when it is
   * not taken.
   */
  public native boolean addLicense(String licenseID, LicenseBlob licenseBlob);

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
