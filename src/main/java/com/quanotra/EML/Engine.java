/*
 * Exposes a native navigation engine to Java: nearly every method is a native call that returns a
 * manager, viewport or value from the engine behind mNativeID. The static initializer runs initIDs
 * before any of these can be called. An engine comes from createJupiterEngine, which turns the
 * Java executor and localiser callbacks into their native adapters, appends a fixed debug flag,
 * adds the display density from EngineServiceParameters and, on success, stores the base path for
 * getBasePath. The static priority helpers turn ITaskExecutor priorities into integers and hand
 * them to nativeSetPriorityAndPolicy for a given thread id.
 */
package com.quanotra.EML;

import android.graphics.Color;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.LogbookHOS.CalendarDayFactory;
import com.quanotra.EML.LogbookHOS.ChecklistManager;
import com.quanotra.EML.LogbookHOS.DriversManager;
import com.quanotra.EML.LogbookHOS.LogbookManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.DynamicGuidance;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.TW6AManager;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.EML.NetworkAdministrator.NetworkAdministrator;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.RedBoxManager.RedBoxManager;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexHybridFactoryParams;
import com.quanotra.EML.Searching.QuareRexOnlineFactoryParams;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.OffboardFactoryConfig;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchFactoryParams;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.StateMileage.StateMileageManager;
import com.quanotra.EML.Weather.WeatherMapProvider;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

import java.util.List;

public class Engine {
	/**
	 * Base path recorded by createJupiterEngine once native creation returns a non-null engine; it
	 * stays null until then, and getBasePath returns it as is.
	 */
	private String						mBasePath;
	//! method returns version of the engine
    public native String				getEngineVersion();
	//! An enumeration of Map data vendors
	public enum Vendor {
	    //! Unknown or not applicable
	    VENDOR_UNKNOWN,
	    //! The Tele Atlas vendor
	    VENDOR_TELE_ATLAS,
	    //! The NAVTEQ vendor
	    VENDOR_NAVTEQ
	};
	//! An enumeration of map regions
	public enum Region {
	    //! Unknown or not applicable
	    REGION_NONE,
	    //! North America
	    REGION_NORTH_AMERICA,
	    //! Mexico
	    REGION_MEXICO,
	    //! Europe
	    REGION_EUROPE,
	    //! New Zealand
	    REGION_NEW_ZEALAND,
	    //! Australia
	    REGION_AUSTRALIA
	};
    //! Get the map data region
    public native Region                getRegion();
    //! Get the base Map data vendor
    public native Vendor                getBaseMapVendor();
    //! Get the base Map data version (the format is implementation specific)
    public native String                getBaseMapVersion();
    //! Get the base Map data vendor ID
    public native String						getBaseMapVendorId();
    //! Get the details Map data vendor
    public native Vendor                getDetailMapVendor();
    //! Get the details Map data vendor ID
    public native String						getDetailMapVendorId();
    //! Get the details Map data version (the format is implementation specific)
    public native String                getDetailMapVersion();
    //! Get the geographical extent of Map data
    public native String                getGeographicAreas();
    //! Get an Error code that indicates the type of error, if any, occurred whilst loading the engine.
    public native Error						getError();
    //! Get the underlying location data source.
    public native LocationProvider      getLocationProvider();
    //! Get an object that can take location data and fabricate boat, car, etc positions from it.
    public native LocationResolver      getLocationResolver();
    //! Get the underlying location data sink.
    public native LocationDataReceiver  getLocationDataReceiver();
    //! Get the map view.
    public native MapViewport           createMapViewport(int width,
                                                          int height,
                                                          int maxTileBuckets,
                                                          Theme theme,
                                                          float reflexScale,
                                                          boolean reportClicks);
    /**
     * Preview variant: no tile bucket limit is passed, and the last flag selects detailed labels
     * instead of click reporting.
     */
    public native MapViewport           createPreviewViewport(int width,
    		                                                  int height,
    		                                                  Theme theme,
    		                                                  float reflexScale,
    		                                                  boolean detailedLabels);
    /**
     * Terrain variant of createMapViewport with the same size, bucket, theme and scale arguments
     * but no click reporting flag.
     */
    public native MapViewport           createTerrainViewport(int width,
                                                              int height,
                                                              int maxTileBuckets,
                                                              Theme theme,
                                                              float reflexScale);
    //! Get the map view for a junction view.
    public native StaticViewport createJunctionViewViewport(int width,
    													 int height,
									                     int maxTileBuckets,
									                     Theme theme,
									                     float reflexScale,
									                     JunctionViewInfo junctionViewInfo);
    //! Get the object used to calculate the route.
    private native RouteDirector        createRouteDirector(List<Location> waypoints, 
    		                                                RouteUserPreferencesVector routePrefs, 
    		                                                short bestTravelTimePresetId, 
    		                                                IRouteDirectorListener.NativeAdapter listener);
    /**
     * Public entry for route calculation: callers pass the Java listener, and this method gives
     * the native side that listener's NativeAdapter, or null when no listener is given, so a null
     * listener does not throw here.
     */
    public RouteDirector      createRouteDirector(List<Location> waypoints, 
            RouteUserPreferencesVector routePrefs, 
            short bestTravelTimePresetId, 
            IRouteDirectorListener listener) {
        // The NativeAdapter argument type binds this call to the private native overload rather
        // than back to this method, so it does not recurse.
        return createRouteDirector(waypoints,
                                   routePrefs,
                                   bestTravelTimePresetId,
                                   (listener != null) ? listener.getNativeAdapter() : null);
    }
    //! Get the object that manage dynamic guidance with reroute and detours.
    public native DynamicGuidance       getDynamicGuidance();
    //! Get the object that manage active guidance.
    public native ActiveGuidanceManager getActiveGuidanceManager();
    //! Get the object used to get user information.
	public native String 				getUserId();
	public native String 				getUserName();
	public native String 				getUserToken(boolean bAppend);

	/**
	 * Voice guidance languages accepted by setVoiceLanguage and reported by getVoiceLanguage;
	 * English, Mandarin and Portuguese appear once per regional variant.
	 */
	public enum Language {
		LANGUAGE_DANISH,
		LANGUAGE_DUTCH,
		LANGUAGE_ENGLISH_NA,
		LANGUAGE_ENGLISH_UK,
		LANGUAGE_ENGLISH_AU,
		LANGUAGE_ENGLISH_IN,
	    LANGUAGE_ENGLISH_ZA,
	    LANGUAGE_FINNISH,
	    LANGUAGE_FRENCH,
	    LANGUAGE_GERMAN,
	    LANGUAGE_ITALIAN,
	    LANGUAGE_JAPANESE,
	    LANGUAGE_MANDARIN_CN,
	    LANGUAGE_MANDARIN_TW,
	    LANGUAGE_CANTONESE_HK,
	    LANGUAGE_NORWEGIAN,
	    LANGUAGE_PORTUGUESE,
	    LANGUAGE_PORTUGUESE_BR,
	    LANGUAGE_SPANISH,
	    LANGUAGE_SWEDISH,
	    LANGUAGE_RUSSIAN
	};
    //! Set the language to use for voice guidance.
    public native void        			setVoiceLanguage(Language language, int gender);
    public native Language        		getVoiceLanguage();
    public native GuidanceVoiceManager  getGuidanceVoiceManager();
    public native NamedCacheManager 	getNamedCacheManager();
    public native NamedRasterCacheManager getNamedRasterCacheManager();
    public native OnlineRasterMapsManager getOnlineRasterMapsManager();
    //! Get the configuration and availability of the Searching objects.
    public native SearchFactory 		getSearchFactory();
    //! Get the quarerex-configuration and avalibility.
    public native QuareRexSearchFactory getQuareRexSearchFactory();
    //! Drivers log manager.
    public native DriversManager		getDriversManager();
    //! Get checklist manager
    public native ChecklistManager		getChecklistManager();
    //! Drivers log data saving, exporting e.g.
    public native LogbookManager		getLogbookManager();
    //! Set the preferred map units
    public enum Units {
    	/**
    	 * setUnits and getUnits exchange these values with the native engine; UNITS_INVALID is not
    	 * one of the three measurement systems and needs its own case wherever a Units value is
    	 * switched on.
    	 */
    	UNITS_INVALID,
        UNITS_METRIC,
        UNITS_IMPERIAL,
        UNITS_IMPERIAL_FRACTIONAL
    };
    //! Get the DistanceRounder used to present distances
    public native DistanceRounder getDistanceRounder();
    public native void setUnits(Units units);
    public native Units getUnits();
    /**
     * Takes the logging period as an int, the output location as a path string, and a
     * QuareRexConfig from the Searching package.
     */
    public native void initEventRecorder(int loggingPeriod, String outputPath, QuareRexConfig quareRexConfig );
    public native void updateLocalTimeOffset();
    /**
     * Both GoPro getters return a reference-counted GoProClient; the Hero3 variant also takes a
     * password, the Hero4 variant only the host.
     */
    public native GoProClient getGoProHero3Client(String Host, String BssPassword);
    public native GoProClient getGoProHero4Client(String Host);
    /**
     * Takes latitude and longitude as doubles and returns the elevation as a whole int.
     */
    public native int getTopoElev(double lat, double lng);
    public native StateMileageManager   getStateMileageManager();

    //! Sets the time of first fix
    public native void setTimeOfFirstFix(String date,String time, long absoluteTimeOffset);
    public native TimeZoneProvider getTimeZoneProvider();
    // Sun Movment Searching
    public native boolean isDaylight(GeographicCoord location);
    /**
     * Sunset and sunrise queries take the same GeographicCoord as isDaylight and return fractional
     * minutes as a double.
     */
    public native double getMinutesBeforeSunset(GeographicCoord location);
    public native double getMinutesBeforeSunrise(GeographicCoord location);
    public native String getISOCountryCode(GeographicCoord location);

    //HOS
    public native boolean configureHOS(String unitId,
									   GeographicCoord initialLocation);
    public native CalendarDayFactory getCalendarDayFactory();
    // The user data
    public native TrailDbSynchronization getTrailDbSynchronization();

	//! Get the RedBox Manager.
	public native RedBoxManager         getRedBoxManager();
	public native TripComputerManager 	getTripComputerManager();
	public native CacheLoggingManager 	getCacheLoggingManager();
    public native WeatherMapProvider    getWeatherMapProvider();

    public native TrafficManager		getTrafficManager();
    
    //! Login the given user
    public native String                LoginUser(String username, String password);
    public native boolean               logoutUser();
    public native boolean               IsLoggedIn();
    public native String                getMVC();
    
    public native boolean               SyncUserDataWithServer();
    
    //! get PA Basic App version
    public native String                 getPABasicVersion();
    //! get PA Premium app version
    public native String                 getPAPremiumVersion();
    //! Change Password of current user
    public native boolean				changePassword(String password);
    
    public native SafetyAlertsManager 	getSafetyAlertsManager();
    
    public native EventRecorder 		getSmartDataEventRecorder();
    
    // Route Handling Tw6A
	public native TW6AManager 			getTW6AManager();
	
    public native NetworkAdministrator 	getNetworkAdministrator();

    //! Delete all user data
    public native boolean         		deleteAllUserData();
    //! Destroy the engine
    public native void                  destroy();
    /**
     * areEngineTasksRunning reports on engine tasks; requestFreezeEngineTasks and
     * unfreezeEngineTasks are the matching calls to hold and release them.
     */
    public native boolean               areEngineTasksRunning();
    public native void                  requestFreezeEngineTasks();
	public native void                  unfreezeEngineTasks();
    
    /**
     * Track recording state: the two Is queries report recording and pause, Start and Stop return
     * a boolean result, while Pause and Resume return nothing.
     */
    public native boolean               IsTrackRecordingOn();
    public native boolean               IsTrackPauseOn();
    public native boolean               StartTrackRecording();
    public native boolean               StopTrackRecording();
    public native void               	PauseTrackRecording(); 
    public native void               	ResumeTrackRecording(); 
    /**
     * Each configure call hands a parameter object to the native side for one search back end; the
     * factory getters nearby return the configured factories.
     */
    public native void 					configureSearchFactory(SearchFactoryParams params);
    public native void					configureQuareRexOnline(QuareRexOnlineFactoryParams params);
    public native void					configureQuareRexHybrid(QuareRexHybridFactoryParams params);
    public native void					configureOffboard(OffboardFactoryConfig offboardConfig);
    public native OffboardSearchFactory	getOffboardSearchFactory();
    public native OffboardSearchFactory OffboardSearchFactoryForOffboard();
    public native boolean				isOffboard();
    public native void					addSearchResultToWishlist(SearchResult result);
    /**
     * Takes all five trail database paths in a single call.
     */
    public native boolean setTrailDbPaths(String currentSvrTrailDbPath, String trailDbIdxPath, String ugTrailDbPath, String ugTrailDbCopyPath, String ugTrailDbBackupPath);
    public native int loadUGDSTracks();
	
    /**
     * Identifier of the native engine this object wraps; final, so the constructor fixes it for
     * the object's lifetime.
     */
    private final int mNativeID;
    /**
     * Protected: code outside this package and its subclasses cannot call it, leaving
     * createJupiterEngine as their way to get an engine.
     */
    protected Engine(int nID) {
        mNativeID = nID;
    }

	public static native void checkJNIThreadInit();
    private static native void initIDs();
    /**
     * Native factory behind both createJupiterEngine overloads; it receives native adapters rather
     * than the Java callback interfaces, plus the display density.
     */
    private static native Engine createNativeJupiterEngine(String basePath,
    													   String unitID,
                                                           String sdCardID,
                                                           String fakeID,
                                                           String debugFlagsString,
                                                           ITaskExecutor.NativeAdapter taskExecutor,
                                                           IAppLocaliser.NativeAdapter appLocaliser,
                                                           String grammarPath, 
                                                           String rasterMapPath, 
                                                           POITypeMapping poiTypeMapping,
                                                           float displayDensity);
    static {
        // Runs once when the class is initialised, which the JVM completes before any static
        // method or constructor of Engine runs, so native IDs are set up before first use.
        initIDs();
    }
    
    /**
     * Native priority values used by setPriorityAndPolicyForTID: high maps to 0, normal to 10 and
     * low to 14, so the number grows as priority falls.
     */
    private static final int HIGH_TASK_PRIORITY      = 0;
    private static final int NORMAL_TASK_PRIORITY    = 10;
    private static final int LOW_TASK_PRIORITY       = 14;
    private static final int THREAD_PRIORITY_SEMI_BACKGROUND = 5;
    private static final int THREAD_PRIORITY_VERY_BACKGROUND = 14;
    private static final boolean USE_CGROUPS = true;

    private static native void nativeSetPriorityAndPolicy(int tid, int priority);

    /**
     * Applies the priority to the calling thread, using its thread id from
     * android.os.Process.myTid().
     */
    public static void setIntPriorityAndPolicy(int priority) {
        setIntPriorityAndPolicyForTID(android.os.Process.myTid(), priority);
    }

    /**
     * Passes the raw integer straight to native code with no range check in Java.
     */
    public static void setIntPriorityAndPolicyForTID(int tid, int priority) {
        nativeSetPriorityAndPolicy(tid, priority);
    }

    public static void setPriorityAndPolicy(ITaskExecutor.Priority priority) {
        setPriorityAndPolicyForTID(android.os.Process.myTid(), priority);
    }

    //! Map a task executor priority onto a native thread priority
    public static void setPriorityAndPolicyForTID(int tid, ITaskExecutor.Priority priority) {
        // Switching on a null priority throws NullPointerException, and any constant not listed
        // falls to default and leaves the thread untouched; for example, PRIORITY_LOW sends 14 for
        // tid.
        switch (priority) {
            case PRIORITY_LOW:
                setIntPriorityAndPolicyForTID(tid, LOW_TASK_PRIORITY);
                break;
            case PRIORITY_NORMAL:
                setIntPriorityAndPolicyForTID(tid, NORMAL_TASK_PRIORITY);
                break;
            case PRIORITY_HIGH:
                setIntPriorityAndPolicyForTID(tid, HIGH_TASK_PRIORITY);
                break;
            default:
                break;
        }
    }

    /**
     * Convenience overload that forwards every argument unchanged, with null as the fakeID.
     */
    public static Engine createJupiterEngine(String basePath,
                                             String unitID,
                                             String sdCardID,
                                             String debugFlagsString,
                                             ITaskExecutor taskExecutor,
                                             IAppLocaliser appLocaliser,
                                             String grammarPath, 
                                             String rasterMapPath, 
                                             POITypeMapping poiTypeMapping) {
    	return createJupiterEngine(basePath,
                                   unitID,
                                   sdCardID,
                                   null, 
                                   debugFlagsString,
                                   taskExecutor,
                                   appLocaliser,
                                   grammarPath, 
                                   rasterMapPath, 
                                   poiTypeMapping);
    }

    /**
     * Full factory; taskExecutor and appLocaliser may be null, and then null adapters are passed
     * to native code.
     */
    public static Engine createJupiterEngine(String basePath,
    										 String unitID,
    										 String sdCardID,
                                             String fakeID, 
                                             String debugFlagsString,
                                             ITaskExecutor taskExecutor,
                                             IAppLocaliser appLocaliser,
                                             String grammarPath, 
                                             String rasterMapPath, 
                                             POITypeMapping poiTypeMapping) {

    	// The debug flag string always gets ",dbgMGNLocSize=25" appended, so "a" becomes
    	// "a,dbgMGNLocSize=25", and a null string becomes "null,dbgMGNLocSize=25" through Java
    	// concatenation; display density is read from the EngineServiceParameters singleton at
    	// this moment.
    	Engine eng = createNativeJupiterEngine(basePath,
    										   unitID,
                                               sdCardID,
                                               fakeID, 
                                               debugFlagsString + ",dbgMGNLocSize=25", 
                                               (taskExecutor == null) ? null : taskExecutor.getNativeAdapter(), 
                                               (appLocaliser == null) ? null : appLocaliser.getNativeAdapter(),
                                               grammarPath, 
                                               rasterMapPath,
                                               poiTypeMapping,
                                               EngineServiceParameters.getInstance().getDisplayDensity());
    	// A null engine is returned unchanged, with no base path set and no on-screen message.
    	if(eng != null) {
    		eng.mBasePath = basePath;
    		// Shows the engine version through ScreenDebug in green once creation succeeds.
    		ScreenDebug.addMessage(10.0f, Color.GREEN, "Using Engine: " + eng.getEngineVersion());
    	}
    	return eng;
    }

    /**
     * Returns the path stored at creation, or null if createJupiterEngine did not set it.
     */
    public String getBasePath() {
    	return mBasePath;
    }

    
	/**
	 * Error values returned by getError for the engine load.
	 */
	public enum Error {
		//! No error
		ERROR_NONE,
	    // Map is probably locked
	    ERROR_MAP_SECURITY,
	    ERROR_MAP_LOAD,
	    // Nonspecific error
	    ERROR_UNKNOWN, 
	    // User interrupted
	    ERROR_USERINTERRUPTED
	};

}
