package com.quanotra.EML.Weather;

/**
 * Java handle to the engine's weather map provider, as returned by
 * Engine.getWeatherMapProvider; the engine creates it on the first call.
 */
public final class WeatherMapProvider
{
	private WeatherMapProvider(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
