/*
 * Runs engine tasks on a cached thread pool and keeps the tasks' reference counts balanced. Each
 * task is retained when it is wrapped in a runnable, and the runnable drops that reference after
 * running or, if the pool rejects it, through discard. Each run happens on a pool thread set up
 * for JNI, set to the task's priority and renamed to the task description while it runs.
 * EngineManager passes an instance to the engine at creation and calls shutdown during teardown.
 */
package com.quanotra.SmartEco.EngineManager;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IEngineTask;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A simple ITaskExecutor that uses a cached thread pool executor
 */
public class PooledEngineTaskExecutor implements ITaskExecutor
{
    private static final String LOG_TAG = "PooledEngineTaskExecutor";
    
    public PooledEngineTaskExecutor()
    {
    	mNativeAdapter = new NativeAdapter(this);
    	// Threads are created on demand and idle ones reused, so no task waits for a free worker.
    	mExecutor = Executors.newCachedThreadPool();
    }
    
    @Override
    public void execute(IEngineTask task, Priority priority)
    {
        EngineTaskRunnable taskRunnable = new EngineTaskRunnable(task, priority);
        try
        {
            mExecutor.execute(taskRunnable);
        }
        catch (RejectedExecutionException e)
        {
            Logger.w(LOG_TAG, "rejected task", e);
            // The pool rejects tasks after shutdown; run will never happen, so discard undoes the
            // runnable's retain.
            taskRunnable.discard();
        }
        finally
        {
            // the runnable retains its own reference, so release the caller's one here
            task.release();
        }
    }

    @Override
    public NativeAdapter getNativeAdapter()
    {
        return mNativeAdapter;
    }
    
    public void shutdown()
    {
        Logger.i(LOG_TAG, "Shutting down");
        // Queued and running tasks still finish; later execute calls take the rejection branch.
        mExecutor.shutdown();
    }

    private final NativeAdapter mNativeAdapter;
    
    private final ExecutorService mExecutor;

    private class EngineTaskRunnable implements Runnable
    {
        public EngineTaskRunnable(IEngineTask task, Priority priority)
        {
            mTask = task;
            mPriority = priority;
            // Keeps the task alive past execute's release; for each runnable, exactly one of run
            // or discard drops this reference.
            mTask.retain();
        }
        
        @Override
        public void run()
        {
            // Pool threads start as plain Java threads, so each run sets up JNI before calling
            // native code.
            Engine.checkJNIThreadInit();
            Engine.setPriorityAndPolicy(mPriority);
            String originalThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName(mTask.getDescription());
            
            try
            {
                mTask.run();
            }
            finally
            {
                mTask.release();
                // The pool reuses threads, so the name is restored for the next task.
                Thread.currentThread().setName(originalThreadName);
            }
        }
        
        public void discard()
        {
            mTask.release();
        }
        
        final IEngineTask mTask;
        final Priority mPriority;
    }
}
