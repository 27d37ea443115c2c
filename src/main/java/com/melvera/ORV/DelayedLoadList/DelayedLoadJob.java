/*
 * A queue of item-load tasks under one job id, each task an item index with optional data. The
 * loader takes one task at a time with getTask and keeps it as the current task until setTaskDone,
 * and only then moves on. So a task whose load fails is handed out again on the next call.
 */
package com.melvera.ORV.DelayedLoadList;

import java.util.Stack;

public class DelayedLoadJob <T> 
{
	public static final int DEFAULT_ITEMS_PER_CYCLE = 4;
	private static final int NO_CURRENT_INDEX_TO_PROCESS = -1;
	
	public static class DelayLoadTask <T> 
	{
		public final int 	mIndex;
		public final T		mData;
		
		public DelayLoadTask(int index, T data)
		{
			mIndex = index;
			mData = data;
		}
	}
	
	public final int mnJobId;
	/**
	 * Tasks processed per visit by the loader; zero or less means every queued task at once.
	 */
	public final int mnItemsPerCycle;
	/**
	 * Although this is a Stack, tasks are taken from index 0 while mTakeTasksLastAdded is false,
	 * so the oldest task runs first.
	 */
	public final Stack <DelayLoadTask <T> > mnListItemIndes = new Stack<DelayLoadTask <T> >(); 
	
	private DelayLoadTask <T> mCurrentTask = null;
	private boolean mTakeTasksLastAdded = false;
	
	public DelayedLoadJob( int nJobId, int nItemsPerCycle )
	{
		mnJobId = nJobId;
		mnItemsPerCycle = nItemsPerCycle;
	}

	public void addTask( int index ) {
		mnListItemIndes.add( new DelayLoadTask <T> ( index, null ) );
	}
	
	public void addTask( int index, T data ) {
		mnListItemIndes.add( new DelayLoadTask <T> ( index, data) );
	}

	public boolean contains(int index, T data) {
		synchronized (mnListItemIndes) {
			for ( DelayLoadTask<T> listItem: mnListItemIndes )
			{
				// Data is compared by reference, so an equal but distinct object counts as a new
				// task.
				if (listItem.mIndex == index && listItem.mData == data)
					return true;
			}
		}
		return false;
	}

	public final DelayLoadTask <T> peek()
	{
		return mnListItemIndes.peek();
	}
	
	public final DelayLoadTask <T> pop()
	{
		return mnListItemIndes.pop();
	}
	
	public final boolean isEmpty()
	{
		return mnListItemIndes.isEmpty();
	}

	public final boolean haveTasksToDo()
	{
		return !mnListItemIndes.isEmpty() ||  haveCurrentTask();
	}
	
	public final DelayLoadTask <T> getTask()
	{
		// Callers must check haveTasksToDo first: with no current task and an empty queue,
		// remove(0) throws.
		if ( !haveCurrentTask() )
		{
			if (mTakeTasksLastAdded)
				mCurrentTask = mnListItemIndes.pop();
			else
				mCurrentTask = mnListItemIndes.remove(0);
		}
		return mCurrentTask;
	}
	
	public final void setTaskDone()
	{
		mCurrentTask = null;
	}
	
	private final boolean haveCurrentTask()
	{
		return ( mCurrentTask != null);
	}

	public int getJobId() 
	{
		return mnJobId;
	}

	public int getItemsPerCycle() 
	{
		return mnItemsPerCycle;
	}

	public void clearTasks() 
	{
		mnListItemIndes.clear();
		mCurrentTask = null;
	}
}
