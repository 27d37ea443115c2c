/*
 * Wraps one set of mileage key/value pairs as a list data point; the provider builds these pairs
 * with a state name under "Title" and a distance string under "distance". The pairs are retained
 * on construction, and retain/release forward to them, so the point's lifetime follows the pairs'
 * reference count.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.MutableKeyValuePairs;

public class IFTADataPoint implements LocalDataPointManager.LocalDataPoint
{
    private final MutableKeyValuePairs mMileageData;

	public IFTADataPoint(MutableKeyValuePairs driverStatus, IAppLocaliser appLocaliser) {

        this.mMileageData = driverStatus;
        mMileageData.retain();
    }

	@Override
	public LocalDataPointManager.PointType getDataPointType() { return LocalDataPointManager.PointType.IFTA; }

	@Override
	public GeographicCoord getPosition() {

		// Mileage entries carry no location, so a fixed (0,0) coordinate is returned.
		return new GeographicCoord(0,0);
	}

	@Override
	public boolean isSameAs(LocalDataPointManager.LocalDataPoint other) {

		// A point of any other type never matches; two mileage points match when their pairs
		// compare equal through isSameAs.
		return (!(other instanceof IFTADataPoint)) ? false : isSameEvent((IFTADataPoint)other);
	}

	@Override
	public void retain() { mMileageData.retain(); }

	@Override
	public void release() { mMileageData.release(); }

	@Override
	public void logRefCount() {
		//No-op
	}

	private boolean isSameEvent(IFTADataPoint mileageInfo)
	{
		return mMileageData.isSameAs(mileageInfo.mMileageData);
	}
	
    public MutableKeyValuePairs getStatus() {
        return this.mMileageData;
    }
    
    public String getValueForKey(String key) {
    	
		// Only the first value stored under the key is returned.
		return this.mMileageData.valueForKeyAtIndex(key, 0);
	}
    
	public boolean hasKey(String key) {
		return this.mMileageData.doesKeyExist(key);
	}
    
    public String getProviderName() { return getValueForKey("IFTA"); }
    
    public String getTitle() {
		return getValueForKey("Title");
	}

	public String getDistance() {
		return getValueForKey("distance");
	}
}
