/*
 * Acts as the process-wide application object: it loads the native libraries, and on creation sets
 * up analytics, logging, locale, default preferences and hooks that run when the engine finishes
 * initializing. Shared services are created lazily on the first getter call. Several of them
 * register an engine shutdown listener that tears the service down and nulls its field, so a later
 * call builds a fresh one. Engine lifetime is tracked by a reference count: setEngine starts it at
 * one, increment and decrement adjust it, and reaching zero drops the engine and stops the
 * navigation service. ActivityRegistry turns activity resume and pause calls into foreground and
 * background events, which the distributed route manager follows.
 */
package com.melvera.ORV;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.solrelio.weblink.sdk.WEBLINK;
import com.crashlytics.android.Crashlytics;
import com.melvera.ORV.DistributedRoute.DistributedRouteListener;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.Journal.AdBanner;
import com.melvera.ORV.NavigationService.NavigatorService;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.melvera.ORV.Synchronization.SyncService;
import com.melvera.ORV.Util.CrashlyticsLogger;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.WaypointType.WaypointTypeManager;
import com.melvera.ORV.btproxy.androidserver.SilentBTProxyService;
import com.quanotra.Common.DebugLogging;
import com.quanotra.Common.LogConsole;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.CacheLoggingManager;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.ContentTemplate.ContentTemplateResolver;
import com.quanotra.SmartEco.DebugService;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteManagerDelegate;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.MyPlace.Models.MyPlacesModelContainer;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Persistence.PersistedOneTouch;
import com.quanotra.SmartEco.UI.ObjectDrop;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <code>Application</code> Class for storing and sharing System Wide
 * <code>Object</code> within the Application.
 * 
 */
public final class MainApplication extends Application {
	private final static String LOG_TAG = "SmartPhone";

    public static final String SERVER_ID = "magellangpsapp://";

    /**
     * Combined with a POIIconType value to form a visibility preference key;
     * setupDefaultPreferences checks the parking key built this way to decide whether first-run
     * defaults are needed.
     */
    public static final String PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX =
        "POIVisibility.";
    
    /**
     * Keys that setupDefaultPreferences sets to true when the parking visibility key is absent;
     * the static initializer creates the list empty.
     */
    private static final List<String> PREFERENCE_CONTENT_POI_MAIN_OPTIONS;
    
    static {
        // Loaded in this order when the class is initialized, which happens before onCreate runs,
        // so native engine code is available to every later call.
        System.loadLibrary("CMTSmartData");
        System.loadLibrary("EML");
        
        PREFERENCE_CONTENT_POI_MAIN_OPTIONS = new LinkedList<String>();
    }

	public AdBanner m_adBanner = null;

	public boolean isAdVisible() {
		// Ads show only when all three checks pass: the banner's static visibility flag is set,
		// OdUtils.isPND is false for this context, and the store reports no license for the
		// product list resource.
		return (AdBanner.m_bIsVisible && !OdUtils.isPND(this) && !getStoreInstance()
				.isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST));
	}

	private ActivityRegistry mActivityRegistry;

	/**
	 * Synchronized, so concurrent first calls still share a single registry.
	 */
	public synchronized ActivityRegistry getActivityRegistry() {
		if (mActivityRegistry == null) {
			mActivityRegistry = new ActivityRegistry();
		}
		return mActivityRegistry;
	}

	/**
	 * Debounces activity transitions. Each pause sets status PAUSING and starts a one-second
	 * timer. If an activity resumes before the timer fires, the timer is cancelled and listeners
	 * see PAUSING followed by RESUMED. Otherwise the timer marks the application as in the
	 * background and reports PAUSED. All state changes and listener calls happen while the
	 * registry's own lock is held.
	 */
	public static class ActivityRegistry {
		public static enum AppStatus {
			RESUMED, PAUSING, PAUSED
		}

		private AppStatus mStatus = AppStatus.RESUMED;

		private Timer mActivityTransitionTimer;
		private TimerTask mActivityTransitionTimerTask;

		private List<ApplicationBackgroundStatusListener> mListeners = new ArrayList<ApplicationBackgroundStatusListener>();

		private boolean mApplicationInBackground = false;
		/**
		 * Grace period in milliseconds between an activity pausing and the application being
		 * treated as backgrounded.
		 */
		private final long MAX_ACTIVITY_TRANSITION_TIME = 1000;

		public ActivityRegistry() {
		}

		/**
		 * Listeners receive !mApplicationInBackground, which is true when the resume arrives
		 * within the grace period. Example: a pause at t=0 ms and a resume at t=400 ms cancels the
		 * timer, so listeners get true; a resume at t=1500 ms comes after ResumeTimer ran, so they
		 * get false.
		 */
		public void appActivityResumed() {
			// Cancel previously set timer
			synchronized (this) {
				if (mActivityTransitionTimer != null) {
					// Cancelling stops a pending ResumeTimer so it cannot mark the application as
					// backgrounded after this resume; the Timer's thread also ends.
					mActivityTransitionTimer.cancel();
				}

				for (ApplicationBackgroundStatusListener l : mListeners) {
					l.onApplicationResumed(!mApplicationInBackground);
				}

				mApplicationInBackground = false;
				mStatus = AppStatus.RESUMED;
			}
		}

		/**
		 * Runs on the Timer's own thread. It locks the outer registry so its updates and callbacks
		 * cannot interleave with appActivityResumed or appActivityPaused on the main thread.
		 */
		private class ResumeTimer extends TimerTask {
			public void run() {
				synchronized (ActivityRegistry.this) {
					mApplicationInBackground = true;
					mStatus = AppStatus.PAUSED;

					for (ApplicationBackgroundStatusListener l : mListeners) {
						l.onApplicationPaused();
					}
				}
			}
		}
		
		public void appActivityPaused() {
			// Set timer for application in background
			mActivityTransitionTimer = new Timer();
			mActivityTransitionTimerTask = new ResumeTimer();

			synchronized (this) {
				mStatus = AppStatus.PAUSING;

				for (ApplicationBackgroundStatusListener l : mListeners) {
					l.onApplicationPausing();
				}
			}
			// Scheduled after the lock is released; if nothing resumes within 1000 ms, ResumeTimer
			// runs.
			mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
					MAX_ACTIVITY_TRANSITION_TIME);
		}

		public void register(ApplicationBackgroundStatusListener newListener) {
			synchronized (this) {
				// Duplicates are not checked, so a listener registered twice is called twice per
				// event.
				mListeners.add(newListener);
			}
		}

		public boolean unregister(ApplicationBackgroundStatusListener oldListener) {
			boolean res = false;
			synchronized (this) {
				// Removes one occurrence and reports whether the listener was present.
				res = mListeners.remove(oldListener);
			}
			return res;
		}

		/**
		 * Synchronized so a read on the main thread sees the value the timer thread wrote.
		 */
		public synchronized AppStatus getStatus() {
			return this.mStatus;
		}
	}

	/**
	 * onApplicationPausing and onApplicationResumed run on the thread that reported the activity
	 * change; onApplicationPaused runs on the timer thread. Each callback runs while the registry
	 * lock is held.
	 */
	public static interface ApplicationBackgroundStatusListener {
		public void onApplicationPausing();

		public void onApplicationPaused();

		public void onApplicationResumed(boolean comesFromPausingState);
	}

	private String mDeviceID;
	private String mSoftwareVersion;
	private POITypeManager mPOITypeManager;
	private WaypointTypeManager m_WPTypeManager;
	private ResourceProvider mResourceProvider;
	private ObjectDrop<ReferenceCountable> mReferenceCountableDrop;

	private LocalDataPointManager m_localDataPointManager;
	private DataPointAlertNotificationListener mDataPointSafetyAlertNotificationListener;

	private PersistedOneTouch m_onetouch;
	private PersistenceSearchRunner m_searchRunner;
	private StoreInstance m_storeInstance;

	/**
	 * Set to one by setEngine for a new engine; setExitingFlag and other callers move it up and
	 * down through the increment and decrement methods below.
	 */
	private int mEngineReferenceCount = 0;
	private Engine mEngine;
	/**
	 * True while the application has given up its own engine reference; see setExitingFlag.
	 */
	private boolean mExitingFlag = false;
	private DistributedRouteListener mDistributedRouteListener;
	private DistributedRouteManager mDistributedRouteManager;
	private DistributedRouteManagerDelegate mDistributedRouteManagerDelegate;

	/**
	 * Created in onCreate on the main thread, so runnables posted from worker threads run on the
	 * main looper.
	 */
	private Handler mHandler;
	private LogConsole m_defaultLogConsole = null;
	/** Background Handler for DistributedRoute **/
	private ApplicationBackgroundStatusListener mApplicationBackgroundStatusListener = new ApplicationBackgroundStatusListener() {

		@Override
		public void onApplicationResumed(boolean comesFromPausingState) {
			Logger.d(LOG_TAG, "Application resumed");
			// The manager is null before initDistributedRouteManager and after engine shutdown, so
			// each callback checks for it.
			DistributedRouteManager drmgr = getDistributedRouteManager();
			if (drmgr != null) {
				drmgr.setIsApplicationOnForeground(true);
			}
		}

		// The foreground flag is cleared as soon as pausing starts, not after the one-second grace
		// period; onApplicationPaused only logs.
		@Override
		public void onApplicationPausing() {
			Logger.d(LOG_TAG, "Application pausing");
			DistributedRouteManager drmgr = getDistributedRouteManager();
			if (drmgr != null) {
				drmgr.setIsApplicationOnForeground(false);
			}
		}

		@Override
		public void onApplicationPaused() {
			Logger.d(LOG_TAG, "Application paused");
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d(LOG_TAG, "onConfigurationChanged: " + newConfig);
		
		// mLocaleManager is assigned in onCreate; this guard covers configuration changes
		// delivered before that point.
		if (mLocaleManager != null) {
			mLocaleManager.updateLocale(newConfig);
		}
	}
	
	@Override
	public void onCreate() {
		// The order matters: analytics comes first, logging sinks are chosen before the first
		// Lifecycle log, and default preferences are written before the locale manager and engine
		// listeners are set up.
		super.onCreate();
		initAnalytics();

		// start wl sdk
		if(getResources().getBoolean(R.bool.build_configuration_weblink)) {
			WEBLINK.instance.init(this);
			WEBLINK.instance.setUiMode(1);
		}
		
		mHandler = new Handler();
		// getExternalFilesDir returns null when external storage is unavailable; in that case both
		// the debug service and the font replacement are skipped.
		File externalDir = getExternalFilesDir(null);
		if (externalDir != null) {
			File debugXmlFile = new File(externalDir, "debug.xml");
			// A debug.xml file in the external files directory starts DebugService, and the
			// directory's absolute path is passed as an extra.
			if (debugXmlFile.exists()) {
				Intent serviceIntent = new Intent(this, DebugService.class);
				serviceIntent.putExtra("DebugService.directory",
						externalDir.getAbsolutePath());
				// startService returns null when the service cannot be found, which is logged as
				// an error.
				if (startService(serviceIntent) == null) {
					Logger.e(LOG_TAG, "Error starting debugging service");
				}
			} else {
				Logger.i(LOG_TAG, "No debug.xml, DebugService is not started");				
			}	
			TypefaceReplacer.replaceFont(getApplicationContext(),
					"SERIF", "fonts/Avenir.ttc");						
		}

		// Remove default handler before adding a new one
		if (!new BundleVersionChecker(this).isDeveloperBuild()) {
			Assert.setEnabled(false);
			Crashlytics.start(this);
			DebugLogging.addLogConsole(CrashlyticsLogger.getInstance());
			Logger.removeDefaultHandler();
			Logger.addHandler(new Logger.LoggerHandler() {

				@Override
				public void log(int priority, String tag, String msg,
						Throwable tr) {
					// When a throwable is present, its stack trace is appended after a newline so
					// the crash log keeps it in one entry.
					Crashlytics.log(priority, tag, tr != null ? (msg + "\n" + Log
							.getStackTraceString(tr)) : msg);
				}
			});
		}
		else {
			m_defaultLogConsole  = new LogConsole();
			DebugLogging.addLogConsole(m_defaultLogConsole);
		}

		Logger.v("Lifecycle", "MainApplication onCreate");
		setupDefaultPreferences(this);

		// Application locale override
		mLocaleManager = new LocaleManager(getBaseContext());
		// The locale is applied from the current configuration here and reapplied on each
		// onConfigurationChanged.
		mLocaleManager.updateLocale(getBaseContext().getResources()
				.getConfiguration());
		
		
		try {
			// Class.forName initializes AsyncTask's static members on this thread, the main
			// thread, before any worker thread can trigger that initialization. A missing class is
			// only printed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// pass the QuareRex config to the engine's event recorder; a null
		// mHybridDir is replaced by "" for the call and restored afterwards
		EngineManager.getEngineManager().registerInitListener(
				new EngineManager.EngineInitListener() {
					@Override
					public void onEngineInitFailed(Engine.Error errorCode) {
					}

					@Override
					public void onEngineInitComplete(Engine engine) {
						QuareRexConfig config = MainEngineServiceParams
								.getInstance().getQuareRexConfig();
						String softVersion = getSoftwareVersion();
						String tempDir = config.mHybridDir;
						if (config.mHybridDir == null) {
							config.mHybridDir = "";
						}
						// The first argument is 10 * 1024 * 1024 = 10,485,760, with the
						// application version and the QuareRex config.
						engine.initEventRecorder(10 * 1024 * 1024,
								softVersion, config);
						config.mHybridDir = tempDir;
					}
				});

		
		EngineManager.getEngineManager().registerInitListener(new EngineManager.EngineInitListener() {
			@Override
			public void onEngineInitFailed(Engine.Error errorCode) {
			}

			@Override
			public void onEngineInitComplete(Engine engine) {
				// start background sync services
				SyncService.startService(getApplicationContext());

				// register on shutdown listener
				EngineManager.getEngineManager().registerOnShutdownListener(
						new EngineManager.OnShutdownListener() {
							@Override
							public void onShutdown() {
								SyncService.stopService(getApplicationContext());
							}
						});
				
				// When the cache-map build flag is set, the cache size becomes the number of pages
				// that fit in 500 MiB. Example: with a 4096-byte page, 524,288,000 / 4096 =
				// 128,000 pages. A zero page size is skipped to avoid dividing by zero.
				if (getResources().getBoolean(R.bool.build_configuration_cash_map)) {
					CacheLoggingManager cashMan = EngineManager.getEngineManager().getEngine().getCacheLoggingManager();
					int pageSize = cashMan.getCachePageSize();
					if(pageSize != 0){
						cashMan.setCacheSize((500 * 1024 * 1024) / pageSize);
					}					
				}		
			}
		});
		
        try {
            SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor settingsEditor = settings.edit();
            // PLAY_LOG_FILE is reset to false on every process start; commit writes synchronously,
            // and any exception is ignored.
            settingsEditor.putBoolean("PLAY_LOG_FILE", false);
			settingsEditor.commit(); 
		} catch (Exception e) {
		}
	}

	public String getDeviceID() {
		// Cached after the first non-null result; a null result from OdUtils is recomputed on the
		// next call.
		if (mDeviceID == null) {
			mDeviceID = OdUtils.getDeviceId(this);
		}
		return mDeviceID;
	}
	public String getSoftwareVersion() {
		if (mSoftwareVersion == null) {
			// On lookup failure, "" is cached so later calls do not retry; a null versionName is
			// looked up again on the next call.
			try {
				PackageInfo pkgInf = getPackageManager().getPackageInfo(getPackageName(), 0);
				mSoftwareVersion = pkgInf.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.w(LOG_TAG, "Failed to get application version");
				mSoftwareVersion = "";
			}
		}
		return mSoftwareVersion;
	}
	public POITypeManager getPoiTypeManager() {
		if (mPOITypeManager == null) {
			// The data path depends on the build type; see getApplicationFilePath.
			mPOITypeManager = new POITypeManager(getApplicationFilePath()
					.toString());
		}
		return mPOITypeManager;
	}

	public WaypointTypeManager getWPTypeManager() {
		if (m_WPTypeManager == null) {
			// If the constructor throws a RuntimeException, null is returned and the field stays
			// null, so the next call tries again.
			try {
				m_WPTypeManager = new WaypointTypeManager(getApplicationFilePath().toString());
			} catch (RuntimeException e) {
				return null;
			}
		}
		return m_WPTypeManager;
	}
	
	public ResourceProvider getResourceProvider() {
		if (mResourceProvider == null) {
			// Creates the POI type manager first if it does not exist yet.
			mResourceProvider = new ResourceProvider(getPoiTypeManager(), this);
		}
		return mResourceProvider;
	}

	public ObjectDrop<ReferenceCountable> getReferenceCountableDrop() {
		if (mReferenceCountableDrop == null) {
			// A single drop is kept for the process; it retains and releases objects by forwarding
			// to their own reference counting.
			mReferenceCountableDrop = new ObjectDrop<ReferenceCountable>(
					new ObjectDrop.RetainerReleaser<ReferenceCountable>() {
						@Override
						public void retain(ReferenceCountable object) {
							object.retain();
						}

						@Override
						public void release(ReferenceCountable object) {
							object.release();
						}
					});
		}

		return mReferenceCountableDrop;
	}

	public LocalDataPointManager getLocalDataPointManager() {
		// Creation is guarded by a lock on the factory class, which the shutdown listener also
		// uses. Only the caller that creates the manager goes on to register the preference and
		// alert listeners and the shutdown hook; later callers return at the early check. The
		// engine and localiser must already exist in EngineManager.
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		synchronized (LocalDataPointManagerFactory.class) {
			if (m_localDataPointManager != null) {
				return m_localDataPointManager;
			}
			m_localDataPointManager = LocalDataPointManagerFactory.create(EngineManager.getEngineManager()
					.getEngine(), EngineManager.getEngineManager()
					.getLocaliser(), settings, this);
		}

		final SharedPreferences.OnSharedPreferenceChangeListener preferencesListener = LocalDataPointManagerFactory
				.createSharedPreferencesListener(m_localDataPointManager,
						this);
		settings.registerOnSharedPreferenceChangeListener(preferencesListener);

		// listen for changes and issue audio alerts
		mDataPointSafetyAlertNotificationListener = new DataPointAlertNotificationListener();
		// The listener is attached only to the SAFETYALERTCLOSE list, so only changes to that list
		// can trigger audio alerts.
		m_localDataPointManager.addListener(mDataPointSafetyAlertNotificationListener,
				LocalDataPointManager.ListType.SAFETYALERTCLOSE);

		EngineManager.getEngineManager().registerOnShutdownListener(
				new EngineManager.OnShutdownListener() {
					@Override
					public void onShutdown() {
						// remove listener to stop safety alert audio
						// notifications
						Logger.d(LOG_TAG, "shutting down LocalDataPointManager");
						// Listeners are detached before destroy, and the field is cleared under
						// the same lock, so the next call after a restart builds a new manager
						// with new listeners.
						m_localDataPointManager
								.removeListener(
										mDataPointSafetyAlertNotificationListener,
										LocalDataPointManager.ListType.SAFETYALERTCLOSE);
						settings.unregisterOnSharedPreferenceChangeListener(preferencesListener);

						synchronized (LocalDataPointManagerFactory.class) {
							m_localDataPointManager.destroy();
							m_localDataPointManager = null;
						}
					}
				});

		return m_localDataPointManager;
	}

	public PersistedOneTouch getPersistedOnetouch() {
		if (m_onetouch == null) {
			// Assert is disabled on non-developer builds in onCreate, so this check only acts on
			// developer builds.
			Assert.assertNotNull(EngineManager.getEngineManager().getDataStore());
			final DataStore datastore = EngineManager.getEngineManager()
					.getDataStore();
			// The one-touch record is read inside a transaction that is ended in finally even if
			// the read throws; no accept is called. The result is cached for the life of the
			// process.
			final DataStore.Transaction transaction = datastore.beginTransaction();
			try {
				m_onetouch = datastore.getOneTouch(transaction);
			} finally {
				transaction.endTransaction();
			}
		}
		return m_onetouch;
	}

	public PersistenceSearchRunner getPersistenceSearchRunner() {
		if (m_searchRunner == null) {
			// Needs the engine to exist; like the check above, this assertion only acts on
			// developer builds.
			Assert.assertNotNull(EngineManager.getEngineManager().getEngine());
			m_searchRunner = new PersistenceSearchRunner();
			// The shutdown hook stops the runner's thread and clears the field so a later call
			// starts a new runner.
			EngineManager.getEngineManager().registerOnShutdownListener(
					new EngineManager.OnShutdownListener() {
						@Override
						public void onShutdown() {
							Logger.d(LOG_TAG, "shutting down main persistence search runner");
							try {
								m_searchRunner.stopThread();
								m_searchRunner = null;
							} catch (InterruptedException e) {
							}
						}
					});

			// The thread starts only after the shutdown hook is registered.
			m_searchRunner.startThread();
		}

		return m_searchRunner;
	}

	private MyPlacesModelContainer mMyPlacesModelContainer;

	public MyPlacesModelContainer getMyPlacesModelContainer() {
		// Stays null until setMyPlacesModelContainer is called.
		return mMyPlacesModelContainer;
	}

	public void setMyPlacesModelContainer(
			MyPlacesModelContainer myPlacesModelContainer) {
		mMyPlacesModelContainer = myPlacesModelContainer;
	}

	private LocaleManager mLocaleManager;

	/**
	 * Creates a content template location for the given location, typed
	 * "Gas" for the "Gas prices" provider and "Poi" otherwise.
	 * 
	 * @param location the source location
	 * @return the content template location
	 */
	public Location addContentTemplateType(Location location) {
		// Uses the first "provider" value. A case-insensitive match of "Gas prices" gives type
		// "Gas"; for example "GAS PRICES" gives "Gas" and "Parking" gives "Poi".
		String type = location.valueForKeyAtIndex("provider", 0L);
		return ContentTemplateResolver.createContentTemplateLocation(location,
				null, type.equalsIgnoreCase("Gas prices") ? "Gas" : "Poi");
	}

	public void savePlace(final String category,
			final Location notification, final SearchResultType type,
			final String provider, final String savedPlaceString) {
		// The template copy is made on the caller's thread, and the queued work releases it; the
		// caller keeps ownership of notification.
		final Location _notification = addContentTemplateType(notification);
		// The store runs later on the persistence search runner's thread, not on the caller's
		// thread.
		getPersistenceSearchRunner().enqueueCacheModifier(
				new PersistenceSearchRunner.ICacheModifier() {
					@Override
					public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
						final DataStore datastore = EngineManager
								.getEngineManager().getDataStore();
						final DataStore.Transaction transaction = datastore
								.beginTransaction();

						try {
							final PersistedLocation updated = datastore
									.storeLocation(transaction, _notification,
											type, provider, category, null);
							try {
								// "Temporary" updates the wishlist time and "RecentlySelected"
								// updates the last usage time; any other category gets neither
								// timestamp.
								if (category.equals("Temporary")) {
									updated.updateLastAddedToWishlist(transaction);
								} else if (category.equals("RecentlySelected")) {
									updated.updateLastUsageTime(transaction);
								}

								// The entry with the stored location's UUID is dropped from the
								// cache so the next cache read reloads it.
								cacheAccessor
										.removeItem(updated.getLocalUUID());

								// display toast
								if (savedPlaceString != null) {
									// Toasts must be shown from the main thread, so the message is
									// posted through the main-thread handler.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													MainApplication.this,
													savedPlaceString,
													Toast.LENGTH_SHORT).show();
										}
									});
								}

								// The transaction is accepted only when every step above succeeds;
								// otherwise it is ended without being accepted. The stored
								// location and the template copy are released in the finally
								// blocks in either case.
								transaction.accept();
							} finally {
								updated.release();
							}
						} finally {
							transaction.endTransaction();
							_notification.release();
						}
					}
				});
	}


	public StoreInstance getStoreInstance() {
		// Any exception from construction or from registering the shutdown hook is swallowed; if
		// the constructor fails, the field stays null and null is returned.
		try {
			if (m_storeInstance == null) {
				m_storeInstance = new StoreInstance(this);
				
				EngineManager.getEngineManager().registerOnShutdownListener(
						new EngineManager.OnShutdownListener() {
							@Override
							public void onShutdown() {
								Logger.d(LOG_TAG, "closing StoreInstance");
								m_storeInstance.close();
								m_storeInstance = null;
							}
						});
			}
		} catch (Exception e) {
		}
		return m_storeInstance;
	}

	/**
	 * NONE until a load is attempted; setEngineLoadAttempted records FAILURE and setEngine records
	 * SUCCESS or NONE.
	 */
	private EngineLoadState mEngineLoadState = EngineLoadState.NONE;

	public enum EngineLoadState {
		NONE, FAILURE, SUCCESS;
	}

	public void setEngineLoadAttempted() {
		// A failed attempt may only be recorded while no engine is held.
		Assert.assertNull(mEngine);
		mEngineLoadState = EngineLoadState.FAILURE;
	}

	public void setEngine(Engine engine) {
		// Once an engine is held, only null may replace it. The reference count must be zero at
		// entry, and a non-null engine starts the count at one. Example: setEngine(e) gives count
		// 1; one decrement brings it to 0, which calls setEngine(null) and sets the state back to
		// NONE.
		if (mEngine != null) {
			Assert.assertNull(engine);
		}
		mEngine = engine;

		Assert.assertEquals(mEngineReferenceCount, 0L);
		if (mEngine != null) {
			++mEngineReferenceCount;
		}

		mEngineLoadState = engine == null ? EngineLoadState.NONE
				: EngineLoadState.SUCCESS;
	}

	public synchronized void setExitingFlag(boolean flag) {
		// Repeating the current value does nothing. true gives up the application's own engine
		// reference and false takes it back. Example: with count 1, setExitingFlag(true) brings it
		// to 0, so the engine is dropped and NavigatorService is stopped.
		if (flag != mExitingFlag) {
			mExitingFlag = flag;

			if (mExitingFlag) {
				decrementEngineReferenceCount();
			} else {
				incrementEngineReferenceCount();
			}
		}
	}

	public synchronized boolean incrementEngineReferenceCount() {
		Logger.i(LOG_TAG, "Incrementing engine reference with count = "
				+ mEngineReferenceCount);
		boolean incremented = true;
		// No reference is added at zero because no engine is held; false tells the caller the
		// engine is gone. Example: a count of 2 becomes 3 and true is returned.
		if (mEngineReferenceCount == 0) {
			incremented = false;
		} else {
			++mEngineReferenceCount;
		}
		return incremented;
	}

	public synchronized int decrementEngineReferenceCount() {
		Logger.i(LOG_TAG, "Decrementing engine reference with count = "
				+ mEngineReferenceCount);
		int returnCount = 0;
		// Only enforced when assertions are enabled.
		Assert.assertTrue(mEngineReferenceCount > 0);

		returnCount = --mEngineReferenceCount;
		// The last reference clears the engine and stops the navigation service.
		if (returnCount == 0) {
			setEngine(null);

			// stop the navigation service
			stopService(new Intent(this, NavigatorService.class));
		}
		return returnCount;
	}

	public EngineLoadState getEngineLoadState() {
		return mEngineLoadState;
	}

	public Engine getEngine() {
		return mEngine;
	}

	public void initDistributedRouteManager() {

		// initialise Distributed Route.

		final ActiveGuidanceManager activeGuidanceManager = EngineManager
				.getEngineManager().getEngine().getActiveGuidanceManager();

		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String shareRouteKey = this
				.getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING);

		final boolean isParticipating = sharedPrefs.getBoolean(shareRouteKey,
				false);

		final DataStore dataStore = EngineManager.getEngineManager()
				.getDataStore();

		final PersistentSharedRoute persistentRoute = DistributedRouteUtils
				.getPersistentSharedRouteFromDataStore(dataStore);

		try {
			synchronized (this) {
				if (mDistributedRouteManager == null) {
					mDistributedRouteManagerDelegate = new DistributedRouteManagerDelegate(
							this,
							"com.quanotra.btproxy.androidserver.BTProxyService.BTProxyService",
							SilentBTProxyService.class);
					mDistributedRouteListener = new DistributedRouteListener(
							this, activeGuidanceManager);

					mDistributedRouteManager = new DistributedRouteManager(
							mDistributedRouteManagerDelegate
									.getNativeAdapter(),
							mDistributedRouteListener.getNativeAdapter(),
							EngineManager.getEngineManager().getEngine()
									.getLocationResolver(),
							DistributedRouteManager.DeviceType.DeviceTypeMobile, persistentRoute,
							isParticipating);

					mDistributedRouteManagerDelegate
							.setDistributedRouteManager(mDistributedRouteManager);
				} else {
					return;
				}
			}
			// Posted to the main thread, where the activity registry is updated. The status is
			// read when the runnable runs because the UI may have paused while initialization was
			// in progress.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The Application UI can pause whilst the initialisation is
					// running
					final ActivityRegistry.AppStatus appStatus = MainApplication.this
							.getActivityRegistry().getStatus();

					final MapsafeAccessToken token = EngineServiceParameters
							.getInstance().getMapsafeAccessToken();

					// Without an access token, no authentication tokens are set.
					if (token != null) {
						mDistributedRouteManager.setAuthenticationTokens(
								token.getToken(), token.getProvider());
					}

					// The registry only reports changes, so a non-resumed state at this moment is
					// pushed to the manager once here.
					if (appStatus != ActivityRegistry.AppStatus.RESUMED) {
						mDistributedRouteManager
								.setIsApplicationOnForeground(false);
					}

					getActivityRegistry().register(
							mApplicationBackgroundStatusListener);
				}
			});

			EngineManager.getEngineManager().registerOnShutdownListener(
					new EngineManager.OnShutdownListener() {
						@Override
						public void onShutdown() {
							Logger.d(LOG_TAG, "destroying DistributedRouteManager");
							getActivityRegistry().unregister(
									mApplicationBackgroundStatusListener);

							// The manager is released first, then the listener and delegate whose
							// adapters were passed to it.
							mDistributedRouteManager.release();
							mDistributedRouteManager = null;

							mDistributedRouteListener.destroy();
							mDistributedRouteListener = null;

							mDistributedRouteManagerDelegate.destroy();
							mDistributedRouteManagerDelegate = null;
						}
					});
		} finally {
			if (persistentRoute != null) {
				persistentRoute.release();
			}
		}
	}

	public synchronized DistributedRouteManager getDistributedRouteManager() {
		if (mDistributedRouteManager == null) {
			Logger.d(LOG_TAG,
					"Warning. Trying to access DRM before it is initialised. Returning null");
		}

		return mDistributedRouteManager;
	}

	/**
	 * Each preference XML is applied with readAgain true. The main POI options are switched on
	 * only when the parking visibility key is absent, which is the first-run case.
	 */
	public static void setupDefaultPreferences(Context context) {
		PreferenceManager.setDefaultValues(context,
				R.xml.preferences_general, true);
		PreferenceManager.setDefaultValues(context,
				R.xml.preferences_nav_and_maps, true);
		PreferenceManager.setDefaultValues(context,
				R.xml.preferences_content, true);
		PreferenceManager.setDefaultValues(context,
				R.xml.preferences_network, true);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (!prefs.contains(PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX
				+ POIIconType.POIIconType_PARKING)) {
			SharedPreferences.Editor edit = prefs.edit();

			for (String key : PREFERENCE_CONTENT_POI_MAIN_OPTIONS) {
				edit.putBoolean(key, true);
			}
			edit.commit();
		}
	}

	public File getApplicationFilePath() {
		// use external dir on developer builds; internal otherwise
		final BundleVersionChecker bundleVersionChecker = new BundleVersionChecker(
				this);

		// Developer builds use the external files directory, which can be null when storage is
		// unavailable; other builds use internal storage.
		if (bundleVersionChecker.isDeveloperBuild()) {
			return getExternalFilesDir(null);
		} else {
			return getFilesDir();
		}
	}

	private void initAnalytics() {
        // Analytics starts only when the build flag is set, and it is told whether this is a
        // developer build.
        if(getResources().getBoolean(R.bool.build_configuration_use_analytic)) {
            BundleVersionChecker bvc = new BundleVersionChecker(this);
            AnalitycsTools.Init(this, bvc.isDeveloperBuild(), R.xml.analytics_tracker);
        }
    }

	/* support classes */

	private final class DataPointAlertNotificationListener implements
			LocalDataPointManager.LocalDataPointListener, SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Event IDs of alerts queued with the safety alerts manager and not yet cancelled; each
		 * update compares against this set to find alerts that have disappeared.
		 */
		private final Set<Long> mQueuedAudioAlertIDs = new HashSet<Long>();

		private boolean mUseAudibleAlerts = true;

		public DataPointAlertNotificationListener() {
			final Context context = getApplicationContext();
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The initial true is replaced here by the stored preference, which defaults to false
			// when unset.
			mUseAudibleAlerts = prefs.getBoolean(
					context.getString(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS),
					false);
			// follow changes of the audible alerts setting
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onChanged(LocalDataPointManager.LocalDataPointList dataPoints) {
			// When audible alerts are off, updates are ignored entirely, including cancellation of
			// alerts queued earlier.
			if (mUseAudibleAlerts) {
				// only perform the check if audible alerts are requested
				checkAndIssueAudioNotification(dataPoints);
			}
		}

		@Override
		public void onDistancesUpdated(LocalDataPointManager.LocalDataPointList dataPoints) {
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
				String key) {
			// The key is compared against the preference key resource text; other keys are
			// ignored.
			if (key.equals(getApplicationContext().getText(
					R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS))) {
				mUseAudibleAlerts = sharedPrefs.getBoolean(key, false);
			}
		}

		/**
		 * Every queued ID starts out stale. Points without an alert, or marked NOT_REQUIRED, are
		 * skipped; every other point keeps its ID off the stale set. REQUIRED points are queued,
		 * at most once per area alert type in this pass, and then marked NOTIFIED so later updates
		 * skip them. Example: queued {5, 7}; an update holds 7 (NOTIFIED) and 9 (REQUIRED), so 9
		 * is queued, 5 is cancelled, and the set becomes {7, 9}.
		 */
		private void checkAndIssueAudioNotification(LocalDataPointManager.LocalDataPointList dataPoints) {
			final SafetyAlertsManager safetyAlertsManager = EngineManager
					.getEngineManager().getEngine().getSafetyAlertsManager();

			// determine which queued alerts are stale and need to be cancelled
			Set<Long> staleQueuedAudioAlertIDs = new HashSet<Long>();
			staleQueuedAudioAlertIDs.addAll(mQueuedAudioAlertIDs);

			// needed so we don't play an alert per area that occurs
			EnumSet<SafetyAlert.Type> notifiedAreaAlerts = EnumSet
					.noneOf(SafetyAlert.Type.class);

			for (LocalDataPointManager.LocalDataPoint dataPoint : dataPoints) {
				// Every data point in the list must be an AlertDataPoint; any other type throws
				// ClassCastException.
				AlertDataPoint alertDataPoint = (AlertDataPoint) dataPoint;
				SafetyAlert safetyAlert = alertDataPoint.getSafetyAlert();

				if (safetyAlert == null
						|| AlertDataPoint.NotificationType.NOT_REQUIRED == alertDataPoint
								.getAudioNotificationStatus()) {
					continue;
				}

				staleQueuedAudioAlertIDs.remove(alertDataPoint.getEventID());

				if (AlertDataPoint.NotificationType.REQUIRED == alertDataPoint
						.getAudioNotificationStatus()) {
					// For area types, a second point of an already queued type in the same pass is
					// marked NOTIFIED without audio, and its ID is not tracked. Types that are not
					// area alerts are never added to the EnumSet, so each such point is queued.
					if (!notifiedAreaAlerts.contains(safetyAlert.mType)) {
						safetyAlertsManager.queueAudioAlert(
								alertDataPoint.getEventID(),
								AlertDataPoint
										.isSpeedAudibleForAlertType(safetyAlert.mType),
								getResources().getBoolean(
										R.bool.PLAY_GONG_BEFORE_SAFETY_ALERT));

						mQueuedAudioAlertIDs.add(alertDataPoint.getEventID());

						if (SafetyAlertDataPointProvider
								.isAreaAlert(safetyAlert.mType)) {
							notifiedAreaAlerts.add(safetyAlert.mType);
						}
					}

					alertDataPoint
							.setAudioNotificationStatus(AlertDataPoint.NotificationType.NOTIFIED);
				}
			}

			// IDs still marked stale belong to alerts no longer in the list, so their queued audio
			// is cancelled and they stop being tracked.
			for (long staleAlertID : staleQueuedAudioAlertIDs) {
				safetyAlertsManager.cancelQueuedAudioAlert(staleAlertID);
				mQueuedAudioAlertIDs.remove(staleAlertID);
			}
		}
	}

	/**
	 * Replaces a static default Typeface field by reflection, so text that uses that default
	 * family renders with a font loaded from the assets.
	 */
	public static class TypefaceReplacer {

	    /**
	     *
	     * @param context        The Application Context of Context in which to replace Default Font
	     * @param typeFaceName   The Name of the Default Type Face we want to replace
	     * @param fontFile       The Font File, Including path in Assets Folder...
	     */
	    public static void replaceFont(Context context, String typeFaceName, String fontFile)
	    {
	            try {

	                // The font is loaded before the field lookup; a failure here is not among the
	                // caught exceptions and propagates to the caller.
	                Typeface tfCustomFont = Typeface.createFromAsset(context.getAssets(), fontFile);

	                // Looks up the static field named by typeFaceName, for example "SERIF", and
	                // sets it with a null target because the field is static.
	                Field fieldDefaultFont = Typeface.class.getDeclaredField(typeFaceName);
	                fieldDefaultFont.setAccessible(true);
	                fieldDefaultFont.set(null, tfCustomFont);

	            } catch (NoSuchFieldException e) {
	            	Logger.e("overrideFont", "Can't set font " + fontFile + " instead of " + typeFaceName + " ERROR:" + e.getMessage());
	            } catch (IllegalAccessException e) {
	            	Logger.e("overrideFont", "Can't set font " + fontFile + " instead of " + typeFaceName + " ERROR:" + e.getMessage());
	            } catch (IllegalArgumentException e) {
	            	Logger.e("overrideFont", "Can't set font " + fontFile + " instead of " + typeFaceName + " ERROR:" + e.getMessage());
	            }
	    }
	}

}
