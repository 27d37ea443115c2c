package com.quanotra.SmartEco.LocalDataPoint;

import android.annotation.SuppressLint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.LogbookHOS.DriverStatistics;
import com.quanotra.EML.MutableKeyValuePairs;

/**
 * Wraps one retained key/value status set for the HOS point type. It has no real location.
 */
public class HOSDataPoint implements LocalDataPointManager.LocalDataPoint
{
    private final MutableKeyValuePairs mHOSstatus;

    private String bkg_prefix = "hos_square_top_";
    
	public HOSDataPoint(MutableKeyValuePairs driverStatus, IAppLocaliser appLocaliser) {

        this.mHOSstatus = driverStatus;
        // Takes its own reference to the status set; release() gives it back. The caller still
        // owns its own reference.
        mHOSstatus.retain();
    }

	@Override
	public LocalDataPointManager.PointType getDataPointType() { return LocalDataPointManager.PointType.HOS; }

	@Override
	public GeographicCoord getPosition() {

        // HOS points have no position, so this always returns (0,0).
		return new GeographicCoord(0,0);
	}

	@Override
	public boolean isSameAs(LocalDataPointManager.LocalDataPoint other) {

		// Only another HOSDataPoint can match; the comparison is done by the wrapped key/value
		// sets.
		return (!(other instanceof HOSDataPoint)) ? false : isSameEvent((HOSDataPoint)other);
	}

	@Override
	public void retain() { mHOSstatus.retain(); }

	@Override
	public void release() { mHOSstatus.release(); }

	@Override
	public void logRefCount() {
		//No-op
	}

	/**
	 * Determines if the statuses of HOS data point are the same
	 * @param hosInfo - HOS data point to check equality with
	 * @return true if the HOS are the same, false, otherwise
	 */
	private boolean isSameEvent(HOSDataPoint hosInfo)
	{
		return mHOSstatus.isSameAs(hosInfo.mHOSstatus);
	}
	
	/**
	 * Status list (MutableKeyValuePairs) of this HOS Data Point 
	 */
    public MutableKeyValuePairs getStatus() {
        // Returned without retaining. Callers that keep it must retain it themselves.
        return this.mHOSstatus;
    }

	/**
	 * Gets the value of the specified key.
	 * @param key - name of the field to get the value from
	 * @return the value of the specified key
	 */
    public String getValueForKey(String key) {
    	
		// Reads only the first value stored for the key.
		return this.mHOSstatus.valueForKeyAtIndex(key, 0);
	}
    
	public boolean hasKey(String key) {
		return this.mHOSstatus.doesKeyExist(key);
	}

	/**
	 * Name of the provider for this data point
	 */
    public String getProviderName() { return getValueForKey("HOS"); }

    /**
     * Gets the display title for the HOS status of this data point.
     * @return the title text for the current status
     */
    public String getTitle()
    {
		// Statuses are matched ignoring case. Any other status, including "", gives "Please Log
		// in".
		String title= getValueForKey("status");

        if(title.equalsIgnoreCase("driving"))
            title = "Driving";
        else if(title.equalsIgnoreCase("off duty"))
            title = "Off Duty";
        else if(title.equalsIgnoreCase("on duty"))
            title = "On Duty";
        else if(title.equalsIgnoreCase("sleeper berth"))
            title = "Sleeper Berth";

        else if(title.equalsIgnoreCase("breaktime"))
            title = "Time To Next Break";
        else if(title.equalsIgnoreCase("endofday"))
            title = "Time To End of Day";

        else
            title = "Please Log in";
		return title;
	}

	/**
	 * Name of the image file for the background display according to HOS status
	 */
    @SuppressLint("DefaultLocale")
    public String getBackgroundName() {

        // Whitespace becomes "_" before lowercasing. Examples: "On Duty" gives
        // "hos_square_top_driving" and "off duty" gives "hos_square_top_off_duty". "breaktime"
        // with a warning gives "hos_square_top_breaktime_warning", and without one
        // "hos_square_top_breaktime_inactive".
        String bkg= getValueForKey("status").replaceAll( "\\s","_").toLowerCase();

        if(isDutyStatus()) {
            if(bkg.equalsIgnoreCase("on_duty"))
                bkg="driving";
		}
        else{
            if(isAlertWarning()) {
                bkg+="_warning";
            }
            else
            {
                bkg+="_inactive";
            }
        }
    	return bkg_prefix + bkg;
	}

    /**
     * Image name for the Log tab to display HOS info
     * @return name of the image file according to the HOS status
     */
    @SuppressLint("DefaultLocale")
    public String getAlertTabImageName() {

        // Spaces are kept here. For example, "Off Duty" with no alert gives "mapview_hos_off
        // duty_normal".
        String bkg= "mapview_hos_"+getValueForKey("status").toLowerCase();

        if(isAlertWarning()) {
            bkg+="_warning";
        }
        else
        {
            bkg+="_normal";
        }

        return bkg;
    }

    /**
     * converts the clock in seconds to an (HH:MM) time format
     * @return get the time clock string to display
     */
    public String getTimeClock()
    {
        // timeClock is in seconds. For example, 9000 gives
        // "02:30". Leftover seconds are dropped, and hours do not wrap: 360000 gives "100:00". A
        // non-numeric value throws NumberFormatException.
        int timeInSeconds = Integer.parseInt(getValueForKey("timeClock"));
        int hrs = timeInSeconds/(60*60);
        int min = (timeInSeconds/60)%60;

        String hour=String.valueOf(hrs),minute=String.valueOf(min);

        if(hrs<10)
        hour = "0"+String.valueOf(hrs);

        if(min<10)
        minute = "0"+String.valueOf(min);

        return hour+":"+minute;
    }

    /**
     * check HOS status is one of the duty statuses or not
     * @return true if the status is driving, on duty, off duty or sleeper berth
     */
    public boolean isDutyStatus() {
        String status = getValueForKey("status");
    return (status.equalsIgnoreCase("driving")
            ||status.equalsIgnoreCase("on duty")
            ||status.equalsIgnoreCase("off duty")
            ||status.equalsIgnoreCase("sleeper berth"));
	}

    /**
     * check HOS Violation type is warning or active or not
     *
     * @return true if HOS has warning/active
     */
    public boolean isAlertWarning() {
        String status = getValueForKey("violationType");
        // Compares against the enum constant names, ignoring case.
        return (status.equalsIgnoreCase(DriverStatistics.ViolationStatus.WARNING.name())
                || status.equalsIgnoreCase(DriverStatistics.ViolationStatus.ACTIVE.name()));
    }
    /**
     * check HOS Violation type is active or not
     * @return return true is hos violation active
     */
    public boolean isAlertTimeOut() {
        String status = getValueForKey("violationType");
        // ACTIVE counts for both checks, so isAlertTimeOut() true implies isAlertWarning() true.
        return (status.equalsIgnoreCase(DriverStatistics.ViolationStatus.ACTIVE.name()));
    }

    /**
     * check HOS Status is OffDuty or not
     *
     * @return return true if the hos status is OFF DUTY
     */
    public boolean isOffDutyState() { return getValueForKey("status").equalsIgnoreCase("off duty"); }

    /**
    * check HOS Status is OnDuty or not
    *
    * @return return true if the hos status is ON DUTY
    */
    public boolean isOnDutyState() { return getValueForKey("status").equalsIgnoreCase("on duty"); }

    /**
     * check HOS Status is Driving or not
     *
     * @return return true is the hos status is DRIVING
     */
    public boolean isDrvingState()
    {
       return getValueForKey("status").equalsIgnoreCase("driving");
    }
}
