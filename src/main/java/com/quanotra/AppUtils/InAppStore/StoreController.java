package com.quanotra.AppUtils.InAppStore;

/**
 * The store of in-app products and their licences: reads the store configuration and the product
 * databases named by the setters, then reinit() loads them. Work for the app (install a product,
 * apply a licence, ...) is queued as StoreActions; the listener is told when some are waiting.
 */
public final class StoreController implements com.quanotra.Common.ReferenceCountable {

  public enum StoreActionType {
    satProduct,
    satDataFile
  }

  /**
   * What to do with a product.
   */
  public enum ProductAction {
    paInstall,
    paLicense
  }

  public static final class ProductActionData {
    public StoreProduct mProduct;
    public ProductAction mAction;

    private ProductActionData() {
    }
  }

  public static final class StoreActionData {
    /**
     * Set for StoreActionType.satProduct.
     */
    public ProductActionData mProductActionData;

    private StoreActionData() {
    }
  }

  public static final class StoreAction {
    public StoreActionType mActionType;
    public StoreActionData mActionData;

    private StoreAction() {
    }
  }

  public StoreController(String baseProductID, String deviceID) {
    nativeConstructor(baseProductID, deviceID);
  }

  private StoreController(int nativeID) {
    mNativeID = nativeID;
  }

  /**
   * checkRelease runs while mNativeID is still set, and only then is the field cleared.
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

  private native void nativeConstructor(String baseProductID, String deviceID);

  private native void checkRelease();

  public native void setXMLFileName(String fileName);

  public native void setBasePackageDir(String dir);

  public native void setWritablePackageDir(String dir);

  public native void setReadOnlyDatabase(String fileName);

  public native void setWritableDatabase(String fileName);

  /**
   * Loads the configuration and databases; false when that fails.
   */
  public native boolean reinit();

  /**
   * The controller keeps the listener's native adapter, not the listener.
   */
  public void setStoreActionListener(IStoreControllerListener listener) {
    setStoreActionListener(listener.getNativeAdapter());
  }

  private native void setStoreActionListener(IStoreControllerListener.NativeAdapter listener);

  public native StoreData getStoreData();

  /**
   * The next waiting action, or null when none is left.
   */
  public native StoreAction getNextStoreAction();

  /**
   * Checks every product's licence again and updates the products' states.
   */
  public native void rescanLicenses();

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
}
