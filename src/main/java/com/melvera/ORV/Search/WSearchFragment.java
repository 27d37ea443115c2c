/*
 * Runs two searches through helper objects and shows their results in a WSearchResultAdapter:
 * trips, and the trails and waypoints of one chosen trip. Both helpers report back through
 * resultsUpdated or showSearchErrorText. resultsUpdated notifies the listener, re-evaluates the
 * bottom bar's Save button and swaps the adapter's list. In onStart the listener may return a trip
 * result, which launches the trail search; a tapped row is forwarded to the listener and then
 * released. Lifecycle callbacks pause, resume and close both helpers, and keep the trail helper's
 * state across recreation through the application's reference-countable drop.
 */
package com.melvera.ORV.Search;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.POITypeManager;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.TrailSearchHelper;
import com.melvera.ORV.Search.Helper.TripWSearchHelper;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;
import com.quanotra.SmartEco.UI.ObjectDrop;

import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WSearchFragment extends ListFragment {
    
    /**
     * Argument keys read in onCreateView: the half-screen layout choice, the top bar's back text
     * and the top bar's title.
     */
    public static final String BACK_TEXT = "BACK_TEXT";
    public static final String HALF_SCREEN = "HALF_SCREEN";
    public static final String TITLE = "WSearchFragment_title";
    
    private BaseORVActivity mActivity;
    private BaseUserInteractionManager.ORVActivityOnClick mSaveListener;
    private View mRootView = null;
    private Button mBtnContinueSearch = null;
    
    
    private boolean mbHalfScreen = false;
    private String mBackText = null;
    private String mTitle = null;
    private boolean mbHasTripTrail = false; // whether the trip has its own trail
    /**
     * Id returned by addAction in setToolBars and used by showSaveButton to show or hide that
     * action; it is 0 until the bars are built.
     */
    private int mSaveBtnID = 0;
    
    private WSearchFragmentListener mListener = null;
    private WSearchResultAdapter mAdapter = null;
    /**
     * Set by searchTrails; its name goes to onItemSelected and it decides in hideOrShowSaveButton
     * whether Save may appear.
     */
    private SearchResult trip;
    GeographicCoord mTrailPosition = null;
    
    /**
     * Callbacks the host activity implements or that setListener supplies; onReadyToSearch is
     * asked once per onStart.
     */
    public interface WSearchFragmentListener {
    	SearchResult onReadyToSearch(WSearchFragment fragment);
    	void startUserAccountActivity();
    	void onSaveButtonPressed();
    	void onWSearchFragmentDestroyView();
    	void onItemSelected(SearchResult result, int nPosition, boolean hasTripTrail, String tripName);
    	void onResultsUpdated(SearchResultList searchResults);
    }
    
    /**
     * Looks up the empty-text view in the activity, not in this fragment's view; does nothing when
     * detached or when the view is absent.
     */
    private void showSearchErrorText() {
    	if (getActivity() != null) {
    		TextView text = (TextView) getActivity().findViewById(R.id.emptyText);
    		if (text != null) {
    			text.setText("Search error");
    		}
    	}
    }

    
    /**
     * Without a listener nothing happens: the adapter is not updated and the Save button keeps its
     * state.
     */
    private void resultsUpdated(SearchResultList searchResults) {
    	if (mListener != null) {
    		mListener.onResultsUpdated(searchResults);
    		hideOrShowSaveButton();
    		if (mAdapter != null) {
    			mAdapter.changeSearchResultList(searchResults);
    		}
    	}
    }
    
    /**
     * Both helpers route into the same resultsUpdated and showSearchErrorText, so whichever
     * adapter is current receives the list that completes.
     */
    private final TrailSearchHelper mTrailSearch = new TrailSearchHelper() {
    
		@Override
		public void onComplited(float progress, SearchResultList resultList, int results) {
			resultsUpdated(resultList);
		}
		
		@Override
		public void onError(float progress, SearchResultList resultList) {
			showSearchErrorText();
		}
	};
	
    private final TripWSearchHelper mTripSearch = new TripWSearchHelper() {
		@Override
		public void onComplited(float progress, SearchResultList resultList, int results) {
			resultsUpdated(resultList);
		}
		@Override
		public void onError(float progress, SearchResultList resultList) {
			showSearchErrorText();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Only on recreation: the trail helper takes its state back from the application drop, the
    	// counterpart of onSaveInstanceState. It is skipped when no drop is available.
    	if (null != savedInstanceState) {
    		ObjectDrop<ReferenceCountable> drop = getReferenceCountableDrop();
    		if (null != drop) {
        		mTrailSearch.restoreFromDrop(savedInstanceState, drop);
    		}
    	}
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        Bundle args = getArguments();
        if (args != null) {
        	mbHalfScreen = args.getBoolean(HALF_SCREEN);
        	mBackText = args.getString(BACK_TEXT);
        	mTitle = args.getString(TITLE);
        }
        // The half-screen flag from the arguments selects between the two list layouts.
        if (!mbHalfScreen) {
	        mRootView = inflater.inflate(R.layout.fragment_search_list, container, false);
        } else {
	        mRootView = inflater.inflate(R.layout.fragment_search_list_halfscreen, container, false);
        }
        
        UIUtils.connectCustomScrolBar(mRootView, android.R.id.list);
        
        mBtnContinueSearch = (Button) mRootView.findViewById(R.id.buttonContinueSearch);
        mBtnContinueSearch.setVisibility(View.INVISIBLE);
        mBtnContinueSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBtnContinueSearch.setVisibility(View.INVISIBLE);
				// Continuing is attempted only from the completed state; a click while searching
				// or after an error just hides the button.
				if (mTripSearch.isComplited()) {
					mTripSearch.continueSearch();
				}
			}
		});

        return mRootView;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // All three casts are made only when setListener() was not called earlier; they must
        // succeed, and a failure becomes a ClassCastException naming the activity. Otherwise
        // only the activity itself is cast.
        if (mListener == null) {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                mListener = (WSearchFragmentListener) activity;
                mActivity = (BaseORVActivity)activity;
                mSaveListener = (BaseUserInteractionManager.ORVActivityOnClick)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement or set WSearchFragmentListener");
            }
        } else {
            mActivity = (BaseORVActivity)activity;
        }
    }
    
	/**
	 * Returns null instead of throwing when there is no activity (NullPointerException) or the
	 * application is not MainApplication (ClassCastException), so callers skip saving and
	 * restoring.
	 */
	private final ObjectDrop<ReferenceCountable> getReferenceCountableDrop() {
		ObjectDrop<ReferenceCountable> drop = null;
		try {
			drop = ((MainApplication)getActivity().getApplication()).getReferenceCountableDrop();
		} catch (NullPointerException e) {  
			// Do nothing 
		} catch (ClassCastException e) {  
			// Do nothing 
		}
		return drop;
	}


    
    /**
     * Only the trail helper is saved into the drop; the trip search keeps no state across
     * recreation here.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		ObjectDrop<ReferenceCountable> drop = getReferenceCountableDrop();
		if (null != drop) {
			mTrailSearch.saveToDrop(outState, drop);
		}
	}
    
	@Override
	public void onDestroyView() {
        super.onDestroyView();
        if (mListener != null) {
        	mListener.onWSearchFragmentDestroyView();
        }
	}
    
    @Override
    public void onDestroy() {
        // Both helpers are closed and the adapter is emptied before the framework destroys the
        // fragment.
        closeConnection();
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	// Helpers are paused before super.onPause and resumed after super.onResume, mirroring the
    	// framework's order.
    	mTripSearch.pause();
    	mTrailSearch.pause();
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	mTripSearch.resume();
    	mTrailSearch.resume();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    

    @Override
    public void onStart() {
    	super.onStart();
    	
    	// Bars are rebuilt on every start, so the Save action gets a fresh id each time.
    	setToolBars();
    	
    	if (mListener != null) {
     	        SearchResult result = mListener.onReadyToSearch(this);
        	// Only a SEARCH_RESULT_TRIP starts the trail search; a null result or any other type
        	// leaves the list untouched.
        	if (result != null && result.getType() == SearchResultType.SEARCH_RESULT_TRIP) {
        		searchTrails(result);
        	}
    	}
        
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Notify the parent activity of selected item
    	WSearchResultAdapter adapter = (WSearchResultAdapter)getListAdapter();
    	if (adapter != null) {
    		// The position counts header rows, so the adapter index subtracts them; with one
    		// header, tapped position 3 becomes item 2.
    		int nPosition = position - getListView().getHeaderViewsCount();
    		SearchResult result = (SearchResult) adapter.getItem(nPosition);
    		if (result != null) {
		        try {
		            // Any NullPointerException in this call, including one raised inside the
		            // listener, is rethrown with the activity name; the finally block still
		            // releases the result.
		            mListener.onItemSelected(result, nPosition, hasTripTrail(),
		                    trip != null ? trip.getName() : null);
		        } catch (NullPointerException e) {
		            throw new NullPointerException(getActivity().toString()
		                    + " must implement or set WSearchFragmentListener");
		        }
		        finally {
		            result.release();
		        }
    		}
    	}        
    }
    
    public void setListener(WSearchFragmentListener listener) {
    	mListener = listener;
    }
    
    /**
     * Filter and sorter go straight to mAdapter, so searchTrips or searchTrails must have created
     * it first.
     */
    public void setFilter(SearchResultAdapter.SearchResultFilter filter) {
    	mAdapter.setFilter(filter);
    }

    public void setSorter(SearchResultAdapter.SearchResultSort sort) {
    	mAdapter.setSorter(sort);
    }    
    
    public boolean searchTrips() {
    	return searchTrips(null);
    }
    /**
     * Each call builds a new adapter and sorter. If the helper is in the none state, it stores its
     * list, connects and starts a search; a failed connect returns false. If it has completed, the
     * stored list is delivered again; if it has failed, the error text is shown. In any other
     * state nothing starts and the new adapter waits for the completion callback.
     */
    public boolean searchTrips(GeographicCoord position) {
        /*
         * Set up a default adapter,
         * then run trip search
         */
        createAdapterForTrips();
        setListAdapter(mAdapter);
        setSorter(createDefaultSorter());
        if (mTripSearch.isNone()) {
        	mTripSearch.storeList();
	        if (!mTripSearch.connect()) {
	            return false;
	        }
	        mTripSearch.search(position);
        } else if (mTripSearch.isComplited()) {
        	resultsUpdated(mTripSearch.getList());
        } else if (mTripSearch.isError()) {
			showSearchErrorText();
        }
        return true;
    }

    public boolean searchTrails(SearchResult trip) {
    	return searchTrails(trip, null);
    }
    public boolean searchTrails(SearchResult trip, GeographicCoord position) {
        /*
         * Set up a default adapter,
         * then run trail and waypoint search
         */
    	this.trip = trip;
        createAdapterForTrails();
        setListAdapter(mAdapter);
        setSorter(createDefaultSorter());
        setFilter(createDefaultFilter());
        if (mTrailSearch.isNone()) {
        	mTrailSearch.storeList();
	        if (!mTrailSearch.connect()) {
	            return false;
	        }
	        // mbHasTripTrail and the online flag are only set when a new search starts; a repeated
	        // call on a finished helper keeps the earlier values.
	        mbHasTripTrail = SearchResultUtils.isTripTrail(trip);
	        mTrailSearch.setSearchOnline(SearchResultUtils.isOnlineResult(trip));
	        mTrailSearch.searchTrailAndWaypoints(position, trip);
        } else if (mTrailSearch.isComplited()) {
        	resultsUpdated(mTrailSearch.getList());
        } else if (mTrailSearch.isError()) {
			showSearchErrorText();
        }
        return true;
    }
     
    /**
     * Binds the title, icon and distance fields to view ids. Unlike the trail adapter, this one
     * also gets two row layouts through setLayouts.
     */
    private void createAdapterForTrips() {
        Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldMap = 
            new HashMap<BaseNameAndAddressAdapter.FieldName, Integer>();
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON, R.id.icon);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_DISTANCE, R.id.distance);
        
        MainApplication app = ((MainApplication)getActivity().getApplication());
        POITypeManager typeManager = app.getPoiTypeManager();
        mAdapter = new WSearchResultAdapter(
        		getActivity(),
        		typeManager, 
        		new DummyResourceProvider(),
        		R.layout.view_orv_search_item, 
        		fieldMap);
        
        mAdapter.setLayouts(R.layout.view_search_list_item, R.layout.view_orv_search_item);

    }
    
    private void createAdapterForTrails() {
        Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldMap = 
            new HashMap<BaseNameAndAddressAdapter.FieldName, Integer>();
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON, R.id.icon);
        fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_DISTANCE, R.id.distance);
        
        MainApplication app = ((MainApplication)getActivity().getApplication());
        POITypeManager typeManager = app.getPoiTypeManager();
        mAdapter = new WSearchResultAdapter(
        		getActivity(),
        		typeManager, 
        		new DummyResourceProvider(),
        		R.layout.view_orv_search_trail_item, 
        		fieldMap);
    }
    
    
    
    /**
     * A trail sorts before a waypoint whatever their categories. Other pairs sort by the POI type
     * manager's sort key, ascending, and then by category name. For example, keys 3 and 7 give -4,
     * so the left item comes first.
     */
    private SearchResultAdapter.SearchResultSort createDefaultSorter() {
        final POITypeManager typeManager = 
        	((MainApplication)getActivity().getApplication()).getPoiTypeManager();
        
        return new SearchResultAdapter.SearchResultSort() {

            @Override
            public int compare(ISearchResult lHS, ISearchResult rHS) {
                
                /*
                 * If one result is a waypoint and the other is a trail,
                 * the trail always comes first.
                 */
                SearchResultType type1 = lHS.getType();
                SearchResultType type2 = rHS.getType();
            		int lhsSortKey;
            		int rhsSortKey;

                // Only the mixed waypoint/trail pair is fixed here; two trails, two waypoints or
                // other types fall through to the sort keys.
                if (type1 == SearchResultType.SEARCH_RESULT_WAYPOINT &&
                        type2 == SearchResultType.SEARCH_RESULT_TRAIL) {
                    return 1;
                }
                else if (type1 == SearchResultType.SEARCH_RESULT_TRAIL &&
                        type2 == SearchResultType.SEARCH_RESULT_WAYPOINT) {
                    return -1;
                }
                else {
                    
                    /*
                     * Otherwise sort by category sort key
                     */
                    List<Integer> lhsIDs = lHS.getPOITypeIDs();
                    List<Integer> rhsIDs = rHS.getPOITypeIDs();
                    lhsSortKey= typeManager.getSortKey(lhsIDs);
                    rhsSortKey = typeManager.getSortKey(rhsIDs);
                    
                    if (lhsSortKey != rhsSortKey) {
                        return lhsSortKey - rhsSortKey;
                    }
                    
                    /*
                     * With equal sort keys, sort by category name
                     */
                    String lhsName = typeManager.getName(lhsIDs);
                    String rhsName = typeManager.getName(rhsIDs);
                    
                    // Collator.getInstance uses the default locale, so equal-key names follow that
                    // locale's ordering rules.
                    return Collator.getInstance().compare(lhsName, rhsName); 
                }
            }
        };
    }
        
    private SearchResultAdapter.SearchResultFilter createDefaultFilter() {
        
        return new SearchResultAdapter.SearchResultFilter() {
            @Override
            public boolean include(ISearchResult item) {
                // Drops every item for which SearchResultUtils.isWaypointHasTrackId returns true;
                // this filter is set only for trail searches.
                return !SearchResultUtils.isWaypointHasTrackId(item);
            }
        };
    }
    
    private void closeConnection() {
        mTripSearch.close();
        mTrailSearch.close();
        if (mAdapter != null) {
        	// A null list makes the adapter drop its rows.
        	mAdapter.changeSearchResultList(null);
        }
    }

    //----------------------------------------------------
    //Getters and Setters
    //----------------------------------------------------
    public boolean hasTripTrail() {
        return mbHasTripTrail;
    }
    
    
    
    /**
     * Needs mActivity, which onAttach sets. A null or empty title falls back to ID_INFO, and an
     * empty back text to ID_SEARCH. Save calls onSaveButtonPressed when the engine reports a
     * login, and startUserAccountActivity otherwise.
     */
    public void setToolBars() {

    	mActivity.setTitle(R.string.ID_INFO);

    	ControlBar topBar = mActivity.getBarManager()
    			.createStandardTopBar(true);
    	topBar.setTitle(mTitle != null && !mTitle.isEmpty()? mTitle : getString(R.string.ID_INFO));
    	if (mBackText != null && !mBackText.isEmpty()) {
    		topBar.setBackText(mBackText);
    	} else {
    		topBar.setBackText(getString(R.string.ID_SEARCH));
    	}

    	ControlBar bottomBar = mActivity.getBarManager().createStandardBottomBar();
    	mSaveBtnID = bottomBar.addAction(getString(R.string.ID_COMMON_SAVE_BUTTON),
    			ControlBar.Alignment.RIGHT,
    			new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        if (mListener != null) {
				        	if (EngineManager.getEngineManager().getEngine().IsLoggedIn()){
				        		mListener.onSaveButtonPressed();
				        	}else{
				        		mListener.startUserAccountActivity();
				        	}
				        	
					        // Hidden after every press, logged in or not, until
					        // hideOrShowSaveButton shows it again.
					        showSaveButton(false);
				        }
					}
    	});
    	hideOrShowSaveButton();
    }
    
	/**
	 * Shows Save only when the trail search has completed and the trip is not already saved. It
	 * returns true when the button is hidden, and false when it is shown or there is no activity.
	 * For example, while the trail search is still running the button is hidden and the method
	 * returns true.
	 */
	public boolean hideOrShowSaveButton() {
        boolean res = false;
		if (mActivity != null) {
			if (mTrailSearch.isComplited() && !SearchResultUtils.isTripAlreadySaved(trip)) {
				showSaveButton(true);
			} else {
				showSaveButton(false);
		        res = true;
			}
		}
		return res;
	}    
	
	private void showSaveButton(boolean bShow) {
		if (bShow) {
	        UIUtils.showView(mActivity.getBarManager().getBottomBar(), mSaveBtnID);
		}else {
	        UIUtils.goneView(mActivity.getBarManager().getBottomBar(), mSaveBtnID);
		}
	}
}
