package com.quanotra.SmartEco.Location;

import android.location.Location;

/**
 * A source of locations. It is started with a listener, can be paused and resumed while started,
 * and is stopped when no longer used.
 */
interface LocationSource {

	/**
	 * Receives what the source produces.
	 */
	interface Listener {
		void onNewLocation(LocationSourceType sourceType, Location location);

		void onNewNMEA(long timestamp, String nmea);
	}

	void start(Listener listener, boolean startPaused);

	void stop();

	void resume();

	void pause();
}
