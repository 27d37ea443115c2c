/*
 * Runs a keyword, category or filter search, or takes a predefined result list, and on a
 * background AsyncTask turns the results into destinations sorted by distance, with
 * keyword-highlighted names. onStartLoading either reuses a finished search or starts one from
 * mSearchContext. The helper's completion calls readyToPublish, which publishes the cached
 * mFinalData or launches PrepareListTask. publishResult delivers through the Loader and to a
 * weakly held listener, which also learns whether every result was an address. The setters change
 * mSearchContext only and take effect on the next search started.
 */
package com.melvera.ORV.Searching.Loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Loader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.SearchDestinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.SearchDestinations.DistanceComparator;
import com.melvera.ORV.NavigationService.Routing.Destinations.SearchDestinations.SearchResultDestinationBase;
import com.melvera.ORV.Search.Helper.TripAndKeywordSearchHelper;
import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Searching.SearchContext;
import com.melvera.ORV.Util.ClosableHolder;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultLoader extends Loader<List<IDestination>> {

    public interface ISearchResultLoaderListener
    {
    	public void onSearchResultsReady(List<IDestination> preparedData, List<SpannableString> keywordMatchList);
    	public void onSearchResultAsAddressSearch(boolean flag);
    }
    
	private final String TAG = this.toString();

	/**
	 * Both callbacks act only while the loader is started. A completion that arrives after a stop
	 * is picked up at the next onStartLoading through isComplited, and an error publishes null.
	 */
	private TripAndKeywordSearchHelper mSearch = new TripAndKeywordSearchHelper() {

		@Override
		public void onComplited(float fLatitude, SearchResultList list,
			int nCount) {
		    if (isStarted()) {
		        readyToPublish();
		    }
		}

		@Override
		public void onError(float fLatitude, SearchResultList list) {
            if (isStarted()) {
                publishResult(null);
            }
		}
	};

    private SearchContext mSearchContext = new SearchContext();
	private PrepareListTask mPrepareListTask = null;

	/**
	 * While it holds a valid list, getResultList uses it instead of the helper's list and
	 * onStartLoading skips the search.
	 */
	private final ClosableHolder<SearchResultList> mPredefinedList = new ClosableHolder<SearchResultList>();
	
	/**
	 * Holds the last published list; readyToPublish delivers it directly while it is non-null, and
	 * onReset or an error clears it.
	 */
	private List<IDestination> mFinalData = null;
	private List<SpannableString> mKeywordMatchList = null;
    /**
     * Starts empty, so listener calls are skipped until setListener; the loader does not keep the
     * listener reachable.
     */
    private WeakReference<ISearchResultLoaderListener> mListener = new WeakReference<ISearchResultLoaderListener>(null);
    private boolean mIsAddressSearch = false;
    
	private class PrepareListTask extends
	AsyncTask<SearchResultList, Boolean, List<IDestination>> {
	    private List<SpannableString> localKeywordMatchList = null;
	    
		@Override
		protected List<IDestination> doInBackground(SearchResultList... params) {
			List<IDestination> ret;
			
			if(isCancelled()) {
				ret = null;
			} else {
				ret = createList(params[0]);
                if(ret != null) {
					// Distance is measured from the context's position when it has one, otherwise
					// from the current location.
					Collections.sort(ret, new DistanceComparator(mSearchContext.havePosition() ? mSearchContext.position : UIUtils.getCurrentLoaction()));
				}
				
				if((mSearchContext.keyword != null) && (mSearchContext.keyword.length()>0) && (ret != null)) {
					String keyword = mSearchContext.keyword.toLowerCase();
					// Locks the task itself; onPostExecute takes the same lock before copying the
					// keyword list.
					synchronized (this)
                    {
					    localKeywordMatchList = new ArrayList<SpannableString>(ret.size());
					    for(IDestination currentItem : ret) {
							if(isCancelled()) {
								break;
							}
							localKeywordMatchList.add(markKeywordSpannable(currentItem.getName(), keyword));
						}
					}
				}

				// A cancel during preparation discards both lists, so no partial output is
				// returned.
				if(isCancelled()) {
				    synchronized (this)
                    {
						localKeywordMatchList = null;
						ret = null;
					}
				}
			}
			
			
			return ret;
		}

		/**
		 * Progress[0]  
		 *  - true if results of addressSearch 
		 *  - false if results without AdressSearch (KeywordSearch)
		 */
	    @Override
	    protected void onProgressUpdate(Boolean... values) {
	    	super.onProgressUpdate(values);
	    	ISearchResultLoaderListener listener = mListener.get();
	    	// A null progress value counts as false.
	    	if(listener != null) listener.onSearchResultAsAddressSearch(values[0] != null && values[0] ? true : false);
	    }

		private SpannableString markKeywordSpannable(String source, String keyword) {
			// Only the first case-insensitive match is styled: source "Lake Loop" with keyword
			// "loop" gives index 5 and a span over 5 to 9.
			int index = source.toLowerCase().indexOf(keyword);
			SpannableString ret = new SpannableString(source);
			
			if(index != -1) {
				ret.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), index, index + keyword.length(), 0);
			}
			
			return ret;
		}

		private List<IDestination> createList(SearchResultList infoList) {
			List<IDestination> ret = null;
			boolean bIsAddressSearch = true;//until is proven by SearchResultType
			 
			if (infoList != null) {
				if(infoList.getResultCount()>0) {
					final int count = infoList.getResultCount();
					ret = new ArrayList<IDestination>(count);
					SearchResult result = null;

					for (int n = 0; n < count; ++n) {
						try {
							result = infoList.getResultItem(n);
							// Once one result is not an address type, the flag stays false and the
							// check is skipped for the rest.
							if(bIsAddressSearch)
								bIsAddressSearch = SearchResultUtils.isAddressType(result);
							ret.add(SearchDestinations.get(result));//must be done before result.release() in the finally()
						} finally {
							if(result != null) result.release();
						}
					}
					this.publishProgress(bIsAddressSearch);
				} else {
					ret = new ArrayList<IDestination>(0);
					bIsAddressSearch = false;
				}
			} else {
				bIsAddressSearch = false;
			}
			
			// For a non-empty list this repeats the value already published; an empty or null list
			// reports false.
			this.publishProgress(bIsAddressSearch);
			return ret;
		}

		@Override
		protected void onPostExecute(List<IDestination> result) {
			// A cancelled task leaves the loader's keyword list and cached data unchanged.
			if (!isCancelled()) {
				synchronized (this) {
					mKeywordMatchList = localKeywordMatchList;
				}
				publishResult(result);
			}
		}
	}

	private final SearchResultList getResultList() {
		return mPredefinedList.isValid() ? mPredefinedList.get() : mSearch.getList();
	}
	
	public void setListener(ISearchResultLoaderListener listener) {
	    mListener = new WeakReference<ISearchResultLoaderListener>(listener);
	}
	
    public void setKeyword(String keyword) {
        mSearchContext.keyword = keyword;
    }
    
    public void setFilter(ORVWSearchFilterState filter) {
        mSearchContext.filterState = filter;
    }
    
    public void setCategory(SearchResult category) {
        mSearchContext.category = category;
    }

    public void setPosition(GeographicCoord position) {
        mSearchContext.position = position;
    }

    public void setSearchContext(SearchContext searchContext) {
        if(searchContext == null) 
            throw new NullPointerException();
        
        mSearchContext = searchContext;
    }

	public SearchResultLoader(Context context) {
		super(context);
		mSearch.storeList();
	}

	@Override
	protected void onStartLoading() {
		// A running preparation is cancelled first.
		stopPrepareTask();
		if(mPredefinedList.isValid()) {
			readyToPublish();
		} else {
			if(!mSearch.isConnected()) {
				mSearch.setSearchStreet(true);
				mSearch.connect();
			} else {
				// A connected helper that already finished is published without a new search; one
				// still running is left to its callback.
				if(mSearch.isComplited()) {
					readyToPublish();
					return;
				} else if(mSearch.isInProgress()) {
					return;
				}
			}
			// If connect did not succeed, nothing is searched or delivered.
			if(mSearch.isConnected()) 
			{
				mSearch.setSearchOnline(mSearchContext.isOnline());
			    // A category takes priority over a filter state, and either one takes priority
			    // over a plain keyword search.
			    if (mSearchContext.haveCategory()) {
				    mSearch.search(mSearchContext.position, mSearchContext.keyword, mSearchContext.category);
                } else if(mSearchContext.haveFilterState()) {
			    	mSearch.search(mSearchContext.position, mSearchContext.keyword, mSearchContext.filterState);
				} else {
					mSearch.search(mSearchContext.position, mSearchContext.keyword);
            	}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStopLoading() {
		// Only cancellation is delivered; the search keeps running, so its result can be used at
		// the next start.
		if(mSearch.isInProgress()) {
		    deliverCancellation();
		}
		
		stopPrepareTask();
	}
	
	@Override
	protected void onForceLoad() {
	}

	@Override
	protected boolean onCancelLoad() {
		if(mSearch.isInProgress()) {
			mSearch.cancelSearch();
		}
		
		stopPrepareTask();
		
		// Always false, even when a search was cancelled.
		return false;
	}

	@Override
	protected void onReset() {
		mFinalData = null;
		mKeywordMatchList = null;
		mSearch.close();
		stopPrepareTask();
		updateAddressSearchFlag(false);
		mPredefinedList.close();
	}

	@Override
	protected void onAbandon() {
	}

	/**
	 * Only a running task is cancelled and forgotten; a pending or finished task is left in place.
	 */
	private void stopPrepareTask() {
		if(mPrepareListTask != null) {
			if(mPrepareListTask.getStatus() == AsyncTask.Status.RUNNING) {
				mPrepareListTask.cancel(true);
				mPrepareListTask = null;	
			}
		}
	}

	private void readyToPublish() {
		if(mFinalData != null) {
			publishResult(mFinalData);
		} else if(!mSearch.isInProgress()) {
			// Reached only when no search is running; during a search, its completion callback
			// calls back into this method.
			mPrepareListTask = new PrepareListTask();
			mPrepareListTask.execute(getResultList());
		}
	}

	private void publishResult(List<IDestination> result) {
		mFinalData = result;
		deliverResult(result);
		ISearchResultLoaderListener listener = mListener.get();
		if(listener != null) listener.onSearchResultsReady(result, mKeywordMatchList);
	}

	public SearchResultList getSearchResultList() {
	    return getResultList();
    }
	
	public SearchContext getSearchContext() {
        return mSearchContext;
    }

	/**
	 * Null for a negative index or for one at or past the result count.
	 */
	public SearchResult getSearchResult(int index) {
	    SearchResult result = null;
	    
	    if(index >= 0) {
    	    SearchResultList list = getResultList();
    	    if(index < list.getResultCount()) {
    	        result = list.getResultItem(index);
    	    }
	    }
	    
	    return result;
	}

	/**
	 * Every destination must be a SearchResultDestinationBase or the cast throws
	 * ClassCastException; the entities come back in list order.
	 */
	public List<SearchResult> getSearchResultsByList(List<IDestination> list) {
		List<SearchResult> searchResultList = new ArrayList<SearchResult>(list.size());
		for (IDestination d : list) {
			searchResultList
					.add(((SearchResultDestinationBase) d).getEntity());
		}
		return searchResultList;
	}
	/**
	 * Changed only through updateAddressSearchFlag, which onReset uses to clear it; the task's
	 * address check reaches the listener, not this field.
	 */
	public boolean isAddressSearch()
	{
		return mIsAddressSearch;
	}

	public void updateAddressSearchFlag(boolean f)
	{
		mIsAddressSearch = f;
	}

	private static final String BUNDLE_KEY_PRDEFINED_LIST = "SearchResultLoader.BUNDLE_KEY_PRDEFINED_LIST";
}
