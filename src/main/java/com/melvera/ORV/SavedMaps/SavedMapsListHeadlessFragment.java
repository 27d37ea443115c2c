/*
 * Keeps a retained, view-less fragment that owns the saved-maps list adapter and feeds it the
 * device's saved raster and vector map caches in chunks. The adapter runs jobs by id, calling
 * delayedLoad to do the work and delayedLoadComplited to act on the result: list-update jobs read
 * up to 4, then 10, new entries into a temporary batch, and the completion step merges that batch,
 * queues a preview-render job per new row and queues the next update until the list is complete.
 * Preview bitmaps come from a lazily built MapPreview and live in a memory-bounded LRU cache.
 * Listeners are held weakly and told when loading starts, when a row's preview is ready and when
 * processing ends.
 */
package com.melvera.ORV.SavedMaps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.DelayedLoadList.AbsDelayedLoadListFragment;
import com.melvera.ORV.DelayedLoadList.MapCacheItem;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.MapPreview;
import com.melvera.ORV.Util.NonClosableHolder;
import com.quanotra.EML.NamedCacheManager;
import com.quanotra.EML.NamedRasterCache;
import com.quanotra.EML.NamedRasterCacheManager;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.CombinedDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class SavedMapsListHeadlessFragment extends AbsDelayedLoadListFragment<SavedMapsListItem, SavedMapsListFragment.SaveMapItemFieldName>
{
	public static final String TAG = SavedMapsListHeadlessFragment.class.getCanonicalName();
	
	/**
	 * Created on demand by getMapPreview at the adapter's current row size; the reset job closes
	 * it and sets it back to null so the next render builds a new one.
	 */
	private MapPreview mMapPreview = null;
	private Bitmap mEmptyBitmapImage = null;
	/**
	 * Read and written only through the synchronized isListComplete and setListComplete, since the
	 * update job and its completion step both use it.
	 */
	private boolean mIsListComplete = false;
	/**
	 * Set once the engine query succeeds; clearList does not reset it, so later reloads skip the
	 * query.
	 */
	private boolean mIsLoaded = false;
	/**
	 * The first chunk is smaller than later ones (4 against 10) so the first rows appear sooner.
	 */
	private final int FIRST_READ_COUNT = 4;
    private final int READ_COUNT = 10;
    /**
     * Running total of raster plus vector caches consumed; populate uses zero here to pick the
     * first-chunk size.
     */
    private int mNumberLoaded = 0;
    private int mVectorNumberLoaded = 0;
    private int mRasterNumberLoaded = 0;
    private int mNumberGenerated = 0;
    /**
     * Batch built by populateList and taken by the update completion step; every access holds this
     * fragment's lock, and the completion step sets it to null once merged.
     */
    private Vector<SavedMapsListItem> mTempList = null;
    public CombinedDataProvider mCombinedDataProviderLog = new CombinedDataProvider();
    
    private boolean mIsSelectionType = false;
    
    /**
     * onDataProcessStarted fires when a run starts on an empty adapter; onDataProcessEnded fires
     * after the last row's preview when the list is complete, or at once if the complete list has
     * no rows.
     */
    public static interface SaveMapListDataProcessListener {
    	void onDataProcessStarted();
    	void onDataProcessEnded();
    }
    
    public static interface SaveMapListDataChangeListener {
    	void onItemUpdated(int itemIndex, SavedMapsListItem item);
    }
    
    /**
     * Weak references, so this retained fragment does not keep an activity-side listener alive
     * after that listener is gone.
     */
    private WeakReference<SaveMapListDataChangeListener> mListener = new WeakReference<SaveMapListDataChangeListener>(null);
    private WeakReference<SaveMapListDataProcessListener> mProcessListener = new WeakReference<SaveMapListDataProcessListener>(null);
    
    public void setDataChangeListener(SaveMapListDataChangeListener l) {
    	mListener = new WeakReference<SaveMapListDataChangeListener>(l);
    }
    
    public void setDataProcessListener(SaveMapListDataProcessListener l) {
    	mProcessListener = new WeakReference<SaveMapListDataProcessListener>(l);
    }

	public SavedMapsListHeadlessFragment()
	{
		// Keep this headless fragment (and the map preview it owns) across configuration changes.
		setRetainInstance(true);
	}
    
	
	
	/**
	 * One tenth of the maximum heap, e.g. a 256 MB limit gives a budget of 26,843,545.
	 */
	private final int maxMapCacheMemory = (int) (Runtime.getRuntime().maxMemory() * 0.1);
	
	/**
	 * Previews keyed by the identity hash of their list item, sized by MapCacheItem.sizeOf so
	 * large bitmaps push out the least recently used ones.
	 */
	LruCache<Integer, MapCacheItem> mMapImageCache = new LruCache<Integer, MapCacheItem>(maxMapCacheMemory)
	{		
		@Override
		protected int sizeOf(Integer key, MapCacheItem value) 
		{			
			return value.sizeOf();
		}
		
		@Override
	    protected void entryRemoved(boolean evicted, Integer key, MapCacheItem oldValue, MapCacheItem newValue) {
			Log.e("MapCache", "removed " + key.toString());
			oldValue.clear();			 
	    }
	    
	};	
	
	
	/**
	 * Queues the preview-destroy job before the regenerate-all job, so the renders after it build
	 * a new MapPreview at the size the adapter recomputes. Evicting the cache clears every old
	 * bitmap immediately.
	 */
	public void killMapCacheOnScreenRotation()
	{
		postMapPreviewDestroyJob();
		mMapImageCache.evictAll();
		getSMLAdapter().mapDimentionsShouldBeUpdated();
		generateMapPreview();
	}
	
	
	/**
	 * mListAdapter is always a SavedMapsListAdapter here, because createAdapter is its only source
	 * in this class.
	 */
	private SavedMapsListAdapter getSMLAdapter()
	{
		return (SavedMapsListAdapter)mListAdapter;
	}
	
	/**
	 * Returns null, so the fragment has no view of its own; it only decodes the placeholder map
	 * bitmap from resources.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mEmptyBitmapImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.bg_map)).getBitmap();
		return null;
	}	
	
	/**
	 * Builds the adapter on first attach only; after a rotation the retained instance keeps its
	 * adapter and worker thread.
	 */
	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
	    createAdapter();
	}
	
	@Override
	public void onDetach()
	{
	    super.onDetach();
	}
	
	/**
	 * Stops the adapter's job thread before the fragment is torn down so no job runs against a
	 * destroyed fragment.
	 */
	@Override
	public void onDestroy()
	{
		if (mListAdapter != null)
			mListAdapter.stopThread();
	    super.onDestroy();
	}
	
	// Job ids: 2000 = load next list chunk, 1000 = render map preview for an item,
	// 3000 = destroy map preview, 40000 = regenerate all map previews.
	@Override
	public boolean delayedLoad(int action , int position , NonClosableHolder<SavedMapsListItem> item)
	{
	    boolean ret = false;

	    if (action == SavedMapsListAdapter.JOB_ID_UPDATE_SAVED_MAP_LIST)
		{		
	        populate();
	        Log.i("SavedMaps", "List populated");
	        ret = true;
		}
	    else if (action == SavedMapsListAdapter.JOB_ID_LOAD_SAVED_MAP)
	    {        
	    	// A suspended adapter skips the render and returns false, so no completion callback is
	    	// reported as a success.
	    	if(mListAdapter.isSuspended())
	    		return ret;
	    	
	    	SavedMapsListItem info_item = item.get();
	    	// Keyed by object identity rather than equals, so two distinct rows that compare equal
	    	// still get separate cache entries.
	    	Integer cacheKey = System.identityHashCode(info_item);
	    	
	    	EngineManager engineManager = EngineManager.getEngineManager();
	        OnlineRasterMapsManager theOnlineRasterMapsManager = engineManager.getEngine().getOnlineRasterMapsManager();
	        // The engine's online raster layer is switched per item before rendering, so a raster
	        // row renders with it on and a vector row with it off.
	        if (theOnlineRasterMapsManager != null)
	        {
	        	if (info_item.isRasterMapEnable())
	        	{	                         
		            theOnlineRasterMapsManager.Enable();
	        	}
	        	else
	        	{
		            theOnlineRasterMapsManager.Disable();
		        }
	        }

	        if (getMapPreview() != null)
	        {
	        	Bitmap mapBmp = null;
	        	if (info_item.isRasterMapEnable())
	        	{
	        		mapBmp = getMapPreview().getRasterMapRectPreviewBitmap(info_item.getBoundingBox(), info_item.getName());
	        	}
	        	else
	        	{
	        		mapBmp = getMapPreview().getMapRectPreviewBitmap(info_item.getBoundingBox(), 0, 0);
	        	}
	        	// No preview or a failed render leaves the cache untouched and returns false.
	        	if (mapBmp != null)
	        	{
	        		MapCacheItem mapCacheItem = MapCacheItem.create(mapBmp);
	        		
	        		// Entries are keyed by the item itself, so a later render for the same item
	        		// replaces, and clears, the earlier bitmap.
	        		mMapImageCache.put(cacheKey, mapCacheItem);
			
	        		// The row keeps only a weak link to the cached bitmap; the LRU cache alone
	        		// decides how long it lives.
	        		item.get().setMapCacheWeak(mapCacheItem);
	        		
	        		Log.i("LoadSavedMap", "Map " + cacheKey + " " + position + " loaded");
	        		
	        		ret = true;
	        	}
	        }
	    }
	    else if (action == SavedMapsListAdapter.JOB_ID_SAVED_MAP_RESET_MAP)
	    {
	        // Closing releases the preview renderer; getMapPreview recreates it lazily for the
	        // next render job.
	        if (mMapPreview != null)
	        {
	            mMapPreview.close();
	            mMapPreview = null;
	        }
	        
	        ret = true;
	    }
	    else if (action == SavedMapsListAdapter.JOB_ID_GENERATE_MAP_PREVIEWS)
	    {
	    	// Nothing to do here; the per-row render jobs are queued in delayedLoadComplited.
	    	ret = true;
	    }
	    
	    
	    return ret;
	}
	
	
	
	/**
	 * Runs the three engine queries once; populate treats a false result as an empty, complete
	 * list.
	 */
	private boolean LoadList()
	 {				
		 boolean ok;
		 String[] vQueries = new String[3];
	     vQueries[0] = "search(trips), sort_by(date), tag(type(trip)) & tag(Published(-))";
	     vQueries[1] = "search(trips), sort_by(date), tag(type(trail)) & tag(Published(-))";
	     vQueries[2] = "search(waypoints_in_trips), sort_by(date), tag(Type(Waypoints)) & tag(WishlistWPs(-))";
		 ok = mCombinedDataProviderLog.QueryObjects(vQueries, true);	
		 
		 return ok;
	 }
	
	/**
	 * Runs in the update job. Each call reads one chunk, and the completion step queues the next
	 * call until setListComplete(true) has been recorded.
	 */
	private void populate()
	{
		if (!mIsLoaded)
		{
			mIsLoaded = LoadList();
			Log.d("QuerySavedMaps", String.format(Locale.getDefault(), "populate() - mIsLoaded = %b", mIsLoaded));
			if (!mIsLoaded)
			{
				setListComplete(true);
				return;
			}
		}
		
		if (!isListComplete())
		{
			// list not complete yet
			int count;
			if (mNumberLoaded == 0) // if first read
				count = FIRST_READ_COUNT;
			else
				count = READ_COUNT;
			
			boolean complete = populateList(count);
			Log.d("PopulateSavedMaps", String.format(Locale.getDefault(), "populate: count = %d, complete = %b", count, complete));
			setListComplete(complete);
		}
	}

	/**
	 * Searches first the current batch, then the rows already in the adapter, for an entry equal
	 * to item per SavedMapsListItem.equals. On a match it marks that entry as also raster or
	 * vector and copies size and area onto it, so a map saved in both forms shows as one row;
	 * vItem is used only when isRaster is false and rItem only when it is true.
	 */
	protected boolean isSavedMapListItemExist(
								Vector<SavedMapsListItem> list, 
								SavedMapsListItem item,
								NamedCacheManager.NamedCacheInfo vItem,
								NamedRasterCache rItem,
								boolean isRaster)
	{
		boolean res = false;
		SavedMapsListItem obj;
		for (Iterator<SavedMapsListItem> iterator = list.iterator(); iterator
				.hasNext();)
		{
			obj = iterator.next();
			if (obj.equals(item))
			{
				res = true;
				if (isRaster)
				{
					obj.setRasterMapEnable(true);
					obj.setRasterSize(rItem.getSizeInBytes());
					obj.setRasterArea(rItem.getAreaInSqMeters());
				}
				else
				{
					obj.setVectorMapEnable(true);
					obj.setVectorSize(vItem.mFileSize);
					// Vector areas are stored in square kilometres and converted to square metres
					// to match the raster area, e.g. 2.5 becomes 2,500,000.
					obj.setVectorArea((long)(vItem.mAreaSqKm * 1E06));
				}
				break;
			}
		}
		
		if(!res && mListAdapter.getList() != null)
		{
			for (Iterator<SavedMapsListItem> iterator = mListAdapter.getList().iterator(); iterator
					.hasNext();)
			{
				obj = iterator.next();
				if (obj.equals(item))
				{
					res = true;
					if (isRaster)
					{
						obj.setRasterMapEnable(true);
						obj.setRasterSize(rItem.getSizeInBytes());
						obj.setRasterArea(rItem.getAreaInSqMeters());
					}
					else
					{
						obj.setVectorMapEnable(true);
						obj.setVectorSize(vItem.mFileSize);
						obj.setVectorArea((long)(vItem.mAreaSqKm * 1E06));
					}
					break;
				}
			}
		}

		return res;
	}
	
	/**
     * Loads up to count further raster and vector maps into the temporary list.
     * @return true, if no more items were added (list is completed)
     */
    public boolean populateList(int count)
    {		
		// Works on local copies of the counters and writes them back only after each loop
		// finishes, so an early return discards that loop's progress and the next call restarts
		// from the last stored position.
		Vector<SavedMapsListItem> list = new Vector<SavedMapsListItem>();
		int iAdded = 0;
		int nRasterNumberLoaded = mRasterNumberLoaded;
		int nVectorNumberLoaded = mVectorNumberLoaded;
						
	    EngineManager engineManager = EngineManager.getEngineManager();
	    NamedRasterCacheManager rasterManager = engineManager.getEngine().getNamedRasterCacheManager();
	    List<NamedRasterCache> rasterList = new ArrayList<NamedRasterCache>();
	    rasterList.clear();
	    if (rasterManager != null) {
	    	rasterList = rasterManager.getCachesList();
		}
	    NamedCacheManager cashManager = engineManager.getEngine().getNamedCacheManager();
		List<NamedCacheManager.NamedCacheInfo> vectorList = new ArrayList<NamedCacheManager.NamedCacheInfo>();
	    vectorList.clear();
	    if (cashManager != null) {
	    	cashManager.GetNamedCachesInfo(vectorList);
	    }
	    
	    
	    // Raster caches are consumed before any vector cache; vectors are read only once every
	    // raster cache has been taken or count is reached.
	    while (nRasterNumberLoaded < rasterList.size() && iAdded < count)
	    {	   	    
		    // Returns false (not complete) when the job is interrupted or the fragment is
		    // detached, dropping the partial batch.
		    if(Thread.interrupted() || this.getActivity() == null)
			{
		    	return false;
			}

		    
			NamedRasterCache item = rasterList.get(nRasterNumberLoaded);
			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
			// Cache times are in seconds; the L suffix makes the conversion to milliseconds use
			// long arithmetic.
			String date = formatter.format(new Date(item.getDateTime() * 1000L));
			
			SavedMapsListItem listItem = new SavedMapsListItem(
					nRasterNumberLoaded, 
					item.hashCode(), 
					item.getName(), 
					date, 
					item.getGeoRectangle(), 
					0,
					item.getSizeInBytes(), 
					0, 
					item.getAreaInSqMeters(), 
					true, 
					false);
			nRasterNumberLoaded++;

			if (listItem != null)
			{
				if (isSavedMapListItemExist(list, listItem, null, item, true) == false)
				{
					list.add(listItem);
				}
				// A merged duplicate still counts toward count, so a chunk can add fewer than
				// count new rows.
				iAdded++;
			}		
		}
		// e.g. count 4 with 3 raster and 5 vector caches: the raster loop stores 3, the vector
		// loop takes 1, and mNumberLoaded ends at 4; the next call (count 10) takes the remaining
		// 4 vectors and ends at 3 + 5 = 8.
		mNumberLoaded = nRasterNumberLoaded;
		mRasterNumberLoaded = nRasterNumberLoaded;

		
		while (nVectorNumberLoaded < vectorList.size() && iAdded < count)
	    {	   	    
		    if(Thread.interrupted() || this.getActivity() == null)
			{
		    	return false;
			}

		    
			NamedCacheManager.NamedCacheInfo item = vectorList.get(nVectorNumberLoaded);
			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
			String date = formatter.format(new Date(item.mCreationTime * 1000L));			
			
			// Vector ids continue after the raster ones, e.g. with 3 raster caches the first
			// vector gets id 3.
			SavedMapsListItem listItem = new SavedMapsListItem(
					nRasterNumberLoaded + nVectorNumberLoaded, 
					item.hashCode(), 
					item.mName, 
					date, 
					item.mRect, 
					item.mFileSize, 0, 
					(long)(item.mAreaSqKm * 1E06), 
					0, 
					false, 
					true);
			nVectorNumberLoaded++;

			if (listItem != null)
			{
				if (isSavedMapListItemExist(list, listItem, item, null, false) == false)
				{
					list.add(listItem);
				}
				iAdded++;
			}
		}    	
	    // The vector counter is cumulative across calls, so this yields the raster total plus the
	    // vector total.
	    mNumberLoaded += nVectorNumberLoaded;
	    mVectorNumberLoaded = nVectorNumberLoaded;
	    
	  
		// An empty batch leaves mTempList as it was; the completion step then merges nothing.
		if (!list.isEmpty())
		{
			synchronized (SavedMapsListHeadlessFragment.this)
			{
				mTempList = list;
			}
		}
		
		// Only a call that reads no cache at all marks the list complete, so one extra update job
		// runs after the last non-empty chunk.
		return iAdded == 0;
    }
    
    @Override
    public boolean delayedLoadComplited(int action , int position , SavedMapsListItem item)
    {
        boolean ret = false;
   
	    // Runs after a row's preview render, whether or not it produced a bitmap.
	    if (action == SavedMapsListAdapter.JOB_ID_LOAD_SAVED_MAP)  	       	        
	    {

	    	ret = true;
    	    
        	if (mListener.get() != null)
        	{
            	// The list is re-sorted after jobs are queued, so the row is looked up by
            	// identity; the queued position is used only if the item is no longer present.
            	int currentIndex = currentIndexOf(item);
            	mListener.get().onItemUpdated(currentIndex >= 0 ? currentIndex : position, item);
            	
            	// Processing ends when the row at the last position finishes and no more chunks
            	// are due; this check only runs when a data-change listener is set.
            	if (isListComplete() && mListAdapter.getCount()-1 == position)
        		{
            		if (getMapPreview() != null)
                		getMapPreview().clearSavedMapNamesList();
            		
        			if (mProcessListener != null && mProcessListener.get() != null)
        			{
        				mProcessListener.get().onDataProcessEnded();
        			}
        		}
        	}
	    }
        else if (action == SavedMapsListAdapter.JOB_ID_UPDATE_SAVED_MAP_LIST)
        {
            Log.i("MeMe", "notifyDataSetChanged() posted after list update");
          
            Vector<SavedMapsListItem> list;	        
	        synchronized (SavedMapsListHeadlessFragment.this)
	        {
	            list = mTempList;
	        }
	        
	        if (list != null)
	        {
	            // Rows from index min onward are the new batch; e.g. 4 existing rows plus 3 new
	            // ones queue render jobs for indices 4, 5 and 6.
	            int min = mListAdapter.getCount();
	            
	            List<SavedMapsListItem> list_tmp = new ArrayList<SavedMapsListItem>(list);
        	    Collections.sort(list_tmp, new SavedMapsListItem.NameComparator());
        	    mListAdapter.add(list_tmp);
        	    
        	    int size = mListAdapter.getCount();        	    
        	    
        	    // Queue map preview generation for the newly added items
        	    for (int n = min;n<size;++n)
        	    {
        	        mListAdapter.addItemIndexToJob(SavedMapsListAdapter.JOB_ID_LOAD_SAVED_MAP, n, mListAdapter.getItem(n));
        	    }
        	    
	            // The whole list is re-sorted by name after the batch is appended, so queued
	            // indices may no longer match rows; the item passed with each job keeps the render
	            // tied to the right entry.
	            Collections.sort(mListAdapter.getList(), new SavedMapsListItem.NameComparator());
	            
	            mListAdapter.notifyDataSetChanged();
	            
	            synchronized (SavedMapsListHeadlessFragment.this)
	            {
	                mTempList = null;
	            }
	        }
	        
	        Log.d("SavedMaps", String.format(Locale.getDefault(), "mIsListComplete = %b", mIsListComplete));
	        
	        // Chains the next chunk; each update job queues its successor only after its batch has
	        // been merged.
	        if (!isListComplete())
	        {
	            mListAdapter.addItemIndexToJob(SavedMapsListAdapter.JOB_ID_UPDATE_SAVED_MAP_LIST, 0);
	            Log.i("SavedMaps", "added next data load step");
	        }
	        else if (mListAdapter.getCount() == 0)
	        {
	            // no data, so must run manually
	            if (mProcessListener != null && mProcessListener.get() != null)
				{
					mProcessListener.get().onDataProcessEnded();
				}
	        }
	        ret = true;
	       
	    }
        else if (action == SavedMapsListAdapter.JOB_ID_GENERATE_MAP_PREVIEWS)
        {
    	    // Queues a render job for every current row, used after the cache is dropped on
    	    // rotation.
    	    int size = mListAdapter.getCount();        	    

    	    for (int n = 0;n<size;++n)
    	    {
    	        mListAdapter.addItemIndexToJob(SavedMapsListAdapter.JOB_ID_LOAD_SAVED_MAP, n, mListAdapter.getItem(n));
    	    }

    	    ret = true;
        }
        
        return ret;
    }
	
    
    /**
     * Compares references, not equals, so equal but distinct rows are not confused; returns -1
     * when absent or when the adapter has no list.
     */
    private int currentIndexOf(SavedMapsListItem item)
    {
        List<SavedMapsListItem> rows = mListAdapter.getList();
        if (rows != null)
        {
            for (int i = 0; i < rows.size(); ++i)
            {
                if (rows.get(i) == item)
                    return i;
            }
        }
        return -1;
    }
    
    /**
     * Synchronized so the job thread and the completion step see the same flag value.
     */
    private synchronized boolean isListComplete()
    {
        return mIsListComplete;
    }
    
    private synchronized void setListComplete(boolean isComplete)
    {
        this.mIsListComplete = isComplete;
    }
	
	/**
	 * Builds the preview only when the adapter reports a valid row size; any exception is
	 * swallowed and null is returned, which every caller checks.
	 */
	private MapPreview getMapPreview()
	{
		if(mMapPreview == null)
		{	
			try
			{
				SavedMapsListAdapter.MapAndDetailsRealSize mapSize = getSMLAdapter().getRealSizeHolder();
				if(mapSize.isValid())
				mMapPreview = new MapPreview((MainApplication) getActivity().getApplication(), 
																		EngineManager.getEngineManager().getEngine(), 
																			mapSize.width(),
																			mapSize.height(), 
																			1);
			}
			catch(Exception e){ }
		}
		return mMapPreview;
	}
	
	/**
	 * The -1 position accompanies a job that concerns no row.
	 */
	public void postMapPreviewDestroyJob()
	{
	    if (mListAdapter != null)
	    	mListAdapter.addItemIndexToJob(SavedMapsListAdapter.JOB_ID_SAVED_MAP_RESET_MAP, -1);
	}
	
	
	private void generateMapPreview()
	{
	    if (mListAdapter != null)
	    	mListAdapter.addItemIndexToJob(SavedMapsListAdapter.JOB_ID_GENERATE_MAP_PREVIEWS, -2);
	}
	
	/**
	 * _id is an adapter position; the row object at that position is passed with the job.
	 */
	public void generateMapPreviewForItem(int _id)
	{
		if (mListAdapter != null)
	    	mListAdapter.addItemIndexToJob(SavedMapsListAdapter.JOB_ID_LOAD_SAVED_MAP, _id, mListAdapter.getItem(_id));
	}
	
	/**
	 * Maps each field of a row to its view id, registers the reset job with the adapter and starts
	 * its worker thread; runs only when no adapter exists yet.
	 */
	private void createAdapter()
	{
	    if (mListAdapter == null)
	    {
	    	
			Map<SavedMapsListFragment.SaveMapItemFieldName, Integer> fieldMap = new HashMap<SavedMapsListFragment.SaveMapItemFieldName, Integer>();
			fieldMap.put(SavedMapsListFragment.SaveMapItemFieldName.FIELD_MAP, R.id.SavedMapsItemMapView);
			fieldMap.put(SavedMapsListFragment.SaveMapItemFieldName.FIELD_NAME, R.id.SavedMapsListItemName);
			fieldMap.put(SavedMapsListFragment.SaveMapItemFieldName.FIELD_DATE, R.id.SavedMapsListItemDate);
			fieldMap.put(SavedMapsListFragment.SaveMapItemFieldName.FIELD_RIGHT_CHECKBOX, R.id.SavedMapsListRightPartCheckBox);
			fieldMap.put(SavedMapsListFragment.SaveMapItemFieldName.FIELD_CHECKBOX , R.id.SavedMaps_list_selection_checkbox);
			SavedMapsListAdapter adapter = new SavedMapsListAdapter(getActivity(), R.layout.orv_saved_maps_list_item, fieldMap);
			adapter.setLayouts(R.layout.orv_saved_maps_list_item, R.layout.orv_journal_list_item_rating);
			adapter.addDelayedLoadJob(SavedMapsListAdapter.JOB_ID_SAVED_MAP_RESET_MAP);
			adapter.startThread();
			setListAdapter(adapter);
	    }
	}
	
	
	public void run()
	{
	    StartListRunning(true);
	}
	
	/**
	 * Starts loading only when the adapter has no rows, so calling run again on a filled list does
	 * nothing; clearList must be called first to reload.
	 */
	private void StartListRunning(boolean clearList)
	{
	    if (mListAdapter.isEmpty())
	    {
	    	if (mProcessListener != null && mProcessListener.get() != null)
			{
	    		mProcessListener.get().onDataProcessStarted();
			}
	        mListAdapter.addItemIndexToJob(SavedMapsListAdapter.JOB_ID_UPDATE_SAVED_MAP_LIST, 0);
	    }
	}
	
	/**
	 * Resets the read positions and the complete flag so the next run reads from the first cache
	 * again; the engine query result is reused.
	 */
	void clearList()
	{
	    mNumberLoaded = 0;
	    mRasterNumberLoaded = 0;
	    mVectorNumberLoaded = 0;
	    setListComplete(false);
	    
	    if (!mListAdapter.isEmpty())
	    {
	    	mListAdapter.clearData();
	        mListAdapter.notifyDataSetChanged();

	    }

	}
	
	/**
	 * Any exception, such as when no adapter exists yet, is swallowed after the field has been
	 * set.
	 */
	public void setSelectionMode(boolean isSelectionMode)
	{
		try
		{
			this.mIsSelectionType = isSelectionMode;
	    	getSMLAdapter().setSelectionMode(mIsSelectionType);
		}
		catch(Exception e){}
	}
	
	public void clearSelection()
	{
	    mListAdapter.clearCheckedItems();
	}
	
	public void updateView()
	{
		mListAdapter.notifyDataSetChanged();
	}
	
	public boolean isAtLeastOneItemChecked() 
	{
		return !mListAdapter.isChecklistEmpty();
	}
	
	/**
	 * Returns at once if there is no adapter, no row or no checked row. Each checked row is
	 * matched against the engine's caches by rebuilding a list item from every cache and comparing
	 * with equals; only the first match is deleted and the row removed from the adapter.
	 */
	public void deleteSelectedItems()
	{
		if(mListAdapter == null || mListAdapter.isEmpty() || mListAdapter.isChecklistEmpty())
			return;
			
		
		EngineManager engineManager = EngineManager.getEngineManager();
	    NamedRasterCacheManager rasterManager = engineManager.getEngine().getNamedRasterCacheManager();
	    // The raster list is read once, since raster caches are deleted through their own objects
	    // rather than by index.
	    List<NamedRasterCache> rasterList = rasterManager.getCachesList();
	    NamedCacheManager cashManager = engineManager.getEngine().getNamedCacheManager();
	    
		for(SavedMapsListItem item : mListAdapter.getCheckedList())
		{
			if(item.isRasterMapEnable())
			{	
				NamedRasterCache itemForDelete = null;
				for(NamedRasterCache rasterItem : rasterList)
				{
					SavedMapsListItem listItem = new SavedMapsListItem(0, rasterItem.hashCode(), rasterItem.getName(), null, 
							rasterItem.getGeoRectangle(), 0, rasterItem.getSizeInBytes(), 0, rasterItem.getAreaInSqMeters(), false, false);
					if(listItem.equals(item))
					{
						itemForDelete = rasterItem;
						break;
					}
				}
				if(itemForDelete != null)
				{
					itemForDelete.Delete();
					mListAdapter.remove(item);
				}
			}
			if(item.isVectorMapEnable())
			{					
				// The vector list is re-read for each checked row, so its indices reflect caches
				// already deleted in this loop before DeleteNamedCache is called by index.
				List<NamedCacheManager.NamedCacheInfo> vectorList = new ArrayList<NamedCacheManager.NamedCacheInfo>();
				cashManager.GetNamedCachesInfo(vectorList);
				int i = 0;
				long indexToDelete  = -1;
				for(NamedCacheManager.NamedCacheInfo vectorItem : vectorList)
				{
					SavedMapsListItem listItem = new SavedMapsListItem(0, vectorItem.hashCode(), 
							vectorItem.mName, null, vectorItem.mRect, vectorItem.mFileSize, 0, (long)(vectorItem.mAreaSqKm * 1E06), 0, false, false);
					if(listItem.equals(item))
					{
						indexToDelete = i;
						break;
					}
					++i;
				}
				if(indexToDelete >= 0)
				{
					cashManager.DeleteNamedCache(indexToDelete);
					mListAdapter.remove(item);
				}
			}
		}
		mListAdapter.clearCheckedItems();
		mListAdapter.notifyDataSetChanged();
	}

}
