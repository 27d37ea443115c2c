/*
 * Owns the process-wide navigation Engine and drives its lifecycle. startEngineInit creates the
 * engine and records its error. notifyInitComplete publishes the outcome to init listeners and
 * starts the guidance update thread. initDataStore and initActiveTrack build objects that need a
 * live engine. notifyShutdown tears everything down in a fixed order. A one-permit semaphore means
 * a new EngineManager is only constructed after the previous one's notifyShutdown has run.
 * pauseEngine and resumeEngine freeze and unfreeze engine tasks, GPS input and traffic. QuareRex
 * validation progress is tracked separately, with its own listeners.
 */
package com.quanotra.SmartEco.EngineManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Xml;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.EngineManager.EngineService.ActiveGuidancePersistenceListener;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlSerializer;

public class EngineManager
{
	/**
	 * Created lazily by getEngineManager and dropped only by clearEngineManager; notifyShutdown
	 * leaves it set.
	 */
	private static EngineManager smEngineManager;
	private static String LOG_TAG = "EngineManager";
	private static String PNDMask = "0908"; 
	/**
	 * One permit, taken by each constructor and given back only at the end of notifyShutdown, so a
	 * second instance blocks in its constructor until the first has shut down.
	 */
	private static final Semaphore smAllowCreatingEngineManager = new Semaphore(1);

	private IAppLocaliser mAppLocaliser;

	private DataStore mDataStore;
	private ActiveGuidancePersistenceListener mActiveGuidancePersistenceListener;
	/**
	 * Created and started only when init succeeds, paused and resumed with the engine, and joined
	 * on shutdown.
	 */
	ActiveGuidanceUpdateThread mActiveGuidanceUpdate;
	private GPSLocationListener mLocationListener;
	/**
	 * True between pauseLocationListener and resumeLocationListener; it makes repeated pause or
	 * resume calls return early.
	 */
	private boolean mLocationListenerPaused;
	private ActiveTrackManager mActiveTrackManager = null;
	/**
	 * Bound to the main looper, so the traffic resume runs on the main thread whichever thread
	 * called resumeEngine.
	 */
	private Handler mResumeTrafficHandler = new Handler(Looper.getMainLooper());
	private Runnable mResumeTraffic = new Runnable()
	{
		public void run()
		{
			// Drops any other pending copy of this runnable, so several quick resumeEngine calls
			// resume traffic once.
			mResumeTrafficHandler.removeCallbacks(this);
			// The engine is read at run time; it is null after notifyShutdown or before creation,
			// which skips the resume.
			Engine theEngine = getEngineManager().getEngine();
			if(theEngine != null)
			{
				theEngine.getTrafficManager().onResume();
			}
		}
	};


	public interface OnShutdownListener
	{
		/**
		 * This method is called before EngineManager is shut down
		 */
		public void onShutdown();
	}

	public interface OnPostShutdownListener
	{
		/**
		 * This method is called after EngineManager has been shut down.
		 */
		public void onPostShutdown();
	}
	
	public interface EngineInitListener
	{
		public void onEngineInitComplete(Engine engine);
		public void onEngineInitFailed(Engine.Error error);
	}

	public interface QuareRexInitialisationListener
	{
		/**
		 * Called when the initialisation of the cloud made sdk has started.
		 */
		public void onQuareRexValidationStarted();

		/**
		 * called when the cloud made sdk has been initialised.
		 */
		public void onQuareRexInitialisationComplete();
	}
	
	//when null, then we don't know yet whether engine is created ok
	//note that this is not an	ERROR_NONE, it's a null!!!
	//error is set to ERROR_NONE only in case the engine was created for real
	private Engine.Error	mEngineError;
	/**
	 * Set by startEngineInit; destroyed and set to null by notifyShutdown.
	 */
	private Engine			mEngine;
	/**
	 * Passed into the engine at creation so engine tasks run on its pool; shut down in
	 * notifyShutdown.
	 */
	private final PooledEngineTaskExecutor mTaskExecutor = new PooledEngineTaskExecutor();

	/**
	 * Cleared while track recording is active, so pauseEngine keeps feeding GPS to the engine.
	 */
	private boolean mLocationListenerPauseEnable = true;
	
	/**
	 * Its monitor also guards mEngineInitAttemptComplete, so a listener registering during
	 * notifyInitComplete is either called by the loop there or reads the outcome itself.
	 */
	private final Set<EngineInitListener> mInitListeners = new HashSet<EngineInitListener>();
	private final Set<QuareRexInitialisationListener> mQuareRexListeners = new HashSet<QuareRexInitialisationListener>();
	private boolean mQuareRexValidationStarted = false;
	private boolean mQuareRexValidationCompleted = false;
	/**
	 * Set once by notifyInitComplete; from then on registerInitListener reports the stored outcome
	 * immediately.
	 */
	private boolean mEngineInitAttemptComplete = false;
	
	private final List<OnShutdownListener> mOnShutdownListeners = new Vector<OnShutdownListener>();
	private final ArrayList<OnPostShutdownListener> mOnPostShutdownListeners = new ArrayList<OnPostShutdownListener>();

    /**
     * This just allows callers to determine if the engine is probably ready without using
     * all the expensive setup necessary to do a full init
     * @return true if you can probably get the engine without an exception
     */
    public static boolean isEngineReady()
    {
        // Reads mEngine directly, so this can be true for an engine that reported an error, in
        // which case getEngine still throws.
        return isEngineManagerValid() && (getEngineManager().mEngine != null);
    }

	public void registerOnShutdownListener( OnShutdownListener listener )
	{
		Assert.assertNotNull( listener );
		mOnShutdownListeners.add( listener );
	}

	public void unregisterOnShutdownListener( OnShutdownListener listener )
	{
		Assert.assertNotNull( listener );
		mOnShutdownListeners.remove( listener );
	}
	
	public void registerOnPostShutdownListener( OnPostShutdownListener listener )
	{
		mOnPostShutdownListeners.add( listener );
	}

	public static synchronized EngineManager getEngineManager()
	{
		// The constructor may block on the semaphore while this class lock is held.
		if(smEngineManager == null)
		{
			smEngineManager = new EngineManager();
		}
		
		return smEngineManager;
	}
	
	public static synchronized void clearEngineManager()
	{
		// Only forgets the reference; the old instance keeps its permit until its notifyShutdown
		// runs, so the next getEngineManager call waits for that.
		smEngineManager = null;
	}
	
	public static boolean isEngineManagerValid()
	{
		return smEngineManager != null;
	}
	
	private EngineManager()
	{
		try
		{
			// Blocks until the previous instance has released the permit in notifyShutdown.
			smAllowCreatingEngineManager.acquire();
		}
		catch (InterruptedException e)
		{
			// An interrupt surfaces as an unchecked exception out of getEngineManager.
			throw new RuntimeException("Interrupted while creating an EngineManager");
		}
	}
	
	public void registerInitListener(EngineInitListener listener)
	{
		synchronized (mInitListeners)
		{
			boolean add = true;
			if(mEngineInitAttemptComplete)
			{
				if(Engine.Error.ERROR_NONE == mEngineError)
				{
					// A successful outcome is final, so the listener is not kept.
					add = false;
					listener.onEngineInitComplete(mEngine);
				}
				else
				{					
					// After a failure, add stays true: the listener hears about the failure now
					// and also stays registered, matching notifyInitComplete, which keeps
					// listeners after a failure.
					listener.onEngineInitFailed(mEngineError);
				}
			}

			if(add)
			{
				mInitListeners.add( listener );
			}
		}
	}
	
	public void removeInitListener(EngineInitListener listener)
	{
		synchronized (mInitListeners)
		{
			mInitListeners.remove( listener );
		}
	}

	/**
	 * With reportOld, a listener that arrives mid-validation gets onQuareRexValidationStarted now
	 * and stays registered for completion. One that arrives after completion gets
	 * onQuareRexInitialisationComplete now and is not stored. Without reportOld, a listener
	 * registered after completion is neither called nor stored.
	 */
	public void registerQuareRexInitListener( QuareRexInitialisationListener listener, boolean reportOld )
	{
		synchronized (mQuareRexListeners)
		{
			if( reportOld && ((mQuareRexValidationStarted) || (mQuareRexValidationCompleted)))
			{
				if( mQuareRexValidationCompleted == false )
				{
					listener.onQuareRexValidationStarted();
					mQuareRexListeners.add( listener );
				}
				else
				{
					listener.onQuareRexInitialisationComplete();
				}
			}
			else
			{
				// Without reportOld, a listener arriving mid-validation is stored for completion
				// but never told that validation started.
				if( mQuareRexValidationCompleted == false )
				{
					mQuareRexListeners.add( listener );
				}
			}
		}
	}

	public void removeQuareRexInitListener( QuareRexInitialisationListener listener )
	{
		synchronized (mQuareRexListeners)
		{
			mQuareRexListeners.remove(listener);
		}
	}

	public void notifyInitComplete(Context context, boolean creationInterrupted )
	{
		// User interruption overrides whatever startEngineInit recorded, even ERROR_NONE, so the
		// guidance thread is then not started.
		if( creationInterrupted )
		{
			mEngineError = Engine.Error.ERROR_USERINTERRUPTED;
		}
		
		if( mEngineError == Engine.Error.ERROR_NONE )
		{
			// Started only after a successful creation; pauseEngine, resumeEngine,
			// requestUTCTimeJump and notifyShutdown all check it for null.
			mActiveGuidanceUpdate = new ActiveGuidanceUpdateThread(context, this);
			mActiveGuidanceUpdate.start();
		}
		
		if(mEngineError == null)
		{
			// Null here means startEngineInit never recorded a result; ERROR_UNKNOWN makes
			// getEngine throw from now on instead of returning null.
			mEngineError = Engine.Error.ERROR_UNKNOWN;
		}
		
		synchronized (mInitListeners)
		{
			// Set inside the lock, so registerInitListener either joins the set before this point
			// or reads the final outcome after it.
			mEngineInitAttemptComplete = true;
			
			if(mEngineError == Engine.Error.ERROR_NONE)
			{
				for(EngineInitListener l : mInitListeners)
				{
					if(mEngine == null) Logger.e(LOG_TAG, "EngineInitListener::onEngineInitComplete is going to be called with the mEngine == null");
					
					l.onEngineInitComplete(mEngine);
				}
				
				// After success listeners are dropped; on failure they stay in the set.
				mInitListeners.clear();
			}
			else
			{		
				for(EngineInitListener l : mInitListeners)
				{
					l.onEngineInitFailed(mEngineError);
				}
			}
		}
	}
	
	public void notifyQuareRexValidationStarted()
	{
		synchronized( mQuareRexListeners )
		{
			// Validation may start only once, and never after completion.
			Assert.assertTrue( (mQuareRexValidationStarted == false) && (mQuareRexValidationCompleted == false) );
			mQuareRexValidationStarted = true;
			
			for( QuareRexInitialisationListener l : mQuareRexListeners )
			{
				l.onQuareRexValidationStarted();
			}
		}
	}

	public void notifyQuareRexInitialisationComplete()
	{
		synchronized( mQuareRexListeners )
		{
			// Repeated completion calls are ignored, so each listener hears about completion at
			// most once.
			if( mQuareRexValidationCompleted == false )
			{
				mQuareRexValidationCompleted = true;
				
				for( QuareRexInitialisationListener l : mQuareRexListeners )
				{
					l.onQuareRexInitialisationComplete();
				}
				
				// Once the flag is set, registerQuareRexInitListener never stores a listener, so
				// the set stays empty.
				mQuareRexListeners.clear();
			}
		}
	}

	public boolean quareRexInitialisationCompleted()
	{
		return mQuareRexValidationCompleted;
	}
	
	public IAppLocaliser getLocaliser()
	{
		return mAppLocaliser;
	}
		
	public Engine getEngine() throws EngineException
	{
		// A null error means no creation attempt has been recorded, so this returns null instead
		// of throwing. After a successful init followed by notifyShutdown it also returns null.
		if( (mEngineError != null) && (Engine.Error.ERROR_NONE != mEngineError) )
			throw new EngineException(mEngineError);

		return mEngine;
	}	
	
	public Engine.Error startEngineInit(
			final String basePath,
			final String unitID,
			final String sdCardID,
			final String fakeID,
			final String debugFlags,
			final QuareRexConfig config,
			final Context context,
			final IAppLocaliser localiser,
			final POITypeMapping poiTypeMapping, 
			String rasterCashPath
			)
	{
		
		Logger.i(LOG_TAG, "startEngineInit is called" );
		
		// Stored before creation because the engine takes it as a creation argument; getLocaliser
		// returns it.
		mAppLocaliser = localiser;

        // fall back to the system library folder when the app's native lib folder is missing or empty
        String nativeApkLibPath = context.getApplicationInfo().dataDir+"/lib";
        File nativeApkLibFolder = new File(nativeApkLibPath);
        if( !nativeApkLibFolder.isDirectory() || nativeApkLibFolder.list().length==0 )
        {
            nativeApkLibPath = "/system/lib";
        }

		try
		{
			// A null fakeID selects the overload without that argument; every other argument is
			// passed the same way.
			if (fakeID == null)
				mEngine = Engine.createJupiterEngine(basePath,unitID, sdCardID, debugFlags, mTaskExecutor, mAppLocaliser, nativeApkLibPath, rasterCashPath, poiTypeMapping);
			else
				mEngine = Engine.createJupiterEngine(basePath,unitID, sdCardID, fakeID, debugFlags, mTaskExecutor, mAppLocaliser, nativeApkLibPath, rasterCashPath, poiTypeMapping);
		}
		finally
		{
			// Runs even when creation throws. With mEngine still null the error becomes
			// ERROR_UNKNOWN and the exception propagates, so a later getEngine throws instead of
			// returning null.
			if( mEngine == null )
				mEngineError = Engine.Error.ERROR_UNKNOWN;
			else
				mEngineError = mEngine.getError();
		}
		
		Logger.i(LOG_TAG, "startEngineInit is exiting. mEngine = " + mEngine );
		
		return mEngineError;
	}

	public DataStore getDataStore()
	{
		return mDataStore;
	}

	/**
	 * Needs a created engine, because it uses mEngine's location resolver and guidance manager.
	 * MapSafeInfo.xml is written only when QuareRex resources are registered.
	 */
	public void initDataStore(Context applicationContext, DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder)
	{
		SingletonObjectRegistry registry = SingletonObjectRegistry.getInstance();
		QuareRexResources cmResources = registry.getObjectWait(QuareRexResources.class);
		if (cmResources != null)
		{
			// quarerex available
			mDataStore = new DataStore(applicationContext, cmResources, mEngine.getLocationResolver(), defaultLocationNameBuilder);
			writeOutMapsafeInfo(cmResources);
		}
		else
		{
			// no quarerex resources: create a data store without them
			mDataStore = new DataStore(mEngine.getLocationResolver(), defaultLocationNameBuilder);
		}
		ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
		// Built from the data store created above; notifyShutdown destroys it.
		mActiveGuidancePersistenceListener = new ActiveGuidancePersistenceListener(activeGuidanceManager, mDataStore);
	}

	public void initActiveTrack(PowerManager.WakeLock wakeLock)
	{
		// Needs a created engine, because every ActiveTrackManager method calls into the engine
		// captured here.
		mActiveTrackManager = new ActiveTrackManager(mEngine, wakeLock);
	}

	public ActiveTrackManager getActiveTrack()
	{
		return mActiveTrackManager;
	}	
	
	/**
	 * Inner class, so its calls to setLocationListenerPauseEnable change the outer manager's flag.
	 * Its mEngine hides the outer field and keeps the engine given at construction.
	 */
	public class ActiveTrackManager
	{
		private final Engine mEngine;
		private final PowerManager.WakeLock mWakeLock;

		ActiveTrackManager(Engine engine, PowerManager.WakeLock wakeLock)
		{
			mEngine = engine;
			mWakeLock = wakeLock;
		}

		public boolean start()
		{
			boolean started = false;
			if( mEngine.StartTrackRecording() )
			{
				// While recording, pauseEngine leaves GPS running, and the wake lock keeps the CPU
				// awake.
				setLocationListenerPauseEnable(false);
				mWakeLock.acquire();
				started = true;
			}

			return started;
		}

		public boolean stop()
		{
			// Returns false only when the engine's StopTrackRecording returns false.
			boolean stopped = true;
			if( mEngine.StopTrackRecording() )
			{
				// Pausing is re-enabled only if the lock was held, so a stop without a matching
				// successful start leaves the flag unchanged.
				if( mWakeLock.isHeld() )
				{
					mWakeLock.release();
					setLocationListenerPauseEnable(true);
				}
			}
			else
				stopped = false;

			return stopped;
		}

		
		public boolean isActive()
		{
			return mEngine.IsTrackRecordingOn();
		}
		
		public boolean isPaused()
		{
			return mEngine.IsTrackPauseOn();
		}
		
		public void pause()
		{
			mEngine.PauseTrackRecording();
		}
		
		public void resume()
		{
			mEngine.ResumeTrackRecording();
		}
		
		public void release()
		{
			// Unlike stop, this re-enables location pausing whether or not the lock was held.
			if( mWakeLock.isHeld() )
			{
				mWakeLock.release();
			}
			setLocationListenerPauseEnable(true);
		}
	}
	
	/**
	 * Overwrites fullPath with the base and detailed map vendor IDs and versions, all read from
	 * the engine, so a created engine is needed.
	 */
	public void writeOutMapInfo(final String fullPath)
	{
		String baseId = mEngine.getBaseMapVendorId();
		String detailedId = mEngine.getDetailMapVendorId();
		String baseVersion = mEngine.getBaseMapVersion();
		String detailedVersion = mEngine.getDetailMapVersion();	
		
		File out = new File(fullPath);
		
		try
		{
			XmlSerializer serializer = Xml.newSerializer();
			BufferedWriter writer = new BufferedWriter(new FileWriter(out));
			try
			{
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", null);
				// Whitespace text nodes add newlines and two-space indentation: MapInfo holds
				// BaseMap, then DetailedMap, and each holds MapVersion and VendorID.
				serializer.text("\n").startTag("", "MapInfo");
					
				serializer.text("\n  ").startTag("", "BaseMap");
					serializer.text("\n    ").startTag("", "MapVersion").text(baseVersion).endTag("", "MapVersion");
					serializer.text("\n    ").startTag("", "VendorID").text(baseId).endTag("", "VendorID");
				serializer.text("\n  ").endTag("", "BaseMap");
					
				serializer.text("\n  ").startTag("", "DetailedMap");
					serializer.text("\n    ").startTag("", "MapVersion").text(detailedVersion).endTag("", "MapVersion");
					serializer.text("\n    ").startTag("", "VendorID").text(detailedId).endTag("", "VendorID");
				serializer.text("\n  ").endTag("", "DetailedMap");
					
				serializer.text("\n").endTag("", "MapInfo");
				
				serializer.text("\n").endDocument();				
				
			}
			finally
			{
				// Closing in finally releases the file even when serialising throws; the outer
				// catch then logs the exception.
				writer.close();
			}
			
		}
		catch (Exception e)
		{
			// Every exception, not only IOException, is logged and swallowed, so the caller gets
			// no failure signal.
			Logger.e(LOG_TAG,
				"Error writing to '" + out + "'",
				e);					
		}	
		
	}	
	
	private static void writeOutMapsafeInfo(QuareRexResources cmResources)
	{		
		MapsafeAccessToken accessToken = EngineServiceParameters.getInstance().getMapsafeAccessToken();
		// Without an access token, Provider and Token are written as empty elements.
		String provider = "";
		String token = "";
		
		if( accessToken != null )
		{
			provider = accessToken.getProvider();
			token = accessToken.getToken();
		}

		String files = EngineServiceParameters.getInstance().getEngineFilesPath();
		// MapSafeInfo.xml in the engine files directory is rewritten each time initDataStore finds
		// QuareRex resources.
		File out = new File(files + "/MapSafeInfo.xml");
		
		try
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(out));
			try
			{
				QuareRexConfig config = EngineServiceParameters.getInstance().getQuareRexConfig();
				
				writer.write("<?xml version=\"1.0\"?>\n");
				writer.write("<MapSafeInfo>\n");
				writer.write("  <DeviceID>" + config.mDeviceID + "</DeviceID>\n");
				writer.write("  <UserID>" + config.mMapsafeUserId + "</UserID>\n");
				writer.write("  <ApiKey>" + config.mApiKey + "</ApiKey>\n");
				writer.write("  <AccessToken>\n");
				writer.write("    <Provider>" + provider + "</Provider>\n");
				writer.write("    <Token>" + token + "</Token>\n");
				writer.write("  </AccessToken>\n");
				writer.write("</MapSafeInfo>\n");
				
			}
			finally
			{
				writer.close();
			}
			
		}
		catch (IOException e)
		{
			// Only IOException is caught; other exceptions propagate to initDataStore.
			Logger.e(LOG_TAG,
				"Error writing to '" + out + "'",
				e);					
		}	
	}	
	
	/**
	 * Synchronized like pauseEngine, so a change made by ActiveTrackManager is seen by the next
	 * pause.
	 */
	public synchronized void setLocationListenerPauseEnable(boolean enable)
	{
		mLocationListenerPauseEnable = enable;
	}
	
    public synchronized void pauseEngine(Context context)
    {
        Logger.d(LOG_TAG, "Pause all the engine tasks");
        try
        {
        	if( mActiveGuidanceUpdate != null )
        	{
        		// Guidance updates stop before engine tasks are frozen; resumeEngine restarts them
        		// last, after unfreezing.
        		mActiveGuidanceUpdate.setRunning(false);
        	}

        	// Skipped while track recording has disabled pausing, so GPS keeps reaching the
        	// engine.
        	if(mLocationListenerPauseEnable ) 
        	{
        		pauseLocationListener(context);
        	}
        	mEngine.requestFreezeEngineTasks();
			// Cancels a traffic resume still pending from a resumeEngine call less than 5000 ms
			// ago, so it cannot run after this suspend.
			mResumeTrafficHandler.removeCallbacks(mResumeTraffic);
			mEngine.getTrafficManager().onSuspend();
        }
        catch (EngineException e)
        {
            // Steps after the one that threw are skipped.
            Logger.e(LOG_TAG, "Engine not initialised properly", e);
        }
    }

    public synchronized void resumeEngine(Context context)
    {
    	Logger.d(LOG_TAG, "Resume all the engine tasks");
        try
        {
        	// Always called, because resumeLocationListener returns early unless the listener was
        	// paused; this covers the case where pausing was disabled.
        	resumeLocationListener(context);
        	mEngine.unfreezeEngineTasks();
        	// Traffic resumes 5000 ms later on the main thread, not at once; a pauseEngine before
        	// then cancels it.
        	mResumeTrafficHandler.postDelayed(mResumeTraffic, 5000);
        	if( mActiveGuidanceUpdate != null )
        	{
        		mActiveGuidanceUpdate.setRunning(true);
        	}
        }
        catch (EngineException e)
        {
            Logger.e(LOG_TAG, "Engine not initialised properly", e);
        }
        
    }
    
    /**
     * Install new {@link GPSLocationListener} which feed data into the engine.
     */
    public void startLocationListener(LastGPSFixManager gpsManager)
    {        
	WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();
        // Any previous listener is unregistered first, so calling start twice leaves one
        // registration.
        if (mLocationListener != null)
        {
            locationManager.removeUpdates(mLocationListener);
        }
        Logger.d(LOG_TAG, "Start location listening");
        mLocationListener = new GPSLocationListener(mEngine.getLocationDataReceiver(), gpsManager);
        locationManager.requestLocationUpdates(0, 0, mLocationListener, true, Looper.getMainLooper());
        // Clears any earlier paused state, so a later pause applies to the new listener.
        mLocationListenerPaused = false;
    }
    
    public void stopLocationListener()
    {
		WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();
    	
    	if(mLocationListener != null)
    	{
    		Logger.d(LOG_TAG, "Stop location listening");
    		locationManager.removeUpdates(mLocationListener);
    	}
    	// mLocationListenerPaused is left as it is; with a null listener, pause and resume both
    	// return early.
    	mLocationListener = null;
    }

    public void resumeLocationListener(Context context)
    {
        if (!mLocationListenerPaused || mLocationListener == null) return;
 
	WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();
    	locationManager.resume();
        // Re-registers the same listener object, passing false where startLocationListener passes
        // true.
        locationManager.requestLocationUpdates(0, 0, mLocationListener, false, Looper.getMainLooper());
        mLocationListenerPaused = false;
        mLocationListener.repushMostRecentData();
    }
    
    public void pauseLocationListener(Context context)
    {
        if (mLocationListenerPaused || mLocationListener == null) return;

	WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();
        
        // Unregisters before pausing the shared manager, the reverse of the order in
        // resumeLocationListener.
        locationManager.removeUpdates(mLocationListener);
        locationManager.pause();
        
        mLocationListenerPaused = true;
    }
 
    public GPSLocationListener getLocationListener()
    {
    	return mLocationListener;
    }
    
    public ActiveGuidancePersistenceListener getActiveGuidancePersistenceListener()
    {
        return mActiveGuidancePersistenceListener;
    }

    /**
     * Order: stop and join the guidance thread, destroy the persistence listener, run shutdown
     * listeners while the engine still exists, stop the executor, release track recording, destroy
     * the engine, then run post-shutdown listeners.
     */
    public void notifyShutdown()
    {
		if(mActiveGuidanceUpdate != null)
		{
			mActiveGuidanceUpdate.askToExit();
			
			try
			{
				// Waits until the thread has finished before the engine is destroyed below.
				mActiveGuidanceUpdate.join();
			}
			catch(InterruptedException e)
			{
				Assert.fail("ActiveGuidanceUpdateThread exited with assertion");
			}
			mActiveGuidanceUpdate = null;
		}
		
    	if( mActiveGuidancePersistenceListener != null )
    	{
    		mActiveGuidancePersistenceListener.destroy();
    		mActiveGuidancePersistenceListener = null;
    	}

		for( OnShutdownListener listener : mOnShutdownListeners )
		{
			listener.onShutdown();
		}
		mOnShutdownListeners.clear();
    	
    	// Tasks already submitted still run; later execute calls are rejected and their tasks
    	// discarded.
    	mTaskExecutor.shutdown();

    	if (mActiveTrackManager != null)
    	{
    		// A running recording is paused, not stopped, before the wake lock is released.
    		if (mActiveTrackManager.isPaused() == false && mActiveTrackManager.isActive() == true)
    		{
    			mActiveTrackManager.pause();
    		}

    		mActiveTrackManager.release();
    		mActiveTrackManager = null;
    	}

    	// From here getEngine returns null, because mEngineError still holds ERROR_NONE after a
    	// successful init.
    	if(mEngine != null)
    	{
    		mEngine.destroy();
    		mEngine = null;
    	}

		for( OnPostShutdownListener listener : mOnPostShutdownListeners )
		{
			listener.onPostShutdown();
		}
		mOnPostShutdownListeners.clear();
		
		// Released last, letting a blocked EngineManager constructor proceed; smEngineManager
		// itself is not cleared here.
		smAllowCreatingEngineManager.release();
    }
    
    public void requestUTCTimeJump(long jump)
    {
    	if( mActiveGuidanceUpdate != null )
    	{
    		// Ignored when there is no guidance thread, for example after a failed init or after
    		// shutdown.
    		mActiveGuidanceUpdate.requestUTCTimeJump(jump);
    	}
    }

}
