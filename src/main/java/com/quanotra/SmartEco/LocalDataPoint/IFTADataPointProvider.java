/*
 * Builds the list of mileage data points from the engine's state mileage manager each time
 * updateList is called. getIFTAList queries records from the oldest stored day through 23:59 today
 * and turns at most the last ten into key/value pairs. updateList compares those pairs with the
 * current list and then either releases them or replaces the list's contents.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.LogbookHOS.CalendarDay;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.StateMileage.StateMileageData;
import com.quanotra.EML.StateMileage.StateMileageManager;
import com.quanotra.SmartEco.Util.Assert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IFTADataPointProvider implements LocalDataPointManager.Provider
{
	// Private Data Members:
	private final IAppLocaliser mAppLocaliser;
	private final Engine mEngine;

	/**
	 * Shared by all instances and refreshed by updateList before each query; while it is null,
	 * getIFTAList adds nothing.
	 */
	private static StateMileageManager mManager = null;

	// Constructors:
    public IFTADataPointProvider(Engine engine, IAppLocaliser appLocaliser) {

        this.mAppLocaliser = appLocaliser;
        this.mEngine=engine;
    }
    // Private Methods:
    /**
     * Acquires the state mileage records as key/value pairs
     * @param statusList - the list the mileage entries are added to
     */
    private void getIFTAList(List<MutableKeyValuePairs> statusList)
    {
        if (mManager == null)
            return;

        CalendarDay oldestRecord = mManager.dateOfOldestRecord();
        Calendar today = Calendar.getInstance();
        // The end date takes the oldest record's UTC offset, so both ends of the range use the
        // same offset.
        CalendarDay endDate = new CalendarDay(
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH),
                23, 59,
                oldestRecord.mUTCOffset);

        List<StateMileageData> dataList = null;
        // A year of 0 on the oldest record skips the query and leaves the list empty.
        if(oldestRecord.mYear != 0)
            dataList = mManager.getMileageData(mManager.dateOfOldestRecord(), endDate);

        if (dataList == null || dataList.isEmpty())
            return;
        int listSize = dataList.size();
        for (int i = 0; i < listSize; i++)
        {
            StateMileageData mileageData = dataList.get(i);
            if(mileageData == null)
                continue;

            /* Only the last 10 records of the list are added to the status list;
                earlier ones are skipped */
            if((listSize <= 10 && i < 10) || (listSize > 10 && i >= listSize - 10)) {
                // For 15 records, indices 5 to 14 are added, which is ten entries; for 7 records,
                // all seven are added.
                MutableKeyValuePairs kvps = MutableKeyValuePairs.create();
                kvps.addValueForKey(mileageData.getState(), "Title");
                kvps.addValueForKey(String.valueOf(mileageData.getDistance()), "distance");

                statusList.add(kvps);
            }
            // Every non-null record is released after use, including those outside the window.
            mileageData.release();
        }
    }
	@Override
    public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
    {
        List<MutableKeyValuePairs> milesDataList = new ArrayList<MutableKeyValuePairs>();
        boolean nochange = true;
		mManager = mEngine.getStateMileageManager();

		getIFTAList(milesDataList);

        // A size difference alone counts as a change; otherwise each index is compared in order,
        // so the same entries in a different order also count as a change.
        if (list.size() != milesDataList.size())
            nochange = false;
        else
        {
            for(int index = 0; index < list.size(); index++)
            {
                if (list.getNonRetained(index) instanceof IFTADataPoint)
                {
                    IFTADataPoint status = (IFTADataPoint)list.getNonRetained(index);
                    if (!status.getStatus().isSameAs(milesDataList.get(index)))
                        nochange = false;
                }
                else
                {
                    // An entry of another type fails the assertion and forces a rebuild.
                    Assert.fail();
                    nochange = false;
                }
            }
        }

        if (nochange)
        {
            // With no change the new pairs go unused, and each one is released.
            for (int index = 0; index < milesDataList.size(); index++)
            {
                milesDataList.get(index).release();
            }
            return LocalDataPointManager.ListChangeType.NO_CHANGE;
        }
        // else - make the changes to the list of mileage data points:
        list.clear();
        for(MutableKeyValuePairs status : milesDataList)
        {
            IFTADataPoint dataPoint = new IFTADataPoint(status, mAppLocaliser);

            // The finally block drops this method's own references to the point and the pairs
            // whether or not add throws.
            try { list.add(dataPoint); }
            finally {
                dataPoint.release();
				status.release();
            }
        }
        return LocalDataPointManager.ListChangeType.LIST_CHANGED;
    }

	@Override
	public boolean setNetworkUpdatingEnabled(boolean enabled) {
		return false;
	}

	@Override
    public void stopBackgroundUpdates() {

		//No-op
	}

	@Override
	public boolean isSearchProvider() {
		
		return false;
	}

	@Override
	public boolean isAggregate() {
		
		return false;
	}

	@Override
	public void destroy() {
		//No-op
	}
}
