/*
 * Sets up safety-alert providers on an engine and keeps the alert manager's network usage mode in
 * line with a user preference and the current connectivity. The constructor configures every
 * provider through SafetyAlertsSetupUtil, turns off provider updates for PhantomALERT entries,
 * applies the setting once, then registers a preference listener and a connectivity receiver that
 * both re-run applyAlertsUpdatesSetting. destroy must be called to unregister both.
 */
package com.melvera.ORV.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.melvera.ORV.R;
import com.melvera.ORV.SmartGPSUnused.AllowedNetworksUtils;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;
import com.quanotra.SmartEco.SafetyAlerts.SafetyAlertsSetupUtil;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.util.Map;

public final class SafetyAlertsSetupManager {

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final SharedPreferences mSharedPreferences;
    private final String mAlertUpdatesSettingKey;
    /**
     * Preference value used when the user has not stored one.
     */
    private final String mAlertUpdatesDefaultType;
    private final SafetyAlertsManager mSafetyAlertsManager;

    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; a listener passed
     * inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        final SharedPreferences sharedPreferences, final String key) {
                    // Only the alert-updates key matters; changes to any other preference are
                    // ignored.
                    if (key.equals(mAlertUpdatesSettingKey)) {
                        applyAlertsUpdatesSetting();
                    }
                }
            };

    private final BroadcastReceiver mNetworkConnectivityReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Any connectivity change re-evaluates the mode, since the result depends on
                    // the active network as well as the preference.
                    applyAlertsUpdatesSetting();
                }
            };

    public SafetyAlertsSetupManager(final Context context, final Engine engine) {
        mContext = context;
        mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAlertUpdatesSettingKey =
                mContext.getString(R.string.PREF_KEY_SAFETY_ALERT_UPDATES);
        mAlertUpdatesDefaultType =
                mContext.getString(R.string.ID_SAFETY_ALERTS_UPDATES_DEFAULT_ENTRY);
        mSafetyAlertsManager = engine.getSafetyAlertsManager();

        final SafetyAlertsSetupConfig safetyAlertsSetupConfig = new SafetyAlertsSetupConfig(mContext);

        // null is passed as the third argument to SafetyAlertsSetupUtil.
        SafetyAlertsSetupUtil safetyAlertSetupUtil = new SafetyAlertsSetupUtil(engine,
                safetyAlertsSetupConfig, null);
        safetyAlertSetupUtil.setupAllProviders();
        //disable update for the providers:
        for (final Map.Entry<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> entry
                : safetyAlertsSetupConfig.getAlertConfigs().entrySet()) {
            // Only entries whose provider type is PhantomALERT get updates turned off; other
            // providers keep their update state.
            if (entry.getValue().mProviderType
                    == ISafetyAlertsSetupConfig.ProviderType.PhantomALERT) {
                //no updates for phantom alerts:
                mSafetyAlertsManager.enableUpdateByProvider(entry.getKey(), false);
            }
        }
        // Applied once before registering, so the mode is set even if no preference or
        // connectivity change ever arrives.
        applyAlertsUpdatesSetting();
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mContext.registerReceiver(mNetworkConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Call once: a second call makes unregisterReceiver throw IllegalArgumentException because the
     * receiver is no longer registered.
     */
    public void destroy() {
        mSharedPreferences
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mContext.unregisterReceiver(mNetworkConnectivityReceiver);
    }

    private void applyAlertsUpdatesSetting() {
        // The stored preference string, or the default entry when none is stored, becomes the set
        // of networks allowed for updates.
        final NetworkConnectivity.AllowedNetworks allowedNetworks =
                AllowedNetworksUtils.getAllowedNetworks(mContext, mSharedPreferences.getString(
                        mAlertUpdatesSettingKey, mAlertUpdatesDefaultType));
        // Combined with the connectivity manager's current state to pick the mode pushed to the
        // alert manager.
        final NetworkUsageMode networkUsageMode =
                NetworkConnectivity.determineNetworkUsageMode(allowedNetworks, mConnectivityManager);
        mSafetyAlertsManager.setNetworkUsageMode(networkUsageMode);
    }

}
