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
	 * The native side of the executor; it lives as long as the executor.
	 */
	public static class NativeAdapter
	{
		public NativeAdapter(ITaskExecutor taskExecutor)
		{
			mNativeID = createNativeStub(taskExecutor);
		}

		static
		{
			initIDs();
		}

		private static native void initIDs();

		private static native int createNativeStub(ITaskExecutor taskExecutor);

		private int mNativeID;
	}
}
