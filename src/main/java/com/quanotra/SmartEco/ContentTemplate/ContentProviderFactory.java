/*
 * Turns a template's configuration into a LocalDataPointManager.Provider by matching its "Type"
 * string against known provider types. It ignores case when matching. Every dependency a provider
 * may need is handed to the constructor once, kept in final fields and shared by each provider
 * created. create first tries the types built from the config inside a guarded block, returning as
 * soon as one matches. It then tries the providers that need no configuration, and returns null
 * when the type is missing, fails to configure or matches nothing.
 */
package com.quanotra.SmartEco.ContentTemplate;

import android.content.Context;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.FoursquareDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.GasDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.GasSettingsProvider;
import com.quanotra.SmartEco.LocalDataPoint.GeoReminderDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LogbookHOSDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.MenuManiaDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.Mobile01DataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.MotorMouthDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.ParkingDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.AggregatedAlertProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.AggregatedSearchProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.QuareRexGasProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.QuareRexPoiProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.MapBasedProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.MapPOIConditionalProvider;
import com.quanotra.SmartEco.LocalDataPoint.RedBoxDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.LocalDataPoint.TrafficDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.YelpDataPointProvider;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Creates content providers from their template configuration.
 */
public class ContentProviderFactory {
	/**
	 * Config key holding the provider type; create reads it with a null default, so a template
	 * without it yields no provider.
	 */
	public static final String PROVIDER_TYPE = "Type";

	// Provider types
	public static final String PROVIDER_CMD_POI         = "QuareRexPOI";
	/**
	 * Compared with equalsIgnoreCase, so "quarerexgas" in a config selects this type just as well.
	 */
	public static final String PROVIDER_CMD_GAS         = "QuareRexGas";
	public static final String PROVIDER_MAP_POI         = "MapBasedPOI";
	public static final String PROVIDER_MAP_POI_CONDITIONAL = "MapPOIConditionalProvider";

	// Config parameters
	private static final String DO_MAP_POI_SEARCHES     = "MapPOISearches";

	// GeoReminder provider type
	public static final String PROVIDER_GEOREMINDER     = "GeoReminder";

	// Provider types named after the list types
	public static final String PROVIDER_AGGREGATED_SEARCH = LocalDataPointManager.ListType.AGGREGATEDSEARCH.toString();
	/**
	 * These take their text from the ListType enum's toString. If that output changes, templates
	 * naming these types must change with it or they fall through to the unknown-type branch.
	 */
	public static final String PROVIDER_AGGREGATED_ALERT  = LocalDataPointManager.ListType.AGGREGATEDALERT.toString();
	public static final String PROVIDER_SAFETY_ALERT_CLOSE = LocalDataPointManager.ListType.SAFETYALERTCLOSE.toString();
	public static final String PROVIDER_SAFETY_ALERT_FAR  = LocalDataPointManager.ListType.SAFETYALERTFAR.toString();
	public static final String PROVIDER_TRUCK_ALERT       = LocalDataPointManager.ListType.TRUCKALERT.toString();
	public static final String PROVIDER_TRIP_ALERT        = LocalDataPointManager.ListType.TRIPALERT.toString();
	public static final String PROVIDER_TRAFFIC           = LocalDataPointManager.ListType.TRAFFIC.toString();
	public static final String PROVIDER_YELP              = LocalDataPointManager.ListType.YELP.toString();
	public static final String PROVIDER_FOURSQUARE        = LocalDataPointManager.ListType.FOURSQUARE.toString();
	public static final String PROVIDER_MOTORMOUTH        = LocalDataPointManager.ListType.MOTORMOUTH.toString();
	public static final String PROVIDER_GAS_PRICES        = LocalDataPointManager.ListType.GAS_PRICES.toString();
	public static final String PROVIDER_MOBILE01          = LocalDataPointManager.ListType.MOBILE01.toString();
	public static final String PROVIDER_PARKING           = LocalDataPointManager.ListType.PARKING.toString();
	public static final String PROVIDER_MENUMANIA         = LocalDataPointManager.ListType.MENUMANIA.toString();
	public static final String PROVIDER_REDBOX            = LocalDataPointManager.ListType.REDBOX.toString();
	public static final String PROVIDER_HOS               = LocalDataPointManager.ListType.HOS.toString();
	public final static String PROVIDER_IFTA              = LocalDataPointManager.ListType.IFTA.toString();

	/**
	 * Log tag used for every message from create.
	 */
	public static final String TAG = ContentProviderFactory.class.getSimpleName();

	/**
	 * All dependency fields are final and set only in the constructor. The factory holds no other
	 * state, and repeated create calls hand the same shared instances to each new provider.
	 */
	private final Engine mEngine;
	private final DataPointVisibilityProvider mDataPointVisibilityProvider;
	private final DoughnutSearchParameters mDoughnutSearchParameters;
	private final IPOITypeManager mPoiTypeManager;
	private final LocalDataPointManager mLocalManager;
	private final GasSettingsProvider mGasSettingsProvider;
	/**
	 * Passed unchanged to QuareRexGasProvider.
	 */
	private final Map<String, ArrayList<String>> mFuelTypeTranslationTable;
	/**
	 * Passed to the QuareRex POI and gas providers and to the MotorMouth and gas-price providers.
	 */
	private final boolean mDoAlongRoute;
	/**
	 * Used only when building the parking provider.
	 */
	private final boolean mRestrictedToOriginCountry;
	/**
	 * The store and context are used only by the geo-reminder provider.
	 */
	private final DataStore mStore;
	private final Context mContext;

	// Safety alert filters
	private final SafetyAlertTypeFilter mAudibleSafetyAlertSettingsListener;
	/**
	 * Each safety-alert list type gets its own filter. The close alerts use the audible filter,
	 * the far alerts the visible filter, and the truck and trip alerts their own filters.
	 */
	private final SafetyAlertTypeFilter mVisibleSafetyAlertSettingsListener;
	private final SafetyAlertTypeFilter mTruckSafetyAlertSettingsListener;
	private final SafetyAlertTypeFilter mTripSafetyAlertSettingsListener;

	/**
	 * Stores each argument as given, with no null checks; a null dependency shows up only when a
	 * provider that uses it is created.
	 */
	public ContentProviderFactory(final Engine engine,
			final LocalDataPointManager localManager,
			final DoughnutSearchParameters doughnutSearchParameters,
			final DataPointVisibilityProvider dataPointVisibilityProvider,
			final IPOITypeManager poiTypeManager,
			final GasSettingsProvider gasSettingsProvider,
			final SafetyAlertTypeFilter audibleSafetyAlertSettingsListener,
			final SafetyAlertTypeFilter visibleSafetyAlertSettingsListener,
			final SafetyAlertTypeFilter truckSafetyAlertSettingsListener,
			final SafetyAlertTypeFilter tripSafetyAlertSettingsListener,
			final Map<String, ArrayList<String>> fuelTypeTranslationTable,
			final boolean doAlongRoute, 
			final boolean restrictedToOriginCountry,
			final Context applicationContext, 
			final DataStore store)
	{	
		// Initialise the instance state
		this.mEngine = engine;
		this.mLocalManager = localManager;
		this.mDoughnutSearchParameters = doughnutSearchParameters;
		this.mDataPointVisibilityProvider = dataPointVisibilityProvider;
		this.mPoiTypeManager = poiTypeManager;
		this.mGasSettingsProvider = gasSettingsProvider;
		this.mFuelTypeTranslationTable = fuelTypeTranslationTable;
		this.mDoAlongRoute = doAlongRoute;
		this.mRestrictedToOriginCountry = restrictedToOriginCountry;
		this.mContext = applicationContext;
		this.mStore = store;

		// Safety alert filters
		this.mAudibleSafetyAlertSettingsListener = audibleSafetyAlertSettingsListener;
		this.mVisibleSafetyAlertSettingsListener = visibleSafetyAlertSettingsListener;
		this.mTruckSafetyAlertSettingsListener = truckSafetyAlertSettingsListener;
		this.mTripSafetyAlertSettingsListener = tripSafetyAlertSettingsListener;
	}

	/**
	 * Returns a new provider for the config's type, or null when the type is absent, configuring
	 * fails or the type is unknown. For example, Type "quarerexgas" matches PROVIDER_CMD_GAS and
	 * returns a QuareRexGasProvider at once, skipping the second chain.
	 */
	public LocalDataPointManager.Provider create(final CommonConfig config) 
	{
		// Stays null unless a branch of the second chain below assigns it.
		LocalDataPointManager.Provider provider = null;
		
		// Get the type of provider
		final String type = config.getString(PROVIDER_TYPE, null);
		
		// Check provider set?
		if (type == null) 
		{
			// A missing type is logged as an error and the method falls through to return null.
			Logger.e(TAG, "ContentProvider type undefined");
		}
		else
		{
			// Only the types in this block are guarded. Those built from the config can throw
			// ConfigurationException here, and it is turned into a null result.
			try {
				// Try to create the POI provider
				if (type.equalsIgnoreCase(PROVIDER_CMD_POI))
				{
					// Each match returns immediately, so leaving this block normally means none of
					// its seven types matched.
					return new QuareRexPoiProvider(
							config, 
							mEngine,
							mDoughnutSearchParameters,
							mDataPointVisibilityProvider,
							mDoAlongRoute);
				} 
				else 
				{
					// Try to create the Gas provider
					if (type.equalsIgnoreCase(PROVIDER_CMD_GAS))
					{
						return new QuareRexGasProvider(
								config, 
								mEngine,
								mDoughnutSearchParameters,
								mGasSettingsProvider,
								mFuelTypeTranslationTable,
								mDoAlongRoute);
					} 
					else if (type.equalsIgnoreCase(PROVIDER_MAP_POI))
					{
						// Needs nothing but the config and the engine.
						return new MapBasedProvider(config, mEngine);
					}
					else if (type.equalsIgnoreCase(PROVIDER_MAP_POI_CONDITIONAL))
					{
						// The only config-driven provider given the local manager and the POI type
						// manager as well.
						return new MapPOIConditionalProvider(
								config,
								mEngine, 
								mLocalManager,
								mDoughnutSearchParameters, 
								mDataPointVisibilityProvider,
								mPoiTypeManager);
					}
					else if (type.equalsIgnoreCase(PROVIDER_GEOREMINDER)) 
					{
						// Also receives the application context and the data store, the only
						// provider that uses them.
						GeoReminderDataPointProvider geoRemProvider = new GeoReminderDataPointProvider(
								config, mContext, mStore, mEngine);						
						return geoRemProvider;
					} 
					else if (type.equalsIgnoreCase(PROVIDER_AGGREGATED_SEARCH)) {
						// Receives the type string as written in the config, whose case may differ
						// from the constant since the match ignores case.
						return new AggregatedSearchProvider(type, mEngine, mLocalManager);
					}
					else if (type.equalsIgnoreCase(PROVIDER_AGGREGATED_ALERT)) {
						return new AggregatedAlertProvider(type, mEngine, mLocalManager);
					}
				}
			} catch (CommonConfig.ConfigurationException e) {
				// Logged only at debug level. The caller gets the same null as for an unknown type
				// and cannot tell the two apart.
				Logger.d(TAG, "Failed to configure ContentProvider: " + type);
				return null;
			}

			// Providers that need no configuration
			if (type.equalsIgnoreCase(PROVIDER_TRAFFIC))
			{
				// The localiser is fetched from the EngineManager singleton each time, not held by
				// the factory. That manager must therefore be ready before these types are
				// created.
				provider = new TrafficDataPointProvider(mEngine, 
						EngineManager.getEngineManager().getLocaliser());
			} 
			else if (type.equalsIgnoreCase(PROVIDER_YELP)) 
			{
				provider = new YelpDataPointProvider(
						mEngine, 
						mDoughnutSearchParameters, 
						mDataPointVisibilityProvider);
			}
			else if (type.equalsIgnoreCase(PROVIDER_FOURSQUARE)) 
			{		
				provider = new FoursquareDataPointProvider(
						mEngine,
						mDoughnutSearchParameters,
						mDataPointVisibilityProvider);
			}
			else if (type.equalsIgnoreCase(PROVIDER_MOTORMOUTH)) 
			{			
				// The only provider in this chain that reads the config: MapPOISearches,
				// defaulting to false when absent.
				provider = new MotorMouthDataPointProvider(
						mEngine, 
						mDoughnutSearchParameters,
						mGasSettingsProvider, 
						mDoAlongRoute,
						config.getBoolean(DO_MAP_POI_SEARCHES, false));
			} 
			else if (type.equalsIgnoreCase(PROVIDER_GAS_PRICES)) 
			{		
				provider = new GasDataPointProvider(
						mEngine, 
						mDoughnutSearchParameters,
						mGasSettingsProvider, 
						mDoAlongRoute);
			} 
			else if (type.equalsIgnoreCase(PROVIDER_MOBILE01))
			{
				provider = new Mobile01DataPointProvider(
						mEngine, 
						mDoughnutSearchParameters,
						mDataPointVisibilityProvider);
			}
			else if (type.equalsIgnoreCase(PROVIDER_PARKING)) 
			{			
				// Gets the origin-country restriction flag and no search parameters.
				provider = new ParkingDataPointProvider(
						mEngine, 
						mRestrictedToOriginCountry);
			} 
			else if (type.equalsIgnoreCase(PROVIDER_MENUMANIA)) 
			{
				provider = new  MenuManiaDataPointProvider(
						mEngine, 
						mDoughnutSearchParameters,
						mDataPointVisibilityProvider);
			}
			else if (type.equalsIgnoreCase(PROVIDER_REDBOX))
			{
				provider = new RedBoxDataPointProvider(
						mEngine,
						EngineManager.getEngineManager().getLocaliser());
			} 
			else if (type.equalsIgnoreCase(PROVIDER_SAFETY_ALERT_CLOSE)) 
			{
				// The close and far alerts share one provider class. The close variant passes
				// false with the audible filter, and the far variant passes true with the visible
				// filter.
				provider = new SafetyAlertDataPointProvider(
						mEngine,
						EngineManager.getEngineManager().getLocaliser(),
						false,
						mAudibleSafetyAlertSettingsListener);
			} 
			else if (type.equalsIgnoreCase(PROVIDER_SAFETY_ALERT_FAR)) 
			{
				provider = new SafetyAlertDataPointProvider(
						mEngine,
						EngineManager.getEngineManager().getLocaliser(),
						true,
						mVisibleSafetyAlertSettingsListener);
			} 
			else if (type.equalsIgnoreCase(PROVIDER_TRUCK_ALERT)) 
			{
				// Built like the close alerts, with false, but given the truck filter; the trip
				// alert below does the same with the trip filter.
				provider = new SafetyAlertDataPointProvider(
						mEngine,
						EngineManager.getEngineManager().getLocaliser(),
						false,
						mTruckSafetyAlertSettingsListener);
			} 
			else if (type.equalsIgnoreCase(PROVIDER_HOS))
			{
				provider = new LogbookHOSDataPointProvider(
						mEngine,
						EngineManager.getEngineManager().getLocaliser());
			} 
			else if (type.equalsIgnoreCase(PROVIDER_TRIP_ALERT)) 
			{
				provider = new SafetyAlertDataPointProvider(
						mEngine,
						EngineManager.getEngineManager().getLocaliser(),
						false,
						mTripSafetyAlertSettingsListener);
			} 
			else
			{
				// Unmatched types are logged at debug level, unlike the missing-type error above.
				Logger.d(TAG, "Unknown ContentProvider type: " + type);
				provider = null;
			}
		}

		// Single exit for the second chain and the missing-type case; null there means no provider
		// could be made.
		return provider;
	}
}
