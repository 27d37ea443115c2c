/*
 * Keeps the stored active route in the data store in step with the guidance manager. The listener
 * registers itself with the manager on construction. Route-change callbacks call
 * saveActiveRouteToDataStore, which queues at most one waiting ActiveRoutePersistenceTask on a
 * single worker thread. The task fetches fresh guidance info and compares it with the last one
 * kept in mLatestGuidanceInfo. It then rewrites the whole route, updates only the
 * completed-waypoint index, or writes nothing. mLatestGuidanceInfo is shared between the worker
 * and callers and is guarded by the object lock; destroy unregisters, releases it and shuts the
 * executor down.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicPolyline;
import com.quanotra.EML.Engine;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.GuidanceInfo;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActiveGuidancePersistenceListener implements IActiveGuidanceListener
{
    private final String TAG = "ActiveGuidancePersistenceListener";
    /**
     * EGCR_Changed_ leads to a full save, EGCR_OnlyDestinationIdxChanged_ to an index-only update,
     * and EGCR_SameInfo_ to no write at all.
     */
    public enum  EGuidanceCompareResult   {EGCR_Changed_, EGCR_SameInfo_, EGCR_OnlyDestinationIdxChanged_}

    private final DataStore mMapSafe;
    /**
     * Last guidance info seen by the task; replaced, with the old one released, on every
     * non-identical comparison, and touched only under the object lock.
     */
    private GuidanceInfo mLatestGuidanceInfo;
    private final ThreadPoolExecutor mExecutor;
    private final ActiveGuidanceManager mActiveGuidanceManager;
    /**
     * True while a task is queued but has not yet started, so a burst of route-change callbacks
     * collapses into one queued save.
     */
    private AtomicBoolean mActiveTripSaveQueued = new AtomicBoolean(false);
    private IActiveGuidanceListener.NativeAdapter   mNativeAdapter;

    public ActiveGuidancePersistenceListener(ActiveGuidanceManager activeGuidanceManager, final DataStore mapSafe)
    {
        mMapSafe = mapSafe;
        mActiveGuidanceManager = activeGuidanceManager;
        mNativeAdapter = new IActiveGuidanceListener.NativeAdapter(this);
        mActiveGuidanceManager.addListener(this);
        // One thread and an unbounded queue make tasks run strictly one after another in
        // submission order; with the 30 ms keep-alive and core timeout allowed below, the thread
        // exits once idle, so each new worker goes through the JNI init and priority setup again.
        mExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory()
             {
                 @Override
                 public Thread newThread(final Runnable runnable)
                 {
                     return new Thread(new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             // Worker threads make engine calls, so the JNI thread setup has to
                             // happen before the submitted runnable runs.
                             Engine.checkJNIThreadInit();
                             Thread.currentThread().setName("RoutePersistenceTask");
                             Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_NORMAL);
                             runnable.run();
                         }
                     });
                 }
             });

        mExecutor.allowCoreThreadTimeOut(true);
    }

    private class ActiveRoutePersistenceTask implements Runnable
    {
        @Override
        public void run()
        {
            // Cleared before guidance info is read, so a route change that arrives while this task
            // runs queues a new task instead of being missed.
            mActiveTripSaveQueued.set(false);

            GuidanceInfoCompareRes comp_res = new GuidanceInfoCompareRes();
            GuidanceInfo newGuidanceInfo = getGuidanceInfoIfNeeded(comp_res);
            if(newGuidanceInfo != null)
            {
            	if(comp_res.comp_res == EGuidanceCompareResult.EGCR_Changed_)
            	{
            		SaveRoute(newGuidanceInfo);     // <--- save route to database
            	}

                if(comp_res.comp_res == EGuidanceCompareResult.EGCR_OnlyDestinationIdxChanged_)
                {
                    UpdateRoute(newGuidanceInfo);
                }

                // Pairs with the retain in getGuidanceInfoIfNeeded; the reference held by
                // mLatestGuidanceInfo is kept.
                newGuidanceInfo.release();
            }
        }

        /**
         * Writes destinations, completed-waypoint index, WKT path and preset in one transaction; a
         * null route result instead stores an empty route with the car-fastest preset.
         */
        public void SaveRoute(GuidanceInfo newGuidanceInfo)
        {
            Logger.i("setStoredActiveRoute", String.format("ActiveRoutePersistenceTask::SaveRoute, next dest:%d, next hidden dest: %d", newGuidanceInfo.getNextDestinationIx(), newGuidanceInfo.getNextHiddenDestinationIx()));

            RouteResult routeResult = newGuidanceInfo.getRouteResult();
            DataStore.Transaction transaction = mMapSafe.beginTransaction();
            try
            {
                if (routeResult != null)
                {
                    List<Location> origDestinations = null;
                    try
                    {
                        origDestinations = newGuidanceInfo.getOrigDestinations();
                        // The next hidden destination index is stored as the count of completed
                        // waypoints, e.g. index 2 is saved as two waypoints done.
                        int completedWaypoints = (int)newGuidanceInfo.getNextHiddenDestinationIx();
                        String wktPath = getWKTEncodedPath(routeResult);

                        mMapSafe.setStoredActiveRoute(
                                transaction,
                                origDestinations.toArray(new Location[origDestinations.size()]),
                                completedWaypoints,
                                wktPath,
                                routeResult.getUserPrefs().mPreset);
                        // Accepted only after setStoredActiveRoute returns; if anything above
                        // throws, the catch logs it and the transaction ends without accept.
                        transaction.accept();
                    }
                    catch (Exception e)
                    {
                        String strMessage = e.getLocalizedMessage();
                        strMessage = strMessage == null ? "" : strMessage;
                        Logger.e(TAG, "Active route has not been saved correctly to mapsafe " + strMessage);
                    }
                    finally
                    {
                        // Runs whether the save succeeded or not, so the persisted timestamp moves
                        // on even after a failed write.
                        EngineServiceParameters.getInstance().notifyActiveRoutePersisted(System.currentTimeMillis());
                        if (origDestinations != null)
                        {
                            // Each location from getOrigDestinations is released here once the
                            // array copy has been written.
                            for (Location lo : origDestinations)
                                lo.release();
                            origDestinations.clear();
                        }
                    }
                }
                else
                {
                    mMapSafe.setStoredActiveRoute(transaction, null, 0, null, RouteUserPreferences.Preset.PRESET_CAR_FASTEST);
                    transaction.accept();
                }

            }
            finally
            {
                // The outer finally covers both branches, so the route result is released and the
                // transaction ended even when the null-route write throws.
                if (routeResult != null)
                    routeResult.release();
                transaction.endTransaction();
            }
        }

        /**
         * Index-only write used when the route itself is unchanged, so the WKT path is not rebuilt
         * or rewritten.
         */
        public void UpdateRoute(GuidanceInfo newGuidanceInfo)
        {
            Logger.i("setStoredActiveRoute", String.format("ActiveRoutePersistenceTask::UpdateRoute, next dest:%d, next hidden dest: %d", newGuidanceInfo.getNextDestinationIx(), newGuidanceInfo.getNextHiddenDestinationIx()));

            DataStore.Transaction transaction = mMapSafe.beginTransaction();

            try
            {
                int completedWaypoints = (int)newGuidanceInfo.getNextHiddenDestinationIx();
                mMapSafe.updateStoredActiveRouteWaypointIndex(transaction, completedWaypoints);
                transaction.accept();
            }
            catch(Exception e)
            {
                String strMessage = e.getLocalizedMessage();
                strMessage = strMessage == null ? "" : strMessage;
                Logger.e(TAG, "Active route has not been updated correctly to mapsafe " + strMessage);
            }
            finally
            {
                transaction.endTransaction();
            }
        }
    }

    /**
     * Returns an empty string for a null route. Otherwise the route's path points are taken from
     * the engine's most recent position onward, wrapped in a polyline and encoded as WKT; the
     * polyline is released even if encoding throws.
     */
    public static String getWKTEncodedPath(RouteResult routeResult)
    {
        final String wktPath;
        if (routeResult == null)
            wktPath = "";
        else
        {
            GeographicPolyline polyline = null;
            GeographicCoord mostRecentEngineSolution = EngineManager.getEngineManager().getEngine().getLocationProvider().getMostRecentPos().mGeographicCoord;
            try
            {
                polyline = new GeographicPolyline(routeResult.getPathPoints(mostRecentEngineSolution));
                wktPath = polyline.getWKTEncodedPolyline();
            }
            finally
            {
                if (polyline != null)
                    polyline.release();
            }
        }
        return wktPath;
    }

    /**
     * Out-parameter that lets getGuidanceInfoIfNeeded hand back both the info and the comparison
     * result.
     */
    class GuidanceInfoCompareRes
    {
        public EGuidanceCompareResult comp_res ;
    }

    /**
     * Returns null when nothing changed; otherwise the new info becomes mLatestGuidanceInfo and is
     * returned with an extra retain that the caller must release.
     */
    private synchronized GuidanceInfo getGuidanceInfoIfNeeded(GuidanceInfoCompareRes comp_res)
    {
        GuidanceInfo newGuidanceInfo = new GuidanceInfo();
        GuidanceInfo returnedGuidanceInfo = null;

        mActiveGuidanceManager.getGuidanceInfo(newGuidanceInfo);

        EGuidanceCompareResult result = comp_res.comp_res = CompareGuidanceInfo(newGuidanceInfo);

        // Destroy the new info if it's identical to the previous info.
        if (result == EGuidanceCompareResult.EGCR_SameInfo_)
            newGuidanceInfo.release();
        else
        {
            if (mLatestGuidanceInfo != null)
                mLatestGuidanceInfo.release();
            mLatestGuidanceInfo = newGuidanceInfo;
            mLatestGuidanceInfo.retain();
            returnedGuidanceInfo = mLatestGuidanceInfo;
        }

        return returnedGuidanceInfo;
    }

    /**
     * Example: both infos give the same result but the next hidden destination moves from 2 to 3,
     * giving EGCR_OnlyDestinationIdxChanged_; a different result gives EGCR_Changed_ whatever the
     * indexes are.
     */
    private synchronized EGuidanceCompareResult CompareGuidanceInfo(GuidanceInfo newGuidanceInfo)
    {
        EGuidanceCompareResult result;

        if(mLatestGuidanceInfo == null)
            result = EGuidanceCompareResult.EGCR_Changed_;

        else if (!mLatestGuidanceInfo.sameResultAs(newGuidanceInfo))
            result = EGuidanceCompareResult.EGCR_Changed_;

        else
        {
            boolean same_hidden_destination = (mLatestGuidanceInfo.getNextHiddenDestinationIx() == newGuidanceInfo.getNextHiddenDestinationIx());
            if(!same_hidden_destination)
                result =  EGuidanceCompareResult.EGCR_OnlyDestinationIdxChanged_;
            else
                result =  EGuidanceCompareResult.EGCR_SameInfo_;
        }

        return result;
    }

    /**
     * Compares against mLatestGuidanceInfo without replacing it; the queued task does its own
     * fetch and comparison when it runs.
     */
    public void checkAndsaveActiveRouteToDataStore(GuidanceInfo newGuidanceInfo)
    {
        EGuidanceCompareResult guid_info_comp_res = CompareGuidanceInfo(newGuidanceInfo);

        if(guid_info_comp_res != EGuidanceCompareResult.EGCR_SameInfo_)
        {
            saveActiveRouteToDataStore();
        }

    }

    /**
     * compareAndSet lets only the caller that flips the flag submit; while a task is still
     * waiting, later callers see true and return.
     */
    public synchronized void saveActiveRouteToDataStore()
    {
        if (mActiveTripSaveQueued.compareAndSet(false, true))
        {
            Logger.i("setStoredActiveRoute", "saveActiveRouteToDataStore queued");
            mExecutor.submit(new ActiveRoutePersistenceTask());
        }
    }

    /**
     * Runs on the same single worker, so the runnable is ordered with route-persistence tasks.
     */
    public void queuePersistanceRunnable(final Runnable runnable)
    {
        mExecutor.submit(runnable);
    }

    @Override
    public void onActiveRouteChange()
    {
        saveActiveRouteToDataStore();
    }

    @Override
    public void notifyCalculationFailure(RouteDirector routeDirector, Routing.CalcType calcType, Routing.CalcError calcError) {}

    /**
     * Unregisters first, then releases the kept guidance info under the lock; shutdown lets
     * already queued tasks finish but rejects new submissions.
     */
    public void destroy()
    {
        mActiveGuidanceManager.removeListener(this);
        mNativeAdapter.destroy();
        synchronized (this)
        {
            if (mLatestGuidanceInfo != null)
                mLatestGuidanceInfo.release();
            mLatestGuidanceInfo = null;
        }
        mExecutor.shutdown();
    }

    @Override
    public IActiveGuidanceListener.NativeAdapter getNativeAdapter()
    {
        return mNativeAdapter;
    }

}// class
