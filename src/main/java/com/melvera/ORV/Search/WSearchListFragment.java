/*
 * Shows search items as TTWListItem rows and reports taps and scrolling to the end to a listener.
 * A tapped row's item is turned into a SearchResult by the WSearchProvider, passed to
 * onItemSelected and closed afterwards. Of the data-change callbacks it acts only on map-image
 * jobs, repainting the image of the matching visible row in place. onScroll calls the listener
 * without a null check, so setListener must come before the list scrolls.
 */
package com.melvera.ORV.Search;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvera.ORV.DelayedLoadList.MapLoaderListAdapter;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.ClosableHolder;
import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.TwoColourListView;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

public class WSearchListFragment extends ListFragment implements
		WSearchHeadlessFragment.WSearchDataChangeListener, AbsListView.OnScrollListener {

	private WSearchProvider mWSProvider = null; // helps get SearchResult
												// from items of list
	private WSearchFragmentListener mListener = null;
	private TwoColourListView mListView = null;
	/**
	 * Item count at which the listener last accepted an end-of-list call; it stops the same end
	 * from firing again.
	 */
	private int mPreLast = 0;

	public interface WSearchFragmentListener {
		void onItemSelected(SearchResult result, int nPosition);

		boolean onListScrolledToEnd();

		void onResultsUpdated(SearchResultList searchResults);
	}

	public void setProvider(WSearchProvider provider) {
		mWSProvider = provider;
	}

	public void setListener(WSearchFragmentListener listener) {
		mListener = listener;
	}

	/**
	 * Children exist only for visible rows, so the adapter index becomes a child index by
	 * subtracting the first visible position and adding the header count; for example, index 12,
	 * first visible 10 and one header give child 3. Off-screen rows give no child and are skipped.
	 */
	private void updateSingeItemOfList(int index, TTWListItem item) {
		if (item != null) {
			int nIndex = mListView.getHeaderViewsCount()
					+ (index - mListView.getFirstVisiblePosition());
			View v = mListView.getChildAt(nIndex);
			if (v != null) {
				Log.i("Thread", "Image updated");
				ImageView vv = (ImageView) v
						.findViewById(R.id.journalItemMapView);
				if (item.getMap() != null) {
					vv.setImageBitmap(item.getMap());
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View viewHierarchy = inflater.inflate(R.layout.orv_journal_log_list,
				container, false);
		
		UIUtils.connectCustomScrolBar(viewHierarchy, android.R.id.list);

		return viewHierarchy;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (TwoColourListView) getListView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		ListAdapter adapter = getListAdapter();
		if (mWSProvider != null && adapter != null) {
			int nPosition = position - l.getHeaderViewsCount();
			TTWListItem itemInfo = null;
			try {
				// A non-TTWListItem leaves itemInfo null, and the provider is still asked with
				// null.
				itemInfo = (TTWListItem) adapter.getItem(nPosition);
			} catch (ClassCastException e) {
				// Item is not a TTWListItem
			}
			ClosableHolder<SearchResult> result = new ClosableHolder<SearchResult>();
			result.setNoCount(mWSProvider.getSearchResultFromLists(itemInfo));
			// The result is closed in finally after the listener call. The listener receives the
			// raw list position, headers included.
			if (result.isValid()) {
				try {
					if (mListener != null) {
						mListener.onItemSelected(result.get(), position);
					}
				} finally {
					result.close();
	        	}
			}
		}
	}

	@Override
	public void onScroll(AbsListView lw, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {

		// Only scroll events from the list with id android.R.id.list are handled.
		switch (lw.getId()) {

		case android.R.id.list:

			// Check whether the last item is visible.
			final int lastItem = firstVisibleItem + visibleItemCount;
			// With first visible 20, 5 visible and 25 in total, lastItem is 25 and equals the
			// total. mPreLast changes only when the listener returns true, so a refused call is
			// retried on the next scroll event; once the total grows, the new end can fire again.
			if (lastItem == totalItemCount) {
				if (mPreLast != lastItem) { // to avoid multiple calls for last
											// item
					if (mListener.onListScrolledToEnd()) {
						mPreLast = lastItem;
					}
				}

			}

		}

	}

	@Override
	public void onListUpdated(SearchResultList searchResults) {
	}

	@Override
	public void onItemUpdated(int position, TTWListItem info, int jobId) {
		// Only map-image jobs update a row; other job ids are ignored.
		switch (jobId) {
		case MapLoaderListAdapter.JOB_ID_LOAD_MAP: // map image job
			updateSingeItemOfList(position, info);
			break;
		}
	}

	@Override
	public void onNothingFound() {
	}

	@Override
	public void onErrorDuringSearch() {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
