package com.melvera.ORV.Search.Helper;

import android.os.Bundle;

import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Util.ClosableHolder;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.ObjectDrop;

import java.util.Map;

/**
 * Base class for search helpers.
 *
 */
public abstract class BaseWSearchHelper implements SearchConnection.ISearchResultListener, ISearchResultList {

	private final static String BUNDLE_KEY_SEARCH_STATUS          = "com.melvera.ORV.Search.Helper.BUNDLE_KEY_SEARCH_STATUS";
	private final static String BUNDLE_KEY_RESULTLIST_DROP_ID     = "com.melvera.ORV.Search.Helper.BUNDLE_KEY_RESULTLIST_DROP_ID";

    /**
     * NONE means no search or a reset, and IN_PROGRESS means requested or still continuing.
     * COMPLITED means completed or cancelled, and ERROR covers any other progress.
     */
    public enum eStatus {
		NONE,
		IN_PROGRESS,
		COMPLITED,
		ERROR
	}
    

    private SearchConnection mSearchConnection = null;
    
    private Engine mEngine = null;
    
    /**
     * Volatile, so values written in onResultsReady are visible to status and list readers on
     * another thread.
     */
    private volatile eStatus mStatus = eStatus.NONE;
    /**
     * Null means results are not stored; storeList creates the holder.
     */
    private volatile ClosableHolder<SearchResultList> mList = null;
    /**
     * mItemsLastCount is the result count at the previous completion, and mItemsLastAdded is the
     * growth since then.
     */
    private volatile int mItemsLastAdded = 0;
    private volatile int mItemsLastCount = 0;

    public BaseWSearchHelper() {	
    }

    /**
     * Passing true stores incoming result lists from the first search.
     */
    public BaseWSearchHelper(boolean storeList) {
    	if (storeList) {
    		storeList();
    	}
    }

	/**
	 * Fetched lazily, and stays null if EngineManager throws EngineException.
	 */
	protected Engine getEngine() {
    	if (mEngine == null) {
    		initEngine();
    	}
        return mEngine;
    }

	private boolean initEngine() {
		try {
			mEngine = EngineManager.getEngineManager().getEngine();
		} catch (EngineException e) {
		}
		return (mEngine != null);
	}
	
	/**
	 * Called at the start of each new search so the added-items count starts from zero.
	 */
	protected void onSearchCalled() {
		mItemsLastAdded = 0;
		mItemsLastCount = 0;
	}
	
	public void setEngine(Engine engine) {
		mEngine = engine;
	}

	protected SearchConnection getSearchConnection() {
		if (mSearchConnection == null) {
			initSearchConnection();
		}
		return mSearchConnection;
	}
	
	abstract public boolean isConnected();
	
	/**
	 * The default returns null, so no connection exists unless a subclass overrides this.
	 */
	protected SearchConnection createSearchConnection(Engine engine) {
		return null;
	}

	/**
	 * Opens the connection on every call, even one already open. It also closes any stored list
	 * and resets the status. Without an engine nothing changes.
	 */
	private boolean initSearchConnection() {
		if (getEngine() != null) {
			if (mSearchConnection == null) {
				mSearchConnection = createSearchConnection(getEngine());
			}

			if (mSearchConnection != null) {
				mSearchConnection.openConnection();
			}

            if (mList != null) {
                mList.close();
            }

			resetStatus();

		}

		return mSearchConnection != null;
	}

	/**
	 * To close helper and release all resources.
	 */
	public void close() {
        if (mList != null) {
            mList.close();
        }
        if (mSearchConnection != null) {
            mSearchConnection.closeConnection();
            mSearchConnection = null;
        }
		mItemsLastAdded = 0;
		mItemsLastCount = 0;
		resetStatus();
	}

    /**
     * Abstracts away internal cancel operation.
     * */
	public final void cancelSearch() {
		if (doCancelSearchInner()) {
			setStatus(eStatus.COMPLITED);
		}
	}
	
	/**
	 * To request internal search terminal to queue cancel for currently 
	 * running search.
	 * 
	 * @return {@code true} in case of cancel has been predetermined,
	 *  {@code false} if cancel hasn't been processed.
	 */
	protected boolean doCancelSearchInner() {
		return false;
	}
	
	/**
	 * To connect to searching, create search connections, subscribe them.
	 *        
	 * @return {@code true} if successfully connected.
	 */
	public boolean connect() {
        return initSearchConnection();
    }
	
	/**
	 * To temporary pause helper search process, so it will not temination or 
	 * close searching or search engine. " In couple" called with {@link resume()}
	 * Called by some composite element which contains this helper.
	 * Default implementation does nothing.
	 */
	public void pause() {
	}
	
	/**
	 * To resume helper search process. " In couple" called with {@link pause()}
	 * Called by some composite element which contains this helper.
	 * Default implementation reopens the search connection, if there is one.
	 */
	public void resume() {
		if (mSearchConnection != null) {
			mSearchConnection.openConnection();
		}
	}

	/**
	 * Continue search process for particular search procedure, if it can
	 * be continued, like search with more range change or next page search.
	 * Called by some composite element which contains this helper.
	 * Have to be overridden
	 * @return {@code true} if started new search process.
	 */
	public boolean continueSearch() {
		return false;
	}
	
    /**
     * Sets the store of incoming results.
     * When called during processing search, may have no any result 
     * due to concurrent passage.
     * To release results you should call {@link close()}
     */
    public void storeList() {
    	// Calling this again keeps the existing holder and its list.
    	if (mList == null) {
    		mList = new ClosableHolder<SearchResultList>();
    	}
    }

    /**
     * To return stored list, if it set to ON receiving data.
     *
     * @return the list, stored while search, or {@code null} if list isn't stored,
     *  or it isn't valid any more.
     */
    public final SearchResultList getList() {
    	return (mList != null) ? mList.get() : null;
    }
    
    /**
     * To return stored list size, if it set to ON receiving data
     * and wasn't closed.
     *
     * @return quantity of list items, stored while search, or {@code 0} if list isn't stored,
     *  or it isn't valid any more.
     */
    public final int getListSize() {
    	return (mList != null && mList.isValid()) ?
    			mList.get().getResultCount()
    			: 0;
    }
    
    /**
     * @return {@code true} if list currently stored and valid,
     * {@code false} if list isn't stored, or closed or released.
     */
    public final boolean isValidList() {
    	return (mList != null) ? mList.isValid() : false;
    }
  
    
	/**
	 * To return current geographic coordinate of the helper's engine.
	 * @return - the GeographicCoord, or a default coordinate if position can't be retrieved.
	 */
	public GeographicCoord currentPosition() {
		return currentPosition(getEngine());
	}
	
	/**
	 * To return positioned geographic coordinate in the {@code engine} instance.
	 * @param {@code engine} - the engine to be positioned.
	 * @return - the GeographicCoord, or a default coordinate if position can't be retrieved.
	 */
	public static GeographicCoord currentPosition(Engine engine) {
		// Starts from a default coordinate, which is returned when there is no engine or any step
		// of the location lookup is null.
		GeographicCoord pos = new GeographicCoord();
		if (engine != null) {
			// The holder is closed in finally on every path. The position is cloned, so the
			// returned coordinate does not point into the closed location.
			ClosableHolder<GPSLocation> loca = new ClosableHolder<GPSLocation>();
			try {
				loca.setNoCount(engine.getLocationProvider().getLocation());
				pos = loca.get().getPosition().clone();
			} catch (NullPointerException  e) {				
			} finally {
				loca.close();
			}
		}
		return pos;
	}
    
    /**
     * Search status query routine
     * @return Current search satus
     * */
	public eStatus status() {
		return mStatus;
	}
	
	/**
	 * @return {@code true} if last searching procedure was completed or
	 *  was cancelled.
	 */
	public final boolean isComplited() {
		return (status() == eStatus.COMPLITED); 
	}
	
	public final boolean isInProgress() {
		return (status() == eStatus.IN_PROGRESS);
	}

    public final boolean isNone() {
        return (status() == eStatus.NONE);
    }

	public final boolean isError() {
		return (status() == eStatus.ERROR);
	}
	
	protected void setStatusRequested() {
		setStatus(eStatus.IN_PROGRESS);
	}
	
    public void resetStatus() {
		setStatus(eStatus.NONE);
		mItemsLastAdded = 0;
	}

    private void setStatus(eStatus status) {
    	synchronized(mStatus) {
    		mStatus = status;
		}
    }
    
    /**
     * On completion, new items are counted before the status is set, so onComplited receives the
     * delta. A continuing result stores the partial list and keeps IN_PROGRESS. Any other progress
     * closes the stored list and sets ERROR.
     */
    @Override
    public void onResultsReady(SearchProgress progress, float distance,
            SearchResultList searchResults) {
        switch (progress) {
        case SearchProgressCompleted :
        	countItemsAdded(searchResults);
        	if (mList != null) {
        		mList.set(searchResults);
        	}
			setStatus(eStatus.COMPLITED);
            onComplited(distance, searchResults, mItemsLastAdded);
            break;
        case SearchProgressContinuing :
        	if (mList != null) {
        		mList.set(searchResults);
        	}
			setStatusRequested();
            onContinue(distance, searchResults);
            break;
        default :
        	if (mList != null) {
        		mList.close();
        	}
            setStatus(eStatus.ERROR);
            onError(distance, searchResults);
            break;
        }
    }
    
    /**
     * The delta is taken since the last completion: 20 before and 35 now gives 15. If the count
     * shrank, the whole count is taken as added: 35 before and 10 now gives 10. A null list leaves
     * both counters untouched.
     */
    private void countItemsAdded(SearchResultList list) {
    	if (list != null) {
        	mItemsLastAdded = list.getResultCount() - mItemsLastCount;
        	mItemsLastCount = list.getResultCount();
        	if (mItemsLastAdded < 0) {
        		mItemsLastAdded = list.getResultCount();
        	}
    	}
    }
    
    public int getNumItemsLastAdded() {
    	return mItemsLastAdded;
    }

    
    public void onError(float distance, SearchResultList searchResults) {
    }

    public void onContinue(float distance, SearchResultList searchResults) {
    }

    public void onComplited(float distance, SearchResultList searchResults,
			int itemsAdded) {
    }

	/**
	 * To save currently stored result list and its status to the {@code bundle}
	 * to be restored after it.
	 * Nothing is saved if there is no valid stored list.
	 * @param bundle - the bundle to save list/status to, mustn't be 
	 *  {@code null}
	 * @param drop - the drop to store list, mustn't be {@code null}
	 */
	public void saveToDrop(Bundle bundle, ObjectDrop<ReferenceCountable> drop) {
		if (bundle == null || drop == null) {
			throw new IllegalArgumentException("Parameters can not be null");
		}
		
		// Status is saved only together with a valid list, so a bundle without a list carries no
		// status either.
		if (isValidList()) {
			long dropId = drop.store(mList.get());
			bundle.putLong(BUNDLE_KEY_RESULTLIST_DROP_ID, dropId);
			bundle.putSerializable(BUNDLE_KEY_SEARCH_STATUS, mStatus);
		}
	}
	
	/**
	 * To restore result list and its status from the {@code bundle}
	 * which was previously saved.
	 * Use {@link haveSomethingToRestored()} to check if restoring is available.
	 *   
	 * @param bundle - the bundle to restore list/status from, mustn't be 
	 *   {@code null}.
	 * @param drop - the drop to retrieve list, mustn't be {@code null}
	 */
	public void restoreFromDrop(Bundle bundle, ObjectDrop<ReferenceCountable> drop) {
		if (bundle == null || drop == null) {
			throw new IllegalArgumentException("Parameters can not be null");
		}
		
		// -1 marks that no list was saved. The holder is created if needed before it takes the
		// retrieved list. A missing status restores as NONE.
		long dropId = bundle.getLong(BUNDLE_KEY_RESULTLIST_DROP_ID, -1L);
		if (dropId != -1L) {			
			ReferenceCountable refList = drop.retrieve(dropId);
			storeList();
			mList.set((SearchResultList)refList);
		}
		mStatus = (eStatus) bundle.getSerializable(BUNDLE_KEY_SEARCH_STATUS);
		if (mStatus == null) {
			mStatus = eStatus.NONE;
		}
	}

	/**
	 * To check if there is available data to restore list/status.
	 * @param bundle - the bundle to check list/status at. Mustn't be {@code null}.
	 * @return {@code true} if restoring list/status can be done, 
	 *   {@code false} otherwise.
	 */
	public static boolean haveSomethingToRestored(Bundle bundle) {
		if (bundle == null) {
			throw new IllegalArgumentException("Parameters can not be null");
		}
		// Either the list ID or the status alone makes restoring possible.
		return (bundle.getLong(BUNDLE_KEY_RESULTLIST_DROP_ID, -1L) != -1L) ||
				(bundle.getSerializable(BUNDLE_KEY_SEARCH_STATUS) != null);
	}

    /**
     * These delegates require storeList to have been called. A closed list gives null or 0.
     */
    @Override
    public SearchResult getResultItem(int index) {
        return (mList.isValid()) ? mList.get().getResultItem(index) : null;
    }

    @Override
    public MergedSearchResult getMergedResults(int index) {
        return (mList.isValid()) ? mList.get().getMergedResults(index) : null;
    }

    @Override
    public Map<String, SearchResultList> getResultsSegregatedByProviderName() {
        return (mList.isValid()) ? mList.get().getResultsSegregatedByProviderName() : null;
    }

    @Override
    public int getResultCount() {
        return (mList.isValid()) ? mList.get().getResultCount() : 0;
    }

    /**
     * retain and release do nothing here; the stored list is closed through close().
     */
    @Override
    public void retain() {

    }

    @Override
    public void release() {

    }

    @Override
    public void logRefCount() {
        if (mList.isValid()) {
            mList.get().logRefCount();
        }
    }

}
