package com.quanotra.Common;

import android.util.Log;

import com.quanotra.SmartEco.Util.Logger;

/*
 * Console used to output log messages.
 * Messages are written to the Android log.
 */
public class LogConsole {
	
	/*
	 * 输出一条日志信息
	 * Write a message with the given priority and tag to the Android log.
	 */
	public void output(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}
	
	/*
	 * 刷新日志；此实现什么都不做
	 * Flush the log. This implementation does nothing.
	 */
	public void flush() {
		
	}
	
	private native int nativeConstructor();
	private native void nativeDestructor();
	
	/*
	 * 默认构造函数
	 */
	public LogConsole() {
		// The return value is ignored. This instance owns the native object, and destroy() frees
		// it.
		nativeConstructor();
		mOwnsNativeObject = true;
	}

	/**
	 * This wraps an existing native object by ID without owning it, so destroy() never frees it.
	 */
	private LogConsole(int nativeID)
	{
		mNativeID = nativeID;
		mOwnsNativeObject = false;
	}

	/**
	 * Call this method when you are finished with this object to clean up native memory. 
	 * You should be sure this method gets called even in the case of an exception being thrown. 
	 */
	public void destroy() {
		if (mOwnsNativeObject)
		{
			nativeDestructor();
		}
		// A zero ID marks the object as destroyed, so finalize() skips the destructor.
		mNativeID = 0;
	}

	protected void finalize() throws Throwable
	{
		try
		{
			if (mOwnsNativeObject)
			{
				// Only an owned object whose ID is still nonzero is freed here, and an error is
				// logged.
				if (mNativeID != 0)
				{
					Logger.e("EML", "LogConsole has not been destroy()ed");
					nativeDestructor();
				}
			}
		}
		finally
		{
			super.finalize();
		}
	}

	private int mNativeID;
	private boolean mOwnsNativeObject;
	
	/* Native code */
	private static native void initIDs();

	static {
		initIDs();
	}
}
