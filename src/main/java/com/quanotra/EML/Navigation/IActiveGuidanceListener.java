package com.quanotra.EML.Navigation;

/**
 * Told by ActiveGuidanceManager when the active route changes or a calculation for it fails.
 * Native code reaches it through the adapter returned by getNativeAdapter(), possibly on a thread
 * of its own.
 */
public interface IActiveGuidanceListener
{
	public void onActiveRouteChange();
	public void notifyCalculationFailure(RouteDirector routeDirector, Routing.CalcType calcType, Routing.CalcError calcError);

	public NativeAdapter getNativeAdapter();

	/**
	 * The owner must call destroy() before dropping the adapter; finalize() never frees the native
	 * stub.
	 */
	public static class NativeAdapter
	{
		public NativeAdapter(IActiveGuidanceListener activeGuidanceListener)
		{
			mNativeID = createNativeStub(activeGuidanceListener);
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
					throw new IllegalStateException("IActiveGuidanceListener.NativeAdapter has not been destroy()ed");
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

		private static native int createNativeStub(IActiveGuidanceListener activeGuidanceListener);
		private static native void destroyNativeStub(int nativeID);

		private int mNativeID;
	}
}
