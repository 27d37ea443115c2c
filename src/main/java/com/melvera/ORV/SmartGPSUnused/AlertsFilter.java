package com.melvera.ORV.SmartGPSUnused;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvera.ORV.Settings.SafetyAlertsSetupConfig;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;

import java.util.Set;

/**
 * Lets through the safety alert types the app sets up (SafetyAlertsSetupConfig), each unless the
 * user switched it off under "AlertVisibility." plus the type name. Both are read on every call,
 * so a change takes effect on the next refresh.
 */
public final class AlertsFilter implements SafetyAlertTypeFilter {

	private static final String PREFERENCE_ALERT_VISIBILITY_PREFIX = "AlertVisibility.";

	private final SharedPreferences mSettings;
	private final Set<SafetyAlert.Type> mConfiguredTypes;

	public AlertsFilter(SharedPreferences settings, Context context) {
		mSettings = settings;
		mConfiguredTypes = new SafetyAlertsSetupConfig(context).getAlertConfigs().keySet();
	}

	@Override
	public boolean isAlertEnabled(SafetyAlert.Type alertType) {
		return mConfiguredTypes.contains(alertType)
				&& mSettings.getBoolean(PREFERENCE_ALERT_VISIBILITY_PREFIX + alertType.name(), true);
	}
}
