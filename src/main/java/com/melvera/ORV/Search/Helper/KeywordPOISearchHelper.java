package com.melvera.ORV.Search.Helper;

import android.util.Log;

import com.melvera.ORV.Search.SearchHub.IKeywordSearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchResult;

/**
 * POI searching helper. Do search starting, stopping and subscribing to it.
 *
 */
public class KeywordPOISearchHelper extends BaseWSearchHelper {
	    
    private IKeywordSearchConnection mSearch = null;


	private boolean mbOnline = true;

    public KeywordPOISearchHelper() {

	}

	@Override
	protected SearchConnection createSearchConnection(Engine engine) {
		return SearchHub.getSharedInstance().createKeywordConnectionWOQuareRex(engine);
	}

	/**
	 * Takes the keyword connection once, then subscribes this helper through resume(). Returns
	 * false if no keyword connection is available.
	 */
	private boolean initTripSearch() {

		if (mSearch == null) {
			mSearch = getSearchConnection().getKeywordSearchConnection();
		}

		resume();
		return mSearch != null;
	}

	@Override
	public boolean connect() {
        // The base connection must exist first, because the keyword connection is taken from it.
        boolean bRes = super.connect();
        if (bRes) {
            bRes = initTripSearch();
        }
		return bRes;
	}
	
	@Override
	public boolean isConnected() {
		return mSearch != null;
	}
	
    /* To release helper resources
     * After that helper can be connected again
     * with {@link connect}
     */
	@Override
    public void close() {
		// Unsubscribes before cancelling, so results from the cancelled search no longer reach
		// this helper. mSearch is cleared so isConnected reports false.
		pause();
		if (mSearch != null) {
			mSearch.cancelSearch();
		}
        mSearch = null;
		Log.i("Search", "Reset KeywordPOI search");
		super.close();
    }

	/**
	 * To request an asynchronous search of set item type  near the user's current location or default position. 
	 * In case success of current request initiation helper status become {@link eStatus.IN_PROGRESS}
	 * results in {@link onResultsReady}.

	 * @return {@code true} in case of current search procedure was initiated. {@code false}
	 *  otherwise, when the helper isn't connected. 
	 */
	public final boolean search() {
		return search("");
	}
	
	/**
	 * To request an asynchronous search of set item type  near the user's current location or default position.
	 * 
	 * @param keyString -the key to search for. {@code null} is treated as an empty key.
	 * @return {@code true} in case of current search procedure was initiated. {@code false}
	 *  otherwise, when the helper isn't connected. 
	 */
	// To search at current position or at some default position
	public final boolean search(String keyString) {
		// Null becomes "", because the full overload calls isEmpty on the string.
		return (keyString != null) ? search(keyString, null, null, false) : search("", null, null, false);
	}

	public final boolean search(GeographicCoord pos) {
		return search("", pos, null, false);
	}

	public final boolean search(String keyString, GeographicCoord pos) {
		return search((keyString != null) ? keyString : "", pos, null, false);
	}

	/**
	 * Status goes to IN_PROGRESS and the counters reset before enqueueing. searchString must not
	 * be null. Without pos, the engine's current or default position is used.
	 */
	public boolean search(String searchString, GeographicCoord pos,
			SearchResult poiCategory, boolean restrictToCountryOfOrigin) {
		if (mSearch != null) {
			setStatusRequested();
			onSearchCalled();

			if (searchString.isEmpty()) {
				Log.i("Search", "Starting KeywordPOI search");
			} else {
				Log.i("Search", "Starting KeywordPOI search with keyword: " + searchString);
			}

			if (pos == null) {
				mSearch.enqueueSearchEx(mbOnline, searchString, currentPosition(), poiCategory, restrictToCountryOfOrigin);
			} else {
				mSearch.enqueueSearchEx(mbOnline, searchString, pos, poiCategory, restrictToCountryOfOrigin);
			}
		}
		// When not connected, returns false and leaves status untouched.
		return (mSearch != null);
	}
	
	@Override
	public void pause() {
		if (mSearch != null) {
			mSearch.unsubscribeFromResults(KeywordPOISearchHelper.this);
		}
	}
	
	@Override
	public void resume() {
		if (mSearch != null) {
			mSearch.subscribeToResults(KeywordPOISearchHelper.this);
		}
	}


	/**
	 * Applies only to searches started afterwards; online is the default.
	 */
	public void setSearchOnline(boolean bSearchOnline) {
		mbOnline = bSearchOnline;
	}
}
