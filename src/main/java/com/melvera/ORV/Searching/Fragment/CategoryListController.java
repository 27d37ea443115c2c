/*
 * Connects a CategoryAdapter to whichever list container the root layout holds, and forwards
 * category clicks to an ICategorySelectionListener. A vertical list at android.R.id.list takes the
 * adapter directly. Otherwise the plain ViewGroup at android.R.id.candidatesArea is filled by
 * hand, four items at a time with 50 ms between batches, and refilled whenever the adapter reports
 * a change. Call attach first, then setListener, and call destroy when done to drop the observer
 * and any pending batches.
 */
package com.melvera.ORV.Searching.Fragment;

import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.melvera.ORV.Searching.Adapter.CategoryAdapter;
import com.melvera.ORV.Searching.Adapter.CategoryAdapter.CategoryItem;
import com.melvera.ORV.Widget.TwoColourListView;

public class CategoryListController {
	private ViewGroup mHorizontalListView;
	private TwoColourListView mVerticalListView;
	private ICategorySelectionListener mListener;
	private CategoryAdapter mAdapter;
	
	private DataSetObserver mObserver;
	private Handler mHandler;
	
	/**
	 * Clicks from both list modes end here. Clicks on positions with no item, or made before a
	 * listener is set, are ignored.
	 */
	private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CategoryItem item = mAdapter.getItem(position);
			if(item != null && mListener != null)
				mListener.onCategorySelected(position, item);
		}
	};
	
	public CategoryListController() {
		mHorizontalListView = null;
		mVerticalListView = null;
		mAdapter = null;
		mObserver = null;
		mHandler = null;
	}
	
	public void attach(View root, CategoryAdapter adapter) {
		throwIfNull(root, "Root view");
		
		mVerticalListView = (TwoColourListView) root.findViewById(android.R.id.list);
		mHorizontalListView = (ViewGroup) root.findViewById(android.R.id.candidatesArea);
		// When both containers exist, the vertical list is used.
		if(mVerticalListView == null && mHorizontalListView == null)
			throw new IllegalStateException("Layout should contain at lest one list repesentation");
		
		// On a repeat attach, the observer is removed from the previous adapter before the new one
		// is taken.
		if(mAdapter != null && mObserver != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			mObserver = null;
		}
		
		mAdapter = adapter;
		throwIfNull(mAdapter, "Category adapter");
		if(mVerticalListView != null)
			configureForListView();
		else
			configureForHorizontalView();
	}
	
	public void setListener(ICategorySelectionListener listener) {
		mListener = listener;
	}
	
	public void destroy() {
		if(mAdapter != null && mObserver != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			mObserver = null;
		}
		if(mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}

	private void configureForListView() {
		mVerticalListView.setAdapter(mAdapter);
		mVerticalListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	private void configureForHorizontalView() {
		// The Handler ties the batches to the looper of the thread calling attach.
		mHandler = new Handler();
		mObserver = new LocalDataSetObserver();
		mAdapter.registerDataSetObserver(mObserver);
		startInflateHorizontalViews();
	}
	
	private void startInflateHorizontalViews() {
		final int count = mAdapter.getCount();
		// Cancels any batch still pending from an earlier fill before starting over.
		mHandler.removeCallbacks(mProcessInflateHorizontalView);
		// Hiding every child first keeps views beyond a smaller new count gone. The batches make
		// the needed ones visible again.
		hideAllHorizontalViews();
		mItemsCount = count;
		if(mItemsCount > 0) {
			mCurrentItem = 0;
			// The first batch runs at once. With 10 items, items 0 to 3 appear now, 4 to 7 after
			// 50 ms, and 8 and 9 after another 50 ms.
			mProcessInflateHorizontalView.run();
		}
	}
	
	private void hideAllHorizontalViews() {
		final int count = mHorizontalListView.getChildCount();
		for(int n = 0; n < count; ++n)
			mHorizontalListView.getChildAt(n).setVisibility(View.GONE);
	}

	private class LocalDataSetObserver extends DataSetObserver {
		public void onChanged() {
			startInflateHorizontalViews();
		}
	}
	
	private int mItemsCount = 0;
	private int mCurrentItem = 0;
	private final int ITEMS_PER_CYCLE = 4;
	private final Runnable mProcessInflateHorizontalView = new Runnable() {
		public void run() {
			for(int n = 0; n < ITEMS_PER_CYCLE; ++n) {
				final View v = getView( mCurrentItem );
				v.setOnClickListener( mLocalOnClickListener );
				// The tag carries the item position so the click listener can report it.
				v.setTag( mCurrentItem );
				++mCurrentItem;
				if(mCurrentItem >= mItemsCount)
					break;
			}
			
			if(mCurrentItem < mItemsCount)
				mHandler.postDelayed(mProcessInflateHorizontalView, 50);
		}
		
		private View getView(int itemNumber) {
			int viewsCount = mHorizontalListView.getChildCount();
			View v = null;
			// Existing children are reused by index. Because items are processed in order, a new
			// view is appended exactly at index itemNumber.
			if(itemNumber < viewsCount) {
				v = mHorizontalListView.getChildAt(itemNumber);
				v.setVisibility(View.VISIBLE);
			}
			if(v == null) {
				v = mAdapter.getView(itemNumber, null, mHorizontalListView);
				mHorizontalListView.addView(v);
			}
			else
				v = mAdapter.getView(itemNumber, v, mHorizontalListView);
			
			return v;
		}
	};
	
	private final View.OnClickListener mLocalOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Forwards the click with no parent and id 0, since the item listener uses only the
			// position.
			mOnItemClickListener.onItemClick(null, v, (Integer)v.getTag(), 0);
		}
	};
	
	private void throwIfNull(Object obj, String str) {
		if(obj == null)
			throw new IllegalArgumentException(str + " should not be null");
	}
	
	
	public interface ICategorySelectionListener {
		public void onCategorySelected(int position, CategoryItem item);
	}
}
