/*
 * Supplies the engine service with its settings, taken from the default shared preferences,
 * optional debug.xml properties and the app's file paths. The QuareRex configuration depends on
 * storage, so the constructor builds it at once if the engine files path exists, or else waits for
 * a media-mounted broadcast; the receiver unregisters itself once it has built it. A preference
 * listener watches the registration token: when it changes, it persists a flag asking for the
 * QuareRex directory to be cleared on the next startup and pushes the new token to the distributed
 * route manager. The single instance is reached through the base class's getInstance.
 */
package com.melvera.ORV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.melvera.ORV.Util.OdUtils;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.Common.QuareRexConfigUtils;
import com.quanotra.EML.Engine;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Location;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.QuareRex.USSUtils;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Util.EngineStringLocaliser;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public final class MainEngineServiceParams extends EngineServiceParameters
{
	/**
	 * Preference key read by useNMEAinsteadOfBinary; when unset, the build configuration resource
	 * gives the value.
	 */
	public static final String NMEA_OVER_BINARY = "NMEA_OVER_BINARY";

	private static final String LOG_TAG = "MainEngineServiceParams";

	/**
	 * Set by the preference listener, read by clearQuareRexOnStartup and reset to false by
	 * notifyQuareRexCleared.
	 */
	private static final String SETTING_CLEAR_QUAREREX_DIR = "com.melvera.ORV.MainEngineServiceParams.SettingClearQuarerexDir";
	private static final String MAPSAFE_PROVIDER_MAGELLAN = "magellan";
	
	/**
	 * When this key is present in debug.xml, getMapsafeAccessToken takes both token and provider
	 * from debug.xml instead of preferences.
	 */
	private static final String DEBUG_XML_MAPSAFE_ACCESS_TOKEN_KEY = "CMMapSafeToken";
	private static final String DEBUG_XML_MAPSAFE_PROVIDER_KEY = "CMMapSafeProvider";
	
	private final MainApplication mApplication;
	private final SharedPreferences mSettings;
	private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener;
	/**
	 * Stays null until storage is available and the receiver has run; until then getQuareRexConfig
	 * returns null and fetchQuareRexDeviceToken throws.
	 */
	private QuareRexConfig mQuareRexConfig;
	/**
	 * Zero marks the density as not yet read; getDisplayDensity fills it on first use.
	 */
	private float mDensity = 0;
	
	private static final String FAKE_DEVICE_ID = "FAK3MAG!CU1D";

	/**
	 * With a 500 ms sleep after each empty poll, 20 polls can block the caller for about 10
	 * seconds.
	 */
	private static final int MAC_ADDRESS_POLLS = 20;
	// what Android reports for a hardware address that it does not give out
	private static final String UNKNOWN_MAC_ADDRESS = "02:00:00:00:00:00";

	public static MainEngineServiceParams getInstance()
	{
		// Throws ClassCastException if the base singleton is some other EngineServiceParameters
		// subclass; returns null, after logging, if none exists yet.
		final MainEngineServiceParams instance = (MainEngineServiceParams) EngineServiceParameters.getInstance();

		if (instance == null)
		{
			Logger.e(LOG_TAG, "Trying to get instance of not yet created singleton");
		}

		return instance;
	}

	public MainEngineServiceParams(final MainApplication application)
	{
		super();
		mApplication = application;
		mSettings = PreferenceManager.getDefaultSharedPreferences(application);
		
		// Runs either from a media-mounted broadcast or directly from the constructor, and does
		// nothing while the engine files path is null.
		final BroadcastReceiver mediaMountedBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if ( getEngineFilesPath() != null)
				{
					// Debug properties are reloaded here so that settings from debug.xml on newly
					// mounted storage take effect.
					final Properties debugProperties = loadDebugXML(context);
					setDebugProperties(debugProperties);

					Logger.i(LOG_TAG, "Creating QuareRexConfig");

					mQuareRexConfig = new QuareRexConfig();
					
					// The same staging check selects both the API key here and the Mapsafe server
					// type below, so the two always agree.
					if (ServerURLProvider.useStagingApiKey())
					{
						mQuareRexConfig.mApiKey = application.getString(R.string.QUAREREX_API_KEY_STAGING);
					}
					else
					{
						mQuareRexConfig.mApiKey = application.getString(R.string.QUAREREX_API_KEY_PRODUCTION);
					}
					mQuareRexConfig.mHybridDir = null;
					mQuareRexConfig.mCacheSizeMb = "0";
					// getQuareRexDir is non-null here because the engine files path was checked
					// above.
					mQuareRexConfig.mMapsafeDir = getQuareRexDir() + "/mapsafe";
					mQuareRexConfig.mHybridServerType = "Online";

					if(ServerURLProvider.useStagingApiKey())
					{
						mQuareRexConfig.mMapsafeServerType = "Staging";
					}
					else
					{
						mQuareRexConfig.mMapsafeServerType = "Production";
					}
					
					mQuareRexConfig.mMapsafeUserId = "";
					mQuareRexConfig.mDeviceID = getDeviceID();
					mQuareRexConfig.mUseLegacyMapsafeApi = false;
					
					// Falls back to an empty string when the external QuareRex directory is
					// unavailable.
					if(context.getExternalFilesDir("QuareRex") != null) {
						mQuareRexConfig.mSmartDataDataLocation = context.getExternalFilesDir("QuareRex").getAbsolutePath();
					} else {
						mQuareRexConfig.mSmartDataDataLocation = "";
					} 

					QuareRexConfigUtils.populateConfigServers(mQuareRexConfig);

					// Unregister now since we have what we need.
					context.unregisterReceiver(this);
				}
			}
		};

		IntentFilter filter =
				new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// Media-mounted broadcasts carry a file: data URI, so the filter needs this scheme to
		// match them.
		filter.addDataScheme("file");
		application.registerReceiver(mediaMountedBroadcastReceiver, filter);

		// Check if storage is initially available
		if (getEngineFilesPath() != null)
		{
			// The receiver ignores its Intent, so null is passed; it also unregisters itself from
			// the application, where it was registered.
			mediaMountedBroadcastReceiver.onReceive(application, null);
		}
		else
		{
			Logger.w(LOG_TAG, "External storage is not mounted");
		}

		mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals(mApplication.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN))) {
					Logger.i(LOG_TAG,
							"Mapsafe access token changed, will clear Quarerex directory on startup");
					// Persisted so the clear happens on the next startup; notifyQuareRexCleared
					// resets it to false.
					mSettings.edit()
							.putBoolean(SETTING_CLEAR_QUAREREX_DIR, true).commit();

					// Reads the token back through getMapsafeAccessToken, so a debug.xml token
					// still takes precedence over the newly stored one.
					MapsafeAccessToken mapsafeAccessToken = getMapsafeAccessToken();
					if (mapsafeAccessToken != null) {
						mApplication.getDistributedRouteManager().setAuthenticationTokens(
								mapsafeAccessToken.getToken(), mapsafeAccessToken.getProvider());
					}
				}
			}
		};
		// SharedPreferences keeps only a weak reference to listeners, so the listener is held in a
		// field to keep it alive.
		mSettings.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
	}

	public void refreshDebugProperties()
	{
		final Properties debugProperties = loadDebugXML(mApplication);
		setDebugProperties(debugProperties);
	}

	/**
	 * Static so it can be called before an instance exists; returns null when the application has
	 * no file directory.
	 */
	public static String getEngineFilesPath(final MainApplication application)
	{
		File engineFilesDir = application.getApplicationFilePath();
		return engineFilesDir == null ? null : engineFilesDir.getAbsolutePath();
	}

	/**
	 * Always returns a Properties object: empty when the context is null, external storage is
	 * unavailable, debug.xml does not exist or fails to parse.
	 */
	private static Properties loadDebugXML(Context context)
	{
		final Properties debugXML = new Properties();

		if (context == null)
		{
			Logger.e(LOG_TAG, "Could not load debug.xml; context is null");
		}
		else
		{
			File applicationFileDirectory = context.getExternalFilesDir(null);
			String applicationDirectory =
					applicationFileDirectory == null ? null : applicationFileDirectory
							.getAbsolutePath();
			if (applicationDirectory == null)
			{
				Logger.e(LOG_TAG, "Could not load debug.xml; external storage inaccessible");
			}
			else
			{
				try
				{
					File debugXMLPath = new File(applicationDirectory + "/debug.xml");

					if (debugXMLPath.exists())
					{
						final FileInputStream fis = new FileInputStream(debugXMLPath);
						// The finally block closes the stream even when loadFromXML throws; parse
						// errors are IOExceptions and are caught and logged below.
						try
						{
							debugXML.loadFromXML(fis);
						}
						finally
						{
							fis.close();
						}
					}
				}
				catch (IOException e)
				{
					Logger.e(LOG_TAG, "Could not load debug.xml; got exception:", e);
				}
			}
		}

		return debugXML;
	}

	@Override
	public boolean clearQuareRexOnStartup()
	{
		return mSettings.getBoolean(SETTING_CLEAR_QUAREREX_DIR, false);
	}

	@Override
	public void notifyQuareRexCleared()
	{
		// The listener writes the flag with commit, while this reset uses apply and writes
		// asynchronously.
		mSettings.edit().putBoolean(SETTING_CLEAR_QUAREREX_DIR, false).apply();
	}

	@Override
	public String getQuareRexDir()
	{
		final String path = getEngineFilesPath();
		return path == null ? null : path + "/QuareRex";
	}

	@Override
	public QuareRexConfig getQuareRexConfig()
	{
		return mQuareRexConfig;
	}

	@Override
	public String fetchQuareRexDeviceToken()
	{
		// Throws until the storage-dependent QuareRex config has been built.
		if (mQuareRexConfig == null)
		{
			throw new IllegalStateException("QuareRex is not configured, cannot fetch device token");
		}

		final String preferenceName = mApplication.getString(R.string.PREF_KEY_QUAREREX_DEVICE_TOKEN);
		// The token is computed at most once per successful fetch and then served from
		// preferences; a null result is not stored, so the next call tries again.
		String deviceToken = mSettings.getString(preferenceName, null);
		if (deviceToken == null)
		{
			deviceToken = USSUtils.getDeviceToken(mApplication.getDeviceID(), getQuareRexConfig().mApiKey);

			if (deviceToken != null)
			{
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString(preferenceName, deviceToken);
				editor.apply();
			}
		}
		return deviceToken;
	}

	@Override
	public MapsafeAccessToken getMapsafeAccessToken()
	{
		// Precedence: debug.xml token and provider, then the stored registration token with the
		// default provider, otherwise null.
		String accessToken = null;
		String providerID = MAPSAFE_PROVIDER_MAGELLAN;
		
		if (hasDebugProperty(DEBUG_XML_MAPSAFE_ACCESS_TOKEN_KEY)) {
			// A debug.xml token without a provider key yields an empty provider ID rather than the
			// default.
			providerID = getDebugProperty(DEBUG_XML_MAPSAFE_PROVIDER_KEY, "");
			accessToken = getDebugProperty(DEBUG_XML_MAPSAFE_ACCESS_TOKEN_KEY,"");
		} else {

			if(mSettings.contains(mApplication.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN))) {	
			    accessToken = mSettings.getString(mApplication.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN), "");
		    } else {
		    	return null;
		    }
		}

		return new MapsafeAccessToken(providerID, accessToken);
	}

	@Override
	public boolean clearMapsafeOnStartup()
	{
		return false;
	}

	@Override
	public void notifyMapsafeCleared()
	{
		// Nothing to do here.
	}

	@Override
	public POITypeMapping getPOITypeMapping()
	{
		return mApplication.getPoiTypeManager().getPOITypeMapping();
	}

	@Override
	public String getDeviceID()
	{
		return mApplication.getDeviceID();
	}
	
	@Override
	public String getFakeID() {
		return null;
	}

	@Override
	public String getMediaID()
	{
		// A PND app on PND hardware gets the fixed media ID; a PND app elsewhere sets the exiting
		// flag and returns null; any other app returns null.
		boolean isPNDApp = OdUtils.isPndApp(mApplication);
		boolean isPndHW = OdUtils.isPndHW(mApplication);

		String mediaID = null;
		if(isPNDApp) {
			if(isPndHW) {
				mediaID = "FreeTRX7Maps";
			} else {
				mApplication.setExitingFlag(true);
			}
		}
		return mediaID;
	}

	@Override
	public String getMapID() {
		
		// Computed once and cached in default preferences; the first call may block while
		// getMacAddress polls Wi-Fi.
		String preferenceMapIdKey = "WIFI_BASED_UNIQ_ID";
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mApplication);
		String mapID = pref.getString(preferenceMapIdKey, "");
		if (mapID.isEmpty()) {
			mapID = getMacAddress(mApplication).replace(":", "");
			// Example: MAC "a1:b2:c3:d4:e5:f6" becomes "a1b2c3d4e5f6", and its last eight
			// characters "c3d4e5f6" are appended to PRODUCT_ID; a MAC shorter than eight
			// characters without colons throws.
			mapID = mApplication.getString(R.string.PRODUCT_ID) + mapID.substring(mapID.length() - 8, mapID.length()); 
			pref.edit().putString(preferenceMapIdKey, mapID).commit();
		}	
		
		return mapID;
	}

	@Override
	public boolean useNMEAinsteadOfBinary() {
		return mSettings.getBoolean(NMEA_OVER_BINARY, mApplication.getResources().getBoolean(R.bool.build_configuration_use_NMEA_instead_of_binary));
	}
	
	/**
	 * Blocks the calling thread, polling every 500 ms until Wi-Fi reports a MAC address, for at most
	 * MAC_ADDRESS_POLLS polls; then UNKNOWN_MAC_ADDRESS stands for it. Wi-Fi may be turned on
	 * temporarily.
	 */
	public static String getMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) 
                context.getSystemService(Context.WIFI_SERVICE);
 
        // Wi-Fi is switched off again only if it was switched on here
        boolean disableAfterUse = false;
        if(!wifiMan.isWifiEnabled())
        	disableAfterUse = wifiMan.setWifiEnabled(true);
        
        String macAddress = null;
        int polls = 0;
        do{
	        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
	        macAddress = wifiInfo.getMacAddress();
	        if(macAddress == null){
		        try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt status and stops polling; Wi-Fi is still switched off
					// below if needed, and the placeholder address is returned.
					Thread.currentThread().interrupt();
					break;
				}
	        }
        }while(macAddress == null && ++polls < MAC_ADDRESS_POLLS);
        
        if(disableAfterUse)
        	wifiMan.setWifiEnabled(false);
        
        return macAddress != null ? macAddress : UNKNOWN_MAC_ADDRESS;
	 }

	@Override
	public String getGPSReplayFile()
	{
		// Any value other than "0" enables replay, e.g. "1" or "yes"; when disabled the result is
		// null rather than an empty string.
		final boolean replayingGps = !getDebugProperty("GPSReplayEnabled", "0").equals("0");
		return replayingGps ? getDebugProperty("GPSReplayFileName", "") : null;
	}

	@Override
	public String getCacheStatusRecordFile()
	{
		// Unlike the replay and traffic getters, these return an empty string rather than null
		// when the key is absent.
		return getDebugProperty("CacheLoggingFileName", "");
	}

	@Override
	public String getCacheStatusReplayFile()
	{
		return getDebugProperty("CacheReplayFileName", "");
	}

	@Override
	public String getTrafficReplayFile()
	{
		final boolean replayingTraffic = !getDebugProperty("TrafficReplayEnabled", "0").equals("0");
		return replayingTraffic ? getDebugProperty("TrafficReplayFileName", "") : null;
	}

	@Override
	public String getTrafficRecordFile()
	{
		final boolean recordingTraffic = !getDebugProperty("TrafficLoggingEnabled", "0").equals("0");
		return recordingTraffic ? getDebugProperty("TrafficLogFileName", "") : null;
	}

	@Override
	public Boolean getDisableRDSTMCTrafficFlag()
	{
		// Only the exact value "1" sets the flag, unlike the replay checks, which accept anything
		// but "0".
		return getDebugProperty("disableRDCTMCTraffic", "0").equals("1");
	}

	@Override
	public Boolean getDisableIPTrafficFlag()
	{
		return getDebugProperty("disableIPTraffic", "0").equals("1");
	}

	@Override
	public Context getContext()
	{
		return mApplication;
	}

	@Override
	public String getEngineFilesPath()
	{
		return getEngineFilesPath(mApplication);
	}

	@Override
	public String getAppDebugString()
	{
		return getDebugProperty("AppDebugString", "");
	}

	@Override
	public Engine.Units getEngineUnits()
	{
		// Only the stored value "mi" gives imperial units, and a missing value defaults to it;
		// "metr", as written by LocaleManager, or any other value gives metric.
		return mSettings.getString(mApplication.getString(R.string.PREF_KEY_UNITS), "mi").contentEquals("mi") ? Engine.Units.UNITS_IMPERIAL : Engine.Units.UNITS_METRIC;
	}

	@Override
	public void notifyActiveRoutePersisted(long id)
	{
		// For now, ignored
	}

	@Override
	public IAppLocaliser createAppLocaliser()
	{
		return new EngineStringLocaliser(mApplication, mSettings, "VoiceSelection.VOICE_PREFERENCE_KEY");
	}

	@Override
	public DataStore.IDefaultLocationNameBuilder getDataStoreDefaultNameBuilder()
	{
		return new DefaultLocationNameBuilder();
	}
	
	@Override
	public LastGPSFixManager createLastGPSFixManager() {
		// The last GPS fix goes to its own preferences file, not the default one used elsewhere in
		// this class.
		return new SmartPhoneLastGPSFixManager(mApplication, mApplication.getSharedPreferences(
				"com.melvera.ORV.Settings.LastGPS", Context.MODE_PRIVATE));
	}

	@Override
	public boolean isWeatherMapSupported() {
		return false;
	}
	
	@Override
	public float getDisplayDensity() {
		// A density that really read as 0 would be fetched again on every call.
		if (mDensity == 0) {
			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();	
			mDensity = metrics.density;
		}
		
		return mDensity;
	}

	/**
	 * Uses the address title field as the default name for a saved location.
	 */
	private class DefaultLocationNameBuilder implements DataStore.IDefaultLocationNameBuilder
	{
		@Override
		public String getDefaultLocationName(final Location location)
		{
			String name = null;
			FormattedAddress formattedAddress = location.getFormattedAddress(false);

			try
			{
				name = formattedAddress.getTitleField();
			}
			finally
			{
				// Releases the formatted address even if reading the title throws.
				formattedAddress.release();
			}

			return name;
		}
	}

	@Override
	public String getRasterCashManagerDirectoryPath() {
	
		return OdUtils.getRasterCashStoragePath(mApplication);
	}
}
