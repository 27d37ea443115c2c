package com.quanotra.EML.Navigation;

/**
 * Listener of the engine's tunnel simulation (see LocationProvider.setTunnelSimListener). Native
 * code reaches it through the adapter returned by getNativeAdapter().
 */
public interface ITunnelSimListener
{
	public NativeAdapter getNativeAdapter();

	/**
	 * The type LocationProvider hands to native code; nothing in the program creates one.
	 */
	public static class NativeAdapter
	{
		static
		{
			initIDs();
		}

		private static native void initIDs();

		private int mNativeID;
	}
}
