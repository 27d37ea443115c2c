/*
 * Runs item loading on a background thread: jobs hold queues of item indices, and the loop visits
 * the jobs in turn, letting each load up to its items-per-cycle before moving to the next. The UI
 * side adds jobs and tasks and pauses or clears through volatile flags and a shared monitor that
 * wakes the loop. It receives each result through a Handler bound to the thread that created this
 * object. Jobs must be added before start, since an empty job list ends the loop at once. A
 * processor supplies the prepare, load, completion and cleanup steps.
 */
package com.melvera.ORV.DelayedLoadList;

import android.os.Handler;
import android.os.Message;

import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.NonClosableHolder;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class DelayedLoadThread<T> extends Thread
{
	private static final String DELAYED_LOAD_THREAD_NAME = "Delayed Load Thread";
	/**
	 * Created at construction, so completions are delivered on the Looper of the constructing
	 * thread.
	 */
	DelayLoadHandler<T> mHandler = new DelayLoadHandler<T>();
	private int mnSuspendTime = 250;
	private DelayedLoadJobProcessor<T> mJobProcessor = null;
	private final Vector <DelayedLoadJob<T> > mJobList = new Vector<DelayedLoadJob<T>>( );
	/**
	 * An index into mJobList, not a job id; -1 means no priority job.
	 */
	private int mnPriorityJobIndex = -1;
	private DelayedLoadJob.DelayLoadTask <T> mTask = null;
	/**
	 * Holder reused for every task; the processor may replace its value while loading.
	 */
	private final NonClosableHolder<T> mData = new NonClosableHolder<T>();
	
	private volatile boolean	mbPause = false;
	/**
	 * Shared wait object: the loop waits on it when paused or idle, and adding a task, clearing or
	 * unpausing notifies it.
	 */
	private volatile Object 	mMonitor = new Object();
	private volatile boolean 	mbClearTasks = false;
	
	public DelayedLoadThread()
	{
		super( DELAYED_LOAD_THREAD_NAME );
	}
	
	public DelayedLoadThread(DelayedLoadJobProcessor<T> processor) 
	{
		this();
		setProcessor(processor);
		// Only this constructor lowers the thread priority.
		setPriority(MIN_PRIORITY);
	}

	public static interface OnDelayedLoadClearListener{
		public void onDelayedLoadCleared();
	}

	interface DelayedLoadJobProcessor <T>
	{
		public boolean prepareToDelayedLoadJob();
		public boolean doDelayedLoadJob( int jobId, int itemIndex, NonClosableHolder<T> data) ;
		public boolean DelayedLoadJobComplited( int jobId, int itemIndex, T data);
		public void cleanupOnDelayLoadStop();
	}

	@Override
	public void run()
	{
		Log.i( "Thread", "DelayedLoadThread started" );
		DelayedLoadJob <T> job = null;
		boolean bRun = true;
		int nIndex = 0;

		if (mJobProcessor != null)
		{
			boolean bLoop = true;

			// Waiting for data from thread that create this class
			while( bLoop )
			{
				if( interrupted() ){
					bRun = false;
					break;
				}
				// Spins until the processor reports ready, checking for an interrupt on each try.
				bLoop = !mJobProcessor.prepareToDelayedLoadJob();
			}
		}
		Log.i( "Thread", "DelayedLoadThread prepare done" );
		Log.i( "Thread", "Have " + mJobList.size() + " jobs" );
		
		while( bRun )
		{
			// Clearing is done here on the worker thread, between tasks, so it never runs in the
			// middle of a load; the listener is then told through the handler.
			if( mbClearTasks ){
				clearAllTasks();
				nIndex = 0;
				mbClearTasks = false;
				if (mHandler != null) {
					mHandler.sendClearAllComplited();
				}
			}

			if( mbPause ){
				// Blocks until notified; an interrupt sets the flag again, and the check below
				// turns that into an exit.
				waitFor(0);
			}

			if ( interrupted() )
				break;

			if ( nIndex < 0 || nIndex >= mJobList.size() )
			{
				// With no jobs at all the thread ends; with jobs, an out-of-range index only skips
				// this pass.
				if ( mJobList.size() == 0 )
				{
					Log.i( "Thread", "Stop on no job" );
					bRun = false;
				}

			}else
			{
				synchronized ( mJobList )
				{
					// While the priority job has tasks it is picked on every pass: with jobs A, B,
					// C and B as priority, B runs each pass until empty, then the rotation
					// continues from C.
					if ( havePriorityJob() )
						 nIndex = mnPriorityJobIndex;
					job = mJobList.get( nIndex );
				}
			}

			if ( job != null && mJobProcessor != null )
			{
				processJob( job );
				job = null;
				
				nIndex++;
				// After a full round, if no job has work, the loop waits up to 2 seconds or until
				// a new task notifies the monitor.
				if (nIndex >= mJobList.size())
				{
					nIndex = 0;
					if ( !haveJob() ) 
						waitFor(2000);
				}
			}

			yield();
			
		}
		
		if ( mJobProcessor != null ) 
			mJobProcessor.cleanupOnDelayLoadStop();
		Log.e( "Thread", "DelayedLoadThread stopped" );
	}

	private final boolean sleepFor(int delay) 
	{
		boolean nResult = false;

		if(delay != 0) {
			try {
				sleep(delay);
			} catch (final InterruptedException e) {
				interrupt(); // preserve interrupt status
				nResult = true;
			}
		}

		return nResult;
	}

	private final boolean waitFor(int time){
		boolean nResult = false;
		try {
			synchronized (mMonitor)	{
				if (time == 0){
					mMonitor.wait();
				} else {
					mMonitor.wait(time);
				}
			}
		} catch (final InterruptedException e) {
			interrupt(); // preserve interrupt status
			nResult = true;
		}

		return nResult;
	}

	private int processJob( DelayedLoadJob <T> job )
	{
		if ( mJobProcessor == null )
			return -1;

		int nCycles;
		// A job with 4 items per cycle and 10 queued tasks loads 4 now and the rest on later
		// visits; with 0 it loads all 10 in this call.
		if ( job.mnItemsPerCycle > 0 )
			nCycles = job.mnItemsPerCycle;
		else
			nCycles = job.mnListItemIndes.size();

		for ( int n = 0; n < nCycles && job.haveTasksToDo(); n++)
		{
			mTask = job.getTask();
			if ( mTask == null )
				return -1;

			// Write task data to holder
			mData.set(mTask.mData);

			// Execute loading task
			if ( !mJobProcessor.doDelayedLoadJob( job.getJobId(), mTask.mIndex, mData) )
				return -1;

			// Clear task
			job.setTaskDone();

			// Reaching here means the load succeeded; a false return above leaves the task
			// current, so it is retried on the next visit. Sending through the handler makes
			// DelayedLoadJobComplited run on the handler's thread.
			if ( mHandler != null )
				mHandler.sendComplitedMessage( job.mnJobId, mTask.mIndex, mData.get() );
			else
				mJobProcessor.DelayedLoadJobComplited( job.getJobId(), mTask.mIndex, mData.get() );
		}

		return -1;
	}
	

	private boolean havePriorityJob()
	{
		// Priority applies only while its job still has queued or current tasks.
		if ( mnPriorityJobIndex >= 0 && mnPriorityJobIndex < mJobList.size() )
			return mJobList.get( mnPriorityJobIndex ).haveTasksToDo();
		return false;
	}

	private synchronized boolean haveJob()
	{
		for ( DelayedLoadJob <T> job : mJobList) 
		{
			if ( job.haveTasksToDo() )
				return true;
		}
		return false;
	}
	
	public void setProcessor( DelayedLoadJobProcessor <T> jobProcessor) 
	{
		mJobProcessor = jobProcessor;
		if ( mHandler != null )
			mHandler.setProcessor(jobProcessor);
	}
	
	public void clearHandlerMessages()
	{
		if ( mHandler != null )
			mHandler.removeMessages(DelayLoadHandler.COMPLITED_MESSAGE);
	}
	
	public boolean addJob( int nJobId )
	{
		return addJob( nJobId, DelayedLoadJob.DEFAULT_ITEMS_PER_CYCLE );
	}

	public boolean addJob( int nJobId, int itemsPerCycle )
	{
		for ( DelayedLoadJob <T> job : mJobList) 
		{
			// Job ids are unique; a duplicate id is rejected with false.
			if ( job.mnJobId == nJobId )
				return false;		// Already have such job
		}
		
		Log.i( "Thread", "Adding job with id: " + nJobId );
		mJobList.add( new DelayedLoadJob<T>( nJobId, itemsPerCycle ) );
		return true;
	}

	public boolean addItemIndexToJob(int nJobId, int nItemIndex)
	{
		return addItemIndexToJob(nJobId, nItemIndex, null);
	}

	public synchronized boolean addItemIndexToJob(int nJobId, int nItemIndex, T data) {

		final int nindex = findJobIndexByJobId( nJobId );

		if ( nindex == -1 )
			return false;
		// A task with the same index and the same data object is not queued twice, but the call
		// still reports success.
		if(mJobList.get(nindex).contains(nItemIndex, data)){
			return true;
		}

		mJobList.get( nindex ).addTask( nItemIndex, data );

		synchronized (mMonitor)
		{
			// Wakes the loop if it is waiting after a full round.
			mMonitor.notify();
		}
		Log.i( "Thread UI", "Adding task indx " + nItemIndex + " to job with id: " + nJobId );
		
		return true;
	}

	private int findJobIndexByJobId(int nJobId) {
		DelayedLoadJob <T> job;
		int nindex = -1;

		for (int n = 0; n < mJobList.size(); n++) 
		{
			job = mJobList.get(n);
			if ( job.getJobId() == nJobId )
			{
				nindex = n;
				break;
			}
		}
		return nindex;
	}
	
	public boolean setPriorityJobId( int nPriorityJobId )
	{
		// Stores the job's current position in the list; an unknown id gives -1, which turns
		// priority off.
		mnPriorityJobIndex = findJobIndexByJobId(nPriorityJobId);
		return mnPriorityJobIndex != -1;
	}
	
	public void pause(){
		mbPause = true;
	}

	public void unpause(){
		mbPause = false;
		synchronized (mMonitor){
			// Wakes the loop from its pause wait.
			mMonitor.notifyAll();
		}
	}

	public boolean isPaused(){
		return mbPause;
	}
	
	private void clearAllTasks(){
		if(mHandler != null){
			// Drops all queued messages so no stale result is delivered after the clear.
			mHandler.removeCallbacksAndMessages(null);
		}

		for (final DelayedLoadJob<T> job : mJobList){
			if(job != null){
				job.clearTasks();
			}
		}
	}

	public synchronized void clearTasks(final OnDelayedLoadClearListener onDelayedLoadClearListener ){
		if (mHandler != null){
			// The listener is stored before raising the flag, so it is in place when the loop
			// posts the clear message.
			mHandler.setClearAllListener(onDelayedLoadClearListener);
		}
		mbClearTasks = true;
		synchronized (mMonitor){
			mMonitor.notify();
		}
	}


	private static class DelayLoadHandler <T> extends Handler 
	{
		public static final int COMPLITED_MESSAGE = 123321123;
		public static final int CLEAR_ALL_COMPLITED_MESSAGE = 12452134;
		
		/**
		 * Weak references keep the handler from holding the processor or listener alive; once they
		 * are collected, their messages are ignored.
		 */
		private WeakReference <DelayedLoadJobProcessor <T> > mProcessor = null;
		private WeakReference <OnDelayedLoadClearListener> mClearAllListener = null;
		
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);

			if( msg.what == COMPLITED_MESSAGE )
			{
				// If we can not call then exception
				try {
					// Runs on the handler's thread; arg1 carries the job id and arg2 the item
					// index, as packed by sendComplitedMessage.
					if (mProcessor.get() != null)
					{
						if ( msg.obj != null )
							mProcessor.get().DelayedLoadJobComplited( msg.arg1, msg.arg2, (T)msg.obj );
						else
							mProcessor.get().DelayedLoadJobComplited( msg.arg1, msg.arg2, null );
					}
				} catch(final ClassCastException e) {
					Log.e(this.toString(), "Can not call DelayedLoadJobComplited. Can't cast msg.obj");
				}
			} else if(msg.what == CLEAR_ALL_COMPLITED_MESSAGE){
				if (mClearAllListener.get() != null){
					mClearAllListener.get().onDelayedLoadCleared();
				}
			}
		}
		
		public void sendComplitedMessage(int nJobId, int nItemIndex, Object data) 
		{
			// Message.obtain takes a message from the shared pool instead of allocating one.
			Message msg = Message.obtain();
			msg.what = COMPLITED_MESSAGE;
			msg.arg1 = nJobId;
			msg.arg2 = nItemIndex;
			msg.obj = data;
			sendMessage(msg);
		}

		public void setProcessor(DelayedLoadJobProcessor <T> processor) 
		{
			mProcessor = new WeakReference <DelayedLoadJobProcessor<T>>(processor);
		}

		public void setClearAllListener(OnDelayedLoadClearListener onClearAllListener) {
			mClearAllListener = new WeakReference<OnDelayedLoadClearListener>(onClearAllListener);
		}

		public void sendClearAllComplited() {
			Message msg = Message.obtain();
			msg.what = CLEAR_ALL_COMPLITED_MESSAGE;
			sendMessage(msg);
		}
	}

}
