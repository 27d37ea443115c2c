/*
 * Runs the app's long-lived navigation service. On creation a worker thread builds a
 * ConcreteImplementation under the service's lock; it starts EngineService and waits for the
 * EngineManager init callback, which then wires up guidance, safety alerts, preference listeners,
 * alarms and the external navigator. Changes in active guidance state switch the service between
 * foreground and background, binding to EngineService and holding a partial wake lock while
 * guidance runs. onStartCommand passes each intent to the alarms thread first and to the guidance
 * handler second. onDestroy tears everything down and, once the engine has shut down, stops
 * DebugService and ends the process.
 */
package com.melvera.ORV.NavigationService;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.melvera.ORV.ExternalNavigatorScreamer;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmHandler;
import com.melvera.ORV.NotificationBarIds;
import com.melvera.ORV.R;
import com.melvera.ORV.RouteCalcNotification;
import com.melvera.ORV.Settings.SafetyAlertsSetupManager;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Trip.AlarmsThread;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.DebugService;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineService;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.Persistence.PersistedOneTouch;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Set;

/**
 * Service whose runtime state sits in one ConcreteImplementation instance, created lazily off the
 * UI thread and dropped in onDestroy; clients reach it through LocalBinder.
 */
public class NavigatorService extends Service {
	private static final String LOG_TAG = "NavigatorService";

	/**
	 * Local broadcast action and extras controlling the external navigator screamer
	 */
	public static class ExternalNavigation {
		/**
		 * Local broadcast action heard by externalNavigationReceiver once the engine is ready; the
		 * METHOD extra must equal START or STOP, and any other value is ignored.
		 */
		public static final String ACTION = "ACTION_EXTERNAL_NAVIGATION";
		public static final String METHOD = "method";
		public static final String START = "start";
		public static final String STOP = "stop";

	}

	public static final String INTENT_MAPSAFE_SYNC_PERFORMED = "com.melvera.ORV.NavigatorService.IntentMapsafeSyncPerformed";

	/**
	 * Holds all runtime state of the service and serves as guidance listener, engine init listener
	 * and preference listener at once; it is only built inside ensureInitialization, on the
	 * creation worker thread.
	 */
	private class ConcreteImplementation implements IActiveGuidanceListener, EngineManager.EngineInitListener,
													SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Created in onEngineInitComplete together with mActiveGuidanceManager, so destroy
		 * releases it only when that manager is non-null.
		 */
		private IActiveGuidanceListener.NativeAdapter mActiveRouteListenerAdapter;

		/**
		 * Null until the engine finishes init; onActiveRouteChange treats null the same as an
		 * inactive guidance state.
		 */
		ActiveGuidanceManager mActiveGuidanceManager;
		/**
		 * Partial wake lock keeps the CPU running during guidance; acquireWakeLock and
		 * releaseWakeLock check isHeld, so repeated calls leave at most one hold.
		 */
		private final PowerManager.WakeLock mWakeLock;
		private TrafficHelper mTrafficHelper;
		/**
		 * True while startForeground is in effect; changed only inside the synchronized
		 * makeForeground and makeBackground.
		 */
		boolean mForeground;
		final NotificationManager mNotificationManager;
		final Context mContext;
		/**
		 * Null until onEngineInitComplete; the screen-on receiver checks it, and the preference
		 * listener asserts it is set.
		 */
		Engine mEngine;
		private MapsafeSyncThread mMapsafeSyncThread;
		private NetworkConnectivityMonitoring mNetworkConnectivityMonitoring;
		private BTProxyHelper mBTProxyHelper;
		private SafetyAlertsSetupManager mSafetyAlertsSetupManager;
		WeakReference<EngineManager> mEngineManagerRef;
		/**
		 * Tracks the EngineService binding so bind and unbind each run at most once per
		 * transition.
		 */
		boolean mIsBound;
		private AlarmsThread mAlarmsHandlerThread = null; //class to handle alarms
		private GuidanceAndAlarmHandler mGuidanceAndRoute = null;
		private ExternalNavigatorScreamer mExternalScreamer;
		DebugToolsHelper mDebugToolsHelper;

		// Broadcast receiver to handle external navigator screamer messages
		private final BroadcastReceiver externalNavigationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String method = intent.getStringExtra(ExternalNavigation.METHOD);
				if (ExternalNavigation.START.equals(method)) {
					mExternalScreamer.start();
				} else if (ExternalNavigation.STOP.equals(method)) {
					mExternalScreamer.stop();
				}
			}
		};

		/**
		 * Runs on the creation worker thread; getApplication, getSystemService and similar calls
		 * here resolve to the enclosing service.
		 */
		ConcreteImplementation() {
			MainApplication app = (MainApplication)getApplication();

			mForeground = false;

			mContext = getApplicationContext();

			mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NavigatorService");

			// Registers the engine parameters once per process; a failed servers.xml load is only
			// logged, and setup carries on.
			if (EngineServiceParameters.getInstance()== null) {
				if ( !ServerURLProvider.init(app.getApplicationFilePath() + "/servers.xml")) {
					Logger.e(LOG_TAG, "Failed to load servers.xml file");
				}
				EngineServiceParameters.registerInstance(new MainEngineServiceParams(app));
			}
			// Get the most recent debug properties
			MainEngineServiceParams.getInstance().refreshDebugProperties();

			mTrafficHelper = new TrafficHelper(NavigatorService.this.getApplicationContext(), app.getStoreInstance());

			// Clears any guidance notification left behind by an earlier run before this one posts
			// its own under the same id.
			mNotificationManager.cancel(NotificationBarIds.GUIDANCE_RUNNING.ordinal());

			// With no application file path the service stops itself before registering with
			// EngineManager, so no init callback arrives and mEngine stays null.
			if (app.getApplicationFilePath()!=null) {
				//do not start engine service if external storage is not present
				startService(new Intent(mContext, EngineService.class));
				// Get an instance of EngineManager to acquire/release the engine
				EngineManager engineManager = EngineManager.getEngineManager();
				// Held weakly so destroy can remove the init listener without this object keeping
				// the manager alive.
				mEngineManagerRef = new WeakReference<EngineManager>(engineManager);
				// From here on, onEngineInitComplete or onEngineInitFailed drives the rest of
				// setup.
				engineManager.registerInitListener(this);

				IntentFilter suspendFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				suspendFilter.addAction(Intent.ACTION_SCREEN_OFF);

				// Does nothing until the engine is initialised; screen-off broadcasts are received
				// but ignored.
				mEngineSuspendReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (mEngine != null)
						{
							if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
							{
								// Force TMC update when the screen is turned on
								((MainApplication)(getApplication())).getLocalDataPointManager().forceUpdateTraffic();
							}
						}

					}
				};
				// Registered on the service context; destroy unregisters it only when it was set,
				// which covers the missing-storage path.
				registerReceiver(mEngineSuspendReceiver, suspendFilter);

			} else {
				Logger.w(LOG_TAG, "external storage unavailable, not starting EngineService");
				NavigatorService.this.stopSelf();
			}
		}

		BroadcastReceiver mEngineSuspendReceiver;

		/**
		 * The binding keeps EngineService alive only while guidance is in the foreground; on
		 * disconnect mIsBound is cleared so the next doBindService binds again.
		 */
		private ServiceConnection mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
			}

			public void onServiceDisconnected(ComponentName className) {
				// This should not happen
				Logger.e(LOG_TAG, "service is disconnected - that shouldn't happen");
				mIsBound = false;
			}
		};

		private void doBindService() {
			if (!mIsBound)
			{
				// If bindService returns false, mIsBound stays false and a later makeForeground
				// tries again.
				mIsBound = bindService(new Intent(mContext,
						EngineService.class), mConnection, Context.BIND_AUTO_CREATE);

				if (!mIsBound)
				{
					Logger.e(LOG_TAG, "Unable to bind the service.");
				}
			}
		}

		private void doUnbindService() {
			if (mIsBound)
			{
				unbindService(mConnection);
				mIsBound = false;
			}
		}

		/**
		 * Service destructor is called in UI thread
		 */
		void destroy() {
			// Teardown mirrors onEngineInitComplete, and every step is null-guarded because init
			// may never have completed.
			if(mExternalScreamer != null) {
				mExternalScreamer.stop();
			}

			if(mGuidanceAndRoute != null)
			{
				mGuidanceAndRoute.destroy();
				mGuidanceAndRoute = null;
			}

			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(externalNavigationReceiver);

			if(mBTProxyHelper!=null)
			{
				mBTProxyHelper.destroy();
			}

			if(mEngineSuspendReceiver != null)
			{
			  	unregisterReceiver(mEngineSuspendReceiver);
			}

			// Removes every notification this app posted, the ongoing guidance one included.
			mNotificationManager.cancelAll();
			if(mEngineManagerRef!=null){
				EngineManager engineManager = mEngineManagerRef.get();
				if(engineManager!=null){//can be null?
					engineManager.removeInitListener(this);
				}
			}
			// Drops the EngineService binding before the service itself is stopped at the end of
			// destroy.
			doUnbindService();

			if (mActiveGuidanceManager!=null) {
				mActiveGuidanceManager.removeListener(ConcreteImplementation.this);
				mActiveRouteListenerAdapter.destroy();
				mActiveRouteListenerAdapter = null;
			}

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			// Mirrors the registration made at the end of engine init; on the no-init path nothing
			// was registered.
			settings.unregisterOnSharedPreferenceChangeListener(this);
			if (mTrafficHelper!=null)
				mTrafficHelper.destroy();
			if (mNetworkConnectivityMonitoring!=null)
				mNetworkConnectivityMonitoring.stop();
			if(mSafetyAlertsSetupManager!=null)
			{
				mSafetyAlertsSetupManager.destroy();
			}
			if (mMapsafeSyncThread!=null) {
				// Interrupt only signals the sync thread; destroy does not wait for it to finish.
				mMapsafeSyncThread.interrupt();
			}
			if (mDebugToolsHelper!=null) {
				mDebugToolsHelper.destroy();
			}

			InteractivityMediator.getInstance().stop();
			releaseWakeLock();
			// Registered before EngineService is stopped below, so the listener is in place before
			// any shutdown that stop leads to. The final steps are posted to the main looper, and
			// System.exit ends the whole process, so nothing of this app runs after them.
			EngineManager.getEngineManager().registerOnPostShutdownListener(new EngineManager.OnPostShutdownListener() {

				@Override
				public void onPostShutdown() {

					final Handler handler = new Handler(mContext.getMainLooper());

					handler.post(new Runnable() {
						@Override
						public void run()
						{
							ConcreteImplementation.this.mContext.stopService(new Intent(ConcreteImplementation.this.mContext, DebugService.class));

							ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							Log.e("CLOSE APP", getPackageName());
							activityManager.killBackgroundProcesses(getPackageName()); //kill the process
							System.exit(0); // kill the VM immediately
						}
					});
				}
			});
			// Stopping EngineService comes last so that every listener and receiver above is
			// already detached.
			stopService(new Intent(mContext, EngineService.class));
		}

		void acquireWakeLock() {
			if (!mWakeLock.isHeld()) {
				Logger.d(LOG_TAG, "Aquire wake lock");
				mWakeLock.acquire();
			}
		}

		void releaseWakeLock() {
			if (mWakeLock.isHeld()) {
				Logger.d(LOG_TAG, "Release wake lock");
				mWakeLock.release();
			}
		}

		@SuppressLint("InlinedApi") 
		@SuppressWarnings("deprecation") 
		private Notification buildMainNotification() {
			// Tapping the notification opens the launcher entry of MainORVActivity, while the exit
			// action sends the Finish action with CLEAR_TOP. Both PendingIntents use request code
			// 0, but their different actions make them distinct, so neither replaces the other.
			Intent notificationIntent = new Intent(NavigatorService.this, MainORVActivity.class);

			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(NavigatorService.this, 0, notificationIntent, 0);

			Intent exitIntent = new Intent(NavigatorService.this, MainORVActivity.class);
			exitIntent.setAction("com.melvera.ORV.MainActivity.Finish");
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingExitIntent = PendingIntent.getActivity(NavigatorService.this, 0, exitIntent, 0);

			// Ongoing, max-priority notification with when set to 0; the same object is used for
			// startForeground and for the notify after engine init.
			Notification notification = new NotificationCompat.Builder(mContext)
			.setSmallIcon(R.drawable.adp_global_launchersmall_icon)
			.setContentTitle(mContext.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_TITLE))
			.setContentText(mContext.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_ACTIVE_TEXT))
			.setContentIntent(pendingNotificationIntent)
			.setStyle(new NotificationCompat.InboxStyle())
			.setOngoing(true)
			.addAction(R.drawable.adp_global_cancel_bton, mContext.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_EXIT_TEXT), pendingExitIntent)
			.setPriority(Notification.PRIORITY_MAX)
			.setWhen(0)
			.build();

			return notification;
		}

		/**
		 * Binds EngineService on every call but calls startForeground only on the first switch;
		 * the same GUIDANCE_RUNNING id is cancelled first, then reused for the foreground
		 * notification.
		 */
		synchronized void makeForeground() {

			doBindService();

			if(!mForeground) {
				mForeground = true;
				mNotificationManager.cancel(NotificationBarIds.GUIDANCE_RUNNING.ordinal());
				startForeground(NotificationBarIds.GUIDANCE_RUNNING.ordinal(), buildMainNotification());
			}
		}

		private synchronized void makeBackground() {
			doUnbindService();

			if (mForeground) {
				mForeground = false;
				// Passing false leaves the notification on screen after the service leaves the
				// foreground.
				stopForeground(false);
			}
		}

		// IActiveGuidanceListener interface

		public void onActiveRouteChange() {
			// Enable/disable guidance or screen lock timer when guidance is
			// started/stopped while phone is unlocked
			if (mActiveGuidanceManager != null &&
				mActiveGuidanceManager.getState() != ActiveGuidanceManager.State.STATE_INACTIVE) {

				// Any state other than STATE_INACTIVE counts as guidance running; the wake lock is
				// taken before the service enters the foreground.
				acquireWakeLock();
				makeForeground();

				processCalculationWarnings();

			} else {
				// This branch also runs from ensureInitialization right after construction, while
				// mActiveGuidanceManager is still null.
				makeBackground();
				releaseWakeLock();
			}
		}

		public void notifyCalculationFailure(RouteDirector routeDirector, Routing.CalcType calcType, Routing.CalcError calcError) {
			// do nothing
		}

		private void notifyCalculationWarning(EnumSet<Routing.CalcWarning> set) {
			Intent notificationIntent = new Intent(NavigatorService.this, MainORVActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(NavigatorService.this, 0, notificationIntent, 0);

			String text = null;

			for (Routing.CalcWarning w : set) {
				if (null == text) {
					text = "";
				}
				else {
					text += mContext.getString(R.string.ID_COMMON_ELLIPSIS) + " ";
				}

				int warnMessageId = RouteCalcNotification.getWarningMessageStringID(w);
				if (0 != warnMessageId) {
					text +=mContext.getString(warnMessageId);
				}
			}

			Notification notification = new NotificationCompat.Builder(mContext)
			.setSmallIcon(R.drawable.adp_global_launchersmall_icon)
			.setTicker(mContext.getString(R.string.ID_SERVICE_ACTIVE_ROUTE_CALC_WARNING_STARTED_TICKER))
			.setContentTitle(mContext.getString(R.string.ID_SERVICE_ACTIVE_ROUTE_CALC_WARNING_TITLE))
			.setContentText(text)
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.build();

			mNotificationManager.notify(NotificationBarIds.ACTIVE_ROUTE_WARNING_OCCURRED.ordinal(), notification);
		}

		private void processCalculationWarnings() {
			// Takes the engine from EngineManager rather than from mEngine.
			Engine engine = EngineManager.getEngineManager().getEngine();
			ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
			RouteDirector routeDirector = activeGuidanceManager.getActive();

			if (null != routeDirector) {
				try {
					Set<Routing.CalcWarning> calcWarnings = routeDirector.getCalcWarnings(
							(short)0x0, Routing.CalcType.CALC_TYPE_REGISTERED);

					final EnumSet<Routing.CalcWarning> unhandledWarnings = EnumSet.noneOf(Routing.CalcWarning.class);

					// Returning here still runs the finally block, so the route director is
					// released on every path.
					if (null == calcWarnings) {
						return;
					}

					for (Routing.CalcWarning w : calcWarnings) {
						// Warnings not yet dismissed or notified are marked notified, so each one
						// is picked at most once per route director.
						if (!routeDirector.isWarningStateDismissed(w) &&
								!routeDirector.isWarningStateNotified(w)) {
							unhandledWarnings.add(w);
							// Remember warning as notified
							routeDirector.setWarningStateNotified(w, true);
						}
					}

					if (!unhandledWarnings.isEmpty()) {
					}
				} finally {
					// The route director returned by getActive is released here on every path out
					// of the try block.
					routeDirector.release();
				}
			}
		}

		public NativeAdapter getNativeAdapter() {
			// Null before engine init and after destroy.
			return mActiveRouteListenerAdapter;
		}

		// EngineInitListener interface
		public void onEngineInitFailed(Engine.Error error) {
			// Init failure stops the service, which then goes through onDestroy and destroy.
			NavigatorService.this.stopSelf();
		}

		public void onEngineInitComplete(Engine engine) {
			mActiveGuidanceManager = engine.getActiveGuidanceManager();
			mActiveRouteListenerAdapter = new NativeAdapter(this);
			mActiveGuidanceManager.addListener(this);

			// Init must complete only once per instance; a second callback would fail this
			// assertion.
			Assert.assertNull(mEngine);
			mEngine = engine;


			//start the network connectivity manager
			mNetworkConnectivityMonitoring= new NetworkConnectivityMonitoring(NavigatorService.this.getApplicationContext(),mEngine);
			mNetworkConnectivityMonitoring.start();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NavigatorService.this.getApplicationContext());

			//remove deprecated spoken guidance so it won't override future setup
			prefs.edit().remove(mContext.getString(R.string.PREF_KEY_SPOKEN_GUIDANCE)).commit();

			// Current preference values are applied here directly; the change listener is
			// registered only afterwards, so later edits go through onSharedPreferenceChanged.
			GuidanceSetupHelper.initGuidanceLanguage(mEngine, NavigatorService.this.getApplicationContext());
			GuidanceSetupHelper.setupChimeGuidanceSound(mEngine, NavigatorService.this.getApplicationContext(), prefs);
			GuidanceSetupHelper.setupSpokenGuidance(mEngine, NavigatorService.this.getApplicationContext(), prefs);
			GuidanceSetupHelper.setupSpokenRoadName(mEngine, NavigatorService.this.getApplicationContext(), prefs);
			GuidanceSetupHelper.setupGuidanceThresholds(mEngine, prefs);

			mSafetyAlertsSetupManager = new SafetyAlertsSetupManager(mContext, engine);

			prefs.registerOnSharedPreferenceChangeListener(this);
			
			//update the notification bar when service begins
			mNotificationManager.notify(NotificationBarIds.GUIDANCE_RUNNING.ordinal(), buildMainNotification());
			mDebugToolsHelper = new DebugToolsHelper(NavigatorService.this.getApplicationContext());

			// The screamer's callback posts to the main looper so the dialog is built on a Looper
			// thread. TYPE_SYSTEM_ALERT lets the dialog show from a service context with no
			// activity; OK starts ORVTrackMeActivity with NEW_TASK, which a non-activity context
			// needs, and Cancel only dismisses.
			mExternalScreamer = new ExternalNavigatorScreamer(mContext, engine, new Runnable() {
				@Override
				public void run() {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog ad = new AlertDialog.Builder(NavigatorService.this)
								.setTitle("Navigation")
								.setMessage(
									NavigatorService.this.getString(
										R.string.ID_YOU_HAVE_ARRIVED_AT_ROUTE_START)
										+ " " + NavigatorService.this.getString(
											R.string.ID_NAVIGATION_BACK_PROMPT))
								.setNegativeButton("Cancel", null)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(NavigatorService.this,
											ORVTrackMeActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_CLEAR_TOP);
								        startActivity(intent);
								    }
								})
								.setCancelable(false)
								.create();
								ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							ad.show();
						}
					});
				}
			});

			// Registered only now, after mExternalScreamer exists, so the receiver never sees a
			// null screamer.
			LocalBroadcastManager.getInstance(mContext).registerReceiver(
				externalNavigationReceiver, new IntentFilter(ExternalNavigation.ACTION));

			// Start the thread that is used to handle alarms
			mAlarmsHandlerThread = new AlarmsThread(NavigatorService.this.getApplicationContext());
			// After this, onStartCommand offers incoming intents to this thread first.
			mAlarmsHandlerThread.start(null, EngineManager.getEngineManager());

			// Last step of init; onStartCommand passes it any intent the alarms thread did not
			// handle.
			mGuidanceAndRoute = new GuidanceAndAlarmHandler(NavigatorService.this.getApplicationContext(), mEngine, ((MainApplication) NavigatorService.this.getApplication()));

		}

		private void setupMapsafeSync(SharedPreferences preferences)
		{
			if (mMapsafeSyncThread!=null)
				mMapsafeSyncThread.interrupt();

			mMapsafeSyncThread = new MapsafeSyncThread(NavigatorService.this.getApplicationContext(),NavigatorService.this.getApplication());
			mMapsafeSyncThread.start();
		}

		private void setupDistanceUnits() {
			// Units come from MainEngineServiceParams rather than straight from the changed
			// preference.
			mEngine.setUnits(MainEngineServiceParams.getInstance().getEngineUnits());
			Logger.v(LOG_TAG, "Distance units changed to " + mEngine.getUnits().toString());
		}

		private void setupOnetouch() {
			PersistedOneTouch onetouch =
					((MainApplication)getApplication()).getPersistedOnetouch();
			for (int i = 0; i < onetouch.getItemCount(); ++i) {
				onetouch.getItem(i);
			}
		}

		// OnSharedPreferenceChangeListener interface implementation
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The listener is registered only after init, so mEngine is set by the time this runs.
			Assert.assertNotNull(mEngine);
			if (mTrafficHelper != null && key.equals(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES)))
			{
				mTrafficHelper.setTrafficAllowedConnection(mEngine, sharedPreferences);
				mTrafficHelper.startUpdateImmediately();
				// Guidance and route information can be based on traffic data,
				// so the technique above is not enough.
				// We have to recompute the active guidance and route in order
				// to reflect the new value of traffic data usage.
				((MainApplication)(getApplication())).getLocalDataPointManager().forceUpdateTraffic();
			} else if (key.equals(mContext.getText(R.string.PREF_KEY_UNITS)))
			{
				setupDistanceUnits();
			} else if (NavigatorService.this.getText(R.string.PREF_KEY_RECORD_GPS).equals(key))
			{
				GPSRecordingHelper.setupGPSRecording(NavigatorService.this.getApplicationContext(), sharedPreferences);
			} else {
				// Every key that none of the branches above matches is passed to
				// GuidanceSetupHelper.
				GuidanceSetupHelper.setupOnPrefChange(mEngine, NavigatorService.this.getApplicationContext(), key, sharedPreferences);
			}
		}
	}

	/**
	 * Read and written under the service's monitor in ensureInitialization and onDestroy; null
	 * before the worker finishes and after destroy.
	 */
	private ConcreteImplementation mImpl = null;
	/**
	 * Stops a slow creation worker from building an implementation after onDestroy has already
	 * run.
	 */
	private boolean mDestroyed = false;

	@Override
	public void onCreate() {
		Logger.v("Lifecycle", "NavigatorService onCreate");

		//we want initialization in a worker thread,
		//because it takes too much time if done in UI thread
		Thread t = new Thread("NavigatorService-creation") {
			@Override
			public void run() {
				ensureInitialization();
			}
		};
		t.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// See Android SDK documentation for explanation of @return value
		if (mImpl!=null) {
			boolean handled=false;
			// Intents that arrive before creation finishes, or before engine init, are ignored.
			// The alarms thread sees each intent first, and the guidance handler gets it only when
			// that returns false.
			if(mImpl.mAlarmsHandlerThread!=null){
				handled=mImpl.mAlarmsHandlerThread.handleIntent(intent);
			}

			if(!handled)
			{
				if(mImpl.mGuidanceAndRoute!=null)
				{
					mImpl.mGuidanceAndRoute.handleIntent(intent);
				}
			}
		}

		return START_STICKY;
	}

	private synchronized void ensureInitialization() {
		// Avoid multiple initialization
		Engine.checkJNIThreadInit();

		// onDestroy has already run, so no implementation is built.
		if (mDestroyed) {
			return;
		}
		if (mImpl == null) {
			mImpl = new ConcreteImplementation();
		}
		// Check inside sync block
		mImpl.onActiveRouteChange();
	}

	@Override public void onDestroy() {
		Logger.v("Lifecycle", "NavigatorService onDestroy");
		// Shares the monitor with ensureInitialization, so teardown and creation never overlap.
		synchronized(this) {
			mDestroyed = true;
			if (mImpl != null) {
				mImpl.destroy();
				mImpl = null;
			}
		}
	}

	/**
	 * getRouteData returns null until the engine init has built the guidance handler.
	 */
	public class LocalBinder extends Binder {
	    public NavigatorService getService() {
	        return NavigatorService.this;
	    }
	    public RouteDataProvider getRouteData() {
			return (mImpl != null && mImpl.mGuidanceAndRoute != null)?
				mImpl.mGuidanceAndRoute.getRouteData() : null;
	    }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Sends an intent with this action through startService; onStartCommand offers it to the
	 * alarms thread first.
	 */
	public static void askAlarmStatusUpdate(Context ctx) {
		Intent intent = new Intent(ctx, NavigatorService.class);
		intent.setAction("AlarmsThread.INTENT_ACTION_COMMAND_SEND_UPDATE");
		ctx.startService(intent);
	}
}
