package com.quanotra.SmartEco.SafetyAlerts;

import android.content.Context;

import com.quanotra.EML.Alerts.SafetyAlert;

import java.util.Map;

/**
 * Which provider serves each safety alert type, read by {@link SafetyAlertsSetupUtil}.
 */
public interface ISafetyAlertsSetupConfig {

	/**
	 * The providers an alert type can come from.
	 */
	enum ProviderType {
		PhantomALERT,
		TripAlert
	}

	/**
	 * The provider of one alert type and whether its updates are on.
	 */
	class AlertConfig {
		public final ProviderType mProviderType;
		public final boolean mUpdateEnabled;

		public AlertConfig(ProviderType providerType, boolean updateEnabled) {
			mProviderType = providerType;
			mUpdateEnabled = updateEnabled;
		}
	}

	/**
	 * Parameters of the Trapster provider; a config without that provider hands back null.
	 */
	class TrapsterParameters {
	}

	Context getContext();

	TrapsterParameters getTrapsterParams();

	Map<SafetyAlert.Type, AlertConfig> getAlertConfigs();
}
