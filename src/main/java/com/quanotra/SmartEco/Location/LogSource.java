package com.quanotra.SmartEco.Location;

import android.location.Location;

/**
 * A recorded log of locations, read one fix at a time.
 */
interface LogSource {

	/**
	 * Fills in the next fix of the log.
	 * 
	 * @return the delay in milliseconds before the next call, or -1 when the log has nothing more
	 */
	int processMessage(Location newLocation);

	void destroy();
}
