/*
 * Wraps a ListAdapter and adds one footer row after the inner rows until the search progress
 * becomes completed. While progress is continuing, the footer shows a progress text, with the
 * searched distance when one above zero is set. Once progress is neither continuing nor completed,
 * it shows a no-internet or error text chosen from current connectivity. setProgress and
 * setDistance notify the observers stored here, which are also registered with the inner adapter,
 * so the list refreshes on either kind of change.
 */
package com.melvera.ORV.Search;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.HashSet;
import java.util.Set;

public class ProgressAdapterWrapper implements ListAdapter {

	private final Set<DataSetObserver> mDataSetObservers = new HashSet<DataSetObserver>();
	
	private Context mContext;
	private ListAdapter mAdapter;
	private int mLayout;
	private int mTextView;
	private SearchProgress mProgress;
	private float mDistance;
	
	public ProgressAdapterWrapper(Context context, ListAdapter adapter, int layout, int textView) {
		mContext = context;
		mAdapter = adapter;
		mLayout = layout;
		mTextView = textView;
		// Starts as continuing, so the footer shows from the first layout.
		mProgress = SearchProgress.SearchProgressContinuing;
		mDistance = 0;
	}
	
	public SearchProgress getProgress() {
		return mProgress;
	}
	
	public void setProgress(SearchProgress progress) {
		mProgress = progress;
		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	public void setDistance(float distance) {
		mDistance = distance;
		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	@Override
	public int getCount() {
		// Example: five inner rows while continuing give a count of six, and position 5 is the
		// footer. When completed, the count is five and no position reaches the footer.
		return mProgress != SearchProgress.SearchProgressCompleted 
			? mAdapter.getCount() + 1
			: mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getCount() == position 
			? null
			: mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getCount() == position
			? 0
			: mAdapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		// -1 is AdapterView's ignored view type, so the footer view is not recycled into inner
		// rows.
		return mAdapter.getCount() == position
			? -1
			: mAdapter.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mAdapter.getCount() == position) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			View view = inflater.inflate(mLayout, parent, false);
			TextView text = (TextView)view.findViewById(mTextView);
			if (mProgress == SearchProgress.SearchProgressContinuing) {
				if (mDistance <= 0) {
					text.setText(R.string.ID_SEARCH_PROGRESS);
				} else {
					// The distance is cast to long before formatting, which drops the fraction:
					// 1500.7 becomes 1500.
					text.setText(String.format(
							mContext.getString(R.string.ID_SEARCH_PROGRESS_WITH_DISTANCE), 
							UnitFormat.stringForDistance((long)mDistance)));
				}
			} else {
				ConnectivityManager cm =
				        (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				 
				// getActiveNetworkInfo returns null when there is no active network, which selects
				// the no-internet text; any active network leads to the generic error text.
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork == null) {
					text.setText(R.string.ID_NO_INTERNET);
				} else {
					text.setText(R.string.ID_SEARCH_PROGRESS_ERROR);
				}
			}
			return view;
		}
		return mAdapter.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		// Ids are reported as unstable while the footer can appear.
		return mProgress != SearchProgress.SearchProgressCompleted
			? false
			: mAdapter.hasStableIds();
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
        // The footer row is disabled, so not every row is enabled while it is shown.
        return mProgress != SearchProgress.SearchProgressCompleted
        	? false
        	: mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.getCount() == position
			? false
			: mAdapter.isEnabled(position);
	}
}
