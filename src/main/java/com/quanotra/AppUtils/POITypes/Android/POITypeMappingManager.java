package com.quanotra.AppUtils.POITypes.Android;

/**
 * Gives the name, sort key, icon and icon type of a POI from its list of POI type IDs, using the
 * type names file, the sort keys file and the two icon mappings handed to the constructor.
 */
public final class POITypeMappingManager implements com.quanotra.Common.ReferenceCountable {

  public POITypeMappingManager(String poiTypeNamesFile,
                               String sortKeysFile,
                               POIIconTypeToIconMapping iconMapping,
                               POITypeIDToIconMapping iconMappingOverride) {
    nativeConstructor(poiTypeNamesFile, sortKeysFile, iconMapping, iconMappingOverride);
  }

  private POITypeMappingManager(int nativeID) {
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

  private native void nativeConstructor(String poiTypeNamesFile,
                                        String sortKeysFile,
                                        POIIconTypeToIconMapping iconMapping,
                                        POITypeIDToIconMapping iconMappingOverride);

  private native void checkRelease();

  /**
   * Switches to another type names file, e.g. after the language changed.
   */
  public native void setPOITypeNamesFile(String poiTypeNamesFile);

  public native String getName(java.util.List<Integer> poiTypeIDs);

  public native int getSortKey(java.util.List<Integer> poiTypeIDs);

  public native int getIcon(java.util.List<Integer> poiTypeIDs);

  public native com.quanotra.EML.POIIconType getPOIIconType(java.util.List<Integer> poiTypeIDs);

  public native com.quanotra.EML.POITypeMapping getPOITypeMapping();

  /**
   * Whether a POI with these type IDs is of the type poiTypeID.
   */
  public native boolean isPOIType(java.util.List<Integer> poiTypeIDs, int poiTypeID);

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
