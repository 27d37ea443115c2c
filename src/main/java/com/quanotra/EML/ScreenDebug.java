package com.quanotra.EML;

/**
 * Static access to the engine's on-screen debug messages, shown over the map for the given number
 * of seconds. The class is never instantiated.
 */
public final class ScreenDebug
{
	private ScreenDebug() {}

	public static native void addMessage(float seconds, String message);
	/**
	 * color is an android.graphics.Color value.
	 */
	public static native void addMessage(float seconds, int color, String message);
}
