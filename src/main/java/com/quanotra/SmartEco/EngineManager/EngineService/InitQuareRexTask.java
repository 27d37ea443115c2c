package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.ContextWrapper;

import com.cm.cmt.hybrid.HybridClient;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexHybridFactoryParams;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.ref.WeakReference;

/**
 * Initialise Cloud Made connection.
 * 
 */
public class InitQuareRexTask implements Runnable {

  private final static String TAG = "InitQuareRexTask";

  /** Debug */
  private final static boolean VALIDATE = false;

  private final ContextWrapper mContext;

  /**
   * Weak so this task does not keep a cleared EngineManager alive; each step re-reads it.
   */
  private final WeakReference<EngineManager> mEngineManager;
  
  private final boolean mIsWeatherMapSupported;
  
  public InitQuareRexTask(ContextWrapper contextWrapper, EngineManager engineManager,
      boolean isWeatherMapSupported) {
    mContext = contextWrapper;
    mEngineManager = new WeakReference<EngineManager>(engineManager);
    mIsWeatherMapSupported = isWeatherMapSupported;
  }

  @Override
  public void run() {
    EngineServiceParameters engineParams= EngineServiceParameters.getInstance();
    // Assumes parameters are registered and the config is non-null; neither is checked before use.
    QuareRexConfig quareRexConfig = engineParams.getQuareRexConfig();
    Logger.i(TAG,"creating QuareRexResources");
    QuareRexResources quareRexResources = new QuareRexResources(quareRexConfig, mContext);
    // if quarerex hybrid is in use then we need to call the code in this task specifically to set up the hybrid device.
    // else we call code inside the setup task
   
    if(quareRexConfig.mHybridServerType.equals("Online")){
      // Online mode goes through the setup task; any other server type configures the engine for
      // hybrid use below.
      new SetupQuareRexUSSTask(mContext).execute();
    } else {
      // set up hybrid
      QuareRexHybridFactoryParams params = new QuareRexHybridFactoryParams();
      params.mConfig = quareRexResources.getConfig();
      params.mDevice = quareRexResources.getDevice();
      params.mHybrid = quareRexResources.getHybridClient();
      EngineManager engineManager = mEngineManager.get();
      // If the manager is gone, hybrid configuration is skipped but the sync check still runs.
      if (engineManager != null) {
        engineManager.getEngine().configureQuareRexHybrid(params);
      }
      // Completion is only signalled here when data is already in sync; otherwise the fix-sync
      // task is started.
      if(!checkHybridSyncState(quareRexResources)){
        new QuareRexFixSyncTask(mEngineManager.get()).execute();
      } else {
        if (engineManager != null) {
          engineManager.notifyQuareRexInitialisationComplete(); 
        }
      }
    }

    SingletonObjectRegistry registry = SingletonObjectRegistry.getInstance();
    Logger.i(TAG, "Registering QuareRex resources");
    // Registered only after the setup tasks have been launched, so registry lookups can miss it
    // until this point.
    registry.registerObject(quareRexResources);
    if (engineParams.clearMapsafeOnStartup()) {
      // purge
      MapsafeAccessToken mapsafeAccessToken = engineParams.getMapsafeAccessToken();
      // The wipe only happens when an access token is available, and its notification only when it succeeded.
      if (mapsafeAccessToken != null && DataStore.wipeCloudData(mContext, quareRexConfig, mapsafeAccessToken)) {
        engineParams.notifyMapsafeCleared();
      }
    }
    
    if(mIsWeatherMapSupported) {
    	//create the WeatherMapProvider instance
      final EngineManager engineManager = mEngineManager.get();
      if (null != engineManager) {
        final Engine engine = engineManager.getEngine();
        if (null != engine) {
          engine.getWeatherMapProvider();
        }
      }
    }
  }
  
  /**
   * Check if the hybrid server data is synced, retrying while the client is busy.
   * @param quareRexResources
   */
  private static boolean checkHybridSyncState(QuareRexResources quareRexResources){
   
	  boolean value = false;
	  boolean tried = false;
	  // Retries with no delay and no limit for as long as the client reports BusyError; any other
	  // exception propagates to the caller.
	  while(tried != true){
	  try {
		  value = quareRexResources.getHybridClient().checkSyncState(false);
		  Logger.i(TAG, "checkSyncState returned " + value);
		  // we hit this line after try so we have tried
		  tried = true;
	  } catch (HybridClient.BusyError e) {
		  Logger.w(TAG, "Unable to check sync state because it is busy.");
	  }
	  } 
	  return value;
  }
  
}
