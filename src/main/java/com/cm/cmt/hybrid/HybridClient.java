package com.cm.cmt.hybrid;

import com.cm.cmt.DeviceInstance;
import com.cm.jni.CMTHybrid.CMTHybrid;
import com.cm.jni.CMTHybrid.CMT_Hybrid;

/**
 * Hybrid Client instance
 */
public class HybridClient {
	
	/**
	 * Raised when a native call reports a busy state (negative result)
	 */
	public class BusyError extends Exception {
		private static final long serialVersionUID = -3794609804687561484L;
	};
	
	private CMT_Hybrid hybridHandle;
	private boolean syncRunning;
	
	/**
	 * Constructor
	 * @param device - belonging device
	 * @param hybridCachePath - cache path
	 * @param hybridConfigPath - config path	
	 * @param hybridServerCachePath - server cache path	
	 * @param serverType - server type
	 * @throws HybridException can rise an initialization exception
	 */
	public HybridClient (DeviceInstance device, String hybridCachePath, String hybridConfigPath, String hybridServerCachePath, String serverType) throws HybridException {
		hybridHandle = CMTHybrid.CMT_hybridNew(device.getDeviceHandle(), hybridCachePath, hybridConfigPath, hybridServerCachePath, CMTHybrid.CMT_constantGet(serverType));
		if (hybridHandle==null) throw new HybridException(HybridException.INITIALIZATION_ERROR);
	}
	
	/**
	 * Initialize instance (can be overridden)
	 * @throws HybridException can rise an initialization error
	 */
	public void initialize() throws HybridException {
	}
	
	/**
	 * Deinitialize instance (can be overridden)
	 * @throws HybridException can rise a deinitialization error
	 */
	public void deinitialize() throws HybridException {
		if (hybridHandle==null) throw new HybridException(HybridException.HYBRID_STATE_ERROR);
		// deinitialize hybrid client
		CMTHybrid.CMT_hybridFree(hybridHandle);
		hybridHandle = null;
	}
	
	/**
	 * Get hybrid handle
	 * @return reference to CMT_Hybrid instance
	 */
	public CMT_Hybrid getHybridHandle() {
		return hybridHandle;
	}
	
	/**
	 * Load data
	 * @param loadGRBs - whether to revalidate GRBs
	 */
	public void loadData(boolean loadGRBs) {
		CMTHybrid.CMT_hybridLoadData(hybridHandle, loadGRBs ? '\u0001' : '\0');
	}
	
	/**
	 * Set maximum cache size
	 * @param size - maximum cache size in bytes
	 */
	public void setMaxCacheSize(long size) {
		CMTHybrid.CMT_hybridSetMaxCacheSize(hybridHandle, size);
	}
	
	/**
	 * Set proxy
	 * @param proxy - proxy string
	 */
	public void setProxy(String proxy) {
		CMTHybrid.CMT_hybridSetProxy(hybridHandle, proxy);		
	}
	
	/**
	 * Start cache synchronization
	 * @param listener - sync listener
	 */
	public void syncStart(HybridSyncListener listener) {
		if (syncRunning==false) {
			CMTHybrid.CMT_hybridSyncStart(hybridHandle, listener);
			syncRunning = true;
		}
	}
	
	/**
	 * Cancel cache synchronization
	 */
	public void syncCancel() {
		if (syncRunning) {
			CMTHybrid.CMT_hybridSyncCancel(hybridHandle);
			syncRunning = false;
		}
	}
	
	/**
	 * Set sync strategy
	 * @param syncStrategy - constant name of sync strategy
	 */
	public void syncSetup(String syncStrategy) {
		CMTHybrid.CMT_hybridSyncSetup(hybridHandle, CMTHybrid.CMT_constantGet(syncStrategy));
	}
	
	/**
	 * Whether sync is running or not
	 * @return true if running
	 */
	public Boolean isSyncRunning() {
		return syncRunning;
	}
	
	public void subscribeLayer(String layerId) {
		CMTHybrid.CMT_hybridSubscribeLayer(hybridHandle, layerId);
	}
	
	public void unsubscribeLayer(String layerId) {
		CMTHybrid.CMT_hybridUnsubscribeLayer(hybridHandle, layerId);
	}
	
	public long getSubscribedLayersCount() {
		return CMTHybrid.CMT_hybridSubscribedLayersCount(hybridHandle);
	}
	
	public String getSubscribedLayer(long index) {
		return CMTHybrid.CMT_hybridSubscribedLayer(hybridHandle, index);
	}
	
	public long getAvailableLayersCount() {
		return CMTHybrid.CMT_hybridAvailableLayersCount(hybridHandle);
	}
	
	public String getAvailableLayer(long index) {
		return CMTHybrid.CMT_hybridAvailableLayer(hybridHandle, index);
	}
	
	public void addLocationOfInterest(String location) {
		CMTHybrid.CMT_hybridLocationOfInterestAdd(hybridHandle, location);
	}
	
	public void removeLocationOfInterest(long index) {
		CMTHybrid.CMT_hybridLocationOfInterestRemove(hybridHandle, index);
	}
	
	public long getLocationOfInterestCount() {
		return CMTHybrid.CMT_hybridLocationOfInterestCount(hybridHandle);
	}
	
	public String getLocationOfInterest(long index) {
		return CMTHybrid.CMT_hybridLocationOfInterestGet(hybridHandle, index);
	}
	
	/**
	 * Check synchronization state
	 * @param verbose - validate flag passed to the native check
	 * @return true if no problems were reported
	 * @throws BusyError if the native call reports a busy state
	 */
	public boolean checkSyncState(boolean verbose) throws BusyError {
		int ret = CMTHybrid.CMT_hybridCheckSyncState(hybridHandle, verbose ? '\u0001' : '\0');
		if (ret<0) {
			throw new BusyError();
		}
		return (ret>0) ? false : true;
	}
	
	public boolean fixSyncState(boolean reset) throws BusyError {
		int ret = CMTHybrid.CMT_hybridFixSyncState(hybridHandle, reset ? '\u0001' : '\0');
		if (ret<0) {
			throw new BusyError();
		}
		return (ret>0) ? false : true;
	}
	
	public int purgeCache() throws BusyError {
		int ret = CMTHybrid.CMT_hybridPurgeCache(hybridHandle);
		if (ret<0) {
			throw new BusyError();
		}
		return ret;
	}
	
	public String getConfig(String key) {
		return CMTHybrid.CMT_hybridGetConfig(hybridHandle, key);
	}
}
