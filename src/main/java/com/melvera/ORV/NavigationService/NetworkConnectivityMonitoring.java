/*
 * Mirrors Android connectivity broadcasts into the engine's network administrator, so that at most
 * one of mobile, Wi-Fi and Bluetooth is marked active. start registers the anonymous receiver for
 * CONNECTIVITY_ACTION on the stored context, and stop unregisters it. mbStarted guards both calls,
 * so repeated calls do nothing. On each broadcast the receiver reads the active network and writes
 * all three flags. It then asks the administrator which network to use, logs that network's type
 * and releases the metric. The receiver reads mContext and mEngine from the enclosing instance,
 * which the constructor sets before start can be called.
 */
package com.melvera.ORV.NavigationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanotra.EML.Engine;
import com.quanotra.EML.NetworkAdministrator.NetworkAdministrator;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric.NetworkType;
import com.quanotra.SmartEco.Util.Logger;

public final class NetworkConnectivityMonitoring {

	private final String LOG_TAG = "NavigatorServices.NetworkConnectivityMonitoring";
	
    private final BroadcastReceiver mNetworkConnectivityReceiver = 
    	    new BroadcastReceiver() {
    	    	
    	    	@Override
    	        public void onReceive(Context context, Intent intent) {
    	            String action = intent.getAction();

    	            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    	                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    	                
    	                NetworkAdministrator nwAdmin = mEngine.getNetworkAdministrator();
    	                // No active network clears every flag, the same result as the default
    	                // branch.
    	                if (networkInfo == null) {
    	                	nwAdmin.setActive(NetworkType.NETWORK_MOBILE, false, "", "");
    	                	nwAdmin.setActive(NetworkType.NETWORK_WIFI, false, "", "");
    	                	nwAdmin.setActive(NetworkType.NETWORK_BT, false, "", "");
    	                }
    	                else {
	    	                // Each branch writes all three flags, so whatever was active before is
	    	                // cleared. For example, moving from Wi-Fi to a TYPE_MOBILE_HIPRI
	    	                // network sets mobile true and Wi-Fi false.
	    	                switch (networkInfo.getType()) {
							case ConnectivityManager.TYPE_MOBILE:
							case ConnectivityManager.TYPE_MOBILE_DUN:
							case ConnectivityManager.TYPE_MOBILE_HIPRI:
							case ConnectivityManager.TYPE_MOBILE_MMS:
							case ConnectivityManager.TYPE_MOBILE_SUPL:
			                	nwAdmin.setActive(NetworkType.NETWORK_MOBILE, true, "", "");
			                	nwAdmin.setActive(NetworkType.NETWORK_WIFI, false, "", "");
			                	nwAdmin.setActive(NetworkType.NETWORK_BT, false, "", "");
								break;
			
							// Ethernet and WiMAX are reported under the Wi-Fi flag.
							case ConnectivityManager.TYPE_WIFI:
							case ConnectivityManager.TYPE_ETHERNET:
							case ConnectivityManager.TYPE_WIMAX:
			                	nwAdmin.setActive(NetworkType.NETWORK_MOBILE, false, "", "");
			                	nwAdmin.setActive(NetworkType.NETWORK_WIFI, true, "", "");
			                	nwAdmin.setActive(NetworkType.NETWORK_BT, false, "", "");
								break;
								
							case ConnectivityManager.TYPE_BLUETOOTH:
			                	nwAdmin.setActive(NetworkType.NETWORK_MOBILE, false, "", "");
			                	nwAdmin.setActive(NetworkType.NETWORK_WIFI, false, "", "");
			                	nwAdmin.setActive(NetworkType.NETWORK_BT, true, "", "");
								break;
								
							// Any connection type not listed above clears all three flags.
							default:
			                	nwAdmin.setActive(NetworkType.NETWORK_MOBILE, false, "", "");
			                	nwAdmin.setActive(NetworkType.NETWORK_WIFI, false, "", "");
			                	nwAdmin.setActive(NetworkType.NETWORK_BT, false, "", "");
								break;
	    	                }
    	                }
    	            	
    	            	// The administrator is queried after the flags are written, so the log
    	            	// shows the new choice. The finally block releases the metric even if
    	            	// logging throws.
    	            	NetworkMetric nw = nwAdmin.getNetworkToUse();
    	            	try {
							Logger.v(LOG_TAG, "Network connection changed to " + nw.getNetworkType().name());
    	            	} finally {
    	            		nw.release();
    	            	}
    	            }
    	        }
    	    };
    
	private final Context mContext;
	private final Engine mEngine;
	/**
	 * Tracks registration so that start and stop are idempotent; Android's unregisterReceiver
	 * throws IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean mbStarted = false;
    
    public NetworkConnectivityMonitoring(Context context, Engine engine) {
		mEngine = engine;
		mContext = context;
    }
    
    public void start() {
    	if (!mbStarted) {
		    IntentFilter filter = new IntentFilter();
		    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		    mContext.registerReceiver(mNetworkConnectivityReceiver, filter);
		    mbStarted = true;
    	}
    }
    
    public void stop() {
    	if (mbStarted) {
		    mContext.unregisterReceiver(mNetworkConnectivityReceiver);
		    mbStarted = false;
    	}
    }
}
