/*
 * Configures the engine's traffic manager with an IP traffic provider and sets, from a stored
 * preference, which network types traffic downloads may use. It also rewrites those preferences
 * whenever the store licence changes. setupTraffic must run first: it adds the provider, applies
 * the allowed networks, enables the manager, creates the updater and registers the licence
 * listener. startUpdateImmediately and destroy act only once the updater exists, so before setup
 * they do nothing. The licence listener swaps the traffic preference with a backup key, so losing
 * the navigation licence turns traffic off and regaining it restores the earlier choice.
 */
package com.melvera.ORV.NavigationService;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.IPTrafficProviderFactory;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.EML.Navigation.TrafficProvider;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Traffic.IPTrafficUpdater;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class TrafficHelper {
	private final static String LOG_TAG = "NavigatorService.TrafficHelper";
	
	private final Context mContext;
	/**
	 * Null until setupTraffic runs; the other methods use it as the sign that setup happened.
	 */
	private IPTrafficUpdater mTrafficUpdater;
	private final StoreInstance mStoreInstance;
	
	public TrafficHelper(Context applicationContext, StoreInstance storeInstance) {
		mContext = applicationContext;
		mStoreInstance = storeInstance;
	}
	
	public void setupTraffic(MainApplication app, Engine engine, SharedPreferences sharedPreferences) {
		TrafficManager tm = engine.getTrafficManager();

		IPTrafficProviderFactory trProvFactory = null;
		TrafficProvider trProv = null;

		String skuPackageName = mContext.getString(R.string.SKU_PACKAGE_NAME);
		// Stays empty if the package lookup fails, and the factory is still built with the empty
		// version.
		String skuVersionName = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			skuVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(LOG_TAG, "Failed to get application version");
		}

		try {
			trProvFactory = new IPTrafficProviderFactory(engine, skuPackageName, skuVersionName);
			trProv = trProvFactory.getTrafficProvider();
			// The TRAFFIC_SERVER_TYPE resource must name a ServerType constant, otherwise valueOf
			// throws IllegalArgumentException and setup stops before traffic is enabled.
			trProv.setProperty("url", ServerURLProvider.getServerURL(ServerURLProvider.ServerType.valueOf(mContext.getString(R.string.TRAFFIC_SERVER_TYPE))));
			trProv.setProperty("provider", mContext.getString(R.string.TRAFFIC_PROVIDER_TABLE));
			tm.addProvider(trProv);
		} finally {
			if (trProvFactory != null) {
				trProvFactory.release();
			}
			if (trProv != null) {
				trProv.release();
			}
		}

		setTrafficAllowedConnection(engine, sharedPreferences);
			
		tm.setEnabled(true);
		
		mTrafficUpdater = new IPTrafficUpdater(
			mContext,
			mContext.getString(R.string.PREF_KEY_TRAFFIC_LAST_UPDATE_TIMESTAMP),
			tm,
			engine.getLocationProvider());
		
		// Runs after the manager is enabled and the updater exists.
		app.getLocalDataPointManager().forceUpdateTraffic();
		
		mStoreInstance.registerLicenceUpdateListener(mLicenceUpdateListener);
	}
	
	/**
	 * Set the allowed connection type for traffic updates based on the preference setting
	 */
	public void setTrafficAllowedConnection(Engine engine, SharedPreferences sharedPreferences) {
		List<NetworkMetric.NetworkType> allowedTypes = new ArrayList<NetworkMetric.NetworkType>();
		// A missing preference defaults to the none entry. Any value matching neither branch, none
		// included, leaves the list empty, and that empty list is still passed to the manager.
		String networkPref = sharedPreferences.getString(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES), mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE));
		if (networkPref.equals(mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY))) {
			allowedTypes.add(NetworkMetric.NetworkType.NETWORK_WIFI);
			Logger.v(LOG_TAG, "Traffic manager allowed to use WIFI");
		}
		else if (networkPref.equals(mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL))) {
			allowedTypes.add(NetworkMetric.NetworkType.NETWORK_MOBILE);
			allowedTypes.add(NetworkMetric.NetworkType.NETWORK_WIFI);
			Logger.v(LOG_TAG, "Traffic manager allowed to use WIFI and MOBILE");
		}
		
		TrafficManager tm = engine.getTrafficManager();
		tm.setAllowedNetworkTypes(allowedTypes);
	}
	
	/**
	 * Start a traffic update immediately
	 */
	public void startUpdateImmediately() {
		if (mTrafficUpdater != null) {
			mTrafficUpdater.startUpdateImmediately();
		}
	}
	
	public void destroy() {
		if (mTrafficUpdater != null) {
			mTrafficUpdater.destroy();
			// The listener is removed only when the updater exists, which matches setupTraffic,
			// where registration follows updater creation.
			mStoreInstance.unregisterLicenceUpdateListener(mLicenceUpdateListener);
		}
	}
	
	private BaseStoreInstance.LicenceUpdateListener mLicenceUpdateListener = new BaseStoreInstance.LicenceUpdateListener() {
		
		@Override
		public void onLicenceUpdate() {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			String backupPrefString;
			// The backup key holds the user's choice while the navigation licence is missing, and
			// the undefined entry while it is present; a missing backup reads as all.
			backupPrefString = sharedPreferences.getString(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES_BACKUP), mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL));

			/*
			 * Update traffic preference based on the navigation feature licence
			 */
			if (mStoreInstance.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST) == true) {
				// Navigation feature licensed
				String undefTag = mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_UNDEFINED);
				// Licensed with a stored backup: the backup is copied into the live key and then
				// marked undefined, so a later licence event does not restore it again. Example:
				// with backup wifi-only and live none, the result is live wifi-only and backup
				// undefined.
				if (undefTag.equals(backupPrefString) == false) {
					// Write the backup value into the preference value
					sharedPreferences.edit().putString(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES), backupPrefString).commit();
					// Set the backup value to undefined
					sharedPreferences.edit().putString(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES_BACKUP), mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_UNDEFINED)).commit();
				}
			} else {
				// Navigation feature not licensed
				String undefTag = mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_UNDEFINED);
				// Unlicensed with no backup yet: the live value, defaulting to all, is saved as
				// the backup and the live value is forced to none. Because the backup is no longer
				// undefined, a second event cannot overwrite the saved choice with none.
				if (undefTag.equals(backupPrefString)) {
					// Write the preference value into the backup value
					sharedPreferences.edit().putString(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES_BACKUP), sharedPreferences.getString(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES), mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL))).commit();
					// Set preference to none
					sharedPreferences.edit().putString(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES), mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE)).commit();
				}
			}

			// Without the premium subscription, map orientation is forced to 2D on every licence
			// update.
			if (!mStoreInstance.isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST)) {
				sharedPreferences.edit().putString(mContext.getString(R.string.PREF_KEY_MAP_ORIENTATION), mContext.getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D)).commit();
			}
		}
	};
	
}
