package com.quanotra.EML;

/**
 * Static access to the engine's debug services. The class is never instantiated.
 */
public final class DebugServices
{
	private DebugServices() {}

	/**
	 * Registers the calling process with the engine's debug services.
	 */
	public static native void registerSelf();
}
