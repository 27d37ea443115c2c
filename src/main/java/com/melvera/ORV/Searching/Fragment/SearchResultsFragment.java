/*
 * Shows the searching service's results as vertically paged cards of five items each, and passes
 * item clicks and the items of the visible card to the host activity. A bound service delivers
 * results through mSearchServiceListener. That listener is added when the service connects and in
 * onStart, and removed in onStop. Each delivery replaces the adapter list; any order other than
 * distance is then re-sorted off the main thread by a SortingTask. Selecting page 0 posts the
 * card's items for the map. Every activity callback is posted through mHandler, and onDetach drops
 * pending posts, cancels sorting and unbinds.
 */
package com.melvera.ORV.Searching.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.SearchDestinations;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Searching.Adapter.BitmapFromSkinCache;
import com.melvera.ORV.Searching.Adapter.CardPagerAdapter;
import com.melvera.ORV.Searching.Adapter.CardViewHolderBase;
import com.melvera.ORV.Searching.SearchContext;
import com.melvera.ORV.Searching.Service.BindLocker;
import com.melvera.ORV.Searching.Service.SearchingService;
import com.melvera.ORV.Util.ArrayUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ORVImageView;
import com.melvera.ORV.Widget.RatingView;
import com.melvera.ORV.Widget.VerticalViewPager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.EML.Searching.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultsFragment extends Fragment {

	/**
	 * Bundle key under which mSortBy survives re-creation, written in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private static final String BUNDLE_KEY_SORT_BY = "SearchResultsFragment.BUNDLE_KEY_SORT_BY";

	private OnSearchResultFragmentEventListener mEventListener = null;

	/**
	 * Passed to the adapter as the number of results shown on each card.
	 */
	private static final int NUM_ITEMS_PER_CARD = 5;

	private SearchResultPagerAdapter mAdapter;
	private VerticalViewPager mPager;
	private SearchingBindLocker mBinderLocker;
	/**
	 * Stays null until the service connects and onServiceConnected copies the service's search
	 * context in.
	 */
	private SearchContext mSearchContext = null;

	public static interface OnSearchResultFragmentEventListener {

		public void onResultListItemSelected(SearchResult item);

		public void onShowItemsOnMap(List<Destinations.IDestination> list,
				List<SearchResult> list2);

		public void onListReady();
	}

	/**
	 * All listener calls are posted through this handler rather than made directly; onDetach
	 * removes anything still queued.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The sort order currently applied to the list; a requested order only lands here after its
	 * SortingTask completes.
	 */
	private int mSortBy = ORVWSearchFilterState.SORT_BY_DISTANCE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mSortBy = savedInstanceState.getInt(BUNDLE_KEY_SORT_BY, mSortBy);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// With a host that does not implement the interface the listener stays null, and
		// ListenerRunnable.run then skips every event.
		if (activity instanceof OnSearchResultFragmentEventListener) {
			mEventListener = (OnSearchResultFragmentEventListener) activity;
		}

		// Rebuilt on every attach so its drawables and inflater come from the current activity.
		mAdapter = new SearchResultPagerAdapter(activity,
				R.layout.view_results_card, NUM_ITEMS_PER_CARD);
		mAdapter.setOnPageItemClickedListener(mOnPagerItemClickedListener);

		mBinderLocker = new SearchingBindLocker(activity);
		mBinderLocker.bindToService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_result_list,
				container, false);
		mPager = (VerticalViewPager) v.findViewById(R.id.searchPager);
		mPager.setAdapter(mAdapter);
		// Page changes drive the map update in mPageChangeListener.
		mPager.setOnPageChangeListener(mPageChangeListener);
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Runnables already queued hold their own listener reference, so clearing the field alone
		// would not stop them; the queue is emptied next.
		mEventListener = null;

		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		clearSortingTask();
		mBinderLocker.unbindFromService();
	}

	@Override
	public void onStart() {
		super.onStart();

		// If the service is not connected yet, onServiceConnected registers the listener instead.
		if (mBinderLocker != null && mBinderLocker.mBinder != null) {
			mBinderLocker.mBinder.addListener(mSearchServiceListener);
		}

		// Re-sends the visible card to the listener after a restart; skipped when the adapter is
		// empty or the pager index is past the end.
		int current = mPager.getCurrentItem();
		int max = mAdapter.getCount();
		if (max > 0 && current < max) {
			mPageChangeListener.onPageSelected(current);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mBinderLocker != null && mBinderLocker.mBinder != null) {
			mBinderLocker.mBinder.removeListener(mSearchServiceListener);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_KEY_SORT_BY, mSortBy);
	}

	private final CardPagerAdapter.OnPageItemClickedListener mOnPagerItemClickedListener = new CardPagerAdapter.OnPageItemClickedListener() {

		@Override
		public void onPageItemClicked(int position) {

			// The position is an index into the adapter's full list, and the item is cast to a
			// search-result destination to reach its entity.
			Destinations.IDestination item = mAdapter.getList().get(position);
			SearchDestinations.SearchResultDestinationBase dest = (SearchDestinations.SearchResultDestinationBase) item;
			if (mHandler != null && dest != null) {
				// The entity is read now and delivered later on the handler.
				mHandler.post(new ResultPostRunnable(mEventListener, dest
						.getEntity()));
			}
		}

	};

	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			if (mAdapter.getCount() > 0) {
				List<Destinations.IDestination> items = mAdapter
						.getItemsListForPosition(position);
				// Looks up the SearchResult of each item on the card through the binder, which
				// therefore must be connected when a page is selected.
				List<SearchResult> results = mBinderLocker.mBinder
						.getSearchResultsByList(items);

				// A card with no items sends nothing to the map.
				if (mEventListener != null && mHandler != null
						&& items.size() > 0) {
					mHandler.post(new ShowItemsOnMapRunnable(mEventListener,
							items, results));
				}
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	private static class ShowItemsOnMapRunnable
			extends
			ListenerRunnable<OnSearchResultFragmentEventListener, List<Destinations.IDestination>> {

		/**
		 * The SearchResult objects matching the destinations, passed to onShowItemsOnMap next to
		 * them.
		 */
		private final List<SearchResult> list;

		public ShowItemsOnMapRunnable(
				OnSearchResultFragmentEventListener listener,
				List<Destinations.IDestination> data, List<SearchResult> list) {
			super(listener, data);
			this.list = list;
		}

		@Override
		protected void call(OnSearchResultFragmentEventListener listener,
				List<Destinations.IDestination> data) {
			listener.onShowItemsOnMap(data, list);
		}

	};

	private static class ResultPostRunnable extends
			ListenerRunnable<OnSearchResultFragmentEventListener, SearchResult> {

		public ResultPostRunnable(OnSearchResultFragmentEventListener listener,
				SearchResult data) {
			super(listener, data);
		}

		@Override
		protected void call(OnSearchResultFragmentEventListener listener,
				SearchResult data) {

			listener.onResultListItemSelected(data);
		}
	};

	/**
	 * Captures the listener at construction, so clearing mEventListener later does not affect
	 * runnables already created; run does nothing when that listener was null.
	 */
	private static abstract class ListenerRunnable<L, D> implements Runnable {
		private final L listener;
		private final D data;

		protected ListenerRunnable(L listener, D data) {
			this.listener = listener;
			this.data = data;
		}

		@Override
		public final void run() {
			if (listener != null) {
				call(listener, data);
			}
		}

		protected abstract void call(L listener, D data);
	};

	private SearchingService.ISearchingServiceListener mSearchServiceListener = new SearchingService.ISearchingServiceListener() {

		@Override
		public void onSearchResultsReady(List<Destinations.IDestination> data,
				List<SpannableString> keywordMatch, SearchContext searchContext) {
			// The same list instance arriving again is ignored, which leaves the current page and
			// sort untouched.
			if (mAdapter.getList() == data) {
				return;
			}
			// Cancels any pending sort and undoes the dimming that startSortingTask applied, then
			// empties the list and returns to the first card.
			clearSortingTask();
			mPager.setAlpha(1.0f);
			mPager.setEnabled(true);
			mAdapter.clearList();
			mPager.setCurrentItem(0);

			if (data != null) {
				// The distance order is shown as delivered; any other order adds the list via
				// addListQuiet and then starts an async re-sort whose output replaces it.
				if (mSortBy != ORVWSearchFilterState.SORT_BY_DISTANCE) {
					mAdapter.addListQuiet(data);
					applaySort(mSortBy);
				} else {
					mAdapter.addList(data);
				}

				if (data.size() > 0) {
					// Pushes the first card to the map before onListReady is posted.
					mPageChangeListener.onPageSelected(0);
					// Notify the listener that the list is ready
					if (mEventListener != null && mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mEventListener.onListReady();
							}
						});
					}
				} else {
					// An empty list and a null list show different messages.
					showDialog(R.string.ID_ORV_SEARCH_RESULTS_NOTHING_FOUND_TEXT);
				}

			} else {
				showDialog(R.string.ID_SEARCH_NO_RESULTS);
			}
		}

		@Override
		public void onSearchReset() {
			clearSortingTask();
			// Null-checked because a reset can arrive before onCreateView has built the pager.
			if (mPager != null) {
				mPager.setAlpha(1.0f);
				mPager.setEnabled(true);
			}
			mAdapter.clearList();
		}

		@Override
		public void onSearchStarted() {
			showProgressSpinner(true);
		}

		@Override
		public void onSearchComleted() {
			showProgressSpinner(false);
		}
	};

	private SortingTask mSortingTask = null;
	private int mTemporarySortBy;

	/*
	 * Do async sorting and refresh screen after it ready
	 */
	public void applaySort(int sortBy) {
		final List<Destinations.IDestination> list = mAdapter.getList();
		if (list == null || list.size() <= 0) {
			return;
		}
		mTemporarySortBy = sortBy;
		Comparator<Destinations.IDestination> comparator = null;
		// adding sortBy value to searchContext.filterState
		if (mSearchContext.filterState != null) {
			mSearchContext.filterState = new ORVWSearchFilterState(
					mSearchContext.filterState.mType,
					mSearchContext.filterState.mCreationType, sortBy);
		}

		// Nearby (no position set) measures from the current location, as the search loader does.
		GeographicCoord position = mSearchContext.havePosition() ? mSearchContext.position : UIUtils.getCurrentLoaction();
		if (sortBy == ORVWSearchFilterState.SORT_BY_TYPE) {
			comparator = new SearchDestinations.TypeNearestComparator(
					position);
		} else if (sortBy == ORVWSearchFilterState.SORT_BY_DIFFICULTY) {
			comparator = new SearchDestinations.DifficultyNearestComparator(
					position);
		} else if (sortBy == ORVWSearchFilterState.SORT_BY_RATING) {
			comparator = new SearchDestinations.RatingNearestComparator(
					position);
		} else if (sortBy == ORVWSearchFilterState.SORT_BY_SOURCE) {
			comparator = new SearchDestinations.SourceNearestComparator(
					position);
		} else if (sortBy == ORVWSearchFilterState.SORT_BY_LENGTH) {
			comparator = new SearchDestinations.LengthNearestComparator(
					position);
		} else if (sortBy == ORVWSearchFilterState.SORT_BY_DISTANCE) {
			comparator = new SearchDestinations.DistanceComparator(
					position);
		} else if (sortBy == ORVWSearchFilterState.SORT_BY_DATE) {
			comparator = new SearchDestinations.DateComparator();
		} else if (sortBy == ORVWSearchFilterState.SORT_BY_NAME) {
			comparator = new SearchDestinations.NameComparator();
		}

		// An unrecognised sortBy leaves the comparator null and the list as it is.
		if (comparator != null) {
			startSortingTask(comparator);
		}
	}

	/**
	 * After cancel, onPostExecute's isCancelled check throws away any result that still arrives.
	 */
	private void clearSortingTask() {
		if (mSortingTask != null) {
			if (mSortingTask.getStatus() != AsyncTask.Status.FINISHED)
				mSortingTask.cancel(true);
			mSortingTask = null;
		}
	}

	private void startSortingTask(Comparator<Destinations.IDestination> comparator) {
		clearSortingTask();
		// The pager is dimmed to half opacity and disabled until onPostExecute, a new result set
		// or a reset restores it.
		mPager.setAlpha(0.5F);
		mPager.setEnabled(false);
		mSortingTask = new SortingTask(comparator);
		// The task sorts a copy, so the adapter's own list is never reordered on the background
		// thread.
		mSortingTask.execute(ArrayUtils.createACopy(mAdapter.getList()));
	}

	private class SortingTask
			extends
			AsyncTask<List<Destinations.IDestination>, Integer, List<Destinations.IDestination>> {
		private final Comparator<Destinations.IDestination> mComparator;

		public SortingTask(Comparator<Destinations.IDestination> comparator) {
			mComparator = comparator;
		}

		@Override
		protected List<Destinations.IDestination> doInBackground(List<Destinations.IDestination>... params) {

			// Cancellation is checked before the copy, before the sort and after it; a null return
			// makes onPostExecute skip the update.
			if (isCancelled()) {
				return null;
			}

			List<Destinations.IDestination> list = ArrayUtils.createACopy(params[0]);

			if (isCancelled()) {
				return null;
			}

			publishProgress(1);
			Collections.sort(list, mComparator);

			if (isCancelled()) {
				return null;
			}
			return list;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0].equals(1)) {

			}
		}

		@Override
		protected void onPostExecute(List<Destinations.IDestination> result) {
			if (result == null || isCancelled()) {
				return;
			}
			// The requested order becomes the applied one only here.
			mSortBy = mTemporarySortBy;
			mAdapter.clearList();
			mAdapter.addList(result);
			mAdapter.notifyDataSetChanged();
			// After sorting the pager returns to the first card, and that card is re-sent to the
			// map.
			mPager.setCurrentItem(0);
			if (mAdapter.getList() != null && mAdapter.getList().size() > 0) {
				mPageChangeListener.onPageSelected(0);
			}
			mPager.setAlpha(1.0f);
			mPager.setEnabled(true);
		}

		private List<Destinations.IDestination> createACopy(List<Destinations.IDestination> in) {
			List<Destinations.IDestination> items = new ArrayList<Destinations.IDestination>(
					in.size());
			for (Destinations.IDestination item : in) {
				items.add(item);
			}
			return items;
		}

	}

	private void showProgressSpinner(boolean bShow) {
		// Assumes the host is a BaseORVActivity; a null activity after detach is skipped.
		BaseORVActivity activity = (BaseORVActivity) getActivity();
		if (activity != null) {
			activity.showProgressSpinner(bShow);
		}
	}

	private void showDialog(final int stringId) {
		BaseORVActivity activity = null;
		// A host of another type is caught here and leaves activity null, so no dialog is shown.
		try {
			activity = (BaseORVActivity) getActivity();
		} catch (ClassCastException ex) {
		}

		if (activity != null) {
			// The string id serves both as the message source and as the dialog's id.
			activity.getBarManager().showOkDialog(
					activity.getString(stringId), stringId, 8);
		}
	}

	/**
	 * True when a category is set, or when the filter narrows either type or creation type; for
	 * example TYPE_ALL with CREATION_TYPE_VERIFIED gives true. It gives false when there is no
	 * context or no filter.
	 */
	public boolean isCategorySelected() {
		boolean res = false;
		if (mSearchContext != null) {
			if (mSearchContext.category != null) {
				res = true;
			} else if (mSearchContext.filterState != null) {

				if (mSearchContext.filterState.mType == ORVWSearchFilterState.TYPE_ALL
						&& mSearchContext.filterState.mCreationType == ORVWSearchFilterState.CREATION_TYPE_ALL) {
					res = false;
				} else {
					res = true;
				}
			}
		}
		return res;
	}
	
	/**
	 * True only for the exact pair of all types with verified creation type; any other filter, or
	 * no context, gives false.
	 */
	public boolean isTrailsSelected(){
		boolean res = false;
		if (mSearchContext != null) {
		 if (mSearchContext.filterState != null) {
				if (mSearchContext.filterState.mType == ORVWSearchFilterState.TYPE_ALL 
						&& mSearchContext.filterState.mCreationType == ORVWSearchFilterState.CREATION_TYPE_VERIFIED) {
					res = true;
				} else {
					res = false;
				}
			}
		}
		return res;
	}
	

	public boolean isPOICategorySelected() {
		boolean res = false;
		if (mSearchContext != null) {
			if (mSearchContext.category != null) {
				res = true;
			}
		}
		return res;
	}

	public boolean isAddressSearchList() {
		// Reports false until the service is connected.
		return mBinderLocker != null && mBinderLocker.mBinder != null ? mBinderLocker
				.mBinder.isAddressSearch() : false;
	}

	private static class SearchResultHolder extends CardViewHolderBase {

		public ImageView icon;
		public TextView name;
		public TextView dirtMiles;
		public ImageView difficulty;
		public View difficultyContainer;
		public RatingView rating;
		public TextView author;
		public TextView distance;
		public ORVImageView iconNumber;
		public TextView dirtUnits;
		public View ratingDirtMilesContainer;

		@Override
		public void clear() {
			// INVISIBLE rather than GONE, so an unused slot keeps its space on a partly filled
			// card.
			item.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * On connect it registers the listener, shows the spinner if a search is already running,
	 * takes the service's search context and then calls update.
	 */
	private final class SearchingBindLocker
			extends
			BindLocker<SearchingService.SearchServiceBinder, SearchingService> {
		public SearchingBindLocker(Activity activity) {
			super(activity, SearchingService.class);
		}

		@Override
		protected void onServiceConnected(ComponentName name,
				SearchingService.SearchServiceBinder service) {
			service.addListener(mSearchServiceListener);
			if (service.isInProgress()) {
				showProgressSpinner(true);
			}
			mSearchContext = service.getSearchContext();
			service.update();

		}

	}

	public static class SearchResultPagerAdapter
			extends
			CardPagerAdapter<Destinations.IDestination, SearchResultsFragment.SearchResultHolder> {
		private BitmapFromSkinCache mBitmapCache = new BitmapFromSkinCache();
		private final Drawable drwBgDark;
		private final Drawable drwBgLight;

		public SearchResultPagerAdapter(Context context, int cardLayoutId,
				int itemsPerCard) {
			super(context, cardLayoutId, itemsPerCard);

			// Both backgrounds are loaded once; setItemsBackground gives each view a new drawable
			// from their constant state, so views do not share one drawable's state.
			drwBgDark = context.getResources().getDrawable(
					R.drawable.list_state_selector_dark);
			drwBgLight = context.getResources().getDrawable(
					R.drawable.list_state_selector_light);
		}

		@Override
		protected void initHolder(SearchResultHolder holder, View v) {
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.iconNumber = (ORVImageView) v.findViewById(R.id.iconNumber);
			holder.difficulty = (ImageView) v
					.findViewById(R.id.difficultyIcon);
			holder.difficultyContainer = v
					.findViewById(R.id.difficultyIconContainer);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.dirtMiles = (TextView) v.findViewById(R.id.dirtMiles);
			holder.dirtUnits = (TextView) v.findViewById(R.id.dirtUnits);
			holder.rating = (RatingView) v.findViewById(R.id.rating);
			holder.ratingDirtMilesContainer = v
					.findViewById(R.id.ratingMilesContainer);
			holder.author = (TextView) v.findViewById(R.id.authorText);
			holder.distance = (TextView) v.findViewById(R.id.distance);

		}

		@Override
		protected void fillCardItem(SearchResultHolder holder,
				Destinations.IDestination item) {
			holder.item.setVisibility(View.VISIBLE);

			// Address items take their label from data field 0 instead of the name.
			if (Destinations.isAddressType(item)) {
				holder.name.setText((String) item.getDataField(0));
			} else {
				holder.name.setText(item.getName());
			}

			// Point items show the spherical distance from the raw GPS position; all other items
			// show dirt distance with units and a rating.
			if (item.getOrigin() == Destinations.EntityOrigin.POINT) {
				holder.ratingDirtMilesContainer.setVisibility(View.GONE);
				holder.distance.setVisibility(View.VISIBLE);
				String[] distanceStrings = UIUtils.getDistanceStrings(
						(float) GeographicDistance
								.calculateSphericalDistance(item.getPosition()
										.toGeographicCoord(),
										OdUtils.getRawGPSPosition()), true);
				holder.distance.setText(distanceStrings[0] + " "
						+ distanceStrings[1]);
			} else {
				holder.ratingDirtMilesContainer.setVisibility(View.VISIBLE);
				holder.distance.setVisibility(View.GONE);
				String[] distUnits = UIUtils.getDirtyMilesStrings(
						(float) item.getDirtMeters(), holder.dirtMiles.getContext());

				holder.dirtMiles.setText(distUnits[0]);

				// A null or empty unit string hides the unit while keeping its space.
				if (distUnits[1] == null)
					holder.dirtUnits.setVisibility(View.INVISIBLE);
				else if (distUnits[1].isEmpty())
					holder.dirtUnits.setVisibility(View.INVISIBLE);
				else {
					holder.dirtUnits.setVisibility(View.VISIBLE);
					holder.dirtUnits.setText(distUnits[1]);
				}

				holder.rating.setRating(item.getRating());
			}

			holder.icon.setImageBitmap(mBitmapCache.get(item.getMnemonic(),
					item.getType() == Destinations.EntityType.POI));

			// A difficulty of 0 means none and hides the icon; otherwise the image level is
			// difficulty minus one, so difficulty 3 gives level 2.
			int diff = item.getDifficulty() - 1;
			if (diff != -1) {
				holder.difficultyContainer.setVisibility(View.VISIBLE);
				holder.difficulty.setVisibility(View.VISIBLE);
				holder.difficulty.setImageLevel(item.getDifficulty() - 1);
			} else {
				holder.difficultyContainer.setVisibility(View.GONE);
				holder.difficulty.setVisibility(View.GONE);
			}

			if (item.getAuthor() != null && item.getAuthor().length() > 0) {
				holder.author.setText(item.getAuthor());
				holder.author.setVisibility(View.VISIBLE);
				// An author line keeps the difficulty container visible even when the difficulty
				// icon itself is hidden.
				holder.difficultyContainer.setVisibility(View.VISIBLE);
			} else {
				holder.author.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void setItemsBackground(SearchResultHolder holder, View view,
				int viewCount) {
			// Alternates by view index: even indexes get the dark background, odd ones the light.
			view.setBackgroundDrawable(viewCount % 2 == 0 ? drwBgDark
					.getConstantState().newDrawable() : drwBgLight
					.getConstantState().newDrawable());
			holder.iconNumber.setImageFromSkin(getMnemId(viewCount), false, 0);
		}

		private int getMnemId(int position) {
			// Maps an index into a range of nine ids: 0 gives 298, 8 gives 306, and 9 gives 307,
			// which is outside the range and becomes -1.
			int mnem = 298 + position;
			if (mnem > 306 || mnem < 298) { // out of the number icon range
				mnem = -1;
			}
			return mnem;

		}

		@Override
		protected SearchResultHolder createHolder() {
			return new SearchResultHolder();
		}
	}
}
