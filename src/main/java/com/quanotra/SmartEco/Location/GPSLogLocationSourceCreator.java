/*
 * Creates log-replay location sources that play GPS data from one file. It stops the previously
 * created source before making each new one, so only the latest source from this creator keeps
 * running.
 */
package com.quanotra.SmartEco.Location;

class GPSLogLocationSourceCreator implements ILocationSourceCreator
{
	LogLocationSource mLogLocationSource = null;
	private final String mLogFile;

	public GPSLogLocationSourceCreator(String logFile)
	{
		mLogFile = logFile;
	}

	@Override
	public LocationSourceType getType()
	{
		return LocationSourceType.LOG;
	}
	
	@Override
	public LocationSource create()
	{
		if (mLogLocationSource != null)
		{
			mLogLocationSource.stop();
		}
		mLogLocationSource = new LogLocationSource(new GPSLogLogSource(mLogFile));
		return mLogLocationSource;
	}
}
