/*
 * Offers the CMTHybridJNI entry points as typed static methods, grouped by object kind: constants,
 * error callbacks, devices, notification channels and monitors, searches, hybrids, mapsafes and
 * unified objects. Each method unwraps its wrapper arguments with getCPtr, forwards them with the
 * plain parameters to the CMTHybridJNI method of the same name, and returns the result unchanged
 * or rewrapped. Methods that yield an object turn a zero handle into null and otherwise build a
 * new wrapper around it. A device must exist first, since CMT_hybridNew, CMT_mapsafeNew and
 * CMT_unifiedNew each take one, and the CMT_Search that SearchSession works on is then fetched
 * from a hybrid, a mapsafe or a unified object.
 */
package com.cm.jni.CMTHybrid;

public class CMTHybrid implements CMTHybridConstants {
  /**
   * Looks a constant up by name; a zero handle becomes null, so callers must check for null before
   * passing the result on.
   */
  public static CMT_Constant CMT_constantGet(String name) {
    long cPtr = CMTHybridJNI.CMT_constantGet(name);
    return (cPtr == 0) ? null : new CMT_Constant(cPtr, false);
  }

  /**
   * Takes the callback as a SWIGTYPE_p_f_p_CMT_Constant_p_q_const__char__void wrapper and forwards
   * its handle, whereas CMT_errorPushCallback further down accepts any Object.
   */
  public static void CMT_errorPushCallbackOrg(CMT_Device device, CMT_Constant error, SWIGTYPE_p_f_p_CMT_Constant_p_q_const__char__void callback) {
    CMTHybridJNI.CMT_errorPushCallbackOrg(CMT_Device.getCPtr(device), CMT_Constant.getCPtr(error), SWIGTYPE_p_f_p_CMT_Constant_p_q_const__char__void.getCPtr(callback));
  }

  /**
   * Takes the same device and error constant as the push call, but no callback.
   */
  public static void CMT_errorPopCallbackOrg(CMT_Device device, CMT_Constant error) {
    CMTHybridJNI.CMT_errorPopCallbackOrg(CMT_Device.getCPtr(device), CMT_Constant.getCPtr(error));
  }

  public static void CMT_errorClearAllCallbacksOrg(CMT_Device device) {
    CMTHybridJNI.CMT_errorClearAllCallbacksOrg(CMT_Device.getCPtr(device));
  }

  /**
   * Returns null when CMTHybridJNI gives back a zero handle.
   */
  public static CMT_Device CMT_deviceNew(String deviceHash, String deviceToken) {
    long cPtr = CMTHybridJNI.CMT_deviceNew(deviceHash, deviceToken);
    return (cPtr == 0) ? null : new CMT_Device(cPtr, false);
  }

  public static void CMT_deviceFree(CMT_Device device) {
    CMTHybridJNI.CMT_deviceFree(CMT_Device.getCPtr(device));
  }

  /**
   * The flag is a Java char passed through unchanged, as are the char flags of the data loading,
   * sync-state and disambiguation methods below.
   */
  public static void CMT_deviceNetworkEnabled(CMT_Device device, char enabled) {
    CMTHybridJNI.CMT_deviceNetworkEnabled(CMT_Device.getCPtr(device), enabled);
  }

  /**
   * Longitude comes before latitude, and both are forwarded in that order.
   */
  public static void CMT_deviceUpdateLocation(CMT_Device device, double lon, double lat) {
    CMTHybridJNI.CMT_deviceUpdateLocation(CMT_Device.getCPtr(device), lon, lat);
  }

  public static CMT_NotificationsChannel CMT_notificationsChannelOpen(CMT_Device device, CMT_Constant server) {
    long cPtr = CMTHybridJNI.CMT_notificationsChannelOpen(CMT_Device.getCPtr(device), CMT_Constant.getCPtr(server));
    return (cPtr == 0) ? null : new CMT_NotificationsChannel(cPtr, false);
  }

  /**
   * The char status is returned without interpretation, here and in CMT_notificationsChannelPoll.
   */
  public static char CMT_notificationsChannelClose(CMT_NotificationsChannel nchannel) {
    return CMTHybridJNI.CMT_notificationsChannelClose(CMT_NotificationsChannel.getCPtr(nchannel));
  }

  public static char CMT_notificationsChannelPoll(CMT_NotificationsChannel nchannel) {
    return CMTHybridJNI.CMT_notificationsChannelPoll(CMT_NotificationsChannel.getCPtr(nchannel));
  }

  /**
   * The returned monitor, or null for a zero handle, is what the bundle, state and AOI getters and
   * CMT_notificationsMonitorDeactivate take.
   */
  public static CMT_NotificationsMonitor CMT_notificationsMonitorActivate(CMT_NotificationsChannel nchannel, String jsonAOI) {
    long cPtr = CMTHybridJNI.CMT_notificationsMonitorActivate(CMT_NotificationsChannel.getCPtr(nchannel), jsonAOI);
    return (cPtr == 0) ? null : new CMT_NotificationsMonitor(cPtr, false);
  }

  /**
   * Gives the count to use with CMT_notificationsMonitorGetBundleAtIndex; neither method checks
   * the index on the Java side.
   */
  public static long CMT_notificationsMonitorGetBundlesCount(CMT_NotificationsMonitor m) {
    return CMTHybridJNI.CMT_notificationsMonitorGetBundlesCount(CMT_NotificationsMonitor.getCPtr(m));
  }

  public static String CMT_notificationsMonitorGetBundleAtIndex(CMT_NotificationsMonitor m, long idx) {
    return CMTHybridJNI.CMT_notificationsMonitorGetBundleAtIndex(CMT_NotificationsMonitor.getCPtr(m), idx);
  }

  public static String CMT_notificationsMonitorGetState(CMT_NotificationsMonitor m) {
    return CMTHybridJNI.CMT_notificationsMonitorGetState(CMT_NotificationsMonitor.getCPtr(m));
  }

  public static String CMT_notificationsMonitorGetAOI(CMT_NotificationsMonitor m) {
    return CMTHybridJNI.CMT_notificationsMonitorGetAOI(CMT_NotificationsMonitor.getCPtr(m));
  }

  /**
   * Takes both the channel and the monitor, unlike the monitor getters, which take the monitor
   * alone.
   */
  public static char CMT_notificationsMonitorDeactivate(CMT_NotificationsChannel nchannel, CMT_NotificationsMonitor monitor) {
    return CMTHybridJNI.CMT_notificationsMonitorDeactivate(CMT_NotificationsChannel.getCPtr(nchannel), CMT_NotificationsMonitor.getCPtr(monitor));
  }

  public static void CMT_searchFree(CMT_Search search) {
    CMTHybridJNI.CMT_searchFree(CMT_Search.getCPtr(search));
  }

  /**
   * SearchSession.clear calls this only after checking that its handle is non-null.
   */
  public static void CMT_searchClear(CMT_Search search) {
    CMTHybridJNI.CMT_searchClear(CMT_Search.getCPtr(search));
  }

  /**
   * Takes a function-pointer wrapper and a long target instead of the Object callback of
   * CMT_searchQuery, which is the form SearchSession uses.
   */
  public static void CMT_searchQueryNoCallback(CMT_Search search, String queryString, SWIGTYPE_p_f_p_CMT_Constant_p_void_p_void__void callback, long target) {
    CMTHybridJNI.CMT_searchQueryNoCallback(CMT_Search.getCPtr(search), queryString, SWIGTYPE_p_f_p_CMT_Constant_p_void_p_void__void.getCPtr(callback), target);
  }

  /**
   * Called by SearchSession.cancelAllQueries, which then clears its running flag.
   */
  public static void CMT_searchCancel(CMT_Search search) {
    CMTHybridJNI.CMT_searchCancel(CMT_Search.getCPtr(search));
  }

  /**
   * This count is the outer loop bound of SearchSession.getSearchResults, and each index from zero
   * up to but not including it is passed to CMT_searchGetKeyCount.
   */
  public static long CMT_searchGetResultCount(CMT_Search search) {
    return CMTHybridJNI.CMT_searchGetResultCount(CMT_Search.getCPtr(search));
  }

  public static long CMT_searchGetKeyCount(CMT_Search search, long index) {
    return CMTHybridJNI.CMT_searchGetKeyCount(CMT_Search.getCPtr(search), index);
  }

  /**
   * The key, value, type, source, provider and providerFK getters all take the same result index
   * and key index, and SearchSession calls all six for every pair to fill one SearchResult.
   */
  public static String CMT_searchGetKey(CMT_Search search, long index, long keyIndex) {
    return CMTHybridJNI.CMT_searchGetKey(CMT_Search.getCPtr(search), index, keyIndex);
  }

  public static String CMT_searchGetValue(CMT_Search search, long index, long keyIndex) {
    return CMTHybridJNI.CMT_searchGetValue(CMT_Search.getCPtr(search), index, keyIndex);
  }

  public static String CMT_searchGetValueType(CMT_Search search, long index, long keyIndex) {
    return CMTHybridJNI.CMT_searchGetValueType(CMT_Search.getCPtr(search), index, keyIndex);
  }

  /**
   * Looks a value up by key name within one result, instead of by key position; SearchSession does
   * not call it.
   */
  public static String CMT_searchGetValueForKey(CMT_Search search, long index, String key) {
    return CMTHybridJNI.CMT_searchGetValueForKey(CMT_Search.getCPtr(search), index, key);
  }

  public static String CMT_searchGetSource(CMT_Search search, long index, long keyIndex) {
    return CMTHybridJNI.CMT_searchGetSource(CMT_Search.getCPtr(search), index, keyIndex);
  }

  public static String CMT_searchGetDataProvider(CMT_Search search, long index, long keyIndex) {
    return CMTHybridJNI.CMT_searchGetDataProvider(CMT_Search.getCPtr(search), index, keyIndex);
  }

  public static String CMT_searchGetDataProviderFK(CMT_Search search, long index, long keyIndex) {
    return CMTHybridJNI.CMT_searchGetDataProviderFK(CMT_Search.getCPtr(search), index, keyIndex);
  }

  /**
   * Builds a hybrid from a device, three path strings and a server constant, with zero becoming
   * null; the hybrid can then be attached with CMT_unifiedAddHybrid under a string key.
   */
  public static CMT_Hybrid CMT_hybridNew(CMT_Device device, String cachePath, String layersPath, String grbsPath, CMT_Constant server) {
    long cPtr = CMTHybridJNI.CMT_hybridNew(CMT_Device.getCPtr(device), cachePath, layersPath, grbsPath, CMT_Constant.getCPtr(server));
    return (cPtr == 0) ? null : new CMT_Hybrid(cPtr, false);
  }

  public static void CMT_hybridLoadData(CMT_Hybrid hybrid, char revalidateGrbs) {
    CMTHybridJNI.CMT_hybridLoadData(CMT_Hybrid.getCPtr(hybrid), revalidateGrbs);
  }

  public static void CMT_hybridFree(CMT_Hybrid hybrid) {
    CMTHybridJNI.CMT_hybridFree(CMT_Hybrid.getCPtr(hybrid));
  }

  /**
   * The long is forwarded unchanged, with no unit or range check here.
   */
  public static void CMT_hybridSetMaxCacheSize(CMT_Hybrid hybrid, long newCacheSize) {
    CMTHybridJNI.CMT_hybridSetMaxCacheSize(CMT_Hybrid.getCPtr(hybrid), newCacheSize);
  }

  public static void CMT_hybridSetProxy(CMT_Hybrid hybrid, String proxy) {
    CMTHybridJNI.CMT_hybridSetProxy(CMT_Hybrid.getCPtr(hybrid), proxy);
  }

  /**
   * Takes a function-pointer wrapper and a target, while CMT_hybridSyncStart takes an Object
   * callback instead.
   */
  public static void CMT_hybridSyncStartNoCallback(CMT_Hybrid hybrid, SWIGTYPE_p_f_p_CMT_Constant_p_void_p_void__void callback, long target) {
    CMTHybridJNI.CMT_hybridSyncStartNoCallback(CMT_Hybrid.getCPtr(hybrid), SWIGTYPE_p_f_p_CMT_Constant_p_void_p_void__void.getCPtr(callback), target);
  }

  public static void CMT_hybridSyncCancel(CMT_Hybrid hybrid) {
    CMTHybridJNI.CMT_hybridSyncCancel(CMT_Hybrid.getCPtr(hybrid));
  }

  public static void CMT_hybridSyncSetup(CMT_Hybrid hybrid, CMT_Constant strategy) {
    CMTHybridJNI.CMT_hybridSyncSetup(CMT_Hybrid.getCPtr(hybrid), CMT_Constant.getCPtr(strategy));
  }

  /**
   * Layers are named by string key when subscribing and unsubscribing, but are read back by
   * position through the count and index getters below.
   */
  public static void CMT_hybridSubscribeLayer(CMT_Hybrid hybrid, String layerKey) {
    CMTHybridJNI.CMT_hybridSubscribeLayer(CMT_Hybrid.getCPtr(hybrid), layerKey);
  }

  public static void CMT_hybridUnsubscribeLayer(CMT_Hybrid hybrid, String layerKey) {
    CMTHybridJNI.CMT_hybridUnsubscribeLayer(CMT_Hybrid.getCPtr(hybrid), layerKey);
  }

  public static long CMT_hybridSubscribedLayersCount(CMT_Hybrid hybrid) {
    return CMTHybridJNI.CMT_hybridSubscribedLayersCount(CMT_Hybrid.getCPtr(hybrid));
  }

  public static String CMT_hybridSubscribedLayer(CMT_Hybrid hybrid, long index) {
    return CMTHybridJNI.CMT_hybridSubscribedLayer(CMT_Hybrid.getCPtr(hybrid), index);
  }

  public static long CMT_hybridAvailableLayersCount(CMT_Hybrid hybrid) {
    return CMTHybridJNI.CMT_hybridAvailableLayersCount(CMT_Hybrid.getCPtr(hybrid));
  }

  public static String CMT_hybridAvailableLayer(CMT_Hybrid hybrid, long index) {
    return CMTHybridJNI.CMT_hybridAvailableLayer(CMT_Hybrid.getCPtr(hybrid), index);
  }

  /**
   * Locations are added as the jsonAOI string, but are removed and read back by index rather than
   * by value.
   */
  public static void CMT_hybridLocationOfInterestAdd(CMT_Hybrid hybrid, String jsonAOI) {
    CMTHybridJNI.CMT_hybridLocationOfInterestAdd(CMT_Hybrid.getCPtr(hybrid), jsonAOI);
  }

  public static void CMT_hybridLocationOfInterestRemove(CMT_Hybrid hybrid, long index) {
    CMTHybridJNI.CMT_hybridLocationOfInterestRemove(CMT_Hybrid.getCPtr(hybrid), index);
  }

  public static long CMT_hybridLocationOfInterestCount(CMT_Hybrid hybrid) {
    return CMTHybridJNI.CMT_hybridLocationOfInterestCount(CMT_Hybrid.getCPtr(hybrid));
  }

  public static String CMT_hybridLocationOfInterestGet(CMT_Hybrid hybrid, long index) {
    return CMTHybridJNI.CMT_hybridLocationOfInterestGet(CMT_Hybrid.getCPtr(hybrid), index);
  }

  /**
   * The int results of the sync-state check, the fix and the cache purge are returned as
   * CMTHybridJNI gives them, with no exception raised here.
   */
  public static int CMT_hybridCheckSyncState(CMT_Hybrid hybrid, char forcePurge) {
    return CMTHybridJNI.CMT_hybridCheckSyncState(CMT_Hybrid.getCPtr(hybrid), forcePurge);
  }

  public static int CMT_hybridFixSyncState(CMT_Hybrid hybrid, char reset) {
    return CMTHybridJNI.CMT_hybridFixSyncState(CMT_Hybrid.getCPtr(hybrid), reset);
  }

  public static int CMT_hybridPurgeCache(CMT_Hybrid hybrid) {
    return CMTHybridJNI.CMT_hybridPurgeCache(CMT_Hybrid.getCPtr(hybrid));
  }

  /**
   * Every call wraps the handle in a new CMT_Search, so two calls give distinct Java objects even
   * for the same handle; any of the three GetSearch methods can feed the SearchSession
   * constructor.
   */
  public static CMT_Search CMT_hybridGetSearch(CMT_Hybrid hybrid) {
    long cPtr = CMTHybridJNI.CMT_hybridGetSearch(CMT_Hybrid.getCPtr(hybrid));
    return (cPtr == 0) ? null : new CMT_Search(cPtr, false);
  }

  public static String CMT_hybridGetConfig(CMT_Hybrid hybrid, String key) {
    return CMTHybridJNI.CMT_hybridGetConfig(CMT_Hybrid.getCPtr(hybrid), key);
  }

  /**
   * Builds a mapsafe from a device, two paths and a user name string, with zero becoming null.
   */
  public static CMT_Mapsafe CMT_mapsafeNew(CMT_Device device, String path, String cachePath, String userName) {
    long cPtr = CMTHybridJNI.CMT_mapsafeNew(CMT_Device.getCPtr(device), path, cachePath, userName);
    return (cPtr == 0) ? null : new CMT_Mapsafe(cPtr, false);
  }

  public static void CMT_mapsafeFree(CMT_Mapsafe mapsafe) {
    CMTHybridJNI.CMT_mapsafeFree(CMT_Mapsafe.getCPtr(mapsafe));
  }

  public static CMT_Search CMT_mapsafeGetSearch(CMT_Mapsafe mapsafe) {
    long cPtr = CMTHybridJNI.CMT_mapsafeGetSearch(CMT_Mapsafe.getCPtr(mapsafe));
    return (cPtr == 0) ? null : new CMT_Search(cPtr, false);
  }

  public static CMT_Unified CMT_unifiedNew(CMT_Device device, String cachePath) {
    long cPtr = CMTHybridJNI.CMT_unifiedNew(CMT_Device.getCPtr(device), cachePath);
    return (cPtr == 0) ? null : new CMT_Unified(cPtr, false);
  }

  /**
   * Hybrids and mapsafes are attached to a unified object under a string key, and each remove
   * method takes only that key.
   */
  public static void CMT_unifiedFree(CMT_Unified unified) {
    CMTHybridJNI.CMT_unifiedFree(CMT_Unified.getCPtr(unified));
  }

  public static void CMT_unifiedAddHybrid(CMT_Unified unified, String key, CMT_Hybrid hybrid) {
    CMTHybridJNI.CMT_unifiedAddHybrid(CMT_Unified.getCPtr(unified), key, CMT_Hybrid.getCPtr(hybrid));
  }

  public static void CMT_unifiedRemoveHybrid(CMT_Unified unified, String key) {
    CMTHybridJNI.CMT_unifiedRemoveHybrid(CMT_Unified.getCPtr(unified), key);
  }

  public static void CMT_unifiedAddMapsafe(CMT_Unified unified, String key, CMT_Mapsafe mapsafe) {
    CMTHybridJNI.CMT_unifiedAddMapsafe(CMT_Unified.getCPtr(unified), key, CMT_Mapsafe.getCPtr(mapsafe));
  }

  public static void CMT_unifiedRemoveMapsafe(CMT_Unified unified, String key) {
    CMTHybridJNI.CMT_unifiedRemoveMapsafe(CMT_Unified.getCPtr(unified), key);
  }

  public static CMT_Search CMT_unifiedGetSearch(CMT_Unified unified) {
    long cPtr = CMTHybridJNI.CMT_unifiedGetSearch(CMT_Unified.getCPtr(unified));
    return (cPtr == 0) ? null : new CMT_Search(cPtr, false);
  }

  /**
   * The disambiguation switch is a char forwarded unchanged.
   */
  public static void CMT_unifiedEnableDisambiguation(CMT_Unified unified, char enabled) {
    CMTHybridJNI.CMT_unifiedEnableDisambiguation(CMT_Unified.getCPtr(unified), enabled);
  }

  /**
   * SearchSession.doSyncQuery passes its UnifiedSearchListener here as the Object callback, and
   * the type is not checked on the Java side.
   */
  public static void CMT_searchQuery(CMT_Search search, String queryString, Object callback) {
    CMTHybridJNI.CMT_searchQuery(CMT_Search.getCPtr(search), queryString, callback);
  }

  public static void CMT_hybridSyncStart(CMT_Hybrid hybrid, Object callback) {
    CMTHybridJNI.CMT_hybridSyncStart(CMT_Hybrid.getCPtr(hybrid), callback);
  }

  /**
   * Object-callback counterpart of CMT_errorPushCallbackOrg; both take the device and the error
   * constant first.
   */
  public static void CMT_errorPushCallback(CMT_Device device, CMT_Constant error, Object callback) {
    CMTHybridJNI.CMT_errorPushCallback(CMT_Device.getCPtr(device), CMT_Constant.getCPtr(error), callback);
  }

  public static void CMT_errorPopCallback(CMT_Device device, CMT_Constant error) {
    CMTHybridJNI.CMT_errorPopCallback(CMT_Device.getCPtr(device), CMT_Constant.getCPtr(error));
  }

  /**
   * Takes only the device, unlike the pop call, which also needs the error constant.
   */
  public static void CMT_errorClearAllCallbacks(CMT_Device device) {
    CMTHybridJNI.CMT_errorClearAllCallbacks(CMT_Device.getCPtr(device));
  }
}
