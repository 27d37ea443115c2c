/*
 * Builds a LocalDataPointManager wired with a traffic provider, close and far safety-alert
 * providers, four POI-search providers and two aggregate providers. Each provider is registered
 * under a ListType with a target list, a second list and a float value. create also restricts the
 * search lists to the networks chosen under the square-updates preference. The listener from
 * createSharedPreferencesListener re-applies that restriction to the same manager whenever that
 * key changes. It must therefore be given the manager returned by create.
 */
package com.melvera.ORV;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.melvera.ORV.SmartGPSUnused.AlertsFilter;
import com.melvera.ORV.SmartGPSUnused.AllowedNetworksUtils;
import com.melvera.ORV.SmartGPSUnused.GasSquareGasSettingsProvider;
import com.melvera.ORV.SmartGPSUnused.PoiVisibilityProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.SmartEco.LocalDataPoint.AggregateSearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.AggregatedAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.FoursquareDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.GasDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListType;
import com.quanotra.SmartEco.LocalDataPoint.MotorMouthDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.TrafficDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.YelpDataPointProvider;
import com.quanotra.SmartEco.Util.NetworkConnectivity.AllowedNetworks;

import java.util.EnumSet;

public final class LocalDataPointManagerFactory {
	/**
	 * Throwing, rather than only being private, makes a reflective construction attempt fail too.
	 */
	private LocalDataPointManagerFactory() {
		throw new RuntimeException("No instantiation allowed");
	}

	/**
	 * The lists whose network use follows the square-updates preference. create and the listener
	 * both pass this same set, so the initial and updated restrictions cover identical lists.
	 */
	private static final EnumSet<ListType> SEARCH_LIST_TYPES = EnumSet.of(
			ListType.FOURSQUARE, ListType.YELP, ListType.MENUMANIA,
			ListType.GAS_PRICES, ListType.MOTORMOUTH);

	public static LocalDataPointManager create(Engine engine,
			IAppLocaliser appLocaliser, SharedPreferences settings,
			MainApplication app) {
		// POI visibility reads the default shared preferences, while the alerts filter and the
		// network setting read the settings argument. These can be different stores.
		final SharedPreferences defaultPreferences = PreferenceManager
			.getDefaultSharedPreferences(app);
		final DataPointVisibilityProvider visibilityProvider = new
			PoiVisibilityProvider(defaultPreferences, app.getPoiTypeManager());
		final GasSquareGasSettingsProvider gasSettingsProvider = new
			GasSquareGasSettingsProvider(app.getApplicationContext());

		// One parameter object is shared by all four search providers, so changing a value here
		// affects every one of them.
		final DoughnutSearchParameters doughnutSearchParameters = new DoughnutSearchParameters(
				0f,
				1000f,
				18.f,
				6000.f,
				16000.f, 220.f,
				30.f,
				360.f,
				11.34317f,
				100.f,
				1000.f,
				27.96f,
				0, 0, 0);

		final SafetyAlertTypeFilter safetyAlertTypeFilter = new AlertsFilter(
				settings, app);

		final LocalDataPointManager localDataPointManager = new LocalDataPointManager(
				engine, app);

		final SearchDataPointProvider yelpProvider = new YelpDataPointProvider(
				engine, doughnutSearchParameters, visibilityProvider);

		final SearchDataPointProvider foursquareProvider = new FoursquareDataPointProvider(
				engine, doughnutSearchParameters, visibilityProvider);

		final SearchDataPointProvider gasProvider = new GasDataPointProvider(
				engine, doughnutSearchParameters, gasSettingsProvider, false);
		final SearchDataPointProvider motorMouthProvider = new MotorMouthDataPointProvider(
				engine, doughnutSearchParameters, gasSettingsProvider, false,
				false);

		// All four search providers minimize data usage. None of the traffic or safety-alert
		// providers is configured this way here.
		foursquareProvider.setMinimizeDataUsage(true);
		yelpProvider.setMinimizeDataUsage(true);
		gasProvider.setMinimizeDataUsage(true);
		motorMouthProvider.setMinimizeDataUsage(true);

		/* traffic locations */
		localDataPointManager.addProvider(ListType.TRAFFIC,
				ListType.AGGREGATEDALERT, null, 5.f, new TrafficDataPointProvider(
						engine, appLocaliser));
		/* safety alerts (close ranged) */
		localDataPointManager.addProvider(ListType.SAFETYALERTCLOSE,
				ListType.AGGREGATEDALERT, ListType.SAFETYALERTFAR, 2.f,
				new SafetyAlertDataPointProvider(engine, appLocaliser, false,
						safetyAlertTypeFilter));
		/* safety alerts (long ranged) */
		localDataPointManager.addProvider(ListType.SAFETYALERTFAR, null, null,
				0.f, new SafetyAlertDataPointProvider(engine, appLocaliser,
						true, safetyAlertTypeFilter));

		/* POI Search: Yelp */
		localDataPointManager.addProvider(ListType.YELP,
				ListType.AGGREGATEDSEARCH, null, 2.f, yelpProvider);
		/* POI Search: Foursquare */
		localDataPointManager
		.addProvider(ListType.FOURSQUARE, ListType.AGGREGATEDSEARCH,
				null, 2.f, foursquareProvider);
		/* POI Search: Gas Square */
		localDataPointManager.addProvider(ListType.GAS_PRICES,
				ListType.AGGREGATEDSEARCH, null, 2.f, gasProvider);
		/* POI Search: MotorMouth */
		localDataPointManager.addProvider(ListType.MOTORMOUTH,
				ListType.AGGREGATEDSEARCH, null, 2.f, motorMouthProvider);
		/* aggregated lists */
		localDataPointManager.addProvider(ListType.AGGREGATEDALERT,
				null, null, 0.f, new AggregatedAlertDataPointProvider(
						localDataPointManager));
		// Both aggregate providers are constructed with the manager itself, so they can only be
		// created after the manager exists.
		localDataPointManager.addProvider(ListType.AGGREGATEDSEARCH,
				null, null, 0.f, new AggregateSearchDataPointProvider(engine,
						localDataPointManager));

		// When the preference is unset, the "all networks" entry string is used as the default.
		// AllowedNetworksUtils turns the stored string into an AllowedNetworks value.
		final AllowedNetworks searchListsAllowedNetworks = AllowedNetworksUtils
		.getAllowedNetworks(
				app,
				settings.getString(
						app.getString(R.string.PREF_KEY_SQUAREUPDATES),
						app.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL)));

		// Only SEARCH_LIST_TYPES are restricted here. Traffic and safety-alert lists are left
		// unchanged.
		localDataPointManager.setAllowedNetworks(searchListsAllowedNetworks,
				SEARCH_LIST_TYPES);

		return localDataPointManager;
	}

	public static OnSharedPreferenceChangeListener createSharedPreferencesListener(
			final LocalDataPointManager localDataPointManager,
			final Context context) {
		// The listener reacts only to the square-updates key and ignores all others.
		// SharedPreferences holds registered listeners weakly, so the caller must keep a strong
		// reference to the returned object.
		return new OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences settings, String key) {
				if (key.equals(context
						.getString(R.string.PREF_KEY_SQUAREUPDATES))) {
					// Uses the same default as create, so clearing the value restores the "all
					// networks" behaviour.
					localDataPointManager
					.setAllowedNetworks(
							AllowedNetworksUtils
							.getAllowedNetworks(
									context,
									settings.getString(
											key,
											context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL))),
											SEARCH_LIST_TYPES);
				}

			}
		};
	}

}
