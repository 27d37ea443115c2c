package com.quanotra.SmartEco.Location;

/**
 * Where locations come from: the device's GPS or a recorded log played back.
 */
public enum LocationSourceType {
	GPS,
	LOG
}
