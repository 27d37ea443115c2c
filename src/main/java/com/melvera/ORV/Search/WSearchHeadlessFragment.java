/*
 * Keeps trip, trail and POI searches, their list adapter and the map-download state in a retained
 * fragment with no view, so they survive activity recreation. doSearch clears the adapter's
 * pending jobs and then starts the trip and POI searches. Each search's completion callback queues
 * an update job on the adapter, which calls delayedLoad to merge the new results into one sorted
 * batch once neither search is in progress. delayedLoadComplited then refreshes the adapter and
 * notifies the weakly held listener. Map-load jobs look up each row's engine result and render a
 * preview with a MapPreview built lazily from the adapter's row size; trip rows first need an
 * asynchronous trail search.
 */
package com.melvera.ORV.Search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.DelayedLoadList.AbsDelayedLoadListFragment;
import com.melvera.ORV.DelayedLoadList.DelayedLoadThread;
import com.melvera.ORV.DelayedLoadList.MapAndDetails;
import com.melvera.ORV.DelayedLoadList.MapLoaderListAdapter;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.KeywordPOISearchHelper;
import com.melvera.ORV.Search.Helper.TTWListItemHelper;
import com.melvera.ORV.Search.Helper.TrailSearchHelper;
import com.melvera.ORV.Search.Helper.TripWSearchHelper;
import com.melvera.ORV.Util.ClosableHolder;
import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.MapPreview;
import com.melvera.ORV.Util.NonClosableHolder;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The generic arguments bind the adapter to TTWListItem rows whose views are keyed by
 * MapAndDetails.FieldName, as filled in createAdapter.
 */
public class WSearchHeadlessFragment extends AbsDelayedLoadListFragment<TTWListItem, MapAndDetails.FieldName> implements WSearchProvider {
    /**
     * Set by killMap; fired once from delayedLoadComplited after the reset job has run, then the
     * reference is dropped.
     */
    public interface OnMapPreviewDestroyedListener {
        void onMapPreviewDestroyed();
    }

    /**
     * All callbacks come from delayedLoadComplited; jobID is the adapter job that produced the
     * update.
     */
    public interface WSearchDataChangeListener {
        public void onItemUpdated(int itemIndex, TTWListItem item, int jobID);
        public void onListUpdated(SearchResultList searchResultList);
        public void onErrorDuringSearch();
        public void onNothingFound();
    }

    public enum ListType
    {
        LOG_LIST,
        WISH_LIST
    }

    /**
     * delayedLoad and delayedLoadComplited tell jobs apart only by comparing ids, so these values
     * must differ from each other and from the adapter's own JOB_ID constants.
     */
    private static final int JOB_ID_RESET_MAP = 7831505;
    private static final int JOB_ID_UPDATE_POI_LIST = 4251;

    /**
     * Passed in the item-index slot of an update job to signal a failed search;
     * delayedLoadComplited checks for it to call onErrorDuringSearch. A count of added items is
     * never negative, so it cannot clash.
     */
    private static final int SEARCH_ERROR_RESULT_INDEX = -1;

    /**
     * A weak reference, so the retained fragment does not keep a destroyed activity's listener
     * reachable.
     */
    private WeakReference<OnMapPreviewDestroyedListener> mMapDestroyedListener = null;

   /**
    * Created in onCreate, so the download-state accessors below require onCreate to have run
    * first.
    */
   private ORVWSearchActivity.MapDownloadState mDownloadState;

    /**
     * Weak for the same reason as mMapDestroyedListener; callers check get() for null before each
     * use.
     */
    private WeakReference<WSearchDataChangeListener> mListener = null;
    private TTWListItemHelper mItemHelper = new TTWListItemHelper();

    public void setListener(WSearchDataChangeListener listener) {
        mListener = new WeakReference<WSearchDataChangeListener>(listener);
    }

	/**
	 * When the trip search reports, it queues the adapter's list-update job with the number of
	 * newly added results in the item-index slot. The merge itself runs later in delayedLoad; with
	 * no adapter yet, nothing is queued.
	 */
	private final TripWSearchHelper mTripSearch = new TripWSearchHelper()
    {
        @Override
        public void onComplited(float progress, final SearchResultList list, int numItemsLastAdded)
        {
            if(mListAdapter != null) {

                if(list != null) {
                    Log.i("Thread", "TRIP search complited. List size: " + list.getResultCount() + " itemsAdded: " + numItemsLastAdded );
                }
                mListAdapter.addItemIndexToJob(MapLoaderListAdapter.JOB_ID_UPDATE_LIST, numItemsLastAdded);
            }

        }

        @Override
        public void onError(float progress, final SearchResultList list)
        {
            if(mListAdapter != null) {
                Log.e("Thread", "TRIP search error");
                mListAdapter.addItemIndexToJob(MapLoaderListAdapter.JOB_ID_UPDATE_LIST, SEARCH_ERROR_RESULT_INDEX);
            }
        }
    };

    /**
     * Sets all three flags in one call and logs them.
     */
    public void setDownloadMapState(boolean bIsRun, boolean bIsAlert,
                                    boolean bIsSave)
    {
        mDownloadState.setRunning(bIsRun);
        mDownloadState.setAlert(bIsAlert);
        mDownloadState.setSaved(bIsSave);

        Log.e("RetainedFragment", "RUN=" + Boolean.toString(bIsRun) + " ALERT=" + Boolean.toString(bIsAlert)
                + " S=" + Boolean.toString(bIsSave));
    }

    /**
     * Returns the live object, so changes made through it are seen by the getters below.
     */
    public ORVWSearchActivity.MapDownloadState getDownloadMapState()
    {
        return mDownloadState;
    }

    public void setDownloadMapRunState(boolean bIsRun)
    {
        mDownloadState.setRunning(bIsRun);


    }

    public boolean getDownloadMapRunState()
    {
        return mDownloadState.getRunning();
    }

    public void setDownloadMapAlertState(boolean bIsAlert)
    {
        mDownloadState.setAlert(bIsAlert);

    }

    public boolean getDownloadMapAlertState()
    {
        return mDownloadState.getAlert();
    }

    public boolean getDownloadMapSaveState()
    {
        return mDownloadState.getSaved();
    }

    public void setDownloadMapSaveState(boolean bIsSave)
    {
        mDownloadState.setSaved(bIsSave);
    }

    /**
     * Created lazily by getCacheListenerImplement and kept across recreation until
     * clearCacheListenerImplement destroys it.
     */
    private ORVWSearchActivity.CacheListenerImpl mCacheListenerImpl = null;
	
	/**
	 * Same pattern as the trip callbacks, but with its own job id, so POI completion queues a
	 * separate job; delayedLoad handles both ids with the same merge.
	 */
	private final KeywordPOISearchHelper mPOISearch = new KeywordPOISearchHelper()
    {
        @Override
        public void onComplited(float progress, final SearchResultList list, int numItemsLastAdded)
        {
            if(mListAdapter != null) {
                if(list != null) {
                    Log.i("Thread", "POI search complited. List size: " + list.getResultCount() + " itemsAdded: " + numItemsLastAdded );
                }
                mListAdapter.addItemIndexToJob(JOB_ID_UPDATE_POI_LIST, numItemsLastAdded);
            }
        }

        @Override
        public void onError(float progress, final SearchResultList list)
        {
            if(mListAdapter != null) {
                Log.e("Thread", "POI search error");
                mListAdapter.addItemIndexToJob(JOB_ID_UPDATE_POI_LIST, SEARCH_ERROR_RESULT_INDEX);
            }
        }
    };
    /**
     * Serves one trip row at a time for preview rendering; mTrailSearchOwnerIndex holds that row's
     * index, or -1 before any request.
     */
    private final TrailSearchHelper mTrailSearch = new TrailSearchHelper();
    private int mTrailSearchOwnerIndex = -1;
	
	/**
	 * Returned by both generateMap overloads when rendering yields no bitmap, if it has been set.
	 */
	private Bitmap mEmptyBitmapImage = null;
    /**
     * Built by getMapPreview when a valid row size is known, and closed and nulled by resetMap.
     */
    private MapPreview mMapPreview = null;
    /**
     * Holds the engine result of the row being previewed for the length of one map-load job;
     * getGenerateMapPreviewForTrip reads it to start the trail search.
     */
    private final ClosableHolder<SearchResult> mSearchResult = new ClosableHolder<SearchResult>();

    private ORVWSearchFilterState mFilterState = null;
    /**
     * Null means no keyword; doSearch(String) compares new requests against it.
     */
    private String mSearchKeyword = null;

    private static enum eSearchSourceType
    {
    	NONE,
    	ONLINE,
    	OFFLINE
    }
    
    /**
     * Decided on the first attach only; because the instance is retained, later attaches keep that
     * choice, and searchTrips passes it to every helper.
     */
    private  eSearchSourceType mbSearchOnline = eSearchSourceType.NONE;



    /**
     * Non-null only while populateListWithItemsEx builds a batch; safeAddToTempOneResultItem
     * appends to it.
     */
    private Vector<TTWListItem> mTmpVector = null;

    /**
     * storeList is called on all three helpers at construction, before onCreate and before any
     * search starts.
     */
    public WSearchHeadlessFragment() {
        super();
        mTripSearch.storeList();
        mTrailSearch.storeList();
        mPOISearch.storeList();
    }
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // With the instance retained, onCreate runs once for the fragment's lifetime, so
        // mDownloadState is built only once and outlives activity recreation.
        setRetainInstance(true);
        mDownloadState=new ORVWSearchActivity.MapDownloadState(false,false,false);
        

	}

    /**
     * The stored row size is reset before the preview is closed, so getMapPreview will not build a
     * new MapPreview until a valid size is reported again. Runs from the reset job and when the
     * delayed-load thread stops.
     */
    private void resetMap() {
        getMapAndDetailsAdapter().getRealSizeHolder().reset();
        if(mMapPreview != null) {
            mMapPreview.close();
            mMapPreview = null;
            Log.e("Thread", "Map killed!!!! in thread " + Thread.currentThread().getName());
        } else {
            Log.e("Thread", "Map ALREADY killed!!!!");
        }
    }

    /**
     * Called by the adapter for each queued job. A map-load job returns true only when it produced
     * a row with a new map. Update and reset jobs always return true, and unknown ids return
     * false.
     */
    @Override
    public boolean delayedLoad(final int jobId, final int itemIndex, final NonClosableHolder<TTWListItem> holderItem)
    {
        boolean result = true;
        if(jobId == MapLoaderListAdapter.JOB_ID_LOAD_MAP) {
            // While the adapter is suspended, no preview is rendered and the job reports failure.
            if(mListAdapter.isSuspended()) {
                return false;
            }
            // MapPreview needs a width and height, so map jobs fall through to return false until
            // the adapter holds a valid row size.
            if(getMapAndDetailsAdapter().getRealSizeHolder().isValid() ) {
                TTWListItem item = null;
                TTWListItem clonedItem = null;
                try {
                    /* get item from adapter */
                    item = holderItem.get();
                    /* get search result from search lists */
                    mSearchResult.set(getSearchResultFromLists(item), false);
                    if(mSearchResult.isValid()) {
                        /* item in the list is trip or trail */
                        if(mSearchResult.get().getType() == SearchResultType.SEARCH_RESULT_TRIP) {
                            clonedItem = getGenerateMapPreviewForTrip(item, mSearchResult.get());
                        } else if(mSearchResult.get().getType() == SearchResultType.SEARCH_RESULT_POI ||
                            mSearchResult.get().getType() == SearchResultType.SEARCH_RESULT_STREET ||
                            mSearchResult.get().getType() == SearchResultType.SEARCH_RESULT_AREA ) {
                            /* item in the list is POI */
                            clonedItem = getGenerateMapPreviewForPOI(item, mSearchResult.get());

                        }
                        // Both generators return the same item object with its map set, so the
                        // holder is refreshed only when one of them succeeded.
                        if(clonedItem != null) {
                            holderItem.set(clonedItem);
                        }
                    }
                } finally {
                    // Closing here in finally releases the looked-up result whichever branch ran,
                    // even on an exception.
                    mSearchResult.close();
                }
                return clonedItem != null;
            }
        } else if(jobId == MapLoaderListAdapter.JOB_ID_UPDATE_LIST) {
            /* Adding the items from the list */
            populateListWithItemsEx();
            return result;
        } else if(jobId == JOB_ID_UPDATE_POI_LIST) {
            populateListWithItemsEx();
            return result;
        } else if(jobId == JOB_ID_RESET_MAP) {
            resetMap();
            return result;
        }
        return false;
    }

    /**
     * Runs as a small state machine across repeated jobs. Example: row 3 arrives with no trail
     * search pending, so it starts one, records owner 3 and returns null. Further calls return
     * null while the search runs, and row 5 also gets null because row 3 owns the search. Once the
     * search completes, row 3 renders from the trail list and resets the status so another row can
     * request trails.
     */
    private TTWListItem getGenerateMapPreviewForTrip(TTWListItem item, SearchResult searchResult) {
        // Only the row that started the trail search may consume its result.
        if(!mTrailSearch.isNone() && item.getIndex() != mTrailSearchOwnerIndex) {
            /* trail search belongs to another trip row */
            return null;
        }
        if(mTrailSearch.isComplited()) {
            ClosableHolder<SearchResult> trail = new ClosableHolder<SearchResult>();
            /* getting parent trails */
            Bitmap previewBmp = null;
            // With zero trails the bitmap stays null and the row's map is set to null; the log
            // marks it for a later attempt.
            if(mTrailSearch.getResultCount() > 0) {
                Log.i("Preview generation", "Trip results found. Prepare map");
                previewBmp = generateMap(item.GetType(),
                        item.getBoundingBox(),
                        mTrailSearch.getList(),
                        item.getPosition(),
                        item.GetWaypointMnemonic());
                Log.i("Preview generation", "Map generated by list");
            }
            item.setMap(previewBmp);
            trail.close();
            mTrailSearch.resetStatus();
            if(previewBmp != null) {
                Log.i("Preview generation", "map loaded");
            } else {
                Log.i("Preview generation", "map NOT loaded. will be reloaded on next cycle");
            }
        } else if(mTrailSearch.isNone()) {
            /* Opening parent trails */
            Log.i("Preview generation", "Requesting trails");
            mTrailSearchOwnerIndex = item.getIndex();
            // The trip's result comes from mSearchResult, which delayedLoad set for this same row.
            mTrailSearch.searchTrailAndWaypoints(null, mSearchResult.get());
            return null;
        } else if(mTrailSearch.isError()) {
            Log.i("Preview generation", "Error while searching trails");
            mTrailSearch.resetStatus();
        } else if(mTrailSearch.isInProgress()) {
            /* Job is in progress. Waiting for compilition */
            return null;
        } else {
            return null;
        }
        return item;
    }

    /**
     * POI-like rows render synchronously from their own result, with no extra search.
     */
    private TTWListItem getGenerateMapPreviewForPOI(TTWListItem item, SearchResult searchResult) {
        Log.i("Preview generation", "Generate map preview for POI");
        Bitmap previewBmp = generateMap(item.GetType(), item.getBoundingBox(), searchResult, item.getPosition(), item.GetWaypointMnemonic());
        item.setMap(previewBmp);
        return item;
    }

    /**
     * Runs after delayedLoad for each job and returns true in every branch.
     */
    @Override
    public boolean delayedLoadComplited(int jobId, final int itemIndex, TTWListItem item) {
        if(jobId == MapLoaderListAdapter.JOB_ID_LOAD_MAP) {
            if (mListener != null && mListener.get() != null) {
                mListener.get().onItemUpdated(itemIndex, item, jobId);
            }
        } else if(jobId == MapLoaderListAdapter.JOB_ID_UPDATE_LIST || jobId == JOB_ID_UPDATE_POI_LIST ) {
            // The UI is refreshed only when neither search is in progress, so partial results from
            // one search stay hidden until the other finishes.
            if(mListAdapter != null && !mTripSearch.isInProgress() && !mPOISearch.isInProgress()) {
                Log.i("Thread", "Results ready. Updating UI");
                mListAdapter.notifyDataSetChanged();
                if(mListener != null && mListener.get() != null) {
                    // An error takes precedence: an empty list after an error reports
                    // onErrorDuringSearch but not onNothingFound. In every case onListUpdated then
                    // receives the trip list.
                    if(itemIndex == SEARCH_ERROR_RESULT_INDEX) {
                        mListener.get().onErrorDuringSearch();
                    } else if(mListAdapter.getCount() == 0) {
                        mListener.get().onNothingFound();
                    }
                    mListener.get().onListUpdated(mTripSearch.getList());
                }
            }
        } else if(jobId == JOB_ID_RESET_MAP) {
            // Without a registered listener the reset finishes silently; with one, it is fired
            // once and cleared.
            if(mMapDestroyedListener != null && mMapDestroyedListener.get() != null) {
                if(mListAdapter != null) {
                    mListAdapter.resetRealSizeListener();
                }
                mMapDestroyedListener.get().onMapPreviewDestroyed();
                mMapDestroyedListener = null;
            }
        }
        return true;
    }

    @Override
    public void cleanupOnDelayLoadStop() {
        resetMap();
    }

    /**
     * Returns true when the listener was called synchronously because there is no adapter.
     * Otherwise a prioritized reset job is queued with index 0 and false is returned, and the
     * listener fires later from delayedLoadComplited. A null listener still queues the reset and
     * leaves any earlier listener in place.
     */
    public boolean killMap(OnMapPreviewDestroyedListener listener) {
        if(mListAdapter != null) {
            if(listener != null) {
                mMapDestroyedListener = new WeakReference<OnMapPreviewDestroyedListener> (listener);
            }
            mListAdapter.addItemIndexToJob(JOB_ID_RESET_MAP, 0);
            return false;
        } else {
            if(listener != null) {
                listener.onMapPreviewDestroyed();
            }
            return true;
        }
    }

    /**
     * Returns null while the row size is invalid. Otherwise it builds the preview once with the
     * current width and height and reuses it until resetMap closes it.
     */
    private MapPreview getMapPreview() {
        MapLoaderListAdapter.MapAndDetailsRealSize sizeHolder = getMapAndDetailsAdapter().getRealSizeHolder();
        if(sizeHolder.isValid() &&
                mMapPreview == null){
          mMapPreview = new MapPreview((MainApplication)getActivity().getApplication(),
                    EngineManager.getEngineManager().getEngine(),  sizeHolder.width(), sizeHolder.height(),1);

            Log.e("Thread", "Map with size " + sizeHolder.width() + "x" + sizeHolder.height() + " created!!! in thread " + Thread.currentThread().getName() );
        }
        return mMapPreview;
    }

    /**
     * Renders one result; the row type picks the preview method, and any unlisted type gets a
     * plain rectangle preview.
     */
    public Bitmap generateMap(TTWListItem.ItemType type, GeographicRect rect, SearchResult parentTrail, GeographicCoord point, int waypoint) {
        Bitmap bmp = null;
        if(getMapPreview() != null) {
            switch(type) {
                case TRIP_TYPE:
                case TRAIL_TYPE:
                case TRIP_TRAIL_TYPE:
                    bmp = getMapPreview().getMapRectPreviewBitmapForTrip(rect, parentTrail, waypoint);
                    break;
                case WAYPOINT_TYPE:
                    bmp = getMapPreview().getMapRectPreviewBitmapForWaypoint(rect, point, waypoint);
                    break;
                case POI_TYPE:
                    bmp = getMapPreview().getMapRectPreviewBitmapForWaypointAndPOI(rect, point, true, waypoint);
                    break;
                default:
                    bmp = getMapPreview().getMapRectPreviewBitmap(rect, 0, 0);
                    break;
            }
        }
        // When rendering fails or no preview exists, the fallback bitmap is used if set; otherwise
        // null is returned.
        if (null == bmp && null != mEmptyBitmapImage) {
            bmp = mEmptyBitmapImage;
        }
        return bmp;
    }

    /**
     * Renders a trip from its list of trail and waypoint results. The trip type and the trail
     * types differ only in the last flag passed, and any other type gets the fallback or null.
     */
    private Bitmap generateMap(TTWListItem.ItemType type, GeographicRect rect, SearchResultList resultList, GeographicCoord point, int waypoint) {
        Bitmap bmp = null;
        if(getMapPreview() != null) {
            switch(type) {
                case TRIP_TYPE:
                    bmp = getMapPreview().getMapRectPreviewBitmapForResultListOfTripDetails(rect, resultList, false, false);
                    break;
                case TRAIL_TYPE:
                case TRIP_TRAIL_TYPE:
                    bmp = getMapPreview().getMapRectPreviewBitmapForResultListOfTripDetails(rect, resultList, false, true);
                    break;
                default:
                    break;
            }
        }
        if (null == bmp && null != mEmptyBitmapImage) {
            bmp = mEmptyBitmapImage;
        }
        return bmp;
    }
	
	/**
	 * Merges the latest batch from both searches. Example: trips total 10 with 4 just added, so i
	 * starts at 6; POIs total 3 with 3 just added, so j starts at 0. Four rounds add trips 6 to 9
	 * interleaved with POIs 0 to 2, giving 7 rows, which are then sorted and appended. Returns
	 * false without adding anything while either search is in progress.
	 */
	private boolean populateListWithItemsEx() {
        Log.i("Thread", "mTripSearch(" + mTripSearch.getResultCount() +").status = " + mTripSearch.status()
                + " mPOISearch(" + mPOISearch.getResultCount() + ").status = " + mPOISearch.status());
        if(mListAdapter != null && !mTripSearch.isInProgress() && !mPOISearch.isInProgress()) {
            Log.i("Thread", "All ready. Adding");
            final int numLastAddedTrip = mTripSearch.getNumItemsLastAdded();
            final int numLastAddedPOI = mPOISearch.getNumItemsLastAdded();
            final int totalTripResults = mTripSearch.getResultCount();
            final int totalPOIResults = mPOISearch.getResultCount();
            // Capacity covers every result, though only the newly added ones are put in.
            mTmpVector = new Vector<TTWListItem>(totalTripResults + totalPOIResults);
            /* we have new items. */
            int i = totalTripResults - numLastAddedTrip;
            int j = (totalPOIResults - numLastAddedPOI);
            int maxItemsLastAdded = Math.max(numLastAddedTrip, numLastAddedPOI);
            for(int k = 0; k < maxItemsLastAdded; ++k) {
                /* add one trip item */
                if(i < totalTripResults) {
                    safeAddToTempOneResultItem(i++, mTripSearch);
                }
                /* add one poi item */
                if(j < totalPOIResults) {
                    safeAddToTempOneResultItem(j++, mPOISearch);
                }
            }
        /* sorting items by the selected sort order */
            sortTempVector();
            mListAdapter.add(mTmpVector);
            // The batch is cleared and dropped so no rows are kept between merges.
            mTmpVector.clear();
            mTmpVector = null;
            Log.i("Thread", "Done. " + i + " Trips added, " + j + " POI added, List size = " + mListAdapter.getCount());
            return true;
        } else {
            Log.d("Thread", "Waiting searches to complete\ufffd");
            return false;
        }
	}
	
	/**
	 * With no filter, rows sort by distance from the current location, and an unrecognised sort
	 * value leaves insertion order. Only the new batch is sorted; rows already in the adapter keep
	 * their place.
	 */
	private void sortTempVector() {
        if(mFilterState == null) {
            Collections.sort(mTmpVector, new TTWListItemHelper.DistanceComparator(UIUtils.getCurrentLoaction()));
        } else if(mFilterState.mSortBy == ORVWSearchFilterState.SORT_BY_DISTANCE)  {
            Collections.sort(mTmpVector, new TTWListItemHelper.DistanceComparator(UIUtils.getCurrentLoaction()));
        } else if(mFilterState.mSortBy == ORVWSearchFilterState.SORT_BY_NAME) {
            Collections.sort(mTmpVector, new TTWListItemHelper.NameComparator());
        } else if(mFilterState.mSortBy == ORVWSearchFilterState.SORT_BY_RATING) {
            Collections.sort(mTmpVector, new TTWListItemHelper.RatingComparator());
        } else if(mFilterState.mSortBy == ORVWSearchFilterState.SORT_BY_DIFFICULTY) {
            Collections.sort(mTmpVector, new TTWListItemHelper.DifficultyComparator());
        }
	}

    /**
     * The index stored in the row is its position within its own search list, which
     * getSearchResultFromLists uses later to find the result again. A NullPointerException is
     * logged so one bad result does not abort the merge, and the engine result is released after
     * conversion either way.
     */
    private void safeAddToTempOneResultItem(int itemIndex, ISearchResultList resultList) {
        SearchResult item = null;
        try {
            item = (SearchResult) resultList.getResultItem(itemIndex);
            TTWListItem tmp = TTWListItemHelper.getWSearchItem(item, getActivity(), itemIndex);
            if(tmp != null) {
                mTmpVector.add(tmp);
            } else {
                Log.e("safeAddToTempOneResultItem", "Null item at index " + itemIndex);
            }
        } catch(NullPointerException ex) {
            Log.e("safeAddOneResultItem", ex.getMessage());
        } finally {
            if(item != null) {
                item.release();
            }
        }
    }

    /**
     * Like safeAddToTempOneResultItem, but adds the converted row straight to the adapter instead
     * of the batch.
     */
    private void safeAddOneResultItem(int itemIndex, ISearchResultList resultList) {
        SearchResult item = null;
        try {
            item = (SearchResult) resultList.getResultItem(itemIndex);
            mListAdapter.add(TTWListItemHelper.getWSearchItem(item, getActivity(), itemIndex));
        } catch(NullPointerException ex) {
            Log.e("safeAddOneResultItem", ex.getMessage());
        } finally {
            if(item != null) {
                item.release();
            }
        }
    }

	/**
	 * The fragment has no view; returning null is allowed for fragments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // createAdapter does nothing once an adapter exists, so the retained fragment keeps the
        // same adapter and loading thread across activity recreation.
        createAdapter();
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only the first attach checks the network; later attaches keep the stored source.
		if(mbSearchOnline == eSearchSourceType.NONE) {
		    mbSearchOnline = UIUtils.checkNetworkConnection(activity)
                    ? eSearchSourceType.ONLINE
                    : eSearchSourceType.OFFLINE;
		}
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The loading thread is stopped first, then the helpers are closed, since jobs read the
        // helpers' result lists.
        if(mListAdapter != null) {
            mListAdapter.stopThread();
        }
        mTripSearch.close();
        mTrailSearch.close();
        mPOISearch.close();
        super.onDestroy();
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Maps a row back to its engine result: trip and trip-trail rows read the trip list, and POI
	 * and address rows read the POI list. Any other type, or an index beyond the list size, gives
	 * null.
	 */
	@Override
	public SearchResult getSearchResultFromLists(TTWListItem item) {
        SearchResult result = null;
        if(item != null) {
            SearchResultList list = null;
            if(item.GetType() == TTWListItem.ItemType.TRIP_TYPE ||
                    item.GetType() == TTWListItem.ItemType.TRIP_TRAIL_TYPE) {
                list = mTripSearch.getList();
            } else if(item.GetType() == TTWListItem.ItemType.POI_TYPE ||
                    item.GetType() == TTWListItem.ItemType.ADDRESS_TYPE) {
                list = mPOISearch.getList();
            }
            if(list != null) {
                if(item.getIndex() < list.getResultCount()) {
                    result = list.getResultItem(item.getIndex());
                }
            }
        }
        return result;
    }

    /**
     * Converts an adapter position to its row and then to that row's engine result; with no
     * adapter, null is returned.
     */
    public SearchResult getSearchResultByListIndex(int index) {
        SearchResult result = null;
        if(mListAdapter != null) {
            result = getSearchResultFromLists(mListAdapter.getItem(index));
        }
        return result;
    }

	/**
	 * Builds the adapter once: fieldMap links each row field to its view id, and the two extra job
	 * ids are registered. The reset job is marked as the priority job before the loading thread
	 * starts.
	 */
	private void createAdapter()
	{
		if(mListAdapter == null)
		{

			Map<MapAndDetails.FieldName, Integer> fieldMap = new HashMap<MapAndDetails.FieldName,Integer>();

			fieldMap.put(MapAndDetails.FieldName.FIELD_MAP, R.id.journalItemMapView);
			
			fieldMap.put(MapAndDetails.FieldName.FIELD_TITLE, R.id.journalListItemName);
			fieldMap.put(MapAndDetails.FieldName.FIELD_TYPE, R.id.track_icon);
			fieldMap.put(MapAndDetails.FieldName.FIELD_DATE, R.id.journalListItemDate);
			fieldMap.put(MapAndDetails.FieldName.FIELD_DIFFICULTY, R.id.difficulty_icon);
			
			fieldMap.put(MapAndDetails.FieldName.FIELD_DIRT_LENGTH_DATA, R.id.journalListDataDirtLength);
			fieldMap.put(MapAndDetails.FieldName.FIELD_DIRT_LENGTH_UNIT, R.id.journalListUnitDirtLength);
			fieldMap.put(MapAndDetails.FieldName.FIELD_HASHTAGS_DATA, R.id.journalListDataHashtags);
            fieldMap.put(MapAndDetails.FieldName.FIELD_COMPLETED_DATA, R.id.journalListCompletedData);
			
			fieldMap.put(MapAndDetails.FieldName.FIELD_RATING, R.id.journalListRating);
			
			fieldMap.put(MapAndDetails.FieldName.FIELD_RIGHT_LAYOUT, R.id.journalListRightPart);
			fieldMap.put(MapAndDetails.FieldName.FIELD_RIGHT_CHECKBOX, R.id.journalListRightPartCheckBox
					);
			
			
			MapLoaderListAdapter adapter = new MapLoaderListAdapter(getActivity(),
					R.layout.orv_journal_list_item, fieldMap);
			adapter.setLayouts(R.layout.orv_journal_list_item, R.layout.orv_journal_list_item_rating);
			adapter.addDelayedLoadJob(JOB_ID_UPDATE_POI_LIST);
            adapter.addDelayedLoadJob(JOB_ID_RESET_MAP);
            adapter.setPriorityJobId(JOB_ID_RESET_MAP);
            // The thread starts before the adapter is published to mListAdapter; the search
            // callbacks queue nothing while it is still null.
            adapter.startThread();
			mListAdapter = adapter;
			setListAdapter(mListAdapter);
			
		}
		
	}

    /**
     * Restarts the search with the current keyword and filter unconditionally.
     */
    public void doSearch() {
        searchClearAndSearch();
    }

    /**
     * Searches again only when the keyword actually changes. Example: null to "lake" starts a
     * search, "lake" to "lake" returns false, and "lake" to null searches with no keyword. It is
     * synchronized with the other doSearch and searchTrips.
     */
    public synchronized boolean doSearch(String keyword) {
        /* checking new search string vs current..
         * if there is not current search string or
         * if new string is completely differs than old
         * the new search should be done */
        if(mSearchKeyword == null && keyword == null) {
            // search was already made...
            return false;
        } else if((mSearchKeyword == null && keyword != null) ||
                (mSearchKeyword != null && keyword == null)) {
            mSearchKeyword = keyword;
            searchClearAndSearch();
            return true;
        } else {
            if(!mSearchKeyword.equals(keyword)) {
                mSearchKeyword = keyword;
                searchClearAndSearch();
                return true;
            }
        }
        return false;
    }

    /**
     * With no stored filter, any call searches, including one passing null; otherwise the search
     * reruns only when equals reports a different filter.
     */
    public synchronized boolean doSearch(ORVWSearchFilterState filterState) {
        if(mFilterState == null || !mFilterState.equals(filterState)) {
            mFilterState = filterState;
            searchClearAndSearch();
            return true;
        }
        return false;
    }

    /**
     * The search starts from the clear callback, only after the adapter's pending jobs are gone,
     * so old jobs cannot mix with the new results.
     */
    private void searchClearAndSearch() {
        clearTasks(new DelayedLoadThread.OnDelayedLoadClearListener() {
            @Override
            public void onDelayedLoadCleared() {
                searchTrips();
            }
        });
    }

	/**
	 * Empties the adapter, then starts each search only if the filter allows it and the helper
	 * connects; otherwise that helper is closed. The trail search is connected alongside the trip
	 * search because trip previews need it. It always returns true.
	 */
	private synchronized boolean searchTrips()
	{
		mListAdapter.clearData();
		boolean bHaveConnection = (mbSearchOnline == eSearchSourceType.ONLINE) ? true:false;
		if(neededTripSearch() && mTripSearch.connect())
		{
			mTripSearch.setSearchOnline(bHaveConnection);
			mTripSearch.search(null, mSearchKeyword, mFilterState);

            mTrailSearch.connect();
            mTrailSearch.setSearchOnline(bHaveConnection);
        } else {
            mTripSearch.close();
            mTrailSearch.close();
        }

        if(neededPOISearch() && mPOISearch.connect()) {
            mPOISearch.setSearchOnline(bHaveConnection);
            mPOISearch.search(mSearchKeyword);
        } else {
            mPOISearch.close();
        }
		
		return true;
	}

    /**
     * Fetches the next page of trip results only when rows are shown, trips are allowed and the
     * previous trip search has completed. The POI status is reset but no new POI search is
     * started, and the result of continueSearch is returned.
     */
    public synchronized boolean searchNext() {
        boolean result = false;
        if(mListAdapter.getCount() > 0) {
            /* try search on-line more */
            if(neededTripSearch()) {
                if(mTripSearch.isComplited()) {
                    mPOISearch.resetStatus();
                    result = mTripSearch.continueSearch();
                }
            }
        }
        return result;
    }

    /**
     * Because && binds tighter than ||, a null filter always allows the search. Example:
     * TYPE_PLACES with a rating set returns false.
     */
    private boolean neededPOISearch() {
        /* POI are searched only for result types 0 and 3 and
         * when neither difficulty nor rating filters are set */
        return mFilterState == null ||
                (
                (mFilterState.mType == ORVWSearchFilterState.TYPE_ALL ) ||
                        (mFilterState.mType == ORVWSearchFilterState.TYPE_PLACES))
                && !mFilterState.isDifficultySet() && !mFilterState.isRatingSet();
    }

    private boolean neededTripSearch() {
        /* trips are searched for result types 0, 1 and 2 */
        return mFilterState == null ||
                mFilterState.mType == ORVWSearchFilterState.TYPE_ALL ||
                mFilterState.mType == ORVWSearchFilterState.TYPE_TRIPS ||
                mFilterState.mType == ORVWSearchFilterState.TYPE_TRAILS;
    }

	/**
	 * True only when the adapter exists and both the trip and the POI search have left the none
	 * state.
	 */
	public boolean haveComplitedSearch() {
        return !(mListAdapter == null || mTripSearch.isNone() || mPOISearch.isNone());
    }

    public void notyfyDataSetChanged() {
        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Delegates to the adapter with a threshold of 0.0; this requires that createAdapter has run.
     */
    public TTWListItem findClosestItem(GeographicCoord coord) {
        return ((MapLoaderListAdapter) mListAdapter).findClosestItem(coord, 0.0);
    }

    public boolean haveSearchKeyword() {
        return mSearchKeyword != null;
    }

    public String getSearchKeyword() {
        return mSearchKeyword;
    }

    /**
     * True while either search is still running; the trail search is not counted.
     */
    public boolean isSearching() {
        return  mPOISearch.isInProgress() ||
                mTripSearch.isInProgress() ;
    }

    public MapLoaderListAdapter getMapAndDetailsAdapter() {
        return (MapLoaderListAdapter) mListAdapter;
    }

    /**
     * The dialog is used only on the first call; later calls return the existing instance, so
     * updateCacheListenerUIInst is needed to point it at a new dialog.
     */
    public ORVWSearchActivity.CacheListenerImpl getCacheListenerImplement(TransparentProgressDialog ui) {
        if (mCacheListenerImpl == null) {
            mCacheListenerImpl = new ORVWSearchActivity.CacheListenerImpl(ui);
        }
        return mCacheListenerImpl;
    }

    /**
     * The native adapter is destroyed before the reference is dropped, so a later
     * getCacheListenerImplement builds a fresh one.
     */
    public void clearCacheListenerImplement() {
    	if (mCacheListenerImpl != null) {
    		mCacheListenerImpl.getNativeAdapter().destroy();
    		mCacheListenerImpl = null;
    	}
    }
    
    public void updateCacheListenerUIInst(TransparentProgressDialog dlg) {
    	if (mCacheListenerImpl != null) {
    		mCacheListenerImpl.updateUIInst(dlg);
    	}
    }

    public boolean isCacheListenerExist() {
    	return (mCacheListenerImpl != null);
    }

    public boolean isCacheListenerRunning() {
    	return (mCacheListenerImpl != null) ? mCacheListenerImpl.isRunning() : false;
    }

    /**
     * Reports the same state as isCacheListenerRunning.
     */
    public boolean isDownloadRunning() {
    	return (mCacheListenerImpl != null) ? mCacheListenerImpl.isRunning() : false;
    }

}
