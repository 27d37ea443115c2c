/*
 * Connects a list fragment to the delayed loader: setting an adapter registers the fragment as the
 * job processor, and the fragment's lifecycle pauses, resumes and stops the loader thread. Each
 * loading step runs on the loader thread through doDelayedLoadJob, and completions arrive through
 * DelayedLoadJobComplited. Both resolve a missing item from the adapter by its index before
 * handing off to the two abstract methods that subclasses implement.
 */
package com.melvera.ORV.DelayedLoadList;

import android.app.ListFragment;
import android.widget.ListAdapter;

import com.melvera.ORV.Util.NonClosableHolder;

public abstract class AbsDelayedLoadListFragment<T, F extends Object> extends ListFragment 
	implements DelayedLoadThread.DelayedLoadJobProcessor <T>
{

	protected AbsDelayedLoadListAdapter<T, F> mListAdapter = null;
	/**
	 * Reused holder for items looked up by index; it is filled and read on the loader thread.
	 */
	private final NonClosableHolder<T> 		  mData = new NonClosableHolder<T>();
	private DelayedLoadThread.OnDelayedLoadClearListener mOnDelayedLoadClearListener = null;

	protected AbsDelayedLoadListFragment()
	{
		super();
	}

	@Override
	public void onDestroy() 
	{
		if (mListAdapter != null){
			// Detaching the processor before stopping means completions still queued find no
			// processor, and the loader's final cleanup call is skipped.
			mListAdapter.setDelayedLoadJobProcessor(null);
			mListAdapter.stopThread();
		}
		mOnDelayedLoadClearListener = null;
		super.onDestroy();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		if (mListAdapter != null)
			mListAdapter.suspendThread();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		if (mListAdapter !=null){
			mListAdapter.resumeThread();
			// Refreshes the list so items loaded while paused show up.
			mListAdapter.changeList();
		}
	}
	
	@Override
	public boolean doDelayedLoadJob(int jobId, int itemIndex, NonClosableHolder<T> item)
	{
		if ( item != null )
			return delayedLoad(jobId, itemIndex, item);

		// No holder given: take the item from the adapter by its index
		if ( isItemIndexValid(itemIndex))
		{
			mData.set( mListAdapter.getItem( itemIndex ) );
			return delayedLoad(jobId, itemIndex, mData);
		}

		// An invalid index reaches delayedLoad with a null holder, so implementations must accept
		// null.
		return delayedLoad(jobId, itemIndex, null);
	}

	@Override
	public boolean DelayedLoadJobComplited(int jobId, int itemIndex, T item) 
	{
		if ( item != null )
			return delayedLoadComplited(jobId, itemIndex, item);

		// No item given: take it from the adapter by its index
		if ( isItemIndexValid(itemIndex))
			return delayedLoadComplited(jobId, itemIndex, mListAdapter.getItem( itemIndex ) );

		// As with loading, an invalid index reaches the subclass as a null item.
		return delayedLoadComplited(jobId, itemIndex, null);
	}
	
	@Override
	public boolean prepareToDelayedLoadJob() { return true; }

	@Override
	public void cleanupOnDelayLoadStop() 
	{
	}
	
	public abstract boolean delayedLoad(int jobId, int itemIndex, NonClosableHolder<T> item);
	public abstract boolean delayedLoadComplited(int jobId, int itemIndex, T item);
	
	protected boolean isItemIndexValid(int itemIndex)
	{
		// Needs an adapter to have been set; with 5 items, indices 0 to 4 pass.
		return (itemIndex >= 0 && itemIndex < mListAdapter.getCount());
	}
	
	// Use superclass for specify type of items and please DO NOT override this method
	@SuppressWarnings("unchecked")
	@Override
	public void setListAdapter(ListAdapter adapter)
	{
		if ( ! (adapter instanceof AbsDelayedLoadListAdapter<?,?>) )
			throw new IllegalArgumentException("Adapter must be superclass from AbsDelayedLoadListAdapter");
		
		mListAdapter = (AbsDelayedLoadListAdapter<T, F>) adapter;
		// Registering here is what routes the loader thread's callbacks to this fragment.
		mListAdapter.setDelayedLoadJobProcessor( this );
		super.setListAdapter(mListAdapter);
	}

	public void clearTasks(DelayedLoadThread.OnDelayedLoadClearListener onDelayedLoadClearListener  ) {
		// Kept here because the handler holds the listener only through a weak reference.
		mOnDelayedLoadClearListener = onDelayedLoadClearListener;
		mListAdapter.clearTasks(onDelayedLoadClearListener);
	}
}
