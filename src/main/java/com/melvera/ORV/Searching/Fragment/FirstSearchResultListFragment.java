package com.melvera.ORV.Searching.Fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.DelayedLoadList.MapAndDetails;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.SearchDestinations;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Searching.Adapter.FirstSearchListAdapter;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Searching.SearchContext;
import com.melvera.ORV.Searching.Service.BindLocker;
import com.melvera.ORV.Searching.Service.SearchingService;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content fragment - First search list fragment.
 * For a given Search Context (i.e. Search Result List, Keyword, etc.) produces the List of First Results.
 */
public class FirstSearchResultListFragment extends ListFragment {
	public static final int LOADER_ID = 10;

	// Fragment instantiation keys
	private static final String BUNDLE_KEY_SEARCH_KEYWORD = "FirstSearchResultListFragment.BUNDLE_KEY_SEARCH_KEYWORD";
	private static final String BUNDLE_KEY_SEARCH_CATEGORY = "FirstSearchResultListFragment.BUNDLE_KEY_SEARCH_CATEGORY";
	private static final String BUNDLE_KEY_SEARCH_POSITION = "FirstSearchResultListFragment.BUNDLE_KEY_SEARCH_POSITION";
	private static final String BUNDLE_KEY_SEARCH_FILTERSTATE = "FirstSearchResultListFragment.BUNDLE_KEY_SEARCH_TYPE";
	private static final String BUNDLE_KEY_ONLINE_SEARCH = "FirstSearchResultListFragment.BUNDLE_KEY_ONLINE_SEARCH";
	public static final String BUNDLE_KEY_BAR_TITLE = "FirstSearchResultListFragment.BUNDLE_KEY_BAR_TITLE";

	// Saved instance state keys
	private static final String BUNDLE_KEY_FIRST_RUN_FLAG = "FirstSearchResultListFragment.BUNDLE_KEY_FIRST_RUN_FLAG";

	// List adapter
	private FirstSearchListAdapter mListAdapter = null;

	// The listener
	private OnFirstSearchResultSelectedListener mListener = null;

	// The binder locker, for the Search Service
	private SearchingBindLocker mBinderLocker;

	// The Search Context; used for instantiating Keyword or Category searches
	private SearchContext mSearchContext = new SearchContext();

	// Flag for whether the activity is being newly created, or being restored
	// Influences whether we restart the search, or use the service's cached result.
	private boolean mbIsFirstRun = true;

	/**
	 * Gets the bundle, for constructing with the Category.
	 *
	 * @param category the category
	 * @param keyword  the keyword; null allowed.
	 * @param position the position
	 * @param isOnline flag specifying whether the search is online
	 * @param title    optional title
	 * @return the bundle, suitable for the fragment arguments.
	 */
	public static final Bundle getBundle(SearchResult category, String keyword, GeographicCoord position, boolean isOnline, String title) {
		// Keyword and position are stored only when non-null; the category is always stored,
		// wrapped in a ReferenceParcelable that onCreate unwraps with get().
		Bundle result = new Bundle();
		if (null != keyword) {
			result.putString(BUNDLE_KEY_SEARCH_KEYWORD, keyword);
		}
		result.putParcelable(BUNDLE_KEY_SEARCH_CATEGORY, new ReferenceParcelable(category));
		if (null != position) {
			result.putParcelable(BUNDLE_KEY_SEARCH_POSITION, position);
		}
		result.putBoolean(BUNDLE_KEY_ONLINE_SEARCH, isOnline);
		result.putString(BUNDLE_KEY_BAR_TITLE, title);
		return result;
	}


	/**
	 * Gets the bundle, for constructing with the Keyword.
	 *
	 * @param keyword  the keyword
	 * @param position the position
	 * @param isOnline flag specifying whether the search is online
	 * @param title    optional title
	 * @return the bundle, suitable for the fragment arguments.
	 */
	public static final Bundle getBundle(String keyword, GeographicCoord position, boolean isOnline, String title) {
		Bundle result = new Bundle();
		// Unlike the other builders, the keyword is stored here even when it is null.
		result.putString(BUNDLE_KEY_SEARCH_KEYWORD, keyword);
		if (null != position) {
			result.putParcelable(BUNDLE_KEY_SEARCH_POSITION, position);
		}
		result.putBoolean(BUNDLE_KEY_ONLINE_SEARCH, isOnline);
		result.putString(BUNDLE_KEY_BAR_TITLE, title);
		return result;
	}


	/**
	 * Gets the bundle, for constructing with the Filter State (i.e. Filter Definition).
	 *
	 * @param filterState the filter state, null is allowed
	 * @param keyword     the keyword, null is allowed
	 * @param position    the position, null is allowed
	 * @param isOnline    flag specifying whether the search is online
	 * @return the bundle, suitable for the fragment arguments.
	 */
	public static final Bundle getBundle(ORVWSearchFilterState filterState, String keyword, GeographicCoord position, boolean isOnline) {
		// This variant stores no bar title. Absent entries read back as null in onCreate, so a
		// filter search may have no keyword and no position.
		Bundle result = new Bundle();
		if (null != keyword) {
			result.putString(BUNDLE_KEY_SEARCH_KEYWORD, keyword);
		}
		if (filterState != null) {
			result.putParcelable(BUNDLE_KEY_SEARCH_FILTERSTATE, filterState);
		}
		if (position != null) {
			result.putParcelable(BUNDLE_KEY_SEARCH_POSITION, position);
		}
		result.putBoolean(BUNDLE_KEY_ONLINE_SEARCH, isOnline);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Hosts that want selections must implement OnFirstSearchResultSelectedListener; otherwise
		// mListener stays null.
		if (activity instanceof OnFirstSearchResultSelectedListener) {
			mListener = (OnFirstSearchResultSelectedListener) activity;
		}
		// A fresh adapter is made on every attach and dropped in onDetach, so service callbacks
		// are only handled between attach and detach.
		mListAdapter = createAdapter(activity);
		setListAdapter(mListAdapter);

		// Bind to the Search Service
		mBinderLocker = new SearchingBindLocker(activity);
		// Binding starts here and ends in onDetach. The search itself is started or restored in
		// SearchingBindLocker.onServiceConnected, not in onCreate.
		mBinderLocker.bindToService();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.ListFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state always carries this flag as true. A recreated fragment therefore skips a
		// new search and takes the service's context and cached results once bound.
		if (null != savedInstanceState && savedInstanceState.getBoolean(BUNDLE_KEY_FIRST_RUN_FLAG, false)) {
			mbIsFirstRun = false;
		}

		// Read the arguments
		Bundle arguments = getArguments();
		mSearchContext.filterState = arguments.getParcelable(BUNDLE_KEY_SEARCH_FILTERSTATE);
		mSearchContext.keyword = arguments.getString(BUNDLE_KEY_SEARCH_KEYWORD);
		final ReferenceParcelable ref = arguments.getParcelable(BUNDLE_KEY_SEARCH_CATEGORY);
		if (null != ref) {
			mSearchContext.category = (SearchResult) ref.get();
		}
		mSearchContext.position = arguments.getParcelable(BUNDLE_KEY_SEARCH_POSITION);
		// Without a position argument, the search runs from the current location read at creation
		// time.
		if (!mSearchContext.havePosition()) {
			mSearchContext.position = UIUtils.getCurrentLoaction();
		}
		final boolean isOnline = arguments.getBoolean(BUNDLE_KEY_ONLINE_SEARCH);
		// 1 = online source, 2 = offline source
		mSearchContext.searchSource = isOnline ? 1 : 2;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Hide any spinner left on by onSearchStarted so it does not outlive this fragment.
		mBinderLocker.unbindFromService();
		showProgressSpinner(false);
		mListAdapter = null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.orv_search_first_result_list_fragment, container, false);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the saved state as a restore; onCreate turns this into mbIsFirstRun = false.
		outState.putBoolean(BUNDLE_KEY_FIRST_RUN_FLAG, true);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The result is discarded. The call only makes ListFragment look up its list view in the
		// inflated layout when the fragment starts.
		getListView();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final Destinations.IDestination item = mListAdapter.getItem(position);
		// Every adapter item is expected to be a SearchResultDestinationBase. The TTW list item
		// argument is always null from this fragment.
		final SearchDestinations.SearchResultDestinationBase dest = (SearchDestinations.SearchResultDestinationBase) item;
		if (null != mListener) {
			mListener.onFirstSearchResultSelected(position, null, dest.getEntity());
		}
	}

	/**
	 * Updates the current keyword and then restarts the search.
	 *
	 * @param keyword the keyword
	 */
	public void setKeyword(String keyword) {
		mSearchContext.keyword = keyword;
		restartSearch();
	}

	/**
	 * Updates the current position and then restarts the search.
	 *
	 * @param position the position
	 */
	public void setPosition(GeographicCoord position) {
		mSearchContext.position = position;
		restartSearch();
	}

	/**
	 * Restarts the search.
	 */
	private void restartSearch() {
		// Requires a connected service, since mBinder is used without a null check. setKeyword and
		// setPosition therefore rely on onServiceConnected having run.
		mBinderLocker.mBinder.search(mSearchContext);
	}

	/**
	 * Gets the search result list.
	 *
	 * @return the search result list or null.
	 */
	public SearchResultList getSearchResultList() {
		// Null before the service has connected.
		return (mBinderLocker != null && mBinderLocker.mBinder != null) ? mBinderLocker.mBinder.getSearchResultList() : null;
	}

	/**
	 * Gets the search context.
	 *
	 * @return the search context
	 */
	public SearchContext getSearchContext() {
		return mSearchContext;
	}

	/**
	 * The Listener callback interface for the FirstSearchListListener.
	 */
	public interface OnFirstSearchResultSelectedListener {
		/**
		 * Provides the selected result.
		 *
		 * @param position the position
		 * @param result   the TTW list item for the First Search Result
		 * @param entity   the search result of the selected item
		 */
		public void onFirstSearchResultSelected(int position, TTWListItem result, SearchResult entity);
	}

	/**
	 * Creates an Adapter.
	 *
	 * @param context the application context
	 * @return the adapter
	 */
	private FirstSearchListAdapter createAdapter(Context context) {
		final Map<MapAndDetails.FieldName, Integer> fieldMap = new HashMap<MapAndDetails.FieldName, Integer>();
		// Each entry maps a field of an orv_search_list_item2 row to a view id, and each id must
		// exist in that layout.
		fieldMap.put(MapAndDetails.FieldName.FIELD_TITLE, R.id.name);
		fieldMap.put(MapAndDetails.FieldName.FIELD_TYPE, R.id.icon);
		fieldMap.put(MapAndDetails.FieldName.FIELD_DIFFICULTY, R.id.difficultyIcon);
		fieldMap.put(MapAndDetails.FieldName.FIELD_DIRT_LENGTH_DATA, R.id.dirtMiles);
		fieldMap.put(MapAndDetails.FieldName.FIELD_DIRT_LENGTH_UNIT, R.id.dirtUnits);
		fieldMap.put(MapAndDetails.FieldName.FIELD_RATING, R.id.rating);
		fieldMap.put(MapAndDetails.FieldName.FIELD_DISTANCE, R.id.distnace);
		fieldMap.put(MapAndDetails.FieldName.BLOCK_DIRT_MILES_INFO, R.id.ratingMilesContainer);
		fieldMap.put(MapAndDetails.FieldName.FIELD_AUTHOR, R.id.authorText);
		return new FirstSearchListAdapter(context, R.layout.orv_search_list_item2, fieldMap);
	}

	private void showProgressSpinner(boolean bShow) {
		final BaseORVActivity activity = (BaseORVActivity) getActivity();
		if (null != activity) {
			activity.showProgressSpinner(bShow);
		}
	}

	/**
	 * Shows a Dialog with the provided string ID.
	 *
	 * @param stringId the string ID, from the resources.
	 */
	private void showDialog(int stringId) {
		BaseORVActivity activity = null;
		// If the host is not a BaseORVActivity, the dialog is silently skipped.
		try {
			activity = (BaseORVActivity) getActivity();
		}
		catch (ClassCastException e) {
			/* ignore */
		}
		if (null != activity) {
			activity.getBarManager().showOkDialog(activity.getString(stringId), stringId, 8);
		}
	}

	/**
	 * Listener for the Search Service.
	 */
	private SearchingService.ISearchingServiceListener mSearchServiceListener = new SearchingService.ISearchingServiceListener() {
		/*
		 * (non-Javadoc)
		 * @see com.melvera.ORV.Searching.Service.SearchingService.ISearchingServiceListener#onSearchResultsReady(java.util.List, java.util.List, com.melvera.ORV.Searching.SearchContext)
		 */
		@Override
		public void onSearchResultsReady(List<Destinations.IDestination> data, List<SpannableString> keywordMatch, SearchContext searchContext) {
			// Adopt the service's context so the position given to the adapter is the one this
			// result was searched from.
			mSearchContext = searchContext;
			mListAdapter.getList().clear();
			// Null data and an empty list are handled differently. Null resets the keyword matches
			// and shows ID_SEARCH_NO_RESULTS; an empty list shows the nothing-found text.
			if (data != null) {
				mListAdapter.setPosition(mSearchContext.position);
				mListAdapter.getList().addAll(data);
				mListAdapter.setKeywordMachList(keywordMatch);
				mListAdapter.notifyDataSetChanged();

				// Tell the user no results were found
				if (data.isEmpty()) {
					showDialog(R.string.ID_ORV_SEARCH_RESULTS_NOTHING_FOUND_TEXT);
				}
			}
			else {
				// Reset the list data, then show the error
				mListAdapter.getList().clear();
				mListAdapter.resetKeywordMachList();
				mListAdapter.notifyDataSetChanged();
				showDialog(R.string.ID_SEARCH_NO_RESULTS);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.melvera.ORV.Searching.Service.SearchingService.ISearchingServiceListener#onSearchReset()
		 */
		@Override
		public void onSearchReset() {
			mListAdapter.getList().clear();
			mListAdapter.resetKeywordMachList();
			mListAdapter.notifyDataSetChanged();
		}

		/*
		 * (non-Javadoc)
		 * @see com.melvera.ORV.Searching.Service.SearchingService.ISearchingServiceListener#onSearchStarted()
		 */
		@Override
		public void onSearchStarted() {
			showProgressSpinner(true);
		}

		/*
		 * (non-Javadoc)
		 * @see com.melvera.ORV.Searching.Service.SearchingService.ISearchingServiceListener#onSearchComleted()
		 */
		@Override
		public void onSearchComleted() {
			showProgressSpinner(false);
		}
	};

	/**
	 * Specialized binder locker for the Search Service.
	 */
	private final class SearchingBindLocker extends BindLocker<SearchingService.SearchServiceBinder, SearchingService> {
		/**
		 * Constructs a SearchingBindLocker.
		 *
		 * @param activity a reference to the application activity.
		 */
		public SearchingBindLocker(Activity activity) {
			super(activity, SearchingService.class);
		}

		/*
		 * (non-Javadoc)
		 * @see com.melvera.ORV.Searching.Service.BindLocker#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		protected void onServiceConnected(ComponentName name, SearchingService.SearchServiceBinder service) {
			// The listener is added before any state is read, so results produced after connecting
			// reach this fragment.
			service.addListener(mSearchServiceListener);
			if (!mbIsFirstRun) {
				// On a restore, the service's context replaces the one built from the arguments in
				// onCreate.
				mSearchContext = service.getSearchContext();
				if (service.isInProgress()) {
					showProgressSpinner(true);
				}
				else if (service.haveData()) {
					// With finished data, ask the service to update instead of searching again.
					service.update();
				}
			}
			else {
				// First run: start a new search with the context built from the arguments.
				restartSearch();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.melvera.ORV.Searching.Service.BindLocker#onServiceDisconnecting(android.os.IBinder)
		 */
		@Override
		protected void onServiceDisconnecting(SearchingService.SearchServiceBinder service) {
			service.removeListener(mSearchServiceListener);
		}
	}
}
