/*
 * Runs queries on a CMT_Search handle through CMTHybrid and copies the results into Java lists. A
 * caller runs doSyncQuery, which returns only after CMTHybrid.CMT_searchQuery returns, and then
 * calls getSearchResults. The searchQueryRunning flag shared by these methods rejects a second
 * query, or a read of the results, while a query is active.
 */
package com.cm.cmt.unified.search;

import com.cm.cmt.unified.UnifiedException;
import com.cm.cmt.unified.UnifiedSearchListener;
import com.cm.jni.CMTHybrid.CMTHybrid;
import com.cm.jni.CMTHybrid.CMT_Search;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a native search handle and runs queries against it.
 */
public class SearchSession {
	private CMT_Search searchHandle;
	/**
	 * True only while doSyncQuery is inside the query call; getSearchResults and a second
	 * doSyncQuery throw SEARCH_STATE_ERROR while it is set.
	 */
	private boolean searchQueryRunning;

	public SearchSession(CMT_Search searchHandle) {
		this.searchHandle = searchHandle;
	}
	
	public CMT_Search getSearchHandle() {
		return searchHandle;
	}

	/**
	 * Clear current search state.
	 */
	public void clear() throws UnifiedException {
		if (searchHandle == null)
			throw new UnifiedException(UnifiedException.SEARCH_STATE_ERROR);
		
		CMTHybrid.CMT_searchClear(searchHandle);
	}

	/**
	 * Start a new search synchronously.
	 */
	public void doSyncQuery(String query, UnifiedSearchListener listener) throws UnifiedException {
		if (searchHandle == null || searchQueryRunning)
			throw new UnifiedException(UnifiedException.SEARCH_STATE_ERROR);
			
		searchQueryRunning = true;
		// The flag is cleared in finally so that a query that throws does not leave the session
		// refusing every later query and every read of the results.
		try {
			CMTHybrid.CMT_searchQuery(searchHandle, query, listener);
		} finally {
			searchQueryRunning = false;
		}
	}

	/**
	 * Asynchronous queries are not supported; this always throws.
	 */
	public void doAsyncQuery(String query, UnifiedSearchListener listener) throws UnifiedException {
		throw new UnifiedException(UnifiedException.NOT_IMPLEMENTED);
	}

	/**
	 * Cancels the current search query.
	 */
	public void cancelAllQueries() throws UnifiedException {
		if (searchHandle == null)
			throw new UnifiedException(UnifiedException.SEARCH_STATE_ERROR);

		CMTHybrid.CMT_searchCancel(searchHandle);
		// Clearing the flag here lets getSearchResults run after a cancel.
		searchQueryRunning = false;
	}
	
	public List<List<SearchResult>> getSearchResults() throws UnifiedException {
		
		if (searchHandle == null || searchQueryRunning)
			throw new UnifiedException(UnifiedException.SEARCH_STATE_ERROR);
		
		long resultCount = CMTHybrid.CMT_searchGetResultCount(searchHandle);
		
		List<List<SearchResult>> results = new ArrayList<List<SearchResult>>();
		long keyCount;
		String key, value, type, source, provider, providerFK;
		// Example: two results with key counts 3 and 1 give an outer list of size 2 with inner
		// lists of sizes 3 and 1; entries in the first list carry index 0 and the entry in the
		// second carries index 1.
		for (long i = 0; i < resultCount; i++ ) {
			
			keyCount = CMTHybrid.CMT_searchGetKeyCount(searchHandle, i);
			List<SearchResult> result = new ArrayList<SearchResult>();
			SearchResult searchResult;
			for (long j = 0; j < keyCount; j++ ) {
				key = CMTHybrid.CMT_searchGetKey(searchHandle, i, j);
				value = CMTHybrid.CMT_searchGetValue(searchHandle, i, j);
				type = CMTHybrid.CMT_searchGetValueType(searchHandle, i, j);
				source = CMTHybrid.CMT_searchGetSource(searchHandle, i, j);
				provider = CMTHybrid.CMT_searchGetDataProvider(searchHandle, i, j);
				providerFK = CMTHybrid.CMT_searchGetDataProviderFK(searchHandle, i, j);
				
				searchResult = new SearchResult(i, key, value, type, provider, providerFK, source);
				result.add(searchResult);
			}
			results.add(result);
		}
		
		return results;
	}
}
