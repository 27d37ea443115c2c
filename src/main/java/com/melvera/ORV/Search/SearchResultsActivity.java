/*
 * Runs a keyword search, optionally limited to a category, and lists the results with a progress
 * row, sorting and filtering, and a tap that opens the destination screen for the chosen result.
 * onCreate builds the adapter chain (the provider-icon adapter wrapped by a progress wrapper that
 * the list view sees) and restores sort, filter and completed results from saved state. After the
 * engine is ready and the engine manager reports initialisation complete, startSearch opens a
 * search connection, subscribes a listener and queues the search. Each callback to that listener
 * replaces the adapter's list. Reference-counted objects are retained and released explicitly. The
 * category, and a completed result list, cross the saved-state and intent boundary as long ids in
 * the app's reference-countable drop.
 */
package com.melvera.ORV.Search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.SearchHub.IKeywordSearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.melvera.ORV.Trip.ActionMenuFragment;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.TwoColourListView;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SearchResultsActivity extends BaseActivityWithEngine implements ActionMenuFragment.ActionMenuListener {

    /************************************************************************/
    /* Constants                                                            */
    /************************************************************************/

    private static final String TAG = "SearchResultsActivity";

    /**
     * Saved-state keys; the sort and filter modes are stored as enum ordinals, and the results as
     * a long id into the reference-countable drop.
     */
    private static final String BUNDLE_SORTER           = "SearchResultsActivity.Sorter";
    private static final String BUNDLE_FILTER           = "SearchResultsActivity.Filter";
    private static final String BUNDLE_RESULTS          = "SearchResultsActivity.ResultList";
    private static final String BUNDLE_PRESERVE_RESULTS = "SearchResultsActivity.PreserveResults";

    // Intent extras
    public static final String INTENT_EXTRA_SEARCH_KEYWORD  = "SearchResultsActivity.keywordToSearchFor";
    /**
     * Carries a long id into the reference-countable drop, not the category itself;
     * provideFallbackObject turns it back into a SearchResult.
     */
    public static final String INTENT_EXTRA_SEARCH_CATEGORY = "SearchResultsActivity.categoryToSearchFor";

    // Request code used when starting the destination activity.
    protected static final int REQUEST_CODE_LOCATION = 0;

    // Enumeration to detail the sort mode to apply.
    private enum SortMode { UNSORTED, RANK, DISTANCE, RATING }

    // Enumeration to detail the filter mode to apply.
    private enum FilterMode { ALL, ADDRESSES, PLACES }

    /************************************************************************/
    /* Properties                                                           */
    /************************************************************************/

    private IKeywordSearchConnection    mKeywordSearchConnection;
    /**
     * Non-null only after startSearch opened it and obtained a keyword connection, so onDestroy
     * can use it as the sign that mKeywordSearchConnection is also set and subscribed.
     */
    private SearchConnection            mSearchConnection;
    private SearchResultWithProviderIconAdapter mSearchResultAdapter;
    /**
     * The list view is given this wrapper, not mSearchResultAdapter, so click positions are
     * wrapper positions; its progress value also decides whether startSearch runs and whether
     * results are saved.
     */
    private ProgressAdapterWrapper      mProgressAdapterWrapper;
    private String                      mCurrentKeyword;
    private TwoColourListView           mResultsListView;
    /**
     * Retained when determined and released in onDestroy; null means a plain keyword search, and
     * only then does populateControls add the filter buttons.
     */
    private SearchResult                mCategory;

    /**
     * Ids returned by addRadioAction; they are assigned only when there is no category, otherwise
     * they stay 0.
     */
    private int mFilterAllButtonId;
    private int mFilterAddressButtonId;
    private int mFilterPlacesButtonId;

    /************************************************************************/
    /* Initialisation                                                       */
    /************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Add saved objects
        addObjectSaver("mCategory", new ObjectSaver.Client<SearchResult>() {
            // Rebuilds the category from the intent's long id via the reference-countable drop, or
            // returns null when the extra is absent.
            @Override
            public SearchResult provideFallbackObject() {
                return getIntent().hasExtra(INTENT_EXTRA_SEARCH_CATEGORY) ?
                        (SearchResult) getMainApp().getReferenceCountableDrop().retrieve(getIntent().getLongExtra(INTENT_EXTRA_SEARCH_CATEGORY, 0)) :
                        null;
            }

            @Override
            public void onObjectDetermined(SearchResult newObject) {
                // The retain here is balanced by the release in onDestroy.
                mCategory = newObject;
                mCategory.retain();
            }
        });

        // Call superclass
        super.onCreate(savedInstanceState);

        // Initialise contents
        setContentView(R.layout.activity_search_results);

        // Set up the adapter to map data to the list views.
        Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldMap = new HashMap<>();
        // Maps each adapter field to a view id inside the row layout; the three provider-icon
        // fields are the ones SearchResultWithProviderIconAdapter binds itself.
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_DISTANCE, R.id.distance);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ADDRESS, R.id.details);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_YELP_PROVIDER_ICON, R.id.searchresultitem_yelpIcon);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_SQUARES_PROVIDER_ICON, R.id.searchresultitem_foursquareIcon);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_MENUMANIA_PROVIDER_ICON, R.id.searchresultitem_menumaniaIcon);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON, R.id.icon);

        mSearchResultAdapter = new SearchResultWithProviderIconAdapter(this, 
        	getMainApp().getPoiTypeManager(), getMainApp().getResourceProvider(), R.layout.view_search_list_item, fieldMap);
        // The progress wrapper is given the same row layout and the title view id.
        mProgressAdapterWrapper = new ProgressAdapterWrapper(this, mSearchResultAdapter, R.layout.view_search_list_item, R.id.title);
        mResultsListView = (TwoColourListView) findViewById(R.id.resultsListView);
        mResultsListView.setAdapter(mProgressAdapterWrapper);
        mResultsListView.setOnItemClickListener(mListViewListener);

        // Display empty view when results list is empty.
        View emptyResultsListView = findViewById(R.id.emptySearchResultsList);
        // The empty view is made visible here; from then on setEmptyView makes the list view
        // switch between it and the list.
        emptyResultsListView.setVisibility(View.VISIBLE);
        mResultsListView.setEmptyView(emptyResultsListView);

        // Must run before the restore below, which checks radio buttons by the ids it assigns, and
        // after the category is known, since it reads mCategory.
        populateControls();

        // Retrieve the search parameters from the intent
        Bundle extras = getIntent().getExtras();
        if(extras != null)
            mCurrentKeyword = extras.getString(INTENT_EXTRA_SEARCH_KEYWORD);
        // A missing keyword is logged and replaced by an empty string, so the later enqueueSearch
        // call still receives a non-null keyword.
        if(mCurrentKeyword == null) {
            Logger.e(TAG, "No keyword search received when creating the activity. Finishing the activity.");
            mCurrentKeyword = new String();
        }
        
        // See if we're restoring from a saved state
        if(savedInstanceState != null) {
            ControlBar controlBar = (ControlBar)findViewById(R.id.bottomControlBar);

            // Preserve sort mode.
            int sortMode = savedInstanceState.getInt(BUNDLE_SORTER);
            // A missing key reads as 0, which is UNSORTED's ordinal, so in that case the adapter's
            // sorter is left as it is.
            if(sortMode == SortMode.RANK.ordinal())
                mSearchResultAdapter.setSorter(mSorterByRank);
            else if(sortMode == SortMode.DISTANCE.ordinal())
                mSearchResultAdapter.setSorter(mSorterByDistance);
            else if(sortMode == SortMode.RATING.ordinal())
                mSearchResultAdapter.setSorter(mSorterByRating);

            // Preserve filter mode.
            ControlBar.Alignment alignment = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                ControlBar.Alignment.CENTRE : ControlBar.Alignment.RIGHT;

            // Likewise 0 means ALL, leaving the default "All" button checked; the alignment
            // matches the one populateControls used for the radio buttons.
            int filterMode = savedInstanceState.getInt(BUNDLE_FILTER);
            if(filterMode == FilterMode.ADDRESSES.ordinal()) {
                controlBar.setCheckedRadioAction(mFilterAddressButtonId, alignment);
                mSearchResultAdapter.setFilter(mFilterAddresses);
            } else if(filterMode == FilterMode.PLACES.ordinal()) {
                controlBar.setCheckedRadioAction(mFilterPlacesButtonId, alignment);
                mSearchResultAdapter.setFilter(mFilterPlaces);
            }

            // Attempt to preserve the search results and progress
            if(savedInstanceState.getBoolean(BUNDLE_PRESERVE_RESULTS)) {
                long resultsId = savedInstanceState.getLong(BUNDLE_RESULTS);

                // 0 means no list was stored, because onSaveInstanceState skips putLong when the
                // list was null and getLong then returns 0.
                if(resultsId != 0) {
                    // This reference is released in finally once handed to the adapter; marking
                    // progress as completed makes startSearch skip a fresh search.
                    ISearchResultList list = (ISearchResultList) getMainApp().getReferenceCountableDrop().retrieve(resultsId);
                    try {
                        mSearchResultAdapter.changeSearchResultList(list);
                        mProgressAdapterWrapper.setProgress(SearchProgress.SearchProgressCompleted);
                    } finally {
                        if(list != null) list.release();
                    }
                }
            }
        }
    }

    /************************************************************************/
    /* Controller Members                                                   */
    /************************************************************************/
    private static final Sorter mSorterByRank     = new Sorter() {
        // Ascending by keyword match rank: for example, ranks 2 and 5 give -3 after the int cast,
        // so the rank-2 result sorts first.
        @Override
        public int compare(ISearchResult lhs, ISearchResult rhs) {
            return (int) (lhs.getKeywordMatchRank() - rhs.getKeywordMatchRank());
        }

        // onSaveInstanceState stores this mode's ordinal so onCreate can pick the same sorter
        // again.
        @Override
        public SortMode getMode() {
            return SortMode.RANK;
        }
    };
    private static final Sorter mSorterByDistance = new Sorter() {
        @Override
        public int compare(ISearchResult lhs, ISearchResult rhs) {
            // Ascending distance from origin, so nearer results come first.
            return lhs.getDistanceFromOrigin() - rhs.getDistanceFromOrigin();
        }

        @Override
        public SortMode getMode() {
            return SortMode.DISTANCE;
        }
    };
    private static final Sorter mSorterByRating   = new Sorter() {
        // Reads the first "rating" value; a missing or unparsable value leaves -1.
        private float getRating(ISearchResult result) {
            float rating = -1.0f;

            try {
                rating = Float.parseFloat(result.valueForKeyAtIndex("rating", 0));
            } catch(Exception e) {
            }

            return rating;
        };

        @Override
        public int compare(ISearchResult lhs, ISearchResult rhs) {
            float rankLHS = getRating(lhs);
            float rankRHS = getRating(rhs);

            // Descending by rating: 4.5 against 3.0 returns -1, so 4.5 comes first; unrated
            // results (-1) fall after any result rated above -1.
            return rankLHS < rankRHS ?
                1 :
            rankLHS > rankRHS ?
                -1 :
                0;
        }

        @Override
        public SortMode getMode() {
            return SortMode.RATING;
        }
    };

    /**
     * Keeps every result type except POI and POI category, so exactly the results mFilterPlaces
     * drops.
     */
    private static final Filter mFilterAddresses = new Filter() {
        @Override
        public boolean include(ISearchResult item) {
            SearchResultType type = item.getType();
            return type != SearchResultType.SEARCH_RESULT_POI && type != SearchResultType.SEARCH_RESULT_POI_CATEGORY;
        }

        @Override
        public FilterMode getMode() {
            return FilterMode.ADDRESSES;
        }
    };
    /**
     * Keeps only POI and POI category results.
     */
    private static final Filter mFilterPlaces    = new Filter() {
        @Override
        public boolean include(ISearchResult item) {
            SearchResultType type = item.getType();
            return type == SearchResultType.SEARCH_RESULT_POI || type == SearchResultType.SEARCH_RESULT_POI_CATEGORY;
        }

        @Override
        public FilterMode getMode() {
            return FilterMode.PLACES;
        }
    };

    /**
     * Base for the sorters: identity ordering and mode UNSORTED. onSaveInstanceState casts the
     * adapter's sorter to this class, so only Sorter instances may be set on the adapter.
     */
    private static class Sorter implements SearchResultAdapter.SearchResultSort {
        @Override
        public int compare(ISearchResult lhs, ISearchResult rhs) {
            return 0;
        }

        public SortMode getMode()
        {
            return SortMode.UNSORTED;
        }
    }

    /**
     * Base for the filters, keeping every item with mode ALL. The "All" button sets a null filter
     * instead, so nothing is saved for it and 0 (ALL) is read back.
     */
    private static class Filter implements SearchResultAdapter.SearchResultFilter {
        @Override
        public boolean include(ISearchResult item) {
            return true;
        }

        public FilterMode getMode() { return FilterMode.ALL; }
    }

    /**
     * Each callback sets the progress and distance on the wrapper, then replaces the adapter's
     * whole list with the new one.
     */
    private final SearchConnection.ISearchResultListener mSearchResultListener = new SearchConnection.ISearchResultListener() {
        @Override
        public void onResultsReady(SearchProgress progress, float distance, SearchResultList searchResults) {
            mProgressAdapterWrapper.setProgress(progress);
            mProgressAdapterWrapper.setDistance(distance);
            mSearchResultAdapter.changeSearchResultList(searchResults);
        }
    };

    /************************************************************************/
    /* Overridables                                                         */
    /************************************************************************/
    @Override
    protected void onDestroy() {
        // Releases the reference retained in onObjectDetermined.
        if(mCategory != null) {
            mCategory.release();
            mCategory = null;
        }

        // Clear the results coming from the SearchHub.
        mSearchResultAdapter.changeSearchResultList(null);

        // If a connection was established, close it.
        if(mSearchConnection != null) {
            // Unsubscribes before closing, so the listener is removed while the keyword connection
            // is still open.
            mKeywordSearchConnection.unsubscribeFromResults(mSearchResultListener);
            mSearchConnection.closeConnection();
        }

        super.onDestroy();
    }

    @Override
    protected void onEngineReady() {
        // The search waits for two things: the engine being ready here, and then the engine
        // manager's initialisation-complete callback.
        super.onEngineReady();

        //set the cloud made callback
        EngineManager.getEngineManager().registerQuareRexInitListener(new EngineManager.QuareRexInitialisationListener()
            {
            @Override
            public void onQuareRexValidationStarted() { }
            @Override
            public void onQuareRexInitialisationComplete()
                {
                //start the search
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Posted with runOnUiThread because startSearch updates the adapters
                            // and may finish the activity.
                            startSearch();
                        }
                    } );
                }
            },true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A location chosen on the destination screen is passed back to this activity's caller and
        // this screen closes; any other result code leaves the list open.
        switch(requestCode) {
            case REQUEST_CODE_LOCATION: {
                // If a location was selected, pass the intent up to the parent of this intent.
                if(resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            } break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The sort mode is written only when a sorter is set; otherwise the key is absent and is
        // restored as UNSORTED.
        super.onSaveInstanceState(outState);

        // Save the sort mode used against the adapter, so we can restore it later.
        Sorter currentSorter = (Sorter) mSearchResultAdapter.getSorter();
        if(currentSorter != null) outState.putInt(BUNDLE_SORTER, currentSorter.getMode().ordinal());

        // Save the filter mode used against the adapter, so we can restore it later.
        Filter currentFilter = (Filter) mSearchResultAdapter.getFilter();
        if(currentFilter != null) outState.putInt(BUNDLE_FILTER, currentFilter.getMode().ordinal());

        // Save the current results, if the search has completed.
        if(mProgressAdapterWrapper.getProgress() == SearchProgress.SearchProgressCompleted) {
            // The returned list is a counted reference; store yields a long id, and the local
            // reference is released afterwards in finally.
            ISearchResultList list = mSearchResultAdapter.getSearchResultList();

            if(list != null) {
                try {
                    outState.putLong(BUNDLE_RESULTS, getMainApp().getReferenceCountableDrop().store(list));
                } finally {
                    list.release();
                }
            }

            // Note that it may be the case that the list is null, however it's necessary to signal to restore the progress as well, even if the results list has been discarded.
            outState.putBoolean(BUNDLE_PRESERVE_RESULTS, true);
        }
    }

    /************************************************************************/
    /* Helpers                                                              */
    /************************************************************************/

    // Sets up the actions of the top and bottom control bars.
    private void populateControls() {
        // Only the top bar's close action and title are set up here; the sort and filter actions
        // go on the bottom bar.
        ControlBar topBar = (ControlBar) findViewById(R.id.topControlBar);
        topBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
        topBar.setTitle(getString(R.string.ID_SEARCH_RESULTS_TITLE));

        ControlBar bottomBar = (ControlBar) findViewById(R.id.bottomControlBar);
        // Opens the action menu fragment, whose content comes from onCreateActionMenu.
        bottomBar.addAction(getString(R.string.ID_SEARCH_SORT_BUTTON), ControlBar.Alignment.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View v) { ActionMenuFragment.show(getFragmentManager(), R.id.rootLayout, null, false); }
        });

        // The bottom bar is given a divisor of 6 in landscape and 4 in portrait.
        boolean isLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(isLandscapeMode)
            bottomBar.setRadioActionSizeDivisor(6);
        else
            bottomBar.setRadioActionSizeDivisor(4);

        // The filter buttons are added only for a plain keyword search; a category search gets
        // none, and its button ids stay 0.
        if(mCategory == null) {
            ControlBar.Alignment alignment = isLandscapeMode ? ControlBar.Alignment.CENTRE : ControlBar.Alignment.RIGHT;

            // "All" clears the filter with null rather than setting a Filter instance.
            mFilterAllButtonId = bottomBar.addRadioAction(getString(R.string.ID_ALL), alignment, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchResultAdapter.setFilter(null);
                }
            });

            mFilterAddressButtonId = bottomBar.addRadioAction(getString(R.string.ID_SEARCH_ADDRESS_BUTTON), alignment, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchResultAdapter.setFilter(mFilterAddresses);
                }
            });

            mFilterPlacesButtonId = bottomBar.addRadioAction(getString(R.string.ID_PLACES_BUTTON), alignment, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchResultAdapter.setFilter(mFilterPlaces);
                }
            });

            // "All" is checked by default; a restored filter in onCreate then checks another
            // button.
            bottomBar.setCheckedRadioAction(mFilterAllButtonId, alignment);
        }
    }

    // Starts the keyword search operation.
    private void startSearch() {
        // Skipped once progress is completed, for example after results were restored in onCreate.
        if(mProgressAdapterWrapper.getProgress() != SearchProgress.SearchProgressCompleted) {
            // Open a search connection
            mSearchConnection = SearchHub.getSharedInstance().createKeywordConnection(EngineManager.getEngineManager().getEngine());
            mSearchConnection.openConnection();

            // Enqueue the search and subscribe to results
            mKeywordSearchConnection = mSearchConnection.getKeywordSearchConnection();
            // Without a keyword connection the search connection is closed and cleared, which
            // stops onDestroy from trying to unsubscribe, and the screen finishes.
            if(mKeywordSearchConnection == null) {
                mSearchConnection.closeConnection();
                mSearchConnection = null;
                finish();
            } else {
                // Subscribes before the search is queued, so the listener is in place when results
                // are delivered.
                mKeywordSearchConnection.subscribeToResults(mSearchResultListener);

                GPSLocation gpsLocation = null;

                try {
                    // The country restriction comes from a boolean resource; the location is a
                    // counted reference, released in finally after its position is passed to the
                    // search.
                    boolean restrictToCountryOfOrigin = getApplicationContext().getResources().getBoolean(R.bool.KEYWORD_SEARCH_RESTRICT_RESULTS_TO_ORIGIN_COUNTRY);
                    gpsLocation = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
                    mKeywordSearchConnection.enqueueSearch(mCurrentKeyword, gpsLocation.getPosition(), mCategory, true, true, true, restrictToCountryOfOrigin);
                } finally {
                    gpsLocation.release();
                }
            }
        }
    }

    @Override
    public void onCreateActionMenu(final ActionMenuFragment menu) {
        // The menu's own sort action only dismisses the menu.
        menu.getControlBar().addAction(getString(R.string.ID_SEARCH_SORT_BUTTON), ControlBar.Alignment.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });

        menu.addItem(R.string.ID_SEARCH_SORT_MATCH, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchResultAdapter.setSorter(mSorterByRank);
            }
        });

        menu.addItem(R.string.ID_SEARCH_SORT_DISTANCE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchResultAdapter.setSorter(mSorterByDistance);
            }
        });

        // The rating sort is offered unless the addresses filter is active; the check compares
        // against that instance by identity.
        if(mSearchResultAdapter.getFilter() != mFilterAddresses)
            menu.addItem(R.string.ID_SEARCH_SORT_RATING, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchResultAdapter.setSorter(mSorterByRating);
                }
            });
    }

    @Override
    public void onShowActionMenu(ActionMenuFragment menu) {
        // Not required
    }

    @Override
    public void onHideActionMenu(ActionMenuFragment menu) {
        // Not required
    }

    /************************************************************************/
    /* Handlers                                                             */
    /************************************************************************/

    private AdapterView.OnItemClickListener mListViewListener = new AdapterView.OnItemClickListener() {
        // The position is a wrapper position, so the item comes from the progress wrapper. The
        // result and its location are both counted references, released in nested finally blocks
        // with the location first. The request code routes the outcome to onActivityResult.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Retrieve the search result / location and start the destination activity
            ISearchResult result = (ISearchResult) mProgressAdapterWrapper.getItem(position);
            try {
                Location location = result.getLocation();
                try {
                    FlowHandler.startDestinationActivity(SearchResultsActivity.this, location, REQUEST_CODE_LOCATION);
                } finally {
                    location.release();
                }
            } finally {
                result.release();
            }
        }
    };
}
