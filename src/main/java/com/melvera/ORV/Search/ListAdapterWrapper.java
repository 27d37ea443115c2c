/*
 * Wraps a ListAdapter and, while the show flag is on, puts one extra row at position 0. That row's
 * view is inflated from the given layout, with the "all" string set in the given TextView. Every
 * position-based call subtracts one from the position before delegating while that row is shown,
 * and getOriginalPosition maps positions back the same way. Observers registered here go both to
 * the inner adapter and to a local set, so toggling the row with setShowAnyItem reaches the same
 * listeners.
 */
package com.melvera.ORV.Search;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvera.ORV.R;

import java.util.HashSet;
import java.util.Set;

public class ListAdapterWrapper implements ListAdapter {

	/**
	 * Kept so setShowAnyItem can fire onChanged on the list's own observers, since the inner
	 * adapter's data does not change when the row is toggled.
	 */
	private final Set<DataSetObserver> mDataSetObservers = new HashSet<DataSetObserver>();
	private ListAdapter mAdapter;
	private boolean mShowAnyItem;
	private int mLayout;
	private int mTextView;
	
	public ListAdapterWrapper(ListAdapter adapter, int layout, int textView, boolean showAnyItem) {
		mAdapter = adapter;
		mLayout = layout;
		mTextView = textView;
		mShowAnyItem = showAnyItem;
	}
	
	public void setShowAnyItem(boolean show) {
		mShowAnyItem = show;
		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}
	
	public boolean isAnyItem(int position) {
		return mShowAnyItem && position == 0;
	}
	
	/**
	 * Example with the row shown: list position 3 maps to inner position 2, and position 0 maps to
	 * -1, which callers should catch first with isAnyItem.
	 */
	public int getOriginalPosition(int position) {
		return mShowAnyItem
			? position - 1
			: position;
	}
	
	@Override
	public int getCount() {
		return mShowAnyItem
			? mAdapter.getCount() + 1
			: mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mShowAnyItem
			? (position == 0 ? null : mAdapter.getItem(position - 1))
			: mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mShowAnyItem
			? (position == 0 ? 0 : mAdapter.getItemId(position - 1))
			: mAdapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		// -1 is AdapterView's ignored view type, so the extra row's view is not recycled and
		// getViewTypeCount need not count it.
		return mShowAnyItem
			? (position == 0 ? -1 : mAdapter.getItemViewType(position - 1))
			: mAdapter.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!mShowAnyItem) {
			return mAdapter.getView(position, convertView, parent);
		}
		if (position == 0) {
			// The extra row always inflates a fresh view and ignores convertView, which may hold
			// one of the inner adapter's rows.
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			View view = inflater.inflate(mLayout, parent, false);
			TextView text = (TextView)view.findViewById(mTextView);
			text.setText(R.string.ID_ALL);
			return view;
		}
		return mAdapter.getView(position - 1, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		// Ids shift by one whenever the row is toggled, so they are reported as unstable while it
		// shows.
		return mShowAnyItem ? false : mAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.add(observer);
		mAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
		mDataSetObservers.remove(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mShowAnyItem
			? (position == 0 ? true : mAdapter.isEnabled(position - 1))
			: mAdapter.isEnabled(position);
	}
}
