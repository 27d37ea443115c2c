package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * A reference-counted unit of engine work, handed by the engine to an {@link ITaskExecutor}. The
 * executor runs it on a thread of its choice.
 */
public interface IEngineTask extends ReferenceCountable
{
	/**
	 * A short text naming the task, e.g. for the running thread's name.
	 */
	public String getDescription();

	/**
	 * Does the work on the calling thread.
	 */
	public void run();
}
