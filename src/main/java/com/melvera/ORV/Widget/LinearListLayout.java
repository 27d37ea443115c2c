/*
 * Shows every item of a ListAdapter as a child of a vertical LinearLayout held inside this
 * ScrollView, with no view recycling, so every row exists at once. setAdapter registers a
 * DataSetObserver whose notifications are posted to the view's message queue. There, a count
 * mismatch rebuilds all rows, and an equal count rebinds each row by passing the existing child as
 * the convertView. A row click is mapped back to its position through the inner layout's child
 * index and forwarded, again by posting, to an AdapterView.OnItemClickListener that receives a
 * null parent.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

public class LinearListLayout extends ScrollView {

    private ListAdapter mAdapter = null;
    private ViewGroup mInnerLayout = null;
    
    private AdapterView.OnItemClickListener mOnItemClickListener = null;
    
    /**
     * Notifications that arrive before the inner layout exists are ignored by onChanged, because
     * the populate already posted by setAdapter reads the adapter's current data when it runs.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver () {

        /* (non-Javadoc)
         * @see android.database.DataSetObserver#onChanged()
         */
        @Override
        public void onChanged() {
            if (mInnerLayout != null) {
                if (mAdapter.getCount() != mInnerLayout.getChildCount()) {
                    postPopulateList();
                } else {
                    postUpdateList();
                }
            }
        }

        /* (non-Javadoc)
         * @see android.database.DataSetObserver#onInvalidated()
         */
        @Override
        public void onInvalidated() {
            postPopulateList();
        }
        
    };
    
    private final OnClickListener mOnInnerClickListener = new OnClickListener () {

        @Override
        public void onClick(View v) {
            // The position equals the child index because populateList adds exactly one child per
            // adapter item in adapter order; the id stays -1 unless the adapter reports stable
            // ids.
            int position = mInnerLayout.indexOfChild(v);
            if (position > -1) {
                long id = -1;
                if (mAdapter.hasStableIds()) {
                    id = mAdapter.getItemId(position);
                }
                notifyItemClicked(position, id, v);
            }
        }
        
    };
    
    public LinearListLayout(Context context) {
        super(context);
    }

    public LinearListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Creates the inner layout lazily, copying this view's own layout params width and height. It
     * is reached only from populateList, so those params must already be set by the time a posted
     * populate runs.
     */
    private void addInnerLayoutIfNeeded() {
        if (mInnerLayout == null) {
            LinearLayout innerLayout = new LinearLayout(getContext());
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            addView(innerLayout, new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height));
            mInnerLayout = innerLayout;
        }
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        mOnItemClickListener = itemClickListener;
    }
    
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mDataSetObserver);
            }
            mAdapter = adapter;
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(mDataSetObserver);
                postPopulateList();
            } else if (mInnerLayout != null) {
                mInnerLayout.removeAllViews();
            }
        }
    }
    
    public ListAdapter getAdapter() {
        return mAdapter;
    }
    
    public Object getItemAtPosition(int position) {
        if ((mAdapter != null) && (position >= 0) && (position < mAdapter.getCount())) {
            return mAdapter.getItem(position);
        }
        return null;
    }
    
    /**
     * Discards all rows and asks the adapter for new views with a null convertView, attaching the
     * shared click listener to each so clicks can be mapped back to positions.
     */
    private void populateList() {
        addInnerLayoutIfNeeded();
        mInnerLayout.removeAllViews();
        int count = (mAdapter == null) ? 0 : mAdapter.getCount();
        for (int index = 0; index < count; index++) {
            View v = mAdapter.getView(index, null, this);
            v.setOnClickListener(mOnInnerClickListener);
            mInnerLayout.addView(v);
        }
    }
    
    /**
     * Rebinds rows in place by passing each existing child as the convertView and ignoring the
     * returned view, so this relies on the adapter updating the view it is given. A changed count
     * falls back to a full rebuild, and rows left with no adapter throw IllegalStateException.
     */
    private void updateList() {
        int count = mInnerLayout.getChildCount();
        if (mAdapter == null) {
            if (count > 0) {
                throw new IllegalStateException("Fail!");
            }
        } else {
            if (count != mAdapter.getCount()) {
                populateList();
                return;
            }
            for (int index = 0; index < count; index++) {
                mAdapter.getView(index, mInnerLayout.getChildAt(index), this);
            }
        }
    }
    
    /**
     * Posting defers the rebuild to the view's message queue, so several notifications in a row
     * each queue their own run.
     */
    private void postPopulateList() {
        post(new Runnable() {
            @Override
            public void run() {
               populateList(); 
            }
        });
    }
    
    private void postUpdateList() {
        post(new Runnable() {
            @Override
            public void run() {
               updateList(); 
            }
        });
    }
    
    private void notifyItemClicked(final int position, final long id, final View view) {
        if (mOnItemClickListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because setOnItemClickListener(null) may
                    // clear the listener between posting and running.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(null, view, position, id);
                    }
                }
            });
        }
    }
}
