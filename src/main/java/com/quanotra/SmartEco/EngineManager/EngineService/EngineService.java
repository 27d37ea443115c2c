package com.quanotra.SmartEco.EngineManager.EngineService;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.DebugServices;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background service that supports the runtime engine single instance.
 * This class acts principally as a thin wrapper for EngineManager, completing
 * the remaining bits of engine functionality which are not required by the
 * broadcast receivers or fragments.
 * 
 */
public class EngineService extends Service {

  /**
   * The tag is shared by the inner implementation and by the static QuareRex clearing helpers.
   */
  private static final String LOG_TAG = "EngineService";
  /**
   * Created on the first start intent and dropped in onDestroy, so at most one engine build is in
   * flight per service instance.
   */
  private ConcreteImplementation mImpl   = null;
  private final IBinder mBinder = new LocalBinder();

  @Override
  public void onCreate() {
    // Does nothing
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      // A null intent means the service was restarted by the system; stop it.
      stopSelf();
    } else {
      // Repeated startService calls land here too; only the first one builds an implementation.
      if (mImpl == null) {
        mImpl = new ConcreteImplementation(EngineManager.getEngineManager());
      }
      // else we already have an impl, i.e. already running. Setup
      // here if we start passing anything down via the intent.
    }

    // START_NOT_STICKY together with the null-intent check means an engine is only ever built from
    // an explicit start, never from a system restart.
    return START_NOT_STICKY;
  }

  /**
   * Deletes the contents of the QuareRex folder on the device
   */
  public static void clearQuareRex() {
    // Static, so it can run with no service instance; it throws if no parameters subclass has
    // registered yet.
    final EngineServiceParameters engineServiceParameters = EngineServiceParameters.getInstance();
    if (engineServiceParameters == null) {
      throw new RuntimeException("No engine service parameters provided");
    }
    Logger.d(LOG_TAG, "Clearing Quarerex data directory");
    File dirFile = new File(engineServiceParameters.getQuareRexDir());
    deleteRecursive(dirFile);
    // Sent even when some entries could not be deleted, because deleteRecursive only logs
    // failures.
    engineServiceParameters.notifyQuareRexCleared();
    Logger.d(LOG_TAG, "Cleared Quarerex data directory");
  }

  /**
   * Utility routine to recursively delete folder contents
   *
   * @param fileOrDirectory
   */
  private static void deleteRecursive(File fileOrDirectory) {
    // A missing path is logged and treated as finished rather than as an error.
    if (!fileOrDirectory.exists()) {
      Logger.e(LOG_TAG, "Could not delete '" + fileOrDirectory.getAbsolutePath() + "' - does not exist");
      return;
    }
    // Children go first because File.delete fails on a non-empty directory.
    if (fileOrDirectory.isDirectory()) {
      for (File child : fileOrDirectory.listFiles()) {
        deleteRecursive(child);
      }
    }
    if (!fileOrDirectory.delete()) {
      Logger.e(LOG_TAG, "Could not delete '" + fileOrDirectory.getAbsolutePath() + "'");
    }
  }

  @Override
  public void onDestroy() {
    // Unregister before destroying so registry lookups stop returning an instance that is being
    // torn down.
    QuareRexResources quareRexResources = SingletonObjectRegistry.getInstance().getObject(QuareRexResources.class);
    if (quareRexResources != null) {
      SingletonObjectRegistry.getInstance().unregisterObject(QuareRexResources.class);
      quareRexResources.destroy();
    }
    if (mImpl != null) {
      // If construction is still running, this only sets a flag, and the creation thread tears the
      // engine down when it finishes.
      mImpl.destroy();
      EngineManager.clearEngineManager();
      mImpl = null;
    }
  }


  /* (non-Javadoc)
   * @see android.app.Service#onBind(android.content.Intent)
   */
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Returns the service object itself, so this binder is only usable by clients in the same
   * process.
   */
  public class LocalBinder extends Binder {
    public EngineService getService() {
      return EngineService.this;
    }
  }

  /**
   * Class that encapsulates the concrete implementation of the service.
   * The implementation is not started until after the Looper exists.
   */
  private class ConcreteImplementation {
    /**
     * A flag that will be set to true during object construction if an attempt to destroy
     * the object is make prior to construction completing.
     */
    final AtomicBoolean mDestructOnConstructed = new AtomicBoolean(false);

    /**
     * Written only by the creation thread; null means creation failed or was cancelled.
     */
    Engine mEngine;
    /**
     * Read and written under this object's monitor, the same lock that destroy holds.
     */
    boolean mIsConstructed;
    /**
     * Weak so this object does not keep a cleared EngineManager alive; every use re-reads it and
     * skips work if it is gone.
     */
    final WeakReference<EngineManager> mEngineManager;

    /**
     * Primary constructor.
     */
    ConcreteImplementation(EngineManager engineManager) {
      mEngineManager = new WeakReference<EngineManager>(engineManager);
      // Engine start runs off the main thread, so onStartCommand returns before the engine is
      // ready; readiness is reported through notifyInitComplete.
      new EngineCreationThread("EngineService-creation").start();
    }

    /**
     * Engine creation thread class.
     */
    private final class EngineCreationThread extends Thread {
      private EngineCreationThread(String name) {
        super(name);
      }

      public void run() {
        // Gives this thread a Looper so code run during startup that needs one on the current
        // thread can create it.
        Looper.prepare();
        Engine.checkJNIThreadInit();
        EngineManager engineManager = mEngineManager.get();
        if (engineManager != null) {
          try {
            doCreate(engineManager);
          } catch (final RuntimeException ex) {
            Logger.e(LOG_TAG, "Error when initializing ConcreteImplementation", ex);
            engineManager.notifyInitComplete(getApplicationContext(), false);
            stopSelf();
            EngineManager.clearEngineManager();
            shutdownEngineManager();
          }
        } else {
          Logger.w(LOG_TAG, "No EngineManager, skip creating ConcreteImplementation");
        }
      }
    }

    /**
     * Method called from the creation thread to do the actual object creation.
     */
    void doCreate(EngineManager engineManager) {
      //
      // Startup part 1 - setup parameters for engine startup
      //
      EngineServiceParameters engineServiceParameters = EngineServiceParameters.getInstance();
      if (engineServiceParameters == null) {
        throw new RuntimeException("No engine service parameters provided");
      }
      if (engineServiceParameters.getEngineFilesPath() == null) {
        // No engine files path available, e.g. the sdcard is unmounted.
        throw new RuntimeException("Cannot get engine files path - sdcard possibly unmounted");
      }

      QuareRexConfig quareRexConfig = engineServiceParameters.getQuareRexConfig();
      if(quareRexConfig != null && !quareRexConfig.mHybridServerType.equals("Online")) {
    	  Logger.i(LOG_TAG, "loading Hybrid library...");
      }
      Engine.checkJNIThreadInit();
      DebugServices.registerSelf();

      // Clear Quarerex on startup if required
      if (engineServiceParameters.clearQuareRexOnStartup()) {
        // Runs before the engine is started.
        clearQuareRex();
      }

      tryCreateEngine(engineServiceParameters, engineManager);
    }

    /**
     * Every outcome passes through the finally block, so notifyInitComplete is called exactly
     * once: on success, on failure and on a destroy request.
     */
    void tryCreateEngine(EngineServiceParameters engineServiceParameters, EngineManager engineManager) {
      boolean engineNeedsToBeDestroyed = false;
      boolean locationServiceConnected = false;
      try {
        Context context = engineServiceParameters.getContext();
        // QuareRex setup is never started from here
        boolean useQuarerex = false;
        // Startup part 2 - create engine object (also constructs GPS stuff)
        engineManager.startEngineInit(engineServiceParameters.getEngineFilesPath(),
            engineServiceParameters.getMapID(),
            engineServiceParameters.getMediaID(), engineServiceParameters.getDeviceID(),
            engineServiceParameters.getAppDebugString(),
            null,
            context,
            engineServiceParameters.createAppLocaliser(),
            engineServiceParameters.getPOITypeMapping(),
            engineServiceParameters.getRasterCashManagerDirectoryPath());
        mEngine = engineManager.getEngine();

        // Set persistent ugds vars
        String userId = "";
        // Logged-in users are identified by their engine user id; otherwise the device's
        // ANDROID_ID is used.
        if (mEngine.IsLoggedIn()) {
          userId = mEngine.getUserId();
        } else {
          userId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        TripDataProvider.SetUserId(userId);
        // Paths are appended to the engine files path, e.g. "/sdcard/eng" gives
        // "/sdcard/eng/UGDS/Trips/".
        mEngine.setTrailDbPaths(engineServiceParameters.getEngineFilesPath() + "/UGDS/Trips/",
            ServerURLProvider.getServerURL(ServerURLProvider.ServerType.TrailDbServer),
            ServerURLProvider.getServerURL(ServerURLProvider.ServerType.LiveDbServer),
            ServerURLProvider.getServerURL(ServerURLProvider.ServerType.GroupDbServer),
            ServerURLProvider.getServerURL(ServerURLProvider.ServerType.MediaDbServer));

        // Set preferred units using get UnitSI
        mEngine.setUnits(engineServiceParameters.getEngineUnits());

        // Startup part 3 - connect up GPS/NMEA stream & GPS lost handling
        WrappedLocationManager.getSharedInstance().connectToService(
            context,
            engineServiceParameters.createLastGPSFixManager());
        locationServiceConnected = true;

        // Enable non-default track replay (after engine created & start unpaused)
        String replayLogFile = engineServiceParameters.getGPSReplayFile();
        // A replay file replaces the real GPS source; a location jump is only flagged for real
        // GPS.
        if (null != replayLogFile) {
          WrappedLocationManager.getSharedInstance().playBackLog(replayLogFile);
        } else {// Enable real (non-replay) GPS source
          WrappedLocationManager.getSharedInstance().useGPSLocation();
          mEngine.getLocationProvider().setLocationJumpExpected();
        }

        // Finally start listening for location updates
        startLocationListening();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (null != locationManager) {
          Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          // The last known fix seeds the listener so the engine has a position before the first
          // new update. A fix at exactly 0,0 is treated as no fix.
          if (null != location && 0.0 != location.getLatitude() && 0.0 != location.getLongitude()) {
            engineManager.getLocationListener().mMostRecentLocation.setLatitude(location.getLatitude());
            engineManager.getLocationListener().mMostRecentLocation.setLongitude(location.getLongitude());
            engineManager.getLocationListener().repushMostRecentData();
          }
        }

        // Also start cache status logging (after engine created & start unpaused).
        // Alternatively enable playback of a previously generated one
        String cacheStatusRecordFile = engineServiceParameters.getCacheStatusRecordFile();
        // Recording takes precedence over replay, and both empty disables this step. A null value
        // throws and fails creation through the catch below.
        if (!cacheStatusRecordFile.isEmpty()) {
          mEngine.getCacheLoggingManager().startLogging(cacheStatusRecordFile);
        } else {
          String cacheStatusReplayFile = engineServiceParameters.getCacheStatusReplayFile();
          if (!cacheStatusReplayFile.isEmpty()) {
            mEngine.getCacheLoggingManager().startLogPlayback(cacheStatusReplayFile);
          }
        }

        //Start the setup of QuareRex resources and connect to Hybrid on a
        // background thread (if required)
        if (useQuarerex) {
          // destroy quarerex resources
          QuareRexResources quareRexResources = SingletonObjectRegistry.getInstance().getObject(QuareRexResources.class);
          if (quareRexResources != null) {
            SingletonObjectRegistry.getInstance().unregisterObject(QuareRexResources.class);
            quareRexResources.destroy();
          }

          new Thread(new InitQuareRexTask(new ContextWrapper(context), engineManager, engineServiceParameters.isWeatherMapSupported()), "InitQuareRex")
              .start();
        } else {
          // useQuarerex is always false, so this branch always runs and QuareRex completion is
          // signalled straight away.
          engineManager.notifyQuareRexInitialisationComplete();
        }

        // *KNOCK ON WOOD*: There is no step 4!

        // TODO: can move into a task for speed
        // Lock the processor in case the screen goes blank while we're going
        // around doing nothing.
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // newWakeLock does not acquire the lock; it is only handed to initActiveTrack.
        PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EngineService");

        // set user active track to the correct instance
        engineManager.initActiveTrack(wakeLock);

        // set up the data store (in Mapsafe when the QuareRex resources get registered)
        engineManager.initDataStore(getApplicationContext(),
            engineServiceParameters.getDataStoreDefaultNameBuilder());

        // write out map info file
        engineManager.writeOutMapInfo(engineServiceParameters.getEngineFilesPath() + "/MapInfo.xml");

        // Set under the same monitor as destroy, so destroy either sees a finished construction or
        // sets the flag before the check in finally.
        synchronized (this) {
          mIsConstructed = true;
        }
      } catch (final Exception ex) {
        Logger.e(LOG_TAG, "Failed to create engine", ex);
        engineNeedsToBeDestroyed = true;
        mEngine = null;
      } finally {
        boolean engineCreationInterrupted = false;
        // getAndSet clears the flag so teardown happens once. An engine built after destroy was
        // requested is discarded.
        if ((mEngine != null) && mDestructOnConstructed.getAndSet(false)) {
          Logger.e(LOG_TAG, "Failed to create engine - Engine requested to be destroyed immediately upon creation");
          mEngine = null;
          engineNeedsToBeDestroyed = true;
          engineCreationInterrupted = true;
        } else if (mEngine == null) {
          Logger.e(LOG_TAG, "Failed to create engine - mEngine is null before notifyInitComplete call!.");
        }
        // The interrupted flag is true only for a destroy request; plain failures pass false with
        // mEngine null.
        engineManager.notifyInitComplete(engineServiceParameters.getContext(), engineCreationInterrupted);

        if (engineNeedsToBeDestroyed) {
          // Teardown is posted to the main looper so stopSelf and listener shutdown run on the
          // main thread, after notifyInitComplete has returned.
          final Handler handler = new Handler(getApplication().getMainLooper());
          final boolean disconnectLocationService = locationServiceConnected;
          final Runnable stopTask = new Runnable() {
            @Override
            public void run() {
              stopLocationListening();
              if (disconnectLocationService) {
                WrappedLocationManager.getSharedInstance().disconnectFromService(
                    EngineService.this.getApplicationContext());
              }
              EngineManager.clearEngineManager();
              shutdownEngineManager();
              stopSelf();
            }
          };
          handler.post(stopTask);
        }
      }
    }

    /**
     * Start listening to location updates
     */
    synchronized void startLocationListening() {
      try {
        EngineManager engineManager = mEngineManager.get();
        if (engineManager != null) {
          EngineServiceParameters engineServiceParameters = EngineServiceParameters.getInstance();
          engineManager.startLocationListener(engineServiceParameters.createLastGPSFixManager());
        }
      } catch (EngineException ex) {
        Logger.e(LOG_TAG, "Engine not initialised properly", ex);
      }
      return;
    }

    /**
     * Stop listening to location updates
     */
    synchronized void stopLocationListening() {
      try {
        EngineManager engineManager = mEngineManager.get();
        if (engineManager != null) {
          engineManager.stopLocationListener();
        }
      } catch (EngineException ex) {
        Logger.e(LOG_TAG, "Engine not initialised properly", ex);
      }
    }

    /**
     * Handles destruction and ensures the engine is stopped (including all it's threads)
     * as well as the current connection to the NMEA stream.
     */
    synchronized void destroy() {
      // Before construction completes, destroy only leaves a request that tryCreateEngine acts on
      // in its finally block.
      if (mIsConstructed) {
        stopLocationListening();
        WrappedLocationManager.getSharedInstance().disconnectFromService(
            EngineService.this.getApplicationContext());
        shutdownEngineManager();
      } else {
        // set flag so that construction will destruct once
        // complete.
        mDestructOnConstructed.set(true);
      }
    }

    /**
     * Shut down engine when the engine manager becomes unavailable.
     */
    synchronized void shutdownEngineManager() {
      try {
        EngineManager engineManager = mEngineManager.get();
        if (engineManager != null) {
          engineManager.notifyShutdown();
        }
      } catch (EngineException ex) {
        Logger.e(LOG_TAG, "Engine not initialised properly", ex);
      }
    }
  }
}
