/*
 * Builds hours-of-service data points for the active driver from a cached list of key-value pairs.
 * Each updateList call posts a refresh to the main looper and then builds points from whatever the
 * cache already holds, so the returned list lags one refresh behind. The refresh runnable,
 * getDriverStatus and destroy share the cache under the instance lock. Items are reference
 * counted, so every retain must be matched by a release.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.LogbookHOS.Driver;
import com.quanotra.EML.LogbookHOS.DriverStatistics;
import com.quanotra.EML.LogbookHOS.DriversManager;
import com.quanotra.EML.LogbookHOS.LogbookManager;
import com.quanotra.EML.MutableKeyValuePairs;

import java.util.ArrayList;
import java.util.List;

public class LogbookHOSDataPointProvider implements LocalDataPointManager.Provider
{
	private final Engine mEngine;
	private final IAppLocaliser mAppLocaliser;
	
	/**
	 * Holds one reference per item; each refresh replaces the whole list and destroy empties it.
	 */
	private List<MutableKeyValuePairs> mDriverStatus = new ArrayList<MutableKeyValuePairs>();
	
	private final Handler mUIThread = new Handler(Looper.getMainLooper());
	
	public LogbookHOSDataPointProvider(Engine engine, IAppLocaliser appLocaliser)
	{
		mAppLocaliser = appLocaliser;
		mEngine = engine;
	}
	
	/**
	 * Releases the old items before clearing so their references are not leaked, then refills
	 * while still holding the lock, so a reader never sees a half-built list.
	 */
	private final Runnable mUpdateHOSStatusList = new Runnable()
	{
		@Override
		public void run()
		{
			LogbookManager logbookManager = mEngine.getLogbookManager();
			DriversManager driverMngr = mEngine.getDriversManager();			
			
			synchronized (LogbookHOSDataPointProvider.this)
			{
				for(MutableKeyValuePairs item : mDriverStatus)
				{
					item.release();
				}
				mDriverStatus.clear();
				//get data (driver, violation status, violation time left)
				getHOSStatusList(logbookManager, driverMngr, mDriverStatus);
			}
			
		}
	};
	
	@Override
	public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
	{
		//Schedule async update call of HOS status list
		mUIThread.removeCallbacks(mUpdateHOSStatusList);
		// The removal just before this keeps at most one refresh queued, however often updateList
		// is called.
		mUIThread.post(mUpdateHOSStatusList);
		
		//create data points from the cached status list
		List<MutableKeyValuePairs> driverStatus = getDriverStatus();
		// The first call after construction finds an empty cache, so the list stays empty until a
		// posted refresh has run.
		list.clear();
		for(MutableKeyValuePairs item : driverStatus)
		{
			HOSDataPoint point = new HOSDataPoint(item, mAppLocaliser);
			try
			{
				list.add(point);
			}
			finally
			{
				// The item carries the extra retain taken in getDriverStatus, so both it and the
				// point are released even if add throws.
				point.release();
				item.release();
			}
		}
		
		return LocalDataPointManager.ListChangeType.LIST_CHANGED;
	}
	
	@Override
	public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled)
	{
		return false;
	}

	@Override
	public void stopBackgroundUpdates()
	{		
	}

	@Override
	public boolean isSearchProvider()
	{
		return false;
	}
	
	@Override
	public boolean isAggregate()
	{
		return false;
	}
	
	@Override
	public void destroy()
	{
		mUIThread.removeCallbacks(mUpdateHOSStatusList);
		synchronized (this)
		{
			for(MutableKeyValuePairs item : mDriverStatus)
			{
				item.release();
			}
			mDriverStatus.clear();
		}
	}
	
	/**
	 * Retains each item while holding the lock, so the caller can still use it after a later
	 * refresh releases the cached copy; the caller must release every returned item.
	 */
	private synchronized List<MutableKeyValuePairs> getDriverStatus()
	{
		List<MutableKeyValuePairs> returnValue = new ArrayList<MutableKeyValuePairs>();
		for(MutableKeyValuePairs item : mDriverStatus)
		{
			returnValue.add(item);
			item.retain();
		}
		return returnValue;
	}
	
	/**
	 * Appends nothing unless both managers, an active driver and its statistics all exist.
	 * Otherwise it adds three entries in fixed order: current state, break timer and end-of-shift
	 * timer. Each time is written as a decimal string under "timeClock".
	 */
	private static void getHOSStatusList(LogbookManager mngr, DriversManager driverMngr, List<MutableKeyValuePairs> statusList)
	{
		if(mngr != null && driverMngr != null)
		{
			Driver currentDriver = driverMngr.getActiveDriver();
			if(currentDriver != null)
			{
				DriverStatistics driverStatistics = mngr.getDriverStatistics(currentDriver);
				// The driver is only needed to look up the statistics, so it is released straight
				// away.
				currentDriver.release();
				if(driverStatistics != null)
				{
					//State - current driver state (state.name, driverStatistics.getStatusDuration())
					MutableKeyValuePairs mainKvps = MutableKeyValuePairs.create();
					mainKvps.addValueForKey(driverStatistics.getStatus().mName, "status");
					mainKvps.addValueForKey(Integer.toString(driverStatistics.getStatusDuration()), "timeClock");
					// The list takes over the reference from create; it is dropped when the cache
					// is next cleared.
					statusList.add(mainKvps);
					
					//Break timer status (violationStatus, getViolationTimeleft(BREAKTIME))
					MutableKeyValuePairs breakTimeKvps = MutableKeyValuePairs.create();
					breakTimeKvps.addValueForKey("BREAKTIME", "status");
					breakTimeKvps.addValueForKey(driverStatistics.getViolationStatus(DriverStatistics.ViolationType.BREAKTIME).name(), "violationType");
					breakTimeKvps.addValueForKey(Integer.toString(driverStatistics.getViolationTimeleft(DriverStatistics.ViolationType.BREAKTIME)), "timeClock");
					statusList.add(breakTimeKvps);
					
					//EndDay timer status (violationStatus, getViolationTimeleft(ENDOFSHIFT))
					MutableKeyValuePairs endDayKvps = MutableKeyValuePairs.create();
					endDayKvps.addValueForKey("ENDOFDAY", "status");
					endDayKvps.addValueForKey(driverStatistics.getViolationStatus(DriverStatistics.ViolationType.ENDOFSHIFT).name(), "violationType");
					endDayKvps.addValueForKey(Integer.toString(driverStatistics.getViolationTimeleft(DriverStatistics.ViolationType.ENDOFSHIFT)), "timeClock");
					statusList.add(endDayKvps);
					
					driverStatistics.release();
				}
			}
		}
	}
}
