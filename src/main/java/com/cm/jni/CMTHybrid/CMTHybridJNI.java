/*
 * Declares the Java side of a native bridge: every member is a static native method whose body
 * lives in a native library, so no Java logic runs here. Native objects are referred to by long
 * handles, which most calls take as their first argument. The calls group by name prefix into
 * device, hybrid, mapsafe, unified, search, error, notification and constant families.
 * CMTHybridLoader.loadLibrary must succeed before any method here is invoked, or the JVM throws
 * UnsatisfiedLinkError at the first call. The no-argument getters at the end return String values
 * from the native side.
 */
package com.cm.jni.CMTHybrid;

/**
 * Package-private, so only classes in com.cm.jni.CMTHybrid can reach these entry points; it has no
 * fields, and nothing on the Java side tracks the lifetime of the long values it hands out, so a
 * caller must keep each handle and pass it back itself.
 */
class CMTHybridJNI {
  /**
   * Each method binds by name to a symbol in the native library, so renaming one breaks the
   * lookup, and changing its parameter types breaks the calling contract unless the native side
   * changes to match. Families appear both as a new_/delete_ pair and as a named constructor such
   * as CMT_deviceNew that takes strings.
   */
  public final static native long new_CMT_Device();
  public final static native void delete_CMT_Device(long jarg1);
  public final static native long CMT_deviceNew(String jarg1, String jarg2);
  public final static native void CMT_deviceUpdateLocation(long jarg1, double jarg2, double jarg3);
  /**
   * Flags are passed as Java char, an unsigned 16-bit value, rather than boolean; the same type
   * carries the flags of the sync, load and disambiguation calls and the results of the
   * notifications poll, close and deactivate calls.
   */
  public final static native void CMT_deviceNetworkEnabled(long jarg1, char jarg2);
  public final static native void CMT_deviceFree(long jarg1);
  public final static native long new_CMT_Hybrid();
  public final static native void delete_CMT_Hybrid(long jarg1);
  /**
   * The fifth argument is also a long, so a handle from any family can be passed; the Java
   * compiler cannot tell handles of different families apart, and only native code can reject a
   * mismatched one.
   */
  public final static native long CMT_hybridNew(long jarg1, String jarg2, String jarg3, String jarg4, long jarg5);
  public final static native void CMT_hybridFree(long jarg1);
  public final static native void CMT_hybridSubscribeLayer(long jarg1, String jarg2);
  public final static native void CMT_hybridUnsubscribeLayer(long jarg1, String jarg2);
  /**
   * Lists are read through a count call paired with an accessor that takes the same handle plus a
   * long position, as here and for available layers, locations of interest and notification
   * bundles; Java keeps no copy, so each element read is a separate native call.
   */
  public final static native long CMT_hybridSubscribedLayersCount(long jarg1);
  public final static native String CMT_hybridSubscribedLayer(long jarg1, long jarg2);
  public final static native long CMT_hybridAvailableLayersCount(long jarg1);
  public final static native String CMT_hybridAvailableLayer(long jarg1, long jarg2);
  public final static native void CMT_hybridLocationOfInterestAdd(long jarg1, String jarg2);
  /**
   * Removal takes a long, whereas adding took a String, so the two calls do not take the same kind
   * of argument.
   */
  public final static native void CMT_hybridLocationOfInterestRemove(long jarg1, long jarg2);
  public final static native long CMT_hybridLocationOfInterestCount(long jarg1);
  public final static native String CMT_hybridLocationOfInterestGet(long jarg1, long jarg2);
  public final static native long CMT_hybridGetSearch(long jarg1);
  public final static native int CMT_hybridCheckSyncState(long jarg1, char jarg2);
  public final static native int CMT_hybridFixSyncState(long jarg1, char jarg2);
  public final static native void CMT_hybridLoadData(long jarg1, char jarg2);
  public final static native int CMT_hybridPurgeCache(long jarg1);
  public final static native void CMT_hybridSetProxy(long jarg1, String jarg2);
  public final static native void CMT_hybridSetMaxCacheSize(long jarg1, long jarg2);
  public final static native String CMT_hybridGetConfig(long jarg1, String jarg2);
  public final static native void CMT_hybridSyncSetup(long jarg1, long jarg2);
  /**
   * The callback crosses the boundary as a plain Object, so the Java compiler checks nothing about
   * its type. The NoCallback form on the next line takes two raw longs in its place, and the
   * search query calls below follow the same split.
   */
  public final static native void CMT_hybridSyncStart(long jarg1, Object jarg2);
  public final static native void CMT_hybridSyncStartNoCallback(long jarg1, long jarg2, long jarg3);
  public final static native void CMT_hybridSyncCancel(long jarg1);
  public final static native long new_CMT_Mapsafe();
  public final static native void delete_CMT_Mapsafe(long jarg1);
  public final static native long CMT_mapsafeNew(long jarg1, String jarg2, String jarg3, String jarg4);
  public final static native void CMT_mapsafeFree(long jarg1);
  public final static native long CMT_mapsafeGetSearch(long jarg1);
  public final static native long new_CMT_Unified();
  public final static native void delete_CMT_Unified(long jarg1);
  public final static native long CMT_unifiedNew(long jarg1, String jarg2);
  public final static native void CMT_unifiedFree(long jarg1);
  public final static native long CMT_unifiedGetSearch(long jarg1);
  public final static native void CMT_unifiedAddHybrid(long jarg1, String jarg2, long jarg3);
  public final static native void CMT_unifiedRemoveHybrid(long jarg1, String jarg2);
  public final static native void CMT_unifiedAddMapsafe(long jarg1, String jarg2, long jarg3);
  public final static native void CMT_unifiedRemoveMapsafe(long jarg1, String jarg2);
  public final static native void CMT_unifiedEnableDisambiguation(long jarg1, char jarg2);
  public final static native long new_CMT_Search();
  public final static native void delete_CMT_Search(long jarg1);
  public final static native void CMT_searchFree(long jarg1);
  public final static native void CMT_searchClear(long jarg1);
  public final static native void CMT_searchCancel(long jarg1);
  public final static native void CMT_searchQuery(long jarg1, String jarg2, Object jarg3);
  public final static native void CMT_searchQueryNoCallback(long jarg1, String jarg2, long jarg3, long jarg4);
  public final static native long CMT_searchGetResultCount(long jarg1);
  /**
   * The per-result accessors take two longs after the handle, except GetKeyCount, which takes one,
   * and GetValueForKey, which takes a String in place of the second long.
   */
  public final static native String CMT_searchGetSource(long jarg1, long jarg2, long jarg3);
  public final static native String CMT_searchGetKey(long jarg1, long jarg2, long jarg3);
  public final static native long CMT_searchGetKeyCount(long jarg1, long jarg2);
  public final static native String CMT_searchGetValue(long jarg1, long jarg2, long jarg3);
  public final static native String CMT_searchGetValueForKey(long jarg1, long jarg2, String jarg3);
  public final static native String CMT_searchGetDataProvider(long jarg1, long jarg2, long jarg3);
  public final static native String CMT_searchGetDataProviderFK(long jarg1, long jarg2, long jarg3);
  public final static native String CMT_searchGetValueType(long jarg1, long jarg2, long jarg3);
  /**
   * Error callbacks also come in two forms: one passes an Object, the Org form passes a long. The
   * push and pop calls take two handles each; the clear calls take one.
   */
  public final static native void CMT_errorPushCallback(long jarg1, long jarg2, Object jarg3);
  public final static native void CMT_errorPushCallbackOrg(long jarg1, long jarg2, long jarg3);
  public final static native void CMT_errorPopCallback(long jarg1, long jarg2);
  public final static native void CMT_errorPopCallbackOrg(long jarg1, long jarg2);
  public final static native void CMT_errorClearAllCallbacks(long jarg1);
  public final static native void CMT_errorClearAllCallbacksOrg(long jarg1);
  public final static native long new_CMT_NotificationsChannel();
  public final static native void delete_CMT_NotificationsChannel(long jarg1);
  /**
   * Open takes two longs and returns a long, while Poll and Close each take a single long and
   * return a char.
   */
  public final static native long CMT_notificationsChannelOpen(long jarg1, long jarg2);
  public final static native char CMT_notificationsChannelPoll(long jarg1);
  public final static native char CMT_notificationsChannelClose(long jarg1);
  public final static native long new_CMT_NotificationsMonitor();
  public final static native void delete_CMT_NotificationsMonitor(long jarg1);
  public final static native long CMT_notificationsMonitorActivate(long jarg1, String jarg2);
  public final static native char CMT_notificationsMonitorDeactivate(long jarg1, long jarg2);
  public final static native String CMT_notificationsMonitorGetAOI(long jarg1);
  public final static native long CMT_notificationsMonitorGetBundlesCount(long jarg1);
  public final static native String CMT_notificationsMonitorGetBundleAtIndex(long jarg1, long jarg2);
  public final static native String CMT_notificationsMonitorGetState(long jarg1);
  public final static native long new_CMT_Constant();
  public final static native void delete_CMT_Constant(long jarg1);
  /**
   * Returns a long, unlike the CM_CMT_*_get getters below, which each return a String directly.
   */
  public final static native long CMT_constantGet(String jarg1);
  /**
   * Each getter crosses into native code on every call. Compare the String it returns with equals,
   * since nothing here guarantees that two calls return the same object.
   */
  public final static native String CM_CMT_ERROR_INVALID_DEVICE_POINTER_get();
  public final static native String CM_CMT_ERROR_INVALID_HYBRID_POINTER_get();
  public final static native String CM_CMT_ERROR_INVALID_SEARCH_POINTER_get();
  public final static native String CM_CMT_ERROR_INVALID_MAPSAFE_POINTER_get();
  public final static native String CM_CMT_ERROR_INVALID_UNIFIED_POINTER_get();
  public final static native String CM_CMT_ERROR_OUT_OF_BOUNDS_get();
  public final static native String CM_CMT_ERROR_NOT_FOUND_get();
  public final static native String CM_CMT_ERROR_INVALID_QUERY_get();
  public final static native String CM_CMT_ERROR_SYNC_DATA_IS_EMPTY_get();
  public final static native String CM_CMT_ERROR_UNKNOWN_get();
  /**
   * Only the native side defines the text of these SYNC_ values and of the strategy, search and
   * server values after them; Java code that matches on them must read them through these getters
   * rather than hard-code the text.
   */
  public final static native String CM_CMT_SYNC_STARTED_get();
  public final static native String CM_CMT_SYNC_STOPPED_get();
  public final static native String CM_CMT_SYNC_AUTHORIZATION_FAILED_get();
  public final static native String CM_CMT_SYNC_REQUEST_SENT_get();
  public final static native String CM_CMT_SYNC_RESPONSE_RECEIVED_get();
  public final static native String CM_CMT_SYNC_REQUEST_FAILED_get();
  public final static native String CM_CMT_SYNC_DATA_IS_UPTODATE_get();
  public final static native String CM_CMT_SYNC_CYCLE_STARTED_get();
  public final static native String CM_CMT_SYNC_CYCLE_FINISHED_get();
  public final static native String CM_CMT_SYNC_CYCLE_ABORTED_get();
  public final static native String CM_CMT_SYNC_DATA_IS_READY_get();
  public final static native String CM_CMT_SYNC_BUNDLE_DL_STARTED_get();
  public final static native String CM_CMT_SYNC_BUNDLE_DL_FINISHED_get();
  public final static native String CM_CMT_SYNC_BUNDLE_DL_COMPLETED_ID_get();
  public final static native String CM_CMT_SYNC_BUNDLE_DL_FAILED_get();
  public final static native String CM_CMT_SYNC_ATTACHMENT_DL_STARTED_get();
  public final static native String CM_CMT_SYNC_ATTACHMENT_DL_FINISHED_get();
  public final static native String CM_CMT_SYNC_ATTACHMENT_DL_COMPLETED_get();
  public final static native String CM_CMT_SYNC_ATTACHMENT_DL_FAILED_get();
  public final static native String CM_CMT_SYNC_MAIN_THREAD_STARTED_get();
  public final static native String CM_CMT_SYNC_MAIN_THREAD_STOPPED_get();
  public final static native String CM_CMT_SYNC_DOWNLOAD_THREAD_STARTED_get();
  public final static native String CM_CMT_SYNC_DOWNLOAD_THREAD_STOPPED_get();
  public final static native String CM_CMT_SYNC_ATTACHMENTS_DOWNLOAD_THREAD_STARTED_get();
  public final static native String CM_CMT_SYNC_ATTACHMENTS_DOWNLOAD_THREAD_STOPPED_get();
  public final static native String CM_CMT_SYNC_STRATEGY_DOWNLOAD_ATTACHMENTS_get();
  public final static native String CM_CMT_SYNC_STRATEGY_POSTPONE_ATTACHMENTS_get();
  public final static native String CM_CMT_SYNC_STRATEGY_IGNORE_ATTACHMENTS_get();
  public final static native String CM_CMT_SYNC_STRATEGY_SEQUENCE_ATTACHMENTS_get();
  public final static native String CM_CMT_SEARCH_FINISHED_get();
  public final static native String CM_CMT_SEARCH_CANCELED_get();
  public final static native String CM_CMT_HYBRID_SERVER_NONE_get();
  public final static native String CM_CMT_HYBRID_SERVER_STAGING_get();
  public final static native String CM_CMT_HYBRID_SERVER_PRODUCTION_get();
  public final static native String CM_CMT_HYBRID_SERVER_QA_STAGING_get();
  public final static native String CM_CMT_HYBRID_SERVER_QA_LOCAL_get();
}
