package com.quanotra.EML.Navigation;

/**
 * Listener of the engine's tunnel simulation (see LocationProvider.setTunnelSimListener). Native
 * code reaches it through the adapter returned by getNativeAdapter().
 */
public interface ITunnelSimListener
{
	public NativeAdapter getNativeAdapter();

	/**
	 * The owner must call destroy() before dropping the adapter; finalize() never frees the native
	 * stub.
	 */
	public static class NativeAdapter
	{
		public NativeAdapter(ITunnelSimListener tunnelSimListener)
		{
			mNativeID = createNativeStub(tunnelSimListener);
		}

		public void destroy()
		{
			if (mNativeID != 0)
			{
				// Clearing the field before the native call makes any later destroy() a no-op.
				int nativeID = mNativeID;
				mNativeID = 0;
				destroyNativeStub(nativeID);
			}
		}

		@Override
		protected void finalize() throws Throwable
		{
			try
			{
				// An exception thrown from finalize() is ignored by the finalizer, so this only
				// flags the leak.
				if (mNativeID != 0)
					throw new IllegalStateException("ITunnelSimListener.NativeAdapter has not been destroy()ed");
			}
			finally
			{
				super.finalize();
			}
		}

		static
		{
			initIDs();
		}

		private static native void initIDs();

		private static native int createNativeStub(ITunnelSimListener tunnelSimListener);
		private static native void destroyNativeStub(int nativeID);

		private int mNativeID;
	}
}
