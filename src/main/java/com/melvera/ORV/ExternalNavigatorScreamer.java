/*
 * Waits for either of two triggers and then runs a caller-given action once: a local broadcast
 * saying a route was created, or a safety alert of the track-proximity type found by polling the
 * engine every two seconds. start registers the broadcast receiver and the poller together; stop
 * removes both. Each trigger calls stopIfRunning first, which shuts everything down and reports
 * whether it was still running, so only the first trigger after start can run the action. The
 * action also runs only if the app's process is not in the foreground. The synchronized methods
 * share mSheduler as the running flag between the main thread and the poller thread.
 */
package com.melvera.ORV;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExternalNavigatorScreamer{
	
	/**
	 * Both the first delay and the gap between polls, in milliseconds.
	 */
	private static final long REFRESH_PERIOD = 2000;
	
	private static final String TAG = ExternalNavigatorScreamer.class.getSimpleName();
	
	private final Context context;
	private final Engine engine;		
	
    private ScheduledExecutorService mSheduler;
    private Runnable mAction;	
    
    private final BroadcastReceiver mRouteStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Reads the route state from the broadcast; a missing extra gives 0, which is ignored.
			int routeState = intent.getIntExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_STATE", 0);
			
			// 2: the route has been created
			if (routeState == 2) {
				Destinations.IRoute route = GuidanceAndAlarmNotifier.getRoute(intent);
				// -100: the route of a track
				if (route != null && route.getId() == -100) {
					return;
				}
				
				Destinations.IDestination dest = GuidanceAndAlarmNotifier.getDestination(intent);
				
				if (dest != null) {
					// Nothing happens while the active track is paused, and the watcher keeps
					// running.
					boolean isActiveTrackPaused = ORVTrackMeActivity.isActiveTrackPaused();
					
					if (!isActiveTrackPaused) {
						
						// stopIfRunning must come first: it stops the watcher in every case and
						// returns false when the poller already fired.
						if (stopIfRunning() && !isAppForeground()) {
							mAction.run();
						}
					}
				}		
			}
		}
	};

	public ExternalNavigatorScreamer(final Context context, final Engine engine) {		
		this(context, engine, null);
	}
	

	public ExternalNavigatorScreamer(Context context, Engine engine, Runnable action) {
		this.context = context;
		this.engine = engine; 
		this.setAction(action);
	}
	
	private boolean isAppForeground() {
		boolean forground = false;
		
		// "activity" is the value of Context.ACTIVITY_SERVICE.
		ActivityManager activityService = (ActivityManager) context.getSystemService("activity");
		List<ActivityManager.RunningAppProcessInfo> pInfos = activityService.getRunningAppProcesses();
		
		// The app counts as foreground only if a process named after the package has
		// IMPORTANCE_FOREGROUND.
		for(ActivityManager.RunningAppProcessInfo pInfo : pInfos) {
			if(context.getPackageName().equals(pInfo.processName) 
					&& pInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				forground = true;
			}
		}
		
		return forground;
	}

	/**
	 * A null action is replaced by a no-op, so callers of mAction.run() need no null check.
	 */
	public void setAction(Runnable runnable) {
		mAction = runnable == null? 
							new Runnable() {
								@Override
								public void run() {
								}
							}
						: runnable;
	}
	
	public synchronized void start() {
		// A second start while running does nothing, so the receiver is never registered twice.
		if (mSheduler == null) {
			Log.d(TAG, String.format(Locale.getDefault(), "%s: start", TAG));			
			
			LocalBroadcastManager.getInstance(context).registerReceiver(mRouteStateReceiver,
					new IntentFilter(
					"GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_STATE"));
			
			mSheduler = Executors.newScheduledThreadPool(1);
			// Fixed delay means each poll starts two seconds after the previous one finished.
			mSheduler.scheduleWithFixedDelay(
					new Runnable() {
						@Override
						public void run() {
							try {
								SafetyAlertsManager alertsManager = engine.getSafetyAlertsManager();
								List<SafetyAlertsManager.SafetyAlertAndDistance> alerts = new ArrayList<SafetyAlertsManager.SafetyAlertAndDistance>();
								// The list passed to update is then scanned for the first
								// track-proximity alert.
								alertsManager.update(alerts);
						
								for (SafetyAlertsManager.SafetyAlertAndDistance allert : alerts) {
									if(SafetyAlert.Type.TYPE_TRACK_PROXIMITY.equals(allert.mSafetyAlert.mType)) {
										Log.d(TAG, String.format(Locale.getDefault(), "TYPE_TRACK_PROXIMITY; \t%b", 
												isAppForeground()));
										if (stopIfRunning() && !isAppForeground()) {
											mAction.run();
										}
										// Only the first proximity alert is handled; the watcher
										// has already stopped anyway.
										break;
									}
								}
							} catch (Exception exception) {
								// Catching here keeps the poll alive, since an exception escaping
								// a scheduled task cancels its later runs.
								Log.e(TAG, exception.toString());
							}
						}
					}, REFRESH_PERIOD, REFRESH_PERIOD, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Both triggers call this, and the lock makes only one of them see true, e.g. a broadcast and
	 * a poll arriving together run the action once.
	 */
	private synchronized boolean stopIfRunning() {
		boolean running = mSheduler != null;
		stop();
		return running;
	}

	public synchronized void stop() {
		if (mSheduler != null) {
			// shutdownNow interrupts a poll that is in progress; nulling the field marks the
			// watcher as stopped for start and stopIfRunning.
			mSheduler.shutdownNow();
			mSheduler = null;
			
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mRouteStateReceiver);
			Log.d(TAG, String.format(Locale.getDefault(), "%s: stop", TAG));		
		}		
	}
}
