/*
 * Provides server address lookups implemented natively. init takes a backup configuration string,
 * and getServerURL or getServerURLWithKey then return a URL for a ServerType constant or for a key
 * name. All lookups are static and need no instance, though the class still supports reference
 * counting.
 */
package com.quanotra.AppUtils;

public final class ServerURLProvider implements com.quanotra.Common.ReferenceCountable {

  /**
   * Passed as an enum object to getServerURL; the chosen constant selects which address is
   * returned.
   */
  public enum ServerType {
    AuthServer,
    UnifiedSearchServer,
    LicensingServer,
    ResourcesServer,
    TrafficTANAServer,
    TrafficNVNAServer,
    TrafficOCServer,
    OffboardServer,
    GeocodingServer,
    NetsuiteServer,
    MapsafeServer,
    SmartDataServer,
    RedboxServer,
    TrapsterServer,
    OTAServer,
    LiveDbServer,
    GroupDbServer,
    TrailDbServer,
    MediaDbServer,
    ContentManagerServer
  }

  public ServerURLProvider() {
    nativeConstructor();
  }

  private ServerURLProvider(int nativeID) {
    mNativeID = nativeID;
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

  public static native boolean init(String backup_configuration);

  public static native boolean useStagingApiKey();

  public static native String getServerURLWithKey(String key_name);

  public static native String getServerURL(ServerType server_type);

  private native void checkRelease();

  //
  // Internal field
  //
  private int mNativeID;

  //
  // Class loading code
  //
  static {
    // Runs before any static lookup, since calling a static method initializes the class.
    initIDs();
  }

  @Override
  public native void logRefCount();

  @Override
  public native void release();

  @Override
  public native void retain();

  public native boolean isSameAs(ServerURLProvider rhs);
}
