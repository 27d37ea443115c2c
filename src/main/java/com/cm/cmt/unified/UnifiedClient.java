package com.cm.cmt.unified;

import com.cm.cmt.DeviceInstance;
import com.cm.cmt.hybrid.HybridClient;
import com.cm.cmt.mapsafe.MapsafeClient;
import com.cm.cmt.unified.search.SearchSession;
import com.cm.jni.CMTHybrid.CMTHybrid;
import com.cm.jni.CMTHybrid.CMT_Search;
import com.cm.jni.CMTHybrid.CMT_Unified;

import java.util.HashMap;
import java.util.Map;

/**
 * Public API class for stand-alone Unified module. 
 */
public class UnifiedClient {

	private CMT_Unified unifiedHandle;
	private Map <String, HybridClient> hybrids;
	private Map <String, MapsafeClient> mapsafes;

	public UnifiedClient(DeviceInstance dev, String cacheFilePath) throws UnifiedException {

		hybrids = new HashMap <String, HybridClient> ();
		mapsafes = new HashMap <String, MapsafeClient> ();

		unifiedHandle = CMTHybrid.CMT_unifiedNew(dev.getDeviceHandle(), cacheFilePath);
		
		if (unifiedHandle == null)
			throw new UnifiedException(UnifiedException.INITIALIZATION_ERROR);
	}
	
	public void addHybrid(String unifiedServerID, HybridClient hybrid) throws UnifiedException {
		
		if (unifiedHandle == null)
			throw new UnifiedException(UnifiedException.UNIFIED_STATE_ERROR);
		
		CMTHybrid.CMT_unifiedAddHybrid(
				unifiedHandle,
				unifiedServerID,
				hybrid.getHybridHandle());
		
		hybrids.put(unifiedServerID, hybrid);
	}
	
	public void addMapsafe(String unifiedServerID, MapsafeClient mapsafe) throws UnifiedException {
		
		if (unifiedHandle == null)
			throw new UnifiedException(UnifiedException.UNIFIED_STATE_ERROR);
		
		CMTHybrid.CMT_unifiedAddMapsafe(
				unifiedHandle,
				unifiedServerID,
				mapsafe.getMapsafeHandle());
		
		mapsafes.put(unifiedServerID, mapsafe);
	}

	public void removeHybrid(String unifiedServerID) throws UnifiedException {

		if (unifiedHandle == null || !hybrids.containsKey(unifiedServerID))
			throw new UnifiedException(UnifiedException.UNIFIED_STATE_ERROR);
		
		CMTHybrid.CMT_unifiedRemoveHybrid(unifiedHandle, unifiedServerID);
		hybrids.remove(unifiedServerID);
	}
	
	public void removeMapsafe(String unifiedServerID) throws UnifiedException {
		
		if (unifiedHandle == null || !mapsafes.containsKey(unifiedServerID))
			throw new UnifiedException(UnifiedException.UNIFIED_STATE_ERROR);
		
		CMTHybrid.CMT_unifiedRemoveMapsafe(unifiedHandle, unifiedServerID);
		mapsafes.remove(unifiedServerID);
	}

	public SearchSession createSearchSession() throws UnifiedException {

		if (unifiedHandle == null || (!(mapsafes.size() > 0) && !(hybrids.size() > 0)))
			throw new UnifiedException(UnifiedException.UNIFIED_STATE_ERROR);

		CMT_Search searchHandle = CMTHybrid.CMT_unifiedGetSearch(unifiedHandle);

		return new SearchSession(searchHandle);
	}

	public void destroySearchSession(SearchSession session) throws UnifiedException {

		if (session == null || session.getSearchHandle() == null)
			throw new UnifiedException(UnifiedException.SEARCH_STATE_ERROR);

		CMTHybrid.CMT_searchFree(session.getSearchHandle());
	}
	
	public CMT_Unified getUnifiedHandle() {
		
		return unifiedHandle;
	}
	
	public Map <String, HybridClient> getHybrids() {
		return hybrids;
	}

	public Map <String, MapsafeClient> getMapsafes() {
		return mapsafes;
	}

	/**
	 * Does nothing.
	 */
	public void initialize() throws UnifiedException {
	}
	
	/**
	 * Unified should be deinitialized before underlying
	 * Hybrid and Mapsafe modules.
	 */
	public void deinitialize() throws UnifiedException {
		
		if (unifiedHandle == null)
			throw new UnifiedException(UnifiedException.UNIFIED_STATE_ERROR);
		
		CMTHybrid.CMT_unifiedFree(unifiedHandle);
		unifiedHandle = null;
	}

	/**
	 * Enables/disables disambiguation of the addresses found by Unified.
	 * @param enable true to enable disambiguation
	 * @throws UnifiedException If the Unified module is not initialized
	 */
	public void enableDisambiguation(boolean enable) throws UnifiedException {

		if (unifiedHandle == null)
			throw new UnifiedException(UnifiedException.UNIFIED_STATE_ERROR);

		CMTHybrid.CMT_unifiedEnableDisambiguation(unifiedHandle, enable ? '\u0001' : '\0');
	}
}
