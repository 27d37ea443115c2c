/*
 * Shows a list of keyword search results that refreshes as the user types, and hands the chosen
 * result back to the hosting activity. Each edit of the search field restarts a one-second timer;
 * when it fires, the keyword is stored, and a search is queued on the keyword connection only once
 * setQuareRexInitialisationComplete(true) has been called. Results arrive through
 * mSearchResultListener, which is subscribed in onStart and unsubscribed in onStop, and are shown
 * by a SearchResultAdapter wrapped in a progress wrapper. Static Sorter and Filter instances drive
 * the adapter's ordering and filtering, and their modes are saved as enum ordinals. A completed
 * result list is parked in the application's reference-countable drop so that it survives
 * re-creation.
 */
package com.melvera.ORV.Search;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.SearchHub.IKeywordSearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.melvera.ORV.Trip.ActionMenuFragment;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ControlBar.Alignment;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter.FieldName;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * The host activity must implement KeywordSearchFragmentListener, which onAttach enforces. Result
 * lists, results, locations and the category are reference-counted objects, and each one this
 * class obtains is released here.
 */
public class KeywordSearchFragment extends ListFragment implements ActionMenuFragment.ActionMenuListener, OnEditorActionListener {

	private static final String TAG = "KeywordSearchFragment";

	/**
	 * Argument keys. The category is read as a long id in the application's reference drop, not as
	 * the object itself.
	 */
	public static final String INTENT_EXTRA_SEARCH_CATEGORY = "KeywordSearchFragment.categoryToSearchFor";
	public static final String INTENT_EXTRA_SEARCH_KEYWORD = "KeywordSearchFragment.keywordToSearchFor";

	private enum SortMode {
		UNSORTED, RANK, DISTANCE, RATING
	}

	private enum FilterMode {
		ALL, ADDRESSES, PLACES
	}

	/**
	 * Saved-state keys. Sort and filter modes are stored as enum ordinals, so reordering the enums
	 * would change how saved state is read back.
	 */
	private static final String BUNDLE_SORTER = "KeywordSearchFragment.Sorter";
	private static final String BUNDLE_FILTER = "KeywordSearchFragment.Filter";
	private static final String BUNDLE_RESULTS = "KeywordSearchFragment.ResultList";
	private static final String BUNDLE_PRESERVE_RESULTS = "KeywordSearchFragment.PreserveResults";
	private static final String BUNDLE_IGNORE_EDIT_COMPLETE = "KeywordSearchFragment.IgnoreEditComplete";

	private SearchResultAdapter mSearchResultAdapter;
	private ProgressAdapterWrapper mProgressAdapterWrapper;
	private ControlBar mBottomControlBar;
	private int mFilterAllButtonId;
	private int mFilterAddressButtonId;
	private int mFilterPlacesButtonId;
	private SearchConnection mSearchConnection;
	private IKeywordSearchConnection mKeywordSearchConnection;
	private SearchResult mCategory; 
	private String mCurrentKeyword;
	private Handler mHandler;
	
	/**
	 * Message code for the debounced search, sent with a delay of SEARCH_TRIGGER_DELAY_IN_MS (1000
	 * ms).
	 */
	private final int TRIGGER_SERACH = 777;
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1 * 1000;
	
	/**
	 * Gates startSearch from the text-change handler. Until it is true, typing only updates
	 * mCurrentKeyword.
	 */
	private boolean mQuareRexInitialisationComplete = false;
	private boolean mIgnoreEditComplete = false;
	private boolean mIsEditComplete = false;
	
	private ListView mListView = null;
	
	private EditText etSearchText = null;
	/**
	 * First visible list position seen at the last scroll-state change, used to detect scrolling
	 * down.
	 */
	private int mLastFirstVisibleItem;
	
	protected KeywordSearchFragmentListener mListener = null;
	
	public static interface KeywordSearchFragmentListener {
		public void 	onItemSelected( GeographicCoord location, String stateProvinceRegion, String city, String zip);
		public void		onFinish();
	}	

	
	/**
	 * Base sorter that keeps the adapter's order (every compare returns 0) and reports UNSORTED.
	 * onSaveInstanceState casts the adapter's sorter to this type, so any sorter given to the
	 * adapter must extend it.
	 */
	private static class Sorter implements SearchResultAdapter.SearchResultSort {
		@Override
		public int compare(ISearchResult lhs, ISearchResult rhs) {
			return 0;
		}
		public SortMode getMode() {
			return SortMode.UNSORTED;
		}
	}

	/**
	 * Base filter that accepts every item and reports ALL. The adapter's filter is cast to this
	 * type when state is saved.
	 */
	private static class Filter implements SearchResultAdapter.SearchResultFilter {
		@Override
		public boolean include(ISearchResult item) {
			return true;
		}
		public FilterMode getMode() {
			return FilterMode.ALL;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.orv_keyword_search, container, false);
		
	
        // Maps each adapter field to the view id inside view_places_search_list_item that displays
        // it.
        Map<FieldName, Integer> fieldMap = new HashMap<FieldName, Integer>();
        fieldMap.put(FieldName.FIELD_TITLE, R.id.title);
        fieldMap.put(FieldName.FIELD_DISTANCE, R.id.distance);
        fieldMap.put(FieldName.FIELD_ADDRESS, R.id.details);
        fieldMap.put(FieldName.FIELD_ICON, R.id.icon);

		mSearchResultAdapter = new SearchResultAdapter(getActivity(), ((MainApplication) getActivity().getApplication()).getPoiTypeManager(), ((MainApplication) getActivity().getApplication()).getResourceProvider(), R.layout.view_places_search_list_item, fieldMap);
		// The list shows the wrapper rather than the adapter directly. Progress and distance from
		// each result callback are fed to the wrapper, and item clicks read positions from it.
		mProgressAdapterWrapper = new ProgressAdapterWrapper(getActivity(), mSearchResultAdapter, R.layout.view_places_search_list_item, R.id.title);
		setListAdapter(mProgressAdapterWrapper);
			
		mListView = (ListView)v.findViewById(android.R.id.list);

		etSearchText = (EditText) v.findViewById(R.id.searchEdit);
		
		mBottomControlBar = (ControlBar)v.findViewById(R.id.bottomControlBar);
		
		// Opens a keyword connection on the current engine. It stays open until onDestroyView
		// closes it, or is closed here at once if it offers no keyword search.
		mSearchConnection = SearchHub.getSharedInstance().createKeywordConnection(EngineManager.getEngineManager().getEngine());		
		mSearchConnection.openConnection();
		
		mKeywordSearchConnection  = mSearchConnection.getKeywordSearchConnection();
		// With no keyword connection, the connection is closed and the host is told to finish.
		// mListener is already set because onAttach runs before onCreateView.
		if (this.mKeywordSearchConnection == null) {
			this.mSearchConnection.closeConnection();
			this.mSearchConnection = null;
			// something went wrong...
			mListener.onFinish();
		}
		
		// The category comes as its id in the reference drop (as SearchResultsActivity takes it);
		// the drop's reference passes to mCategory, which onDestroyView releases.
		mCategory = getArguments() == null ? null : (SearchResult) ((MainApplication) getActivity().getApplication()).getReferenceCountableDrop().retrieve(getArguments().getLong(INTENT_EXTRA_SEARCH_CATEGORY));
		// Runs before the saved-state block, because that block checks the filter radio buttons
		// whose ids are assigned in populateControls.
		this.populateControls();
				
		//set the text...
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mCurrentKeyword = bundle.getString(INTENT_EXTRA_SEARCH_KEYWORD);
		} 
		if (mCurrentKeyword == null) {
			// Ensures mCurrentKeyword is never null, so a search started before any typing sends
			// an empty keyword.
			mCurrentKeyword = new String("");
		} else {
			etSearchText.setText(mCurrentKeyword);
		}
		
		if (savedInstanceState != null ) {
			// getInt returns 0 when the key is absent, which is the UNSORTED ordinal, so no sorter
			// is set. For example, a saved value of 2 (DISTANCE) restores mSorterByDistance.
			int val = savedInstanceState.getInt(BUNDLE_SORTER);
			if (val == SortMode.RANK.ordinal()) {
				mSearchResultAdapter.setSorter(mSorterByRank);
			} else if (val == SortMode.DISTANCE.ordinal()) {
				mSearchResultAdapter.setSorter(mSorterByDistance);
			} else if (val == SortMode.RATING.ordinal()) {
				mSearchResultAdapter.setSorter(mSorterByRating);
			}
			
			mIgnoreEditComplete = savedInstanceState.getBoolean(BUNDLE_IGNORE_EDIT_COMPLETE, false);
			mIsEditComplete = mIgnoreEditComplete;
			
			Alignment radioAlign = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Alignment.CENTRE : Alignment.RIGHT;
			// An absent filter key gives 0 (ALL), leaving the "All" button checked by
			// populateControls. The same happens when the "All" button set the filter to null,
			// because a null filter is never saved.
			val = savedInstanceState.getInt(BUNDLE_FILTER);
			if (val == FilterMode.ADDRESSES.ordinal()) {
				mBottomControlBar.setCheckedRadioAction(mFilterAddressButtonId, radioAlign);
				mSearchResultAdapter.setFilter(mFilterAddresses);
			} else if (val == FilterMode.PLACES.ordinal()) {
				mBottomControlBar.setCheckedRadioAction(mFilterPlacesButtonId, radioAlign);
				mSearchResultAdapter.setFilter(mFilterPlaces);
			}

			// The results flag is saved only when the search had completed. The id can still be
			// absent (0) if the adapter held no list, so both are checked.
			if (savedInstanceState.getBoolean(BUNDLE_PRESERVE_RESULTS)) {
				long id = savedInstanceState.getLong(BUNDLE_RESULTS);
				if (id != 0) {
					// retrieve yields a reference that this code owns. The adapter receives the
					// list, and the local reference is released in finally even if
					// changeSearchResultList throws.
					ISearchResultList results = (ISearchResultList) ((MainApplication) getActivity().getApplication()).getReferenceCountableDrop().retrieve(id);
					try {
						mSearchResultAdapter.changeSearchResultList(results);
						// Marks the restored list as complete, so the wrapper shows finished
						// results and a later save preserves them again.
						mProgressAdapterWrapper.setProgress(SearchProgress.SearchProgressCompleted);
					} finally {
						if (results != null) {
							results.release();
						}
					}
				}
			}
		}

		return v;
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The position is resolved through the wrapper, the same adapter the list displays.
		ISearchResult result = (ISearchResult)mProgressAdapterWrapper.getItem(position);
		try {
			Location location = result.getLocation();
			String mZip = result.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_ZIP);
			String mCity  = result.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_CITY);
			String mState  = result.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_STATE);
			// The nested finally blocks release the location and the result even when the listener
			// throws.
			try {
				mListener.onItemSelected(location.getPosition(), mState, mCity, mZip);
			} finally {
				location.release();
			}
		} finally {
			result.release();
		}
	}

	
	@Override
	public boolean onEditorAction(TextView textView, int actionId,
			KeyEvent event) {

		// Consumes every editor action (returns true) and toggles the soft keyboard. The search
		// itself is driven only by the text watcher.
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		manager.toggleSoftInput(0, 0); 
		return true;
	}
	
	
	  private void populateControls() {
		  
		if (etSearchText != null) {
			etSearchText.setOnEditorActionListener(this);
			etSearchText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(final Editable s) {
					// True when the field has text, or when the flag restored from saved state
					// says to ignore edit completion.
					mIsEditComplete = !s.toString().isEmpty() || mIgnoreEditComplete;
					Callback hCallback = new Callback() {

						@Override
						public boolean handleMessage(Message msg) {

							// The keyword is stored even before initialisation is complete, but the
							// search waits; setQuareRexInitialisationComplete(true) starts it itself,
							// using mCurrentKeyword as it stands then.
							if (msg.what == TRIGGER_SERACH) {
								// `s` is the Editable captured from afterTextChanged, so its text
								// is read when the timer fires, not when the edit happened.
								if (s != null) {
									mCurrentKeyword = s.toString();
									if (mQuareRexInitialisationComplete) {
										startSearch();
									}
								}
							}

							return false;
						}
					};

					// restart the delay so the search only runs once typing pauses
					if (mHandler != null) {
						mHandler.removeCallbacksAndMessages(null);
					}

					// A fresh Handler on the UI thread per edit. For example, typing "caf" and
					// then "e" within a second cancels the first message, and a single search for
					// "cafe" runs one second after the last keystroke.
					mHandler = new Handler(hCallback);
					mHandler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
				}
			});

			etSearchText.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					// Only the key-down of Back is handled. It finishes via the listener and
					// consumes the event; other keys pass through.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: {
							mListener.onFinish();
							result = true;						
						}
						break;

						default: {

						}
						break;
						}
					}

					return result;
				}
			});

		}
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			  @Override
			  public void onScrollStateChanged(AbsListView view, int scrollState) {

			    final ListView lw = mListView;

			    // Reacts only to scroll-state changes of this fragment's list. For example, if the
			    // first visible item moves from 0 to 3, the keyboard is hidden and 3 becomes the
			    // new reference. Scrolling back up only updates the reference.
			    if(view.getId() == lw.getId())
			    {
			      final int currentFirstVisibleItem = lw.getFirstVisiblePosition();

			      if(currentFirstVisibleItem > mLastFirstVisibleItem)
			      {
			        if (etSearchText != null) {
				    	InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etSearchText.getWindowToken(), 0);	
					}
			      }
			      else if(currentFirstVisibleItem < mLastFirstVisibleItem)
			      {
			      }

			      mLastFirstVisibleItem = currentFirstVisibleItem;

			    }


			  }

			  @Override
			  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			  }
			});
		
		
		mBottomControlBar.addAction(getString(R.string.ID_SEARCH_SORT_BUTTON), Alignment.LEFT, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the action menu in rootLayout. This fragment, as an ActionMenuListener,
				// then fills it through onCreateActionMenu.
				ActionMenuFragment.show(getFragmentManager(), R.id.rootLayout, null, false);
			}
		});

		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(isLandscape) {
			// Landscape uses a divisor of 6, portrait 4, for sizing the radio actions.
			mBottomControlBar.setRadioActionSizeDivisor(6);
		} else {
			mBottomControlBar.setRadioActionSizeDivisor(4);
		}
		
		// Filter buttons exist only for a plain keyword search. With a category, the button ids
		// stay at their default and no filter can be chosen from the bar.
		if (mCategory == null ) {
			Alignment align = isLandscape ? Alignment.CENTRE : Alignment.RIGHT;
			mFilterAllButtonId = mBottomControlBar.addRadioAction(getString(R.string.ID_ALL), align, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// "All" clears the filter rather than setting a Filter instance, so the
					// adapter's filter is null in this mode.
					mSearchResultAdapter.setFilter(null);
				}
			});
			mFilterAddressButtonId = mBottomControlBar.addRadioAction(getString(R.string.ID_SEARCH_ADDRESS_BUTTON), align, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSearchResultAdapter.setFilter(mFilterAddresses);
				}
			});
			mFilterPlacesButtonId = mBottomControlBar.addRadioAction(getString(R.string.ID_PLACES_BUTTON), align, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSearchResultAdapter.setFilter(mFilterPlaces);
				}
			});
			
			mBottomControlBar.setCheckedRadioAction(mFilterAllButtonId, align);
		} 
    	// The bar is hidden once all of its actions have been added.
    	mBottomControlBar.setVisibility(View.GONE);
	  }
	
	

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (KeywordSearchFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement KeywordSearchFragmentListener");
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		// The layout's empty-results view is shown whenever the list has no items.
		View emptyView = getView().findViewById(R.id.emptySearchResultsList);

		// show the empty layout
		emptyView.setVisibility(View.VISIBLE);
		// use it as the list's empty view
		getListView().setEmptyView(emptyView);
		
		// Subscribed on every start and unsubscribed in onStop, so results are delivered only
		// while the fragment is visible.
		mKeywordSearchConnection.subscribeToResults(mSearchResultListener);
	}
	

	@Override
	public void onStop() {
		// Drops the adapter's list on stop. After a restart, results come from a new search or
		// callback.
		mSearchResultAdapter.changeSearchResultList(null);
		if (mSearchConnection != null) {
			// mSearchConnection is used as the guard because both connection fields are cleared
			// together.
			mKeywordSearchConnection.unsubscribeFromResults(mSearchResultListener);
		}
		if (this.getActivity() != null && this.getActivity() instanceof BaseORVActivity) {
			((BaseORVActivity) getActivity()).showProgressSpinner(false);
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Releases the category reference taken from the drop in onCreateView.
		if (mCategory != null) {
			mCategory.release();
			mCategory = null;
		}
		if (mSearchConnection != null) {
			// Both fields are cleared, so startSearch does nothing after the view is destroyed.
			mSearchConnection.closeConnection();
			mSearchConnection = null;
			mKeywordSearchConnection = null;
		}
		super.onDestroyView();
	}

	
	/**
	 * Final field created when the fragment is constructed, so the same instance is both
	 * subscribed and unsubscribed.
	 */
	private final  SearchConnection.ISearchResultListener mSearchResultListener = new SearchConnection.ISearchResultListener() {
		@Override
		public void onResultsReady(SearchProgress progress, float distance, SearchResultList searchResults) {
			// Progress is recorded before the list changes. A later save checks it to decide
			// whether to preserve the results.
			mProgressAdapterWrapper.setProgress(progress);
			mProgressAdapterWrapper.setDistance(distance);
			mSearchResultAdapter.changeSearchResultList(searchResults);
			// Hides the spinner that startSearch showed, if the fragment is still attached to a
			// BaseORVActivity.
			if (getActivity() != null && getActivity() instanceof BaseORVActivity) {
				((BaseORVActivity) getActivity()).showProgressSpinner(false);
			}
		}
	};

	/**
	 * Orders results by keyword match rank, lowest first. The difference is cast to int before it
	 * is returned.
	 */
	private static final Sorter mSorterByRank = new Sorter() {
		@Override
		public int compare(ISearchResult lhs, ISearchResult rhs) {
			return (int) (lhs.getKeywordMatchRank() - rhs.getKeywordMatchRank());
		}
		public SortMode getMode() {
			return SortMode.RANK;
		}
	};

	private static final Sorter mSorterByDistance = new Sorter() {
		@Override
		public int compare(ISearchResult lhs, ISearchResult rhs) {
			// Nearer results come first. For example, 120 against 450 gives -330, so the 120
			// result sorts ahead.
			return lhs.getDistanceFromOrigin() - rhs.getDistanceFromOrigin();
		}
		public SortMode getMode() {
			return SortMode.DISTANCE;
		}
	};
	private static final Sorter mSorterByRating = new Sorter() {
		// Reads the first "rating" value. A missing or unparsable value yields -1, so unrated
		// results sort after any rating of 0 or more.
		private float getRating(ISearchResult result) {
			float rating = -1;
			try {
				rating = Float.parseFloat(result.valueForKeyAtIndex("rating", 0));
			} catch (Exception e) {
			}
			return rating; 
		}
		@Override
		public int compare(ISearchResult lhs, ISearchResult rhs) {
			float leftRating = getRating(lhs);
			float rightRating = getRating(rhs);
			// Highest rating first. For example, 4.5 against 3.0 returns -1, so the 4.5 result
			// comes first, and equal ratings return 0.
			return leftRating < rightRating ? 1 : leftRating > rightRating ? -1 : 0;
		}
		public SortMode getMode() {
			return SortMode.RATING;
		}
	};

	private static final Filter mFilterAddresses = new Filter() {
		@Override
		public boolean include(ISearchResult item) {
			SearchResultType type = item.getType();
			// Keeps every result type except POIs and POI categories.
			return type != SearchResultType.SEARCH_RESULT_POI && type != SearchResultType.SEARCH_RESULT_POI_CATEGORY;
		}
		public FilterMode getMode() {
			return FilterMode.ADDRESSES;
		}
	};

	private static final Filter mFilterPlaces = new Filter() {
		@Override
		public boolean include(ISearchResult item) {
			SearchResultType type = item.getType();
			// The exact complement of mFilterAddresses: only POIs and POI categories pass.
			return type == SearchResultType.SEARCH_RESULT_POI || type == SearchResultType.SEARCH_RESULT_POI_CATEGORY;
		}
		public FilterMode getMode() {
			return FilterMode.PLACES;
		}
	};

	@Override
	public void onCreateActionMenu(final ActionMenuFragment menu) {
		// The menu's own sort button just dismisses it. Each item below replaces the adapter's
		// sorter with one of the shared static sorters.
		menu.getControlBar().addAction(getString(R.string.ID_SEARCH_SORT_BUTTON), Alignment.LEFT, new OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.dismiss();
			}
		});
		menu.addItem(R.string.ID_SEARCH_SORT_MATCH, new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchResultAdapter.setSorter(mSorterByRank);
			}
		});
		menu.addItem(R.string.ID_SEARCH_SORT_DISTANCE, new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchResultAdapter.setSorter(mSorterByDistance);
			}
		});
		
		// Compares by identity, which works because filters are shared static instances. The
		// rating option is left out while the address filter is active.
		if (mSearchResultAdapter.getFilter() != mFilterAddresses) {
			menu.addItem(R.string.ID_SEARCH_SORT_RATING, new OnClickListener() {

				@Override
				public void onClick(View v) {
					mSearchResultAdapter.setSorter(mSorterByRating);
				}
			});
		}
	}

	@Override
	public void onShowActionMenu(ActionMenuFragment menu) {
	}

	@Override
	public void onHideActionMenu(ActionMenuFragment menu) {
	}

	/**
	 * Passing true starts a search right away with the current keyword. Later searches are
	 * triggered by the debounce timer.
	 */
	public void setQuareRexInitialisationComplete(boolean isComplete) {
		mQuareRexInitialisationComplete = isComplete;
		if (mQuareRexInitialisationComplete) {
			startSearch();
		}
	}

	protected void startSearch() {

		//start search
		if ( (mKeywordSearchConnection != null) && (this.isAdded() == true) ) {
			if (this.getActivity() != null && this.getActivity() instanceof BaseORVActivity) {
				((BaseORVActivity) getActivity()).showProgressSpinner(true);
			}
			
			GPSLocation location = null;
			try {
				// Restricts results to the origin's country when the resource flag is set.
				final boolean bOriginCountryOnly = getResources().getBoolean(R.bool.KEYWORD_SEARCH_RESTRICT_RESULTS_TO_ORIGIN_COUNTRY);
				// The engine's current location supplies the search origin. It is released in
				// finally once the search has been queued.
				location = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
				// The network state is checked for each search and passed as the first argument.
				boolean bIsOnline = UIUtils.checkNetworkConnection(getActivity());
				mKeywordSearchConnection.enqueueSearchEx(bIsOnline,  mCurrentKeyword, location.getPosition(), mCategory, true, false, false, bOriginCountryOnly);
			} finally {
				if (location != null) {
					location.release();
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The sorter's mode is stored as an ordinal, and a null sorter leaves the key absent (read
		// back as UNSORTED).
		Sorter sorter = (Sorter) mSearchResultAdapter.getSorter();
		if (sorter != null) {
			outState.putInt(BUNDLE_SORTER, sorter.getMode().ordinal());
		}
		Filter filter = (Filter) mSearchResultAdapter.getFilter();
		if (filter != null) {
			outState.putInt(BUNDLE_FILTER, filter.getMode().ordinal());
		}

		// Results are preserved only after the search has completed. Partial results are not
		// saved.
		if (mProgressAdapterWrapper.getProgress() == SearchProgress.SearchProgressCompleted) {
			ISearchResultList results = mSearchResultAdapter.getSearchResultList();
			if (results != null) {
				try {
					// store puts the list in the drop and returns the id that onCreateView
					// retrieves. The reference returned by getSearchResultList is released in
					// finally.
					outState.putLong(BUNDLE_RESULTS, ((MainApplication) getActivity().getApplication()).getReferenceCountableDrop().store(results));
				} finally {
					results.release();
				}
			}
			outState.putBoolean(BUNDLE_PRESERVE_RESULTS, true);
		}
		// Saved on every save, so the edit-completion setting survives repeated re-creation.
		outState.putBoolean(BUNDLE_IGNORE_EDIT_COMPLETE, mIgnoreEditComplete);
	}
}
