package com.quanotra.SmartEco.SafetyAlerts;

import com.quanotra.EML.Alerts.PhantomAlertsProviderFactory;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Alerts.SafetyAlertsProvider;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Map;

/**
 * Sets up the engine's safety alert providers as the config says.
 */
public class SafetyAlertsSetupUtil {

	private static final String TAG = "SafetyAlertsSetupUtil";

	private final Engine mEngine;
	private final ISafetyAlertsSetupConfig mConfig;
	private final String mPhantomAlertDbFilename;

	/**
	 * @param phantomAlertDbFilename the PhantomALERT database; null when there is none, and then
	 *        the PhantomALERT alert types get no provider
	 */
	public SafetyAlertsSetupUtil(Engine engine, ISafetyAlertsSetupConfig config, String phantomAlertDbFilename) {
		mEngine = engine;
		mConfig = config;
		mPhantomAlertDbFilename = phantomAlertDbFilename;
	}

	/**
	 * Adds a provider for the PhantomALERT types (when a database is given) and turns updates on
	 * or off for every configured alert type. TripAlert types are served by the alerts manager
	 * itself.
	 */
	public void setupAllProviders() {
		SafetyAlertsManager safetyAlertsManager = mEngine.getSafetyAlertsManager();
		if (safetyAlertsManager == null) {
			Logger.e(TAG, "No safety alerts manager, no providers set up");
			return;
		}
		Map<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> alertConfigs = mConfig.getAlertConfigs();

		SafetyAlertsProvider phantomAlertProvider = null;
		for (Map.Entry<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> entry : alertConfigs.entrySet()) {
			if (entry.getValue().mProviderType != ISafetyAlertsSetupConfig.ProviderType.PhantomALERT) {
				continue;
			}
			if (mPhantomAlertDbFilename == null) {
				Logger.w(TAG, "No PhantomALERT database, " + entry.getKey() + " has no provider");
				continue;
			}
			if (phantomAlertProvider == null) {
				PhantomAlertsProviderFactory factory = new PhantomAlertsProviderFactory(mEngine, mPhantomAlertDbFilename);
				try {
					phantomAlertProvider = factory.getSafetyAlertsProvider();
				} finally {
					factory.release();
				}
				if (phantomAlertProvider == null) {
					Logger.e(TAG, "Could not create the PhantomALERT provider");
					break;
				}
				safetyAlertsManager.addProvider(phantomAlertProvider);
			}
			phantomAlertProvider.configureUpdate(entry.getKey(), entry.getValue().mUpdateEnabled);
		}
		if (phantomAlertProvider != null) {
			phantomAlertProvider.release();
		}

		for (Map.Entry<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> entry : alertConfigs.entrySet()) {
			safetyAlertsManager.enableUpdateByProvider(entry.getKey(), entry.getValue().mUpdateEnabled);
		}
	}
}
