/*
 * Runs a repeating background task that checks network permission, takes an engine reference and
 * maybe syncs through QuareRexSyncManager under wake and Wi-Fi locks. After each attempt, it
 * passes the stored shared route to the DistributedRouteManager on the main thread and broadcasts
 * INTENT_MAPSAFE_SYNC_PERFORMED. The task returns the System.nanoTime value for its next run,
 * which is 60 seconds ahead unless maybeSyncMapsafe supplies another. The constructor builds the
 * locks, the sync manager, its replacement synchroniser and the thread; start launches it and
 * interrupt interrupts it.
 */
package com.melvera.ORV.NavigationService;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.SmartGPSUnused.AllowedNetworksUtils;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.QuareRexSync.QuareRexSyncManager;
import com.quanotra.SmartEco.QuareRexSync.QuareRexSynchroniser;
import com.quanotra.SmartEco.QuareRexSync.IQuareRexSynchroniser;
import com.quanotra.SmartEco.QuareRexSync.TimeInterval;
import com.quanotra.SmartEco.QuareRexSync.VariableDelayRepeatedExecutionThread;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.CallWithLocksCallableWrapper;
import com.quanotra.SmartEco.Util.NetworkConnectivity;
import com.quanotra.SmartEco.Util.WakeLockLockable;
import com.quanotra.SmartEco.Util.WifiLockLockable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the periodic Mapsafe synchronisation thread.
 */

public class MapsafeSyncThread
{
   /**
    * Broadcast action name when synchronization has been performed.
    */
   public final static String INTENT_MAPSAFE_SYNC_PERFORMED = "com.melvera.ORV.NavigatorService.IntentMapsafeSyncPerformed";

   //
   // Mapsafe Synchronisation
   //
   final CallWithLocksCallableWrapper<Void> mapsafeLockWrapper;
   /**
    * The sync manager hands its sync work to run, which sends it through mapsafeLockWrapper, built
    * in the constructor from a partial wake lock and a full Wi-Fi lock.
    */
   final QuareRexSyncManager.SyncWrapper mapsafeSyncWrapper = new QuareRexSyncManager.SyncWrapper()
         {
            @Override
            public void run(Callable<Void> callable) throws Exception
            {
               mapsafeLockWrapper.call(callable);
            }
         };

   /**
    * Held weakly so this thread does not keep them alive; once either is cleared, each pass skips
    * all work and only reschedules.
    */
   final WeakReference<Context> mWeakContext;
   final WeakReference<Application> mWeakApplication;

   final QuareRexSyncManager quareRexSyncManager;

   /**
    * Returns an absolute nanoTime deadline, not a delay. For example, a pass starting at N
    * nanoseconds returns N + 60,000,000,000 unless a sync supplies another value.
    */
   final Callable<Long> mCallable = new Callable<Long>()
         {
            @Override
            public Long call() throws Exception
            {
               long actualNanoTimestamp = System.nanoTime();
               // This 60-second default is returned whenever the context is gone, the network is
               // not allowed, or no engine reference is obtained.
               Long nanoTimestampNextRun = actualNanoTimestamp + TimeUnit.SECONDS.toNanos(60);
               Context context = mWeakContext.get();
               Application application = mWeakApplication.get();
               if (context != null && application != null)
               {
                  String keyMatch = context.getString(R.string.PREF_KEY_MAPSAFE_WIFIONLY);
                  String defaultValue = context
                        .getString(R.string.ID_NETWORK_MAPSAFE_DEFAULT_ENTRY);
                  SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
                  // The stored network preference, or the resource default when it is unset, is
                  // converted into the set of networks a sync may use.
                  NetworkConnectivity.AllowedNetworks allowedNetworks = AllowedNetworksUtils.getAllowedNetworks(
                        context, sharedPreferences.getString(keyMatch, defaultValue));
                  ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                  // When the current connection is not among the allowed networks, nothing is done
                  // and the task tries again 60 seconds later.
                  if (NetworkConnectivity.determineConnectivity(allowedNetworks, connectivityManager))
                  { // connectivity allowed for map safe sync
                     MainApplication mainApplication = (MainApplication) application;
                     // A reference taken here is released in the finally block of the runnable
                     // posted below, or on this thread if that runnable is never posted.
                     boolean bNeedEngine = mainApplication.incrementEngineReferenceCount();
                     // The sync, route hand-off and broadcast happen only when
                     // incrementEngineReferenceCount returns true.
                     if (bNeedEngine)
                     { // engine reference acquired
                        // Set only after handler.post returns, so an exception from
                        // maybeSyncMapsafe or the data-store read leaves it false. In that case
                        // the finally block drops the reference, and the exception still leaves
                        // call.
                        boolean bPosted = false;
                        try
                        {

                        // check for map safe sync
                        nanoTimestampNextRun = quareRexSyncManager.maybeSyncMapsafe(mapsafeSyncWrapper);

                        // get distributed route manager to persist the shared route object
                        final PersistentSharedRoute sharedRoute;
                        {
                           // The shared route is read on this worker thread while the engine
                           // reference is still held.
                           DataStore dataStore = EngineManager.getEngineManager().getDataStore();
                           sharedRoute = DistributedRouteUtils
                                 .getPersistentSharedRouteFromDataStore(dataStore);
                        }
                        // The route change is delivered on the context's main looper, so the
                        // DistributedRouteManager is called on the main thread.
                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              try
                              {
                                 MainApplication mainApplication = (MainApplication) application;
                                 DistributedRouteManager distributedRouteManager = mainApplication
                                       .getDistributedRouteManager();
                                 // Even with no manager, the finally block still releases the
                                 // route and drops the engine reference.
                                 if (distributedRouteManager != null)
                                 {
                                    distributedRouteManager
                                          .persistentSharedRouteObjectChanged(sharedRoute);
                                 }
                              }
                              finally
                              {
                                 // The data store may return no shared route, so release is called
                                 // only on a non-null object.
                                 if (sharedRoute != null)
                                 {
                                    sharedRoute.release();
                                 }
                                 ((MainApplication) application).decrementEngineReferenceCount();
                              }
                           }
                        });
                        bPosted = true;

                        // Sent on every pass that reaches this point, whether or not
                        // maybeSyncMapsafe actually synced; LocalBroadcastManager keeps it within
                        // this app's process.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                              new Intent(INTENT_MAPSAFE_SYNC_PERFORMED));
                        }
                        finally
                        {
                           if (!bPosted)
                           {
                              mainApplication.decrementEngineReferenceCount();
                           }
                        }
                     }
                  }
               }
               // This value is handed back to VariableDelayRepeatedExecutionThread to schedule the
               // next pass.
               return nanoTimestampNextRun;
            }
         };
   final VariableDelayRepeatedExecutionThread mThread;

   public MapsafeSyncThread(Context context, Application application)
   {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // A partial wake lock keeps the CPU running and a full Wi-Fi lock keeps Wi-Fi active while a
      // sync runs through mapsafeLockWrapper.
      CallWithLocksCallableWrapper.Lockable wakeLockLockable = new WakeLockLockable(powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "QuareRexSync.Mapsafe"));
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      CallWithLocksCallableWrapper.Lockable wifiLockLockable = new WifiLockLockable(wifiManager.createWifiLock(
            WifiManager.WIFI_MODE_FULL, "QuareRexSync.MapsafeWifi"));
      mapsafeLockWrapper = new CallWithLocksCallableWrapper<Void>(wakeLockLockable,
            wifiLockLockable);

      this.mWeakContext = new WeakReference<Context>(context);
      this.mWeakApplication = new WeakReference<Application>(application);

      this.quareRexSyncManager = new QuareRexSyncManager(null, null, true, true);

      // replace the normal synchroniser with individual implementation
      SingletonObjectRegistry objectRegistry = SingletonObjectRegistry.getInstance();
      QuareRexResources quareRexResources = objectRegistry
            .getObjectWait(QuareRexResources.class);
      IQuareRexSynchroniser newSynchroniser = new QuareRexSynchroniser(context, quareRexResources);
      // The synchroniser the manager started with is swapped for one built from this context and
      // the registry's QuareRexResources. The old one is destroyed if there was one, so only the
      // new one stays active.
      IQuareRexSynchroniser oldSynchroniser = quareRexSyncManager
            .getAndSetSynchroniser(newSynchroniser);
      if (oldSynchroniser != null)
      {
         oldSynchroniser.destroy();
      }

      // The thread gets a 60-second interval along with mCallable, whose returned timestamp also
      // defaults to 60 seconds ahead.
      this.mThread = new VariableDelayRepeatedExecutionThread(mCallable, "maybeSyncMapsafe",
            new TimeInterval(60L, TimeUnit.SECONDS));
   }

   public void start() throws IllegalThreadStateException
   {
      // The thread is started first, and the sync manager is then switched to normal network
      // usage.
      mThread.start();
      quareRexSyncManager.setNetworkConnectionType(NetworkUsageMode.NETWORK_USAGE_MODE_NORMAL);
   }

   public void interrupt()
   {
      mThread.interrupt();
   }
}
