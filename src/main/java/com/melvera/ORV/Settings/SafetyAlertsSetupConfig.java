/*
 * Supplies the safety-alert setup library with a context, no trapster parameters, and a fixed
 * table mapping four track alert types to one shared TripAlert provider config.
 */
package com.melvera.ORV.Settings;

import android.content.Context;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class SafetyAlertsSetupConfig implements ISafetyAlertsSetupConfig {

    private static final Map<SafetyAlert.Type, AlertConfig> ALERT_TYPES_MAP;

    static {
        // EnumMap keeps keys in enum declaration order, which is the order callers iterating
        // getAlertConfigs see, and rejects null keys.
        final Map<SafetyAlert.Type, AlertConfig> alertMap = new EnumMap<>(SafetyAlert.Type.class);
        // One instance is shared by all four entries; true is passed as AlertConfig's second
        // argument.
        final AlertConfig tripAlertConfig = new AlertConfig(ProviderType.TripAlert, true);
        // TripAlert
        alertMap.put(SafetyAlert.Type.TYPE_TRACK_WAYPOINT_PROXIMITY, tripAlertConfig);
        alertMap.put(SafetyAlert.Type.TYPE_TRACK_PROXIMITY, tripAlertConfig);
        alertMap.put(SafetyAlert.Type.TYPE_TRACK_LEAVING, tripAlertConfig);
        alertMap.put(SafetyAlert.Type.TYPE_TRACK_REENTRY, tripAlertConfig);
        // Wrapped read-only once at class load, so every caller gets the same map and a put on it
        // throws UnsupportedOperationException.
        ALERT_TYPES_MAP = Collections.unmodifiableMap(alertMap);
    }

    private final Context mContext;

    public SafetyAlertsSetupConfig(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }
    /**
     * No trapster parameters are provided.
     * @return null
     */
    @Override
    public TrapsterParameters getTrapsterParams() {
        return null;
    }

    @Override
    public Map<SafetyAlert.Type, AlertConfig> getAlertConfigs() {
        return ALERT_TYPES_MAP;
    }
}
