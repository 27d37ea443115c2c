/*
 * Runs searches in an Android service, driven either by intents that the static helpers at the
 * bottom send through startService or by a bound SearchServiceBinder. Both paths end in
 * startSearch, which keeps one current SearchContext, balances retain and release on its category,
 * and hands the context to a SearchResultLoader. When the loader reports back, the results go to
 * weakly held listeners. Each notification is posted to mHandler, so listeners run later from the
 * handler queue rather than inside the call that caused them. Callers must have started a new
 * search before asking to continue one, or onStartCommand throws.
 */
package com.melvera.ORV.Searching.Service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Searching.Loader.SearchResultLoader;
import com.melvera.ORV.Searching.SearchContext;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service for doing search.  Clients calls start() to start the service.
 * It runs continuously in the background until stop() is called.
 * Clients can call newSearch/continueSearch/resetCategoryAndFilter to 
 * control what the service is doing.
 *
 */
public class SearchingService extends Service {
	
	/***********************************************************************************************
	 * 	Constants
	 **********************************************************************************************/
	private static final int NOT_FOUND = -1;
	// Intent actions
	private static final String ACTION_START_NEW_SEARCH = "SearchingService.ACTION_START_NEW_SEARCH";
	private static final String ACTION_CONTINUE_SEARCH = "SearchingService.ACTION_CONTINUE_SEARCH";
	private static final String ACTION_RESET_CATEGORY_AND_FILTER = "SearchingService.ACTION_RESET_CATEGORY_AND_FILTER";
	// Bundle keys
	private static final String BUNDLE_KEY_KEYWORD = "SearchingService.BUNDLE_KEY_KEYWORD";
	/**
	 * The extra keys carry newSearch and continueSearch arguments to onStartCommand; only
	 * newSearch sets the position and network flag.
	 */
	private static final String BUNDLE_KEY_POSITION = "SearchingService.BUNDLE_KEY_POSITION";
	private static final String BUNDLE_KEY_HAVE_NETWORK = "SearchingService.BUNDLE_KEY_HAVE_NETWORK";
	
	/***********************************************************************************************
	 * 	Data
	 **********************************************************************************************/
	// Services
	private Handler mHandler = new Handler();
	/**
	 * The binder is the only object bound clients receive, and all of its methods act on this
	 * service instance's state.
	 */
	private SearchServiceBinder mBinder = new SearchServiceBinder();
	/**
	 * Listeners are held weakly, so a client that is collected without calling removeListener
	 * drops out on the next add or remove scan; the notify loops skip cleared entries without
	 * removing them.
	 */
	private List<WeakReference<ISearchingServiceListener>> mListeners = new ArrayList<WeakReference<ISearchingServiceListener>>();
	// Search
	private SearchContext mSearchContext;
	/**
	 * Set true when a load starts and false when results arrive or the search is stopped; clients
	 * read it through isInProgress.
	 */
	private boolean mbIsInProgress = false;
	/**
	 * Created in onCreate, so it is non-null in every method that runs after the service is
	 * created.
	 */
	private SearchResultLoader mResultLoader; // Holds the results
	
	/***********************************************************************************************
	 *  Handle the intent to start searching
	 **********************************************************************************************/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing here, and neither does a plain start() intent, since it
		// carries no action.
		if (intent != null) {
			if (ACTION_START_NEW_SEARCH.equals(intent.getAction())) {
				// Extract params
				String keyword = intent.getStringExtra(BUNDLE_KEY_KEYWORD);
				if (keyword == null) {
					keyword = ""; // Keyword should never be null
				}
				// A new search begins from a fresh context instead of copying the current one, so
				// any earlier category and filter are not carried into it.
				SearchContext searchContext = new SearchContext();
				searchContext.keyword = keyword;
				// Search source not set yet: 1 when a network is available, 2 otherwise
				if (searchContext.searchSource == 0) {
					boolean bHaveNetwork = intent.getBooleanExtra(BUNDLE_KEY_HAVE_NETWORK, false);
					searchContext.searchSource = bHaveNetwork ? 1 : 2;
				}
				if (searchContext.position == null) {
					searchContext.position = intent.getParcelableExtra(BUNDLE_KEY_POSITION);
				}
				startSearch(searchContext);
			} else if (ACTION_CONTINUE_SEARCH.equals(intent.getAction())) {
				// A missing keyword becomes the empty string, the same as for a new search.
				String keyword = intent.getStringExtra(BUNDLE_KEY_KEYWORD);
				if (keyword == null) {
					keyword = ""; // Keyword should never be null
				}
				// Can't continue search with a new keyword unless there is already an active search context
				if (mSearchContext == null) {
					throw new IllegalStateException("Search service should have a valid search context");	
				}
				// Subsequent search use the same context as the previous one
				SearchContext searchContext = new SearchContext(mSearchContext);
				// Only the keyword changes, so the category, filter, source and position of the
				// current search are kept for the follow-up search.
				searchContext.keyword = keyword;
				startSearch(searchContext);
			} else if(ACTION_RESET_CATEGORY_AND_FILTER.equals(intent.getAction())) {
				// Without a current context there is nothing to reset, so the intent is ignored.
				if (mSearchContext != null) {
					// Remove the filters and category from the current search context
					if (mSearchContext.category != null) {
						mSearchContext.category.release();
						mSearchContext.category = null;
					}
					// The category was released and nulled above, so the startSearch call below
					// finds no category to retain or release.
					mSearchContext.filterState = new ORVWSearchFilterState();
					// Recalculate the result list with no filter / category
					resetSearch();
					startSearch(mSearchContext);
				}
			}
		}
		// The return value is left to the base class, which picks the restart mode after the
		// process is killed.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mResultLoader = new SearchResultLoader(this);
		mResultLoader.setListener(mSearchResultLoaderListener);
	}

	@Override
	public void onDestroy() {
		// cleanUp also drops any queued notifications that have not run yet, so no listener is
		// called after this point.
		cleanUp();
		mResultLoader.setListener(null);
		mListeners.clear();
		// This release pairs with the retain done in startSearch for the current category.
		if (mSearchContext != null && mSearchContext.category != null) {
			mSearchContext.category.release();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Reset and remove pending stuff
	 */
	public void cleanUp() {
		if (mResultLoader != null) {
			mResultLoader.cancelLoad();
			mResultLoader.reset();
		}
		if (mHandler != null) {
			// A null token removes every pending callback and message on this handler, which
			// covers all queued listener notifications.
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	/***********************************************************************************************
	 *  ISearchResultLoader Interface Implementation 
	 *  
	 *  Callback receiver for the SearchResultLoader
	 **********************************************************************************************/
	private final SearchResultLoader.ISearchResultLoaderListener mSearchResultLoaderListener = new SearchResultLoader.ISearchResultLoaderListener() {

		@Override
		public void onSearchResultsReady(List<IDestination> data,
				List<SpannableString> keywordMatchList) {
			// The flag is cleared before the notifications are posted, so a listener that checks
			// isInProgress while handling them sees false.
			mbIsInProgress = false;
			// The results notification is posted before the completion one, and the handler runs
			// posts in order, so listeners get results before onSearchComleted.
			notifyResultsReady(data, keywordMatchList); // Pass on the results
			notifySearchCompleted(); // Pass on the completed status
		}

		@Override
		public void onSearchResultAsAddressSearch(boolean isAddressSearch) {
			// The loader's address-search flag is passed straight back to it here, and clients
			// read it through isAddressSearch.
			mResultLoader.updateAddressSearchFlag(isAddressSearch);
		}
	};	
	
	/***********************************************************************************************
	 *  Bind Code
	 **********************************************************************************************/
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/***********************************************************************************************
	 *  Service Control
	 **********************************************************************************************/
	/**
	 * Start a search.  If this search context is different than the previous one
	 * then the search is reset.
	 */
	private void startSearch(SearchContext searchContext) {
		boolean bDoRetain = false;
		
		// The context is copied so that later changes by the caller to its own object cannot alter
		// the current search.
		SearchContext newSearchContext = new SearchContext(searchContext);
		
		if (!newSearchContext.equals(mSearchContext)) {
			if (mSearchContext != null) {
				resetSearch();
			}
			// Release the current category if given a new one
			if (mSearchContext != null) {
				// For example, old category A and new B releases A; old A and new A releases
				// nothing, because the same object stays current.
				if (mSearchContext.category != null && mSearchContext.category != newSearchContext.category) {
					mSearchContext.category.release();
				}
				// Retain only when the category object changes: old A to new B retains B, old A to
				// new A retains nothing, and no earlier context means any new category is
				// retained.
				bDoRetain = (mSearchContext.category != newSearchContext.category);
			} else {
				bDoRetain = true;
			}
			mSearchContext = newSearchContext;
			
			// Retain the new category
			if (mSearchContext.category != null && bDoRetain) {
				mSearchContext.category.retain();
			}
		}
		// Start the load
		mResultLoader.setSearchContext(mSearchContext);
		mbIsInProgress = true;
		notifySearchStarted();
		mResultLoader.startLoading();
	}
	
	/**
	 * Update any new search results without causing a reset of the search 
	 */
	private void updateSearch() {
		// Unlike startSearch, this neither sets the progress flag nor sends a started
		// notification.
		mResultLoader.startLoading();
	}
	
	/**
	 * Stop any in progress search
	 */
	private void stopSearch() {
		mbIsInProgress = false;
		// The loader is stopped only when it is running, and the progress flag is cleared in
		// either case.
		if (mResultLoader.isStarted()) {
			mResultLoader.stopLoading();
		}
	}
	
	/**
	 * Stop any in progress search and reset
	 */
	private void resetSearch() {
		stopSearch();
		
		mResultLoader.reset();
		
		// Listeners are told after the loader is reset, so they can clear shown results.
		notifyReset();
	}
	
	/***********************************************************************************************
	 *  Notifications
	 **********************************************************************************************/
	private void addListener(ISearchingServiceListener listener) {
		// Adding a listener that is already present does nothing, so each live listener appears at
		// most once.
		if (findListenerAndCleanUp(listener) == NOT_FOUND) {
			mListeners.add(new WeakReference<SearchingService.ISearchingServiceListener>(listener));
		}
	}
	
	private void removeListener(ISearchingServiceListener listener) {
		int pos = findListenerAndCleanUp(listener);
		if (pos != NOT_FOUND) {
			mListeners.remove(pos);
		}
	}
	
	/**
	 * Returns the listener's index in the list after cleared entries are removed. n is reduced for
	 * each removal, so with [cleared, A, B] and listener B, n goes 0, -1, 0, 1 and 1 is B's index
	 * in [A, B].
	 */
	private int findListenerAndCleanUp(ISearchingServiceListener listener) {
		Iterator<WeakReference<ISearchingServiceListener>> it = mListeners.iterator();
		int n = NOT_FOUND;
		while (it.hasNext()) {
			n++;
			WeakReference<ISearchingServiceListener> li = it.next();
			if (li.get() == null) {
				it.remove();
				n--;
				continue;
			}
			if (li.get() == listener) {
				return n;
			}
		}
		return NOT_FOUND;
	}
	
	private void notifyResultsReady(List<IDestination> data, List<SpannableString> keywordMatch) {
		for (WeakReference<ISearchingServiceListener> wlistener : mListeners) {
			ISearchingServiceListener listener = wlistener.get();
			if (listener != null) {
				// Each listener gets its own copy of the context, so one listener's changes cannot
				// reach another or the service.
				notifyResultsReady(listener, data, keywordMatch, new SearchContext(mSearchContext));
			}
		}
	}
	
	private void notifyResultsReady(final ISearchingServiceListener listener,
			final List<IDestination> data, final List<SpannableString> keywordMatch, final SearchContext searchContext) {
		if (listener != null) {
			// The data lists are not copied before posting, so the listener sees whatever the
			// loader's lists hold when the runnable runs.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSearchResultsReady(data, keywordMatch, searchContext);
				}
			});
		}
	}
	
	private void notifyReset() {
		for (WeakReference<ISearchingServiceListener> wlistener : mListeners) {
			ISearchingServiceListener listener = wlistener.get();
			if (listener != null) {
				notifyReset(listener);
			}
		}
	}
	
	private void notifyReset(final ISearchingServiceListener listener) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSearchReset();
				}
			});
		}
	}
	
	private void notifySearchStarted() {
		for (WeakReference<ISearchingServiceListener> wlistener : mListeners) {
			ISearchingServiceListener listener = wlistener.get();
			if (listener != null) {
				notifySearchStarted(listener);
			}
		}
	}
	
	private void notifySearchStarted(final ISearchingServiceListener listener) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSearchStarted();
				}
			});
		}
	}
	
	private void notifySearchCompleted() {
		for (WeakReference<ISearchingServiceListener> wlistener : mListeners) {
			ISearchingServiceListener listener = wlistener.get();
			if (listener != null) {
				notifySearchCompleted(listener);
			}
		}
	}
	
	private void notifySearchCompleted(final ISearchingServiceListener listener) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSearchComleted();
				}
			});
		}
	}
	
	private void throwIllegalArgumentIfNull(Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException(obj.getClass().getSimpleName() + " should not be null");
		}
	}
	
	/***********************************************************************************************
	 *  Exposed API
	 **********************************************************************************************/
	public class SearchServiceBinder extends Binder {
		public void search(SearchContext searchContext) {
			SearchingService.this.startSearch(searchContext);
		}
		public void update() {
			SearchingService.this.updateSearch();
		}
		public void reset() {
			SearchingService.this.resetSearch();
		}
		/**
		 * Reports whether the loader is started, which is not the same as having results ready.
		 */
		public boolean haveData() {
			return mResultLoader.isStarted();
		}
		public boolean isAddressSearch() {
			return mResultLoader.isAddressSearch();
		}
		public boolean isInProgress() {
			return mbIsInProgress;
		}
		public void addListener(ISearchingServiceListener listener) {
			SearchingService.this.addListener(listener);
		}
		public void removeListener(ISearchingServiceListener listener) {
			SearchingService.this.removeListener(listener);
		}
		public SearchResultList getSearchResultList() {
			return mResultLoader.getSearchResultList();
		}
		public SearchContext getSearchContext() {
			// A copy is returned, so changes by the caller do not affect the running search.
			return new SearchContext(mSearchContext);
		}
		public SearchResult getSearchResult(int position) {
			return mResultLoader.getSearchResult(position);
		}
		public List<SearchResult> getSearchResultsByList(List<IDestination> items) {
			return mResultLoader.getSearchResultsByList(items);
		}
	}
	
	public static interface ISearchingServiceListener {
		void onSearchStarted();
		/**
		 * Called after onSearchResultsReady for the same load.
		 */
		void onSearchComleted();
		void onSearchResultsReady(List<IDestination> data, List<SpannableString> keywordMatchList,
				SearchContext searchContext);
		void onSearchReset();
	}
	
	/***********************************************************************************************
	 *  Interface to control to service
	 **********************************************************************************************/
	static public final void start(Activity activity) {
		// Starting the service keeps it alive after clients unbind, until stop() is called.
		activity.startService(new Intent(activity, SearchingService.class));
	}
	static public final void stop(Activity activity) {
		activity.stopService(new Intent(activity, SearchingService.class));
	}
	
	static public final void newSearch(Activity activity, String keyword, GeographicCoord position, boolean haveNetwork) {
		Intent intent = new Intent(activity, SearchingService.class);
		intent.setAction(ACTION_START_NEW_SEARCH);
		intent.putExtra(BUNDLE_KEY_KEYWORD, keyword);
		intent.putExtra(BUNDLE_KEY_POSITION, position);
		intent.putExtra(BUNDLE_KEY_HAVE_NETWORK, haveNetwork);
		// startService also creates the service if needed, so a new search can be requested before
		// start() is called.
		activity.startService(intent);
	}
	/**
	 * Must follow a newSearch, or the service throws because it has no current context.
	 */
	static public final void continueSearch(Activity activity, String keyword) {
		Intent intent = new Intent(activity, SearchingService.class);
		intent.setAction(ACTION_CONTINUE_SEARCH);
		intent.putExtra(BUNDLE_KEY_KEYWORD, keyword);
		activity.startService(intent);
	}
	/**
	 * Does nothing if no search has been started yet.
	 */
	static public final void resetCategoryAndFilter(Activity activity) {
		Intent intent = new Intent(activity, SearchingService.class);
		intent.setAction(ACTION_RESET_CATEGORY_AND_FILTER);
		activity.startService(intent);
	}
}
