/*
 * Holds the list items and a set of checked items for a binding adapter, and fronts a background
 * DelayedLoadThread that loads per-item data in jobs. Callers add jobs and item indices through
 * this class, start the thread once jobs exist, and pause, resume or stop it along with the host's
 * lifecycle. List edits never notify the view by themselves, so changeList or clearData must
 * follow them. A separate helper reports the measured size of the first view bound for one chosen
 * field.
 */
package com.melvera.ORV.DelayedLoadList;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.melvera.ORV.Util.Log;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AbsDelayedLoadListAdapter<T,F extends Object> extends BaseBindingAdapter<T, F> {

	/**
	 * Backing store for getCount and getItem; being a Vector, each single call is synchronized
	 * against the loader thread, which reads items through getItem.
	 */
	protected final Vector<T>				mList = new Vector<T>();
	protected final DelayedLoadThread <T> 	mDelayedLoadThread;
	protected final Vector<T>		 		mCheckedList = new Vector<T>();
	
	public AbsDelayedLoadListAdapter(Context context, int nClickedItemResourceId, Map<F, Integer> fieldModel) {
		super(context, nClickedItemResourceId, fieldModel);
		mDelayedLoadThread = new DelayedLoadThread<T>();
	}

	public void changeList(){
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int location) {
		// Out-of-range positions fall back to 0: with 3 items, getItem(5) returns the first item,
		// and with an empty list it returns null.
		if(location < 0 || location >= getCount())
			location = 0;
		return location >= mList.size() ? null : mList.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	void updateItemInLists(T oldItem , T newItem){
		// oldItem must be in the list, since indexOf gives -1 otherwise and Vector.set does not
		// accept that index.
		mList.set(mList.indexOf(oldItem), newItem);
	}



	@Override
	protected void bindView(int position, View v, F field, T item) 
	{
		// Only the first view bound for mSizeField gets a size listener; later bindings skip it
		// until setRealSizeListener or resetRealSizeListener clears the flag.
		if ( field == mSizeField && mRealSizeListener != null && v != null && !mbSizeListenerSet )
		{
			v.getViewTreeObserver().addOnPreDrawListener( new RealViewSizeDeterminer( v, mRealSizeListener ) );
			mbSizeListenerSet = true;
		}	
	}
	
	// Callback for real size afer mesaure and layout
	public interface RealViewSizeListener
	{
		public boolean onRealSize(int nWidth, int nHeight);
	}
	
	// The listener for now size after mesaure and layout
	private RealViewSizeListener mRealSizeListener = null;
	// The flag that real size listener was set for the view
	private boolean mbSizeListenerSet = false;
	// The field ID that need to get real size lisner
	private F mSizeField;
	
	// Class that can listen for real view layout after it's setted
	public class RealViewSizeDeterminer implements ViewTreeObserver.OnPreDrawListener
	{
		// The listener for real size
		private final RealViewSizeListener mSizeListener;
		// The view that should be checked
		private final View mView;
		
		// Ctor. Sets the view and listener for it
		public RealViewSizeDeterminer(View v, RealViewSizeListener sizeLisener ) 
		{
			mSizeListener = sizeLisener;
			mView = v;
		}

		@Override
		public boolean onPreDraw() 
		{
			if ( mView == null )
				return false;

			// Removing itself first makes the callback run once, on the first draw after layout,
			// when width and height are final; returning true lets that draw go ahead.
			mView.getViewTreeObserver().removeOnPreDrawListener( this );

			if ( mSizeListener != null )
				mSizeListener.onRealSize( mView.getWidth(), mView.getHeight() );

			return true;
		}
	}
	
	public void setRealSizeListener(F field, RealViewSizeListener listener )
	{
		mSizeField = field;
		mRealSizeListener = listener;
		// Clearing the flag lets the next bindView for this field attach a new determiner.
		mbSizeListenerSet = false;
	}
	
	public void resetRealSizeListener()
	{
		mbSizeListenerSet = false;
	}

	// ////////////////////////////////////////////
	// Delayed loading stuff
	// ////////////////////////////////////////////
	
	public void setDelayedLoadJobProcessor( DelayedLoadThread.DelayedLoadJobProcessor <T> jobProcessor )
	{
		mDelayedLoadThread.setProcessor( jobProcessor );
	}
	
	public boolean addDelayedLoadJob( int nJobId )
	{
		return mDelayedLoadThread.addJob( nJobId );
	}
	
	public boolean addItemIndexToJob( int nJobId, int nItemIndex )
	{
		return mDelayedLoadThread.addItemIndexToJob( nJobId, nItemIndex );
	}
	
	public boolean addItemIndexToJob( int nJobId, int nItemIndex, T data )
	{
		return mDelayedLoadThread.addItemIndexToJob( nJobId, nItemIndex, data );
	}
	
	public void startThread()
	{
		Log.e("Thread", "startThread()");
		// A Thread can be started only once, so a call on a running or finished thread only logs.
		if ( mDelayedLoadThread.getState() == Thread.State.NEW )
			mDelayedLoadThread.start();		
	}
	
	public void stopThread()
	{
		try {
			if ( mDelayedLoadThread.isAlive() )
			{
				// Pending completion messages are dropped first so no result arrives after stop;
				// interrupt wakes the loop from any wait, and join blocks until run returns. An
				// interrupt of the caller during join is swallowed.
				mDelayedLoadThread.clearHandlerMessages();
				mDelayedLoadThread.interrupt();
				mDelayedLoadThread.join();
			}
		} catch (InterruptedException e) {}
	}

	public void suspendThread()
	{
		mDelayedLoadThread.pause();
	}
	
	public void resumeThread()
	{
		mDelayedLoadThread.unpause();
	}

	public boolean isSuspended() {
		return mDelayedLoadThread.isPaused();
	}
	
	public void setPriorityJobId(int nPriorityJobId)
	{
		mDelayedLoadThread.setPriorityJobId( nPriorityJobId );
	}
	
	public void add(T item){
		// Null items are ignored.
		if (item != null){
			mList.add(item);
		}

	}
	
	public void add(Collection<T> collection){
		if (collection != null){
			// Unlike add(T), nulls inside the collection are not filtered out.
			mList.addAll(collection);
		}
	}
	
	public void set(final T item, final T item2){
		if (item != null){
			set(mList.indexOf(item), item2 );
		}
	}
	
	public void set(int location, final T item){
		if (item != null){
			try{
				// Out-of-range locations leave the list unchanged instead of throwing.
				mList.set(location, item);
			}catch(final ArrayIndexOutOfBoundsException e){
			}
		}
	}
	
	
	public void remove(int location){
		try{
			mList.remove(location);
		}catch(final ArrayIndexOutOfBoundsException e){
		}

	}
	
	public void remove(final T item){
		mList.remove(item);
	}
	
	public Vector<T> getList(){
		// Returns the live vector, so changes made through it bypass the null checks above.
		return mList;
	}
	
	public void clearTasks( DelayedLoadThread.OnDelayedLoadClearListener onDelayedLoadClearListener  )
	{
		mDelayedLoadThread.clearTasks( onDelayedLoadClearListener );
	}

	public void clearData(){
		// Checks are dropped together with the items, then the view is refreshed.
		clearCheckedItems();
		mList.clear();
		changeList();
	}
	
	public void checkItem(T item){
		// Duplicates are allowed; uncheckItem removes one occurrence per call.
		mCheckedList.add(item);
	}
	
	public void uncheckItem(T item){
		mCheckedList.remove(item);
	}
	
	public boolean isChecklistEmpty(){
		return mCheckedList.isEmpty();
	}

	public void clearCheckedItems(){
		mCheckedList.clear();
	}
	
	public T getCheckedItem(int id){
		// Indexes into the checked list, not mList; an out-of-range id throws from Vector.get.
		return mCheckedList.get(id);
	}
	
	public List<T> getCheckedList(){
		return mCheckedList;
	}
}
