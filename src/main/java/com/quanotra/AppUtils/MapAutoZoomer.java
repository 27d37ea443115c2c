package com.quanotra.AppUtils;

/**
 * Zooms a map viewport automatically while guidance is active. Bound to one viewport; call
 * destroy() before that viewport is destroyed.
 */
public final class MapAutoZoomer {

  public MapAutoZoomer(com.quanotra.EML.MapViewport viewport) {
    nativeConstructor(viewport);
  }

  //
  // native methods definitions
  //
  private static native void initIDs();

  private native void nativeConstructor(com.quanotra.EML.MapViewport viewport);

  /**
   * Forgets the zoom state, so the next performZoom starts afresh.
   */
  public native void reset();

  /**
   * Adjusts the viewport's zoom to the guidance state. currentTime is in seconds.
   */
  public native void performZoom(com.quanotra.EML.Navigation.ActiveGuidanceManager activeGuidanceManager,
                                 double currentTime,
                                 float timeDelta);

  public native void destroy();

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
}
