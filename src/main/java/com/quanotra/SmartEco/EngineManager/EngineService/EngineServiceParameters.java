package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.Context;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Parameter class used by the engine service to obtain information that
 * can't be obtained directly from the Android framework.
 * 
 * Because this is abstract this also acts as an interface for use by
 * the EngineService class. Any subclasses implement that interface 
 * and get registered with the engine service. This is a simple 
 * dependency injection approach.
 * 
 */
public abstract class EngineServiceParameters {
  
  /**
   * We only ever have one instance of this.
   */
  private static EngineServiceParameters smInstance = null;
  /**
   * Built lazily on first use and never rebuilt, so later changes to getAppDebugString are not
   * seen.
   */
  private Set<String> mAppDebugFlags;
  /**
   * Kept by reference; changing the properties object changes the results of later lookups.
   */
  private Properties mDebugProperties;
  
  /**
   * Get instance singleton.
   * @return Current parameter set (can be null)
   */
  public static synchronized EngineServiceParameters getInstance() {
    // Null until a subclass calls registerInstance; EngineService creation throws in that case.
    return smInstance;
  }
  
  /**
   * Registers this as the single active paramset.
   * Call this in your subclass instance constructor.
   * EngineService should pick the parameters up.
   * @param spParams New active EngineServiceParameters instance.
   */
  public static void registerInstance(EngineServiceParameters spParams) {
    // Replaces any earlier instance, so the last one registered wins.
    smInstance = spParams;
  }
  
  protected void setDebugProperties(Properties properties) {
      mDebugProperties = properties;
  }
  
  /**
   * Set the system time manually from the application
   * @param timestamp The system utc time in milliseconds
   * @return true on success, false otherwise
   */
  public boolean setSystemTime(long timestamp)
  {
	  // The base implementation never changes the time and always reports false; subclasses
	  // override it to support this.
	  return false;
  }

  
  /**
   * Returns the set of comma-separated flags from the app debug string.
   * @return the app debug flags
   */
  public Set<String> getAppDebugFlags() {
      if (mAppDebugFlags == null) {
          mAppDebugFlags = new HashSet<String>();
          String flags = getAppDebugString();
          if (flags != null) {
              // Tokens are not trimmed: "a, b" gives "a" and " b". String.split drops trailing
              // empties, so "a,,b," gives "a", "" and "b". An empty string gives a set holding "".
              String[] tokens = flags.split(",");
              for (String token : tokens) {
                  mAppDebugFlags.add(token);
              }
          }
      }
      return mAppDebugFlags;
  }
  
  public boolean isAppDebugFlagSet(String flag) {
      return getAppDebugFlags().contains(flag);
  }
  
  public boolean checkBoolDebugProperty(String key, boolean defaultValue) {
      String strValue = this.getDebugProperty(key, null);
      boolean boolValue = defaultValue;
      if (strValue != null) {
          // Boolean.valueOf is true only for "true", ignoring case. Any other value that is set,
          // such as "1", gives false rather than the default.
          boolValue = Boolean.valueOf(strValue);
      }
      return boolValue;
  }
  
  /**
   * Returns the value of a debug property with the given
   * key, or the given value if not set.
   * 
   * @param key property key
   * @param defaultValue value to return if property isn't set.
   * @return set value or defaultValue if not set.
   */
  public String getDebugProperty(String key, String defaultValue) {
      // With no properties set, every key falls back to the default.
      String result = defaultValue;
      if (mDebugProperties != null) {
          String value = mDebugProperties.getProperty(key);
          if (value != null) {
              result = value;
          }
      }
      return result;
  }

  public boolean hasDebugProperty(final String key) {
      // containsKey checks only this object's own entries, whereas getProperty also consults
      // Properties defaults, so the two can disagree.
      return (mDebugProperties == null) ? false : mDebugProperties.containsKey(key);
  }

  /**
   * Returns the debug string to be passed to the engine on startup.
   */
  public abstract String getAppDebugString();

  /**
   * Whether Quarerex data should be cleared on startup.
   */
  public abstract boolean clearQuareRexOnStartup();
  
  /**
   * Get path to engine directory. This should be set aside specifically for
   * engine data and is the root from which the maps directory is populated
   * (technical constraint)...
   */
  public abstract String getEngineFilesPath();
  
  /**
   * Must be implemented to return a path to an engine log file.
   * @return the file path
   */
  public abstract String getGPSReplayFile();
  
  /**
   * Return true you want to use NMEA instead of binary GPS data.
   * Return false if you are talking to an Android device that produces 
   * binary GPS messages (e.g. modern HTC phones)
   */
  public abstract boolean useNMEAinsteadOfBinary();
  
  /**
   * Get android Context object
   */
  public abstract Context getContext();
  
  /**
   * Get device ID
   */
  public abstract String getDeviceID();
  
  /**
   * Get the fake device ID to run the engine with, or null for none
   */
  public abstract String getFakeID();

  /**
   * Get QuareRexConfig (if used)
   */
  public abstract QuareRexConfig getQuareRexConfig();
  
  /**
  * Get QuareRex Token (if used)
  */
  public abstract String fetchQuareRexDeviceToken();
  
  /**
   * Get Mapsafe access token
   */
  public abstract MapsafeAccessToken getMapsafeAccessToken();

  /**
  * Get local application container dir
  */
  public abstract String getQuareRexDir();

  /**
   * Get any ID that changes with user
   */
  public abstract String getMapID();

  /**
   * Passed straight to startEngineInit along with the map and device IDs.
   */
  public abstract String getMediaID();
  
  /**
   * Should fetch display density for the current device 
   * 1.0 = mdpi, 1.5 = hdpi etc
   */
  public abstract float getDisplayDensity();
  
  /**
   * Get a record file name for cache status logging 
   * @return a file path, or an empty string if it is not used 
   */
  public abstract String getCacheStatusRecordFile();

  /**
   * Get a replay file name for cache status logging
   * @return a file path, or an empty string if it is not used 
   */
  public abstract String getCacheStatusReplayFile();

  /**
   * Should construct and return a shared IAppLocaliser 
   * implementation. By sharing this object we get a
   * little performance enhancement and promote consistency
   * of localisation across the UI.
   */
  public abstract IAppLocaliser createAppLocaliser();

  /**
   * Get an object for setting name based on time closest to now
   */
  public abstract DataStore.IDefaultLocationNameBuilder getDataStoreDefaultNameBuilder();
  
  /**
   * whether QuareRex weather map support libraries are available
   */
  public abstract boolean isWeatherMapSupported();
  
  /**
   * Allows us to get a persistence instance with extra info for persisting
   * active build state when periodic notifiations occur.
   */
  public abstract LastGPSFixManager createLastGPSFixManager();

  /**
   * Notification sent when active route is persisted.
   * Can be used to apply application-specific handling such
   * setting up a trip media association at the start of a
   * journey
   * 
   * @param sourceId
   */
  public abstract void notifyActiveRoutePersisted(long sourceId);

  /**
   * Notification sent for cloud made clear
   */
  public abstract void notifyQuareRexCleared();
  
  /**
   * Notification sent for map safe clear
   */
  public abstract void notifyMapsafeCleared();

  /**
   * Clear server if requested
   */
  public abstract boolean clearMapsafeOnStartup();

  /**
   * Get trafic record file to initialise traffic recording
   */
  public abstract String getTrafficRecordFile();

  public abstract String getTrafficReplayFile();

  /**
   * Disable the client side filtering of the improved RDS-TMC feed
   * for testing purposes.
   */
  public abstract Boolean getDisableIPTrafficFlag();
  public abstract Boolean getDisableRDSTMCTrafficFlag();

  /**
   * Passed as the last argument to startEngineInit.
   */
  public abstract String getRasterCashManagerDirectoryPath();

/**
* Get POI type mapping.
*/
  public abstract POITypeMapping getPOITypeMapping();

/**
 * Read once during engine creation and applied with setUnits; later changes are not applied by
 * that path.
 */
public abstract Engine.Units getEngineUnits();
}
