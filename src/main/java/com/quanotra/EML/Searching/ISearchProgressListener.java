package com.quanotra.EML.Searching;

/**
 * Told about the progress of a scheduled search (see SearchHandle.scheduleToRun). Native code
 * reaches it through the adapter returned by getNativeAdapter(), possibly on a thread of its own.
 */
public interface ISearchProgressListener
{
	/**
	 * distance is how far from the origin the search has reached. searchResultList holds the
	 * results so far; a listener that keeps it must retain it.
	 */
	public void onSearchProgress(SearchProgress searchProgress, float distance, SearchResultList searchResultList);

	public NativeAdapter getNativeAdapter();

	/**
	 * The owner must call destroy() before dropping the adapter; finalize() never frees the native
	 * stub.
	 */
	public static class NativeAdapter
	{
		public NativeAdapter(ISearchProgressListener searchProgressListener)
		{
			mNativeID = createNativeStub(searchProgressListener);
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
					throw new IllegalStateException("ISearchProgressListener.NativeAdapter has not been destroy()ed");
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

		private static native int createNativeStub(ISearchProgressListener searchProgressListener);
		private static native void destroyNativeStub(int nativeID);

		private int mNativeID;
	}
}
