/*
 * Sets up the engine's online QuareRex on a background thread. It fetches the QuareRexResources
 * from the SingletonObjectRegistry, copies their config and device into the online factory
 * parameters and hands those to the engine. Whether setup succeeds or ends early, the engine
 * manager is then told that QuareRex initialisation is complete.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.Context;
import android.os.AsyncTask;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.QuareRexOnlineFactoryParams;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Sets the engine up for the online QuareRex (unified search service) on a background thread, then
 * reports the QuareRex initialisation complete.
 */
public class SetupQuareRexUSSTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "SetupQuareRexUSSTask";

    private final Context mContext;

    public SetupQuareRexUSSTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        EngineManager engineManager = EngineManager.getEngineManager();
        try {
            // Fetched here, off the main thread, through getObjectWait; a null result ends the
            // task without configuring the engine.
            QuareRexResources quareRexResources = SingletonObjectRegistry.getInstance().getObjectWait(QuareRexResources.class);
            if (quareRexResources == null) {
                Logger.e(TAG, "No QuareRexResources, online QuareRex not set up");
                return null;
            }
            // The manager itself may be null, so it is checked here and again in the finally
            // block.
            Engine engine = engineManager != null ? engineManager.getEngine() : null;
            if (engine == null) {
                Logger.e(TAG, "No engine, online QuareRex not set up");
                return null;
            }
            QuareRexOnlineFactoryParams onlineParams = new QuareRexOnlineFactoryParams();
            onlineParams.mConfig = quareRexResources.getConfig();
            onlineParams.mDevice = quareRexResources.getDevice();
            engine.configureQuareRexOnline(onlineParams);
            Logger.i(TAG, "Online QuareRex set up");
        } finally {
            if (engineManager != null) {
                engineManager.notifyQuareRexInitialisationComplete();
            }
        }
        return null;
    }
}
