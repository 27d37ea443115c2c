package com.quanotra.SmartEco.Util;

import com.quanotra.EML.LocationProvider;

/**
 * Something that knows the speed limit in force where the vehicle is.
 */
public interface SpeedLimitLookup {

	/**
	 * A speed limit value in its unit.
	 */
	class SpeedLimit {
		public final int mValue;
		public final LocationProvider.SpeedUnit mUnit;

		public SpeedLimit(int value, LocationProvider.SpeedUnit unit) {
			mValue = value;
			mUnit = unit;
		}
	}

	/**
	 * @return the speed limit in force, or null when none is known
	 */
	SpeedLimit getSpeedLimit();
}
