package com.quanotra.EML;

/**
 * Runs engine tasks for the native engine, which reaches it through the adapter returned by
 * getNativeAdapter().
 */
public interface ITaskExecutor
{
	/**
	 * Values cross into native code, so inserting a constant renumbers every later one.
	 */
	public enum Priority
	{
		PRIORITY_LOW,
		PRIORITY_NORMAL,
		PRIORITY_HIGH
	};

	/**
	 * The executor takes over the caller's reference to task and must release it.
	 */
	public void execute(IEngineTask task, Priority priority);

	public NativeAdapter getNativeAdapter();

	/**
	 * The owner must call destroy() before dropping the adapter; finalize() never frees the native
	 * stub.
	 */
	public static class NativeAdapter
	{
		public NativeAdapter(ITaskExecutor taskExecutor)
		{
			mNativeID = createNativeStub(taskExecutor);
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
					throw new IllegalStateException("ITaskExecutor.NativeAdapter has not been destroy()ed");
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

		private static native int createNativeStub(ITaskExecutor taskExecutor);
		private static native void destroyNativeStub(int nativeID);

		private int mNativeID;
	}
}
