/*
 * Loads the journal's log list or wish list of trips, trails and waypoints in small batches and
 * renders a map preview bitmap for each row, as a view-less fragment retained across activity
 * recreation. StartListRunning either restores a cached copy of a fully loaded list or queues a
 * list-batch job. delayedLoad does each job's work: populate runs the combined-provider queries
 * once, then copies the next batch into mTempList. delayedLoadComplited appends that batch to the
 * adapter, queues one map job per new row and queues the next batch until the list is complete.
 * mTempList and the completion flag are shared between these steps under the fragment's monitor,
 * and previews are kept in an LRU cache keyed by list type and row index.
 */
package com.melvera.ORV.Journal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.DelayedLoadList.AbsDelayedLoadListFragment;
import com.melvera.ORV.DelayedLoadList.DelayedLoadThread;
import com.melvera.ORV.DelayedLoadList.MapAndDetails;
import com.melvera.ORV.DelayedLoadList.MapAndDetails.FieldName;
import com.melvera.ORV.DelayedLoadList.MapCacheItem;
import com.melvera.ORV.DelayedLoadList.MapLoaderListAdapter;
import com.melvera.ORV.DelayedLoadList.MapLoaderListAdapter.ListType;
import com.melvera.ORV.DelayedLoadList.MapLoaderListAdapter.MapAndDetailsRealSize;
import com.melvera.ORV.Journal.TTWListItem.ItemType;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.TTWListItemHelper;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.MapPreview;
import com.melvera.ORV.Util.NonClosableHolder;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.CombinedDataProvider;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Rows are TTWListItem objects whose views are bound through MapAndDetails.FieldName keys, which
 * createAdapter maps to view ids.
 */
public class TripListHeadlessFragment extends AbsDelayedLoadListFragment<TTWListItem, MapAndDetails.FieldName>{

	/**
	 * Called after a row's map and details job finishes, with the row's position and its
	 * synchronized state.
	 */
	public interface TripListDataChangeListener {
		void onItemUpdated(int position, TTWListItem listItem, boolean synchronizeStatus);
	}

    /**
     * Started is reported when a batch-loading run begins; ended is reported when the list becomes
     * complete or is restored from a cached copy.
     */
    public interface TripListDataProcessListener {
        void onDataProcessStarted();
        void onDataProcessEnded();
	}
	/**
	 * Listeners are held weakly so the retained fragment does not keep them alive; get() returns
	 * null until a setter runs.
	 */
	private WeakReference<TripListDataChangeListener> mListener = new WeakReference<TripListDataChangeListener>(null);
    private WeakReference<TripListDataProcessListener> mProcessListener = new WeakReference<TripListDataProcessListener>(null);

	/**
	 * TASK_ID_END and TASK_ID_START are negative indices passed with jobs that work on the whole
	 * list rather than on one row.
	 */
	private  static final int TASK_ID_END = -1;

	/**
	 * Selects which combined provider, batch cursor, cached vector and cache-key offset are in
	 * use.
	 */
	private ListType mListType = ListType.LOG_LIST;
	private boolean mIsSelectionType  = false;
	private boolean mIsHideTrips = false;

    /**
     * mDataProvider creates and deletes trips; the waypoint providers delete waypoints by list
     * type; the combined providers hold the query results that the batches walk.
     */
    public TripDataProvider mDataProvider = new TripDataProvider();
    public WaypointDataProvider mWaypointProviderLog = new WaypointDataProvider();
    public WaypointDataProvider mWaypointProviderWish = new WaypointDataProvider();
    public CombinedDataProvider mCombinedDataProviderLog = new CombinedDataProvider();
    public CombinedDataProvider mCombinedDataProviderWish = new CombinedDataProvider();

    /**
     * Cursors into each combined provider's result set: how many entries have already been
     * examined, kept or skipped. Both being zero marks the first batch.
     */
    private int     mNumberLoadedLog = 0;
    private int     mNumberLoadedWish = 0;

	private MapPreview mMapPreview = null;
	private Bitmap mEmptyBitmapImage = null;

    private boolean mIsListComplete = false;
    /**
     * Starts as the date sort and is replaced by the "JournalActivity.mSettingSortType" argument
     * on attach or in updateSortParameter.
     */
    private String mSortParameter = Sorts.getSortParamertrByResourceId(R.string.ID_ORV_SEARCH_SORT_BY_DATE);

	private static final int JOB_ID_GENERATE_MAP_PREVIEWS = 1324363;
    private static final int JOB_ID_RESET_MAP = 7831505;
    private static final int TASK_ID_START = -2;

    // Job that generates the map preview and details of one list item
    private static final int JOB_ID_GET_MAP_AND_DETAILS = 100;
    // Job that loads the next portion of the list
    private static final int JOB_ID_GENERATE_TTWLISTS = 300;

    /**
     * True once LoadList has succeeded. populate skips the queries while it is set, and only
     * completelyUpdateList clears it.
     */
    private boolean mIsLoaded = false;


    /**
     * populateList keeps at most half of the count it is given. The first batch therefore adds up
     * to 2 rows so something shows quickly, and later batches add up to 5.
     */
    private final int FIRST_READ_COUNT = 4;
    private final int READ_COUNT = 10;
	private int mNumberLoadedWP = 0;
	private int mNumberLoadedTrips = 0;

	/**
	 * Copies of fully loaded adapter lists, one per list type, restored when switching back to
	 * that type; null when there is no copy.
	 */
	private Vector<TTWListItem> mLogList = null;
	private Vector<TTWListItem> mWishList = null;
    /**
     * Hands one batch from populateList on the job side to delayedLoadComplited, guarded by
     * synchronized(this); it is reset to null once appended.
     */
    private Vector<TTWListItem> mTempList = null;

	/**
	 * For example, a 256 MB max heap gives 26,843,545 as the capacity, in whatever unit
	 * MapCacheItem.sizeOf reports.
	 */
	private final int maxMapCacheMemory = (int) (Runtime.getRuntime().maxMemory() * 0.1); // 1/10 of max VM heap size for map preview cache
	LruCache<Integer, MapCacheItem> mMapImageCache = new LruCache<Integer, MapCacheItem>(maxMapCacheMemory) {

		@Override
		protected int sizeOf(Integer key, MapCacheItem value) {
			// Each entry is weighted by its own reported size, so the capacity limits the total
			// size rather than the entry count.
			return value.sizeOf();
		}

		@Override
		protected void entryRemoved(boolean evicted, Integer key, MapCacheItem oldValue, MapCacheItem newValue) {
			Log.e("MapCache", "removed " + key.toString());
			// LruCache calls this on eviction, on explicit removal, on evictAll and when put
			// replaces a key, so every dropped item is cleared.
			oldValue.clear();
		}
	};

	/**
	 * Only a weak reference is kept, so the caller must hold its own strong reference to the
	 * listener.
	 */
	public void setDataChangeListener(TripListDataChangeListener listener) {
		mListener = new WeakReference<TripListDataChangeListener>(listener);
	}

    public void setDataProcessListener(TripListDataProcessListener listener) {
        mProcessListener = new WeakReference<TripListDataProcessListener>(listener);
    }

    public TripListHeadlessFragment() {
		super();
		// Retaining the instance keeps the providers, the loaded lists, the cache and the adapter
		// thread across configuration changes.
		setRetainInstance(true);
	}

    /**
	 * Drops the cached map previews and regenerates them with the new map dimensions
	 */
	public void killMapCacheOnScreenRotation() {
		// Queues the renderer reset so the next preview is built at the new size, drops every
		// cached bitmap, has the adapter re-measure, then queues regeneration for all rows.
		postMapPreviewDestroyJob();
		mMapImageCache.evictAll();
		getMLAdapter().mapDimentionsShouldBeUpdated();
		generateMapPreview();
	}

	/**
	 * createAdapter installs a MapLoaderListAdapter, so this cast holds once an adapter exists.
	 */
	private MapLoaderListAdapter getMLAdapter() {
		return (MapLoaderListAdapter)mListAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Placeholder image that generateMap returns when rendering yields no bitmap.
        mEmptyBitmapImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.bg_map)).getBitmap();

		return null;//setRetainInstance(true) on headless has been set, onCreateView return null in order to correctly maintain this semantic
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        // Builds the adapter only if it is absent, so a retained instance keeps its existing
        // adapter and thread.
        createAdapter();

        /*Save the current list Sort parameter*/
        String s = getArguments().getString("JournalActivity.mSettingSortType");
        if (s!=null){
            mSortParameter = s;
        }
    }

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {

		if(mListAdapter!=null) mListAdapter.stopThread();				// Request adapter's thread to stop processing 

		super.onDestroy();
	}

	/**
	 * Does the work of one queued job. A map job renders and caches a row's preview, a list job
	 * reads the next batch, and a reset job closes the renderer. The preview job does nothing
	 * here, because its fan-out happens in delayedLoadComplited. It returns false for unknown
	 * jobs, for a suspended adapter, and when no renderer exists yet.
	 */
	@Override
	public boolean delayedLoad(int jobID, int dataIndex, NonClosableHolder<TTWListItem> holder) {
        if(jobID == JOB_ID_GET_MAP_AND_DETAILS) {
            if(mListAdapter.isSuspended())
                return false;

            TTWListItem info_item   = holder.get();

            // Log rows are offset by 10000. For example, log index 7 gives key 10007 and wish
            // index 7 gives key 7, so the two lists get separate entries as long as the wish list
            // has fewer than 10000 rows.
            Integer cacheKey = (mListType == ListType.LOG_LIST ? 10000  : 0 ) + dataIndex;
            int nMnemonic = info_item.GetMnemonic();
            // Trails take their mnemonic from the list type rather than from the item: 0 on the
            // log list, 1 on the wish list.
            if (info_item.GetType()==ItemType.TRAIL_TYPE || info_item.GetType()==ItemType.TRIP_TRAIL_TYPE){
                nMnemonic = mListType==ListType.LOG_LIST?0:1;
            }

            Bitmap mapBmp = generateMap(info_item.GetType(), 0, 0, info_item.getBoundingBox(), info_item.GetID(), info_item.getPosition(), nMnemonic);

            if(mapBmp != null) {
                MapCacheItem mapCacheItem = MapCacheItem.create(mapBmp);
                mMapImageCache.put(cacheKey, mapCacheItem);

                // The row keeps only a weak link to the cached item, so the cache alone decides
                // how long the bitmap lives.
                holder.get().setMapCacheWeak(mapCacheItem);
                Log.i("MeMe", "Map " + cacheKey + " " + dataIndex + " loaded");

                return true;
            }
        } else if (jobID == JOB_ID_GENERATE_TTWLISTS) {
            populate();
            Log.i("MeMe", "List populated");

            return  true;
		} else if (jobID == JOB_ID_RESET_MAP) {	
			// Nulling the field makes getMapPreview build a fresh renderer from the adapter's
			// current measured size.
			if (mMapPreview != null) {
				mMapPreview.close();
				mMapPreview = null;
			}
			return true;
        } else if (jobID == JOB_ID_GENERATE_MAP_PREVIEWS) {

            return true;
		}

		return false;
	}

	/**
	 * Runs after a job's work succeeds and publishes its result to the adapter and the listeners.
	 */
	@Override
	public boolean delayedLoadComplited(int jobID, int dataIndex, TTWListItem holderData) {
		boolean result = false;
		if (jobID == JOB_ID_GET_MAP_AND_DETAILS) {

            if(mListener.get() != null) {
                mListener.get().onItemUpdated(dataIndex, holderData, holderData.isSynchronized());
            }
            result = true;
        } else if (jobID == JOB_ID_GENERATE_TTWLISTS) {
            Log.i("MeMe", "notifyDataSetChanged() posted after list update");
            Vector<TTWListItem> temp = null;

            // The batch is read under the same monitor that populateList uses to publish it.
            synchronized (this) {
                temp = mTempList;
            }

            if (null != temp) {
                // Post loaded data on UI thread
                int itemCountOld = mListAdapter.getCount();
                mListAdapter.add(temp);
                int nNewCount = mListAdapter.getCount();
                // Queues a map job for each row just appended. For example, with 2 rows before and
                // 7 after, jobs are queued for indices 2 through 6.
                for (int j = itemCountOld; j < nNewCount; j++) {

                    mListAdapter.addItemIndexToJob(JOB_ID_GET_MAP_AND_DETAILS, j, mListAdapter.getItem(j));
                }

                mListAdapter.notifyDataSetChanged();

                synchronized (this) {
                    // Clearing the handoff stops the same batch from being appended again when a
                    // later batch adds nothing.
                    mTempList = null;
                }
            }

            Log.d("MeMe", String.format(Locale.getDefault(), "mIsListComplete = %b", mIsListComplete));

            // Each list job queues the next one, so loading continues one batch at a time until
            // populate marks the list complete.
            if (!isListComplete()) {
                mListAdapter.addItemIndexToJob(JOB_ID_GENERATE_TTWLISTS, 0);
                Log.i("MeMe", "added next data load step");
            } else {
                if (null != mProcessListener && null != mProcessListener.get()) {
                    mProcessListener.get().onDataProcessEnded();
                }
            }

            result = true;
        } else if (jobID == JOB_ID_GENERATE_MAP_PREVIEWS) {
            // Generate the maps of all list items
            int count = mListAdapter.getCount();
            for (int i = 0; i < count; i++) {
	                mListAdapter.addItemIndexToJob(JOB_ID_GET_MAP_AND_DETAILS, i, mListAdapter.getItem(i));
            }
	        result = true;
        }
		return result;
	}

	@Override
	public void cleanupOnDelayLoadStop() {
		// Called when the delayed-load thread stops; it closes the preview renderer.
		if (mMapPreview != null) {
			mMapPreview.close();
		}
	}

    /**
     * Queues the renderer reset on the job thread, where previews are rendered.
     */
    public void postMapPreviewDestroyJob() {
        if (null != mListAdapter) {
            mListAdapter.addItemIndexToJob(JOB_ID_RESET_MAP, TASK_ID_END);
        }
    }

    private  void generateMapPreview() {
        if (null != mListAdapter) {
            mListAdapter.addItemIndexToJob(JOB_ID_GENERATE_MAP_PREVIEWS, TASK_ID_START);
        }
    }

	/**
	 * Registers field-to-view ids, the two item layouts and the two list-wide job ids, then starts
	 * the adapter thread, which onDestroy stops.
	 */
	private void createAdapter() {
		if (mListAdapter == null) {	
			Map<MapAndDetails.FieldName, Integer> resIDs = new HashMap<MapAndDetails.FieldName, Integer>();
			
			resIDs.put(FieldName.FIELD_MAP, R.id.journalItemMapView);
			resIDs.put(FieldName.FIELD_TITLE, R.id.journalListItemName);
			resIDs.put(FieldName.FIELD_TYPE, R.id.track_icon);
			resIDs.put(FieldName.FIELD_DATE, R.id.journalListItemDate);
			resIDs.put(FieldName.FIELD_DIFFICULTY, R.id.difficulty_icon);
			resIDs.put(FieldName.FIELD_DIRT_LENGTH_DATA, R.id.journalListDataDirtLength);
			resIDs.put(FieldName.FIELD_DIRT_LENGTH_UNIT, R.id.journalListUnitDirtLength);
			resIDs.put(FieldName.FIELD_HASHTAGS_DATA, R.id.journalListDataHashtags);
            resIDs.put(FieldName.FIELD_AUTHOR, R.id.journalListAuthor);
			resIDs.put(FieldName.FIELD_RATING, R.id.journalListRating);
	        resIDs.put(FieldName.FIELD_RIGHT_LAYOUT, R.id.journalListRightPart);
	        resIDs.put(FieldName.FIELD_RIGHT_CHECKBOX, R.id.journalListRightPartCheckBox);
	        resIDs.put(FieldName.FIELD_CHECKBOX_VIEW, R.id.journal_list_selection_checkbox);
	        
	        resIDs.put(FieldName.BLOCK_DIRT_MILES_INFO, R.id.dirt_miles_info);

            resIDs.put(FieldName.FIELD_JOURNAL_LIST_UNIT_HASHING, R.id.journalListUnitHashtags);
            resIDs.put(FieldName.FIELD_JOURNAL_SYNC_STATUS, R.id.journalListSyncStateIcon);


            MapLoaderListAdapter adapter = new MapLoaderListAdapter(getActivity(), R.layout.orv_journal_list_item, resIDs);
	        adapter.setLayouts(R.layout.orv_journal_list_item, R.layout.orv_journal_list_item_rating);

	        adapter.setListType(ListType.LOG_LIST);
            adapter.addDelayedLoadJob(JOB_ID_RESET_MAP);
            adapter.addDelayedLoadJob(JOB_ID_GENERATE_MAP_PREVIEWS);

			adapter.addMapPreviewJobAutomatically(true); // override the default behavior
			adapter.startThread();

			setListAdapter(adapter);
		}
		
	}


	/*
	* Request LoadList from provider
	* @param boolean bMerge true if call merge method for track and waypoint
	* @return boolean result, true if all QueryObjects returned true
	* */
	private boolean LoadList(String sortParam, boolean bMerge) {

        // Log queries cover unpublished trips, unpublished trails and log waypoints. Wish queries
        // cover routes, published verified trails, published trips, other published trails and
        // wishlist waypoints.
        String[] vQueriesLog = new String[] {
            "search(trips), sort_by(" + sortParam + "), tag(type(trip)) & tag(Published(-|false))",
            "search(trips), sort_by(" + sortParam + "), tag(type(trail)) & tag(Published(-|false))",
                getWptQuery(false, sortParam)
        };

		String[] vQueriesWish = new String[] {
            "search(trips), sort_by(" + sortParam + "), tag(type2(route))",
            "search(trips), sort_by(" + sortParam + "), tag(type(trail)) & tag(type2(VerifiedTrail)) & tag(Published(true))",
            "search(trips), sort_by(" + sortParam + "), tag(type(trip)) & tag(Published(true))",
            "search(trips), sort_by(" + sortParam + "), tag(type(trail))  & tag(type2(Trail|-)) & tag(Published(true))",
				getWptQuery(true, sortParam)
		};

        // The && short-circuits, so the wish queries are skipped when the log queries fail, and
        // any failure makes populate mark the list complete.
        return mCombinedDataProviderLog.QueryObjects(vQueriesLog, bMerge) && mCombinedDataProviderWish.QueryObjects(vQueriesWish, bMerge);
	}

	/**
	 * Runs on the job side. The first call after a reset runs the queries with a rewritten sort
	 * string, and each call then reads one batch.
	 */
	private void populate() {
        boolean bMerge = true;

		if(!mIsLoaded){
			String strParameter = mSortParameter;
            // A nearest sort becomes a location term such as "nearest(45.1, -93.2)". The type sort
            // uses the same term but with merging off, and a source sort on the log list falls
            // back to date.
            if (Sorts.getSortParamertrByResourceId(R.string.ID_ORV_SEARCH_SORT_BY_NEAREST).equals(mSortParameter)){
                GeographicCoord coord = UIUtils.getCurrentLoaction();
                strParameter = "nearest(" + coord.getLatitude() + ", " + coord.getLongitude() + ")";
            }
            else if (Sorts.getSortParamertrByResourceId(R.string.ID_TYPE).equals(mSortParameter)){
                bMerge = false;
                GeographicCoord coord = UIUtils.getCurrentLoaction();
                strParameter = "nearest(" + coord.getLatitude() + ", " + coord.getLongitude() + ")";
            }
            else if (ListType.LOG_LIST == mListType && Sorts.getSortParamertrByResourceId(R.string.ID_ORV_SEARCH_SORT_BY_SOURCE).equals(mSortParameter)){
                strParameter = Sorts.getSortParamertrByResourceId(R.string.ID_ORV_SEARCH_SORT_BY_DATE);
            }

			mIsLoaded = LoadList(strParameter, bMerge);
            Log.d("MeMe", String.format(Locale.getDefault(), "populate() - mIsLoaded = %b", mIsLoaded));

			// With no results to walk, the list is marked complete so delayedLoadComplited stops
			// queuing batches and reports the end.
			if ( !mIsLoaded ){
				setListComplete(true);
				return;
			}
		}

        if (!isListComplete()) {
            // The batch size is 4 while both cursors are zero and 10 after that.
            int iCount = (mNumberLoadedLog == 0 && mNumberLoadedWish == 0) ? FIRST_READ_COUNT : READ_COUNT;
            boolean bComplete = populateList(iCount);
            Log.d("MeMe", String.format(Locale.getDefault(), "populate: count = %d, complete = %b", iCount, bComplete));
            // populateList returns true only when this batch added no rows, so the list completes
            // after the first empty batch.
            setListComplete(bComplete);
        }
	}

    /**
     * Walks the selected provider from its cursor until it has kept iCount/2 rows or reaches the
     * end. Skipped entries still advance the cursor. If the thread is interrupted or the fragment
     * is detached, it returns false at once, without saving the cursor or the batch.
     */
    public boolean populateList(int iCount) {
        Waypoint tempWpt = null;
        Trip tempTrip = null;
        Vector<TTWListItem> vTempList = new Vector<TTWListItem>(iCount);

        int iAddedCount = 0;
        if (tempWpt == null) {
            tempWpt = new Waypoint();
        }
        if (tempTrip == null) {
            tempTrip = new Trip();
        }

        // The wish-list provider and cursor are the default; the log list overrides both.
        CombinedDataProvider provider = mCombinedDataProviderWish;
        int iNumberLoaded = mNumberLoadedWish;
        if (mListType == ListType.LOG_LIST) {
            provider = mCombinedDataProviderLog;
            iNumberLoaded = mNumberLoadedLog;
        }

        String strTemp = "";
        for (int i = 0; i < mCombinedDataProviderLog.Size(); i++) {
            strTemp+=(Integer.toString(mCombinedDataProviderLog.GetObjId(i))+"; ");
        }

        // Integer division sets the batch cap: 4 gives 2 and 10 gives 5. An iCount of 1 would keep
        // nothing and report the list complete.
        while (iNumberLoaded < provider.Size() && iAddedCount < (iCount / 2)) {
            if (Thread.interrupted() || getActivity() == null) {
                return false;
            }
            int id = provider.GetObjId(iNumberLoaded);
            // The object type is derived from the combined id, which selects the provider used to
            // load it.
            int type = CombinedDataProvider.GetObjType(id);
            TTWListItem itemTemp = null;
            boolean res = false;
            switch (type) {
                case CombinedDataProvider.UgdsWaypoint: // waypoint
                    res = WaypointDataProvider.GetObjectById(id, tempWpt);
                    if (res) {
                        itemTemp = TTWListItemHelper.getWPListItem(tempWpt, getActivity());
                    }
                    break;
                case CombinedDataProvider.UgdsTrip: // trip
                    res = TripDataProvider.GetObjectById(id, tempTrip);
                    if (res) {
                        // A trip is kept only when its wish/log classification matches the current
                        // list, and only when isTripWP and isActiveTrip are both false for it.
                        ListType tripType = WPTrailTripManager.isTripWishList(tempTrip) ? ListType.WISH_LIST : ListType.LOG_LIST;
                        if (mListType == tripType && !WPTrailTripManager.isTripWP(tempTrip) && !WPTrailTripManager.isActiveTrip(tempTrip)) {
                            boolean isTrail = WPTrailTripManager.isTripTrail(tempTrip);
                            // With hiding on, non-trail trips leave res true but itemTemp null, so
                            // they are consumed without being added.
                            if (isTrail || !mIsHideTrips) {
                                itemTemp =  TTWListItemHelper.getTripItem(tempTrip, mListType, getActivity());
                            }
                        } else {
                            res = false;
                        }
                    }
                    break;
            }

            // The cursor advances for every examined entry, so the next batch never revisits a
            // skipped one.
            iNumberLoaded++;
            if (!res) {
                continue;
            }
            if (null != itemTemp) {
                vTempList.add(itemTemp);
                iAddedCount++;
            }
        }
        if (mListType == ListType.LOG_LIST) {
            mNumberLoadedLog = iNumberLoaded;
        } else {
            mNumberLoadedWish = iNumberLoaded;
        }

        // Only non-empty batches are handed off; an empty batch leaves mTempList as it is.
        if (!vTempList.isEmpty()) {
            synchronized (this) {
                mTempList = vTempList;
            }
        }
        return iAddedCount == 0;
    }

	public void doSearch() {
		StartListRunning(true);
	}

	/**
	 * The renderer is built once the adapter has measured a valid map size. Until then this
	 * returns null, so map jobs report failure.
	 */
	private MapPreview getMapPreview() {
		if (mMapPreview == null) {
			MapAndDetailsRealSize mapSize = getMLAdapter().getRealSizeHolder();

			if (mapSize.isValid()) {
                mMapPreview = new MapPreview((com.melvera.ORV.MainApplication) getActivity().getApplication(), EngineManager.getEngineManager().getEngine(), mapSize.width(), mapSize.height(), 1);
			}

		}
		
		return mMapPreview;
	}

	private Bitmap generateMap(ItemType itemType, int viewWidth, int viewHeight, GeographicRect rect, int objID, GeographicCoord waypointPosition, int nMnemonic) {
		Bitmap bmp = null;

		if (getMapPreview() == null)
			return null;

		// Waypoint-like rows are drawn around their position, routes and trips by object id,
		// trails with the list-derived mnemonic, and anything else as a plain area.
		switch (itemType) {
		case WAYPOINT_TYPE: 
		case ADDRESS_TYPE:
			bmp = getMapPreview().getMapRectPreviewBitmapForWaypoint(rect, waypointPosition, nMnemonic, viewWidth, viewHeight);
			break;
		case POI_TYPE:
			bmp = getMapPreview().getMapRectPreviewBitmapForWaypointAndPOI(rect, waypointPosition, true, nMnemonic);
			break;
		case ROUTE_TYPE:
			bmp = getMapPreview().getMapRectPreviewBitmapForRoute(rect, objID, viewWidth, viewHeight, 1, true);
			break;
		case TRAIL_TYPE:
		case TRIP_TRAIL_TYPE:
            bmp = getMapPreview().getMapRectPreviewBitmapForTrip(rect, objID, viewWidth, viewHeight, nMnemonic, false, true);
            break;
		case TRIP_TYPE:
			bmp = getMapPreview().getMapRectPreviewBitmapForTrip(rect, objID, viewWidth, viewHeight, 1, false, true);
			break;
		default:
			bmp = getMapPreview().getMapRectPreviewBitmap(rect, viewWidth, viewHeight);
			break;
		}

		//If for some reason the map preview generation hasn't happened, simply return the empty background bitmap
		return bmp == null? mEmptyBitmapImage : bmp;
	}
	
	/**
	 * For example, GetQuery("waypoints", "date", 12) gives "search(waypoints), sort_by(date),
	 * parent_trip(12)".
	 */
	public static String GetQuery(String sType, String sSearch, int id)
	{
		return "search(" + sType + "), sort_by(" + sSearch + "), parent_trip(" + String.valueOf(id) + ")";
	}
	
	/**
	 * For example, with the wishlist flag true and "date", this returns
	 * "search(waypoints_in_trips), sort_by(date), tag(Type(Waypoints)) & tag(WishlistWPs(True))".
	 * With the flag false, it ends in "WishlistWPs(-))".
	 */
	public static String getWptQuery(boolean bWishlist, String sortParam)
	{
		return "search(waypoints_in_trips), sort_by(" + sortParam + "), tag(Type(Waypoints)) & tag(WishlistWPs(" + (bWishlist ? "True))" : "-))");
	}

    private WaypointDataProvider getWPDataProvider() {
        return mListType == ListType.WISH_LIST ? mWaypointProviderWish : mWaypointProviderLog;
    }

	/**
	 * Refreshes the sort parameter and starts loading only if the queries have not yet succeeded.
	 */
	public void run() {
        updateSortParameter();
        if(!isLoaded())
            StartListRunning(true);
	}
	
	

    /**
     * With bClearTasks, the reset waits for clearTasks to call back, so no pending job writes into
     * the emptied list. The current type's cached copy is then restored if present; otherwise the
     * first batch is queued. Without bClearTasks, a batch is queued only while the list is
     * incomplete. A detached fragment does nothing.
     */
    private void StartListRunning(boolean bClearTasks) {
        if (!isListComplete() || bClearTasks) {
            Activity activ = getActivity();
            if (activ == null) {
                return;
            }

            if (bClearTasks) {
                clearTasks(new DelayedLoadThread.OnDelayedLoadClearListener() {
                    @Override
                    public void onDelayedLoadCleared() {

                        TripListHeadlessFragment.this.clearList();
                        getMLAdapter().setListType(mListType);
                        // A restored copy is already complete, so no batch job is queued and the
                        // end is reported straight away.
                        if (TripListHeadlessFragment.this.restoreCachedList(mListType)) {
                            mListAdapter.notifyDataSetChanged();

                            if (null != mProcessListener && null != mProcessListener.get()) {
                                mProcessListener.get().onDataProcessEnded();
                            }
                        } else {
                            if (null != mProcessListener && null != mProcessListener.get()) {
                                mProcessListener.get().onDataProcessStarted();
                            }

                            mListAdapter.addItemIndexToJob(JOB_ID_GENERATE_TTWLISTS, 0);
                        }
                    }
                });
            } else {
                if (null != mProcessListener && null != mProcessListener.get()) {
                    mProcessListener.get().onDataProcessStarted();
                }

                mListAdapter.addItemIndexToJob(JOB_ID_GENERATE_TTWLISTS, 0);
            }
        }
    }

	/**
	 * Resets the cursors and the completion flag but not mIsLoaded, so the next batches re-walk
	 * the existing query results from the start.
	 */
	void clearList() {

		mNumberLoadedTrips = 0;
		mNumberLoadedWP = 0;
        mNumberLoadedLog = 0;
        mNumberLoadedWish = 0;
        setListComplete(false);

		if (!mListAdapter.isEmpty()) {
			mListAdapter.clearData();
			mListAdapter.notifyDataSetChanged();
		}
	}

	private void clearCashedList(ListType type) {
		if ((type == ListType.LOG_LIST) && (mLogList != null)) {
			mLogList.clear(); mLogList = null;
		} else if ((type == ListType.WISH_LIST)
				&& (mWishList != null)) {
			mWishList.clear();mWishList = null;
		}
	}

	private void clearCurrentCashedList() {
		clearCashedList(mListType);
	}

	/**
	 * Both accessors lock the fragment, the same monitor that guards mTempList.
	 */
	private synchronized boolean isListComplete() { return mIsListComplete; }
	private synchronized void    setListComplete(boolean bSet) { mIsListComplete = bSet; }

	/**
	 * Replaces the current type's copy with a snapshot of the adapter's rows, and only when the
	 * list is non-empty and complete.
	 */
	private boolean storeCachedList() {
		//Store the list only if not empty and if the result set has been completely loaded
		if (mListAdapter.isEmpty() || !isListComplete())
			return false;

		boolean bRet = true;

		if (mListType == ListType.LOG_LIST) {
			clearCashedList(mListType);
			mLogList = new Vector<TTWListItem>(mListAdapter.getList());
            int nTemp = mLogList.size();

		} else if (mListType == ListType.WISH_LIST) {
			clearCashedList(mListType);
			mWishList = new Vector<TTWListItem>(mListAdapter.getList());
            int nTemp = mWishList.size();
		} else
			bRet = false; 
		return bRet;
	}

	/**
	 * Restores only into an empty adapter and marks the list complete, so StartListRunning skips
	 * the batch job.
	 */
	private boolean restoreCachedList(ListType type) {
        boolean bRet = false;

        if (mListAdapter.isEmpty()) {
            if ((type == ListType.LOG_LIST) && (mLogList != null)) {
                mListAdapter.add(mLogList);

                setListComplete(true);
                bRet = true;
            } else if ((type == ListType.WISH_LIST) && (mWishList != null)) {
                mListAdapter.add(mWishList);
                setListComplete(true);
                bRet = true;
            }
        }
		return bRet;
	}
	
	/**
	 * Drops the current type's copy and clears mIsLoaded, so the queries run again before new
	 * batches are read.
	 */
	public void completelyUpdateList() {
        clearCurrentCashedList();
        mIsLoaded = false;
        StartListRunning(true);
	}

    /**
     * Drops both copies but keeps mIsLoaded, so the lists are rebuilt from the existing query
     * results without querying again.
     */
    public void completelyUpdateLists() {
        clearCashedList(ListType.LOG_LIST);
        clearCashedList(ListType.WISH_LIST);

        StartListRunning(true);
    }
	
	/**
	 * The outgoing list is saved before the type changes. Without bClearTasks, the incoming type's
	 * copy is restored when one exists; with it, that copy is discarded and the queries run again.
	 */
	synchronized void setListType(ListType inListType, boolean bClearTasks) {
		if(mListType != inListType){

			storeCachedList();
			
            mListType = inListType;

            if (!bClearTasks) {
                StartListRunning(true);
            } else {
                completelyUpdateList();
            }
		}
	}

	
	/**
	 * Each entry pairs a numeric id, a string resource and a query sort term. Each lookup returns
	 * the first match and falls back to Undefined's values when nothing matches.
	 */
	static public enum Sorts {
		Undefined(0,	-1				, ""),
        Type(1,			R.string.ID_TYPE			, "type"),
		Difficulty(2,	R.string.ID_ORV_SEARCH_FILTER_HEADER_DIFFICULTY, "difficulty"),
		Raiting(3, 		R.string.ID_RATING, "rating"),
		Source(4,		R.string.ID_ORV_SEARCH_SORT_BY_SOURCE	, "author"),
		Length(5, 		R.string.ID_ORV_SEARCH_SORT_BY_LENGTH	, "length"),
		Nearest(6, 		R.string.ID_ORV_SEARCH_SORT_BY_NEAREST, "nearest"),
		Date(7, 		R.string.ID_ORV_SEARCH_SORT_BY_DATE, "date"),
		Name(8, 		R.string.ID_NAME, "name");

		final int id;
		final int resourceId;
		final String sortParametr;
		
		Sorts(int id, int res, String par){
				this.id = id;
            this.resourceId = res;
				this.sortParametr = par;
		};

		public int getId() {
			return id;
		}
	
		public int getResourceId() {
			return resourceId;
		}
	
		public String getSortParametr() {
			return sortParametr;
		}
		
		static public int getSortsResourceIdById(int id){
			int result = Sorts.Undefined.getResourceId();
			for (Sorts value : Sorts.values()) {
				if(value.getId() == id){
					result = value.getResourceId();
					break;
				}
			}

			return result;
		}
		
		static public int getSortsIdIdByResourceId(int resourceId){
			int result = Sorts.Undefined.getId();
			for (Sorts value : Sorts.values()) {
				if(value.getResourceId() == resourceId){
					result = value.getId();
					break;
				}
			}
			return result;
		}
		
		static public String getSortParamertrByResourceId(int resourceId){
			String result = Sorts.Undefined.getSortParametr();
			for (Sorts value : Sorts.values()) {
				if(value.getResourceId() == resourceId){
					result = value.getSortParametr();
					break;
				}
			}
			return result;
		}
		
	}
	
	/**
	 * Sorts the adapter's rows in place while holding the list's monitor. Resource ids other than
	 * name and date are ignored.
	 */
	void sort(int resourceId){		
		switch(resourceId){
		case R.string.ID_NAME:
            synchronized (mListAdapter.getList()) {
                Collections.sort(mListAdapter.getList(), new TTWListItemHelper.NameComparator());
            }

            mListAdapter.notifyDataSetChanged();

			break;
		case R.string.ID_ORV_SEARCH_SORT_BY_DATE:
            synchronized (mListAdapter.getList()) {
                Collections.sort(mListAdapter.getList(), new TTWListItemHelper.DateComparator());
            }

            mListAdapter.notifyDataSetChanged();

			break;
		default : break;	
		}
	}

	/**
	 * Each checked row is loaded from storage, deleted through the provider that matches its type,
	 * and removed from the adapter; the checks are cleared afterwards.
	 */
	public void deleteSelectedItems() {
		if (mListAdapter == null || mListAdapter.isEmpty() || mListAdapter.isChecklistEmpty()) {				// Empty list, nothing to do
			return;
		}

		List<TTWListItem> checkedItems = mListAdapter.getCheckedList(); 

		TTWListItem item;
		for (int i=0; i<checkedItems.size(); i++) {
			item = checkedItems.get(i);
            Trip trip;
            Waypoint waypoint;

            switch(item.GetType()) {
				case TRIP_TYPE: case TRAIL_TYPE:
                    trip = new Trip();
                    TripDataProvider.GetObjectById(item.GetID(), trip);
                    mDataProvider.DeleteObject(trip);
					break;			
				case WAYPOINT_TYPE: case ADDRESS_TYPE: case POI_TYPE:
                    waypoint = new Waypoint();
                    WaypointDataProvider.GetObjectById(item.GetID(), waypoint);
                    getWPDataProvider().DeleteObject(waypoint);
					break;
				default: 
					break;
			}

            mListAdapter.remove(item);
		}
		
		mListAdapter.clearCheckedItems();		
	}

	/**
	 * Finds the first row with the same id and type, reloads it from storage and replaces it in
	 * place. If no row matches, nothing changes.
	 */
	void updateItem(ItemType itemType, int idItem) {
		int ind = -1;
		
		// Get the index of the calling item (e.g. Trip) in the list
		TTWListItem itemTemp = null;
		TTWListItem itemRes = null;
		
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			itemTemp = mListAdapter.getItem(i);
			if (itemTemp.GetID() == idItem &&
				itemTemp.GetType() == itemType) {
				ind = i;
				break;
			}
		}

		if(ind >= 0) {
			// Load requested item data
			switch(itemType) {
				case WAYPOINT_TYPE: case ADDRESS_TYPE: case POI_TYPE:
					Waypoint wp = new Waypoint();
					WaypointDataProvider.GetObjectById(itemTemp.GetID(), wp);
						itemRes = TTWListItemHelper.getWPListItem(wp, getActivity());
					break;
				case TRIP_TYPE: case TRAIL_TYPE:
					Trip trip = new Trip();
					TripDataProvider.GetObjectById(itemTemp.GetID(), trip);
                    itemRes = TTWListItemHelper.getTripItem(trip, mListType, getActivity());
					break;			
				default:
					break;
			}

			if(itemRes != null) {
                // The saved copy of the current list would be stale after an in-place edit, so it
                // is dropped.
                clearCurrentCashedList();
				mListAdapter.set(ind, itemRes);
                mListAdapter.notifyDataSetChanged();
			}
		}
	}

	public void addEntriesToTrip(Trip trip) {
		TrackDataProvider tripTemp = null;
		TTWListItem item = null;
		int itemID;
		int count = mListAdapter.getCheckedList().size();
		int[] objIDs = new int[count];
		for (int i=0; i<count; i++) {
			item = mListAdapter.getCheckedItem(i);
			itemID = item.GetID();
			// For trail rows, the id of the trip's track from getTripTrack is copied instead of
			// the row's own id.
			if(ItemType.TRAIL_TYPE == item.GetType()) {
				Track t = WPTrailTripManager.getTripTrack(itemID, tripTemp);
				objIDs[i] = t.GetID();
			} else {
				objIDs[i] = itemID;
			}
		}

        TripDataProvider.CopyObjects(trip.GetID(), objIDs, true);
		// Refresh the trip's parameters after copying the entries into it
		WPTrailTripManager.updateTripParameters(trip);
	}

	
	public void createNewTrip(String tripName) {
		if (mDataProvider == null)
			return;
		
		// The trip is added first; when a user is logged in, the locally stored user name is set
		// as its Author value, and then the checked rows are copied into it.
		Trip trip = new Trip();
		trip.SetName(tripName);
		mDataProvider.AddObject(trip);
		
		/** add user name under whom the trip was recorded */
		if (EngineManager.getEngineManager().getEngine().IsLoggedIn()){

			/** get the current user */
			String author = ORVLiveDBManager.getUserNameLocally(getActivity());

			trip.SetKeyValue("Author", author);
		}

		addEntriesToTrip(trip);
	}

	public void updateList() {
		mListAdapter.changeList();
	}
	
	/**
	 * Entering selection mode clears earlier checks; any exception from the adapter is ignored.
	 */
	public void setSelectionMode(boolean isChecked) {
		try {
			
			mIsSelectionType = isChecked;

            if (isChecked)
				mListAdapter.clearCheckedItems(); 
			
			((MapLoaderListAdapter) mListAdapter).setSelectionMode(mIsSelectionType);
			
		} catch(Exception e) {}
	}

	/**
	 * Acts only on a change. The current type's copy is dropped because the filter changes its
	 * rows, and the existing query results are re-walked.
	 */
	public void setHideTrips(boolean isChecked) {
		if(mIsHideTrips != isChecked) {
			mListAdapter.clearCheckedItems(); 
			
			mIsHideTrips = isChecked;
			clearCurrentCashedList();
			StartListRunning(true);
		}
	}
	
	public boolean isLoaded(){
		return mIsLoaded;
	}
	
	public void updateSortParameter() {
	    /*Save the current list Sort parameter*/
		String s = getArguments().getString("JournalActivity.mSettingSortType");
		if (s!=null){
			mSortParameter = s;
		}
	}
	
	/**
	 * Returns false when the adapter call throws, for example when no adapter exists.
	 */
	public boolean isCheckedListEmpty() {
		boolean retValue = false;
		try { 
			retValue = mListAdapter.isChecklistEmpty(); 
		} catch(Exception e){}
		return retValue;
	}

}
