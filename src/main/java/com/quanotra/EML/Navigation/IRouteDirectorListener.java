package com.quanotra.EML.Navigation;

/**
 * Told about the progress of a RouteDirector's calculations, per calculation type and preset.
 * Native code reaches it through the adapter returned by getNativeAdapter(), possibly on a thread
 * of its own.
 */
public interface IRouteDirectorListener
{
	public void onRouteCalcStart(Routing.CalcType calcType, short presetIdx);
	/**
	 * progress runs from 0 to 100.
	 */
	public void onRouteCalcProgress(Routing.CalcType calcType, short presetIdx, short progress);
	public void onPathReady(Routing.CalcType calcType, short presetIdx);
	public void onFirstGuidanceReady(Routing.CalcType calcType, short presetIdx);
	public void onRouteCalcFinished(Routing.CalcType calcType, short presetIdx);

	public NativeAdapter getNativeAdapter();

	/**
	 * The owner must call destroy() before dropping the adapter; finalize() never frees the native
	 * stub.
	 */
	public static class NativeAdapter
	{
		public NativeAdapter(IRouteDirectorListener routeDirectorListener)
		{
			mNativeID = createNativeStub(routeDirectorListener);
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
					throw new IllegalStateException("IRouteDirectorListener.NativeAdapter has not been destroy()ed");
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

		private static native int createNativeStub(IRouteDirectorListener routeDirectorListener);
		private static native void destroyNativeStub(int nativeID);

		private int mNativeID;
	}
}
