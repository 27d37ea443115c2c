/*
 * Shows a map item either as a single bubble or as a list popup, placed as overlay views on the
 * map fragment, and removes them again. put inflates the bubble layout, fills it from a
 * TTWListItem and hands it to the map fragment. If the view can't be inflated or the map
 * controller or viewport isn't ready yet, DelayHandler retries the put after 200 ms. On the first
 * pre-draw after placement, onPreDraw measures the bubble and stores its tail width and height in
 * static fields. It then rebuilds a single bubble with those values and shifts both map and bubble
 * so the bubble fits inside the fragment. remove and clear tear down both overlays and reset the
 * bubble type; clear also cancels pending delayed puts.
 */
package com.melvera.ORV.Util;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ORVAbsoluteLayout;
import com.melvera.ORV.Widget.ORVImageView;
import com.melvera.ORV.Widget.ORVMapPopUpMainLayout;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Put, move or remove overlay over map
 */
public class OverlayViewController implements ViewTreeObserver.OnPreDrawListener{

	/**
	 * Fixed mnemonic passed to addHighlightPointUserData for trip markers, in place of the item's
	 * own waypoint mnemonic; the next constant does the same for trail markers.
	 */
	private static final int TRIP_MNEMONIC_ID = 255;
    private static final int TRAIL_MNEMONIC_ID = 254;
    
    /** Width of markers tail */
	private static int mTailWidth = 0;
	/**
	 * Both sizes are static, so they are shared by every controller; they stay 0 until onPreDraw
	 * measures a bubble, and the constructor resets the tail width so a new controller measures
	 * again.
	 */
	private static int mBubbleHeight = 0;

	/**
	 * Retries a postponed put on the main looper. The controller is held weakly so a queued
	 * message doesn't keep it reachable; if it has been collected, the message is dropped.
	 */
	public static class DelayHandler extends Handler {
		private static final int DELAY_ADD_MAP_OVERLAY_MESSAGE = 11111;
		
		private final WeakReference<OverlayViewController> mController;

		public DelayHandler(OverlayViewController control) {
			mController = new WeakReference<OverlayViewController>(control);
		}
		
		/**
		 * Bundles the item and rect because Message.obj carries a single object.
		 */
		private class Storage{
			final TTWListItem mInfo;
			final GeographicRect mRect;
			
			public Storage(TTWListItem info, GeographicRect rect){
				mInfo = info;
				mRect = rect;
			}
		}
		
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case DELAY_ADD_MAP_OVERLAY_MESSAGE:
				if (mController.get() != null) {
					Storage store = (Storage) msg.obj;				
					mController.get().put(store.mInfo, store.mRect, true);
				}
				break;

			default:
				super.dispatchMessage(msg);
				break;
			}
		}
		
		/**
		 * Each call queues its own message, so several pending puts may run in order if this is
		 * called repeatedly before clear().
		 */
		public void postAddOverlay(TTWListItem info, GeographicRect rect){
			Message msg = new Message();
			msg.what = DELAY_ADD_MAP_OVERLAY_MESSAGE;
			msg.obj = new Storage(info, rect);			
			this.sendMessageDelayed(msg, 200);
		}
	}

	/** Handler to change overlay views on list */
	public final DelayHandler mDelayChangeHandler = new DelayHandler(this);

	/** View, which will be used to create new overlay view */
	private  View mOverlayView = null;
	
	/** View, which show list of items*/
	private  View mOverlayList = null;

	/** ID of view, which will be used to create new overlay view */
	private final int mViewId;

	/**
	 * Measured size of the bubble recorded in put; measured values stay 0 until the view has gone
	 * through a measure pass.
	 */
	private int mHeightOffset = 0;
	private int mWidthOffset = 0;
	
	/** Listener of clicks on overlay view */
	private View.OnClickListener mOnClickListener = null;
	
	/**
	 * Source of the map fragment, root view size and resources for every operation here.
	 */
	private BaseORVMapActivity mActivity = null;
	/**
	 * Set only by put(info, searchRes); released by remove(true) and redrawn as a track by
	 * onPreDraw after a bubble rebuild.
	 */
	private SearchResult mSearchResult = null;    
	
	/**
	 * Item shown in the single bubble; onPreDraw needs it to put the bubble again.
	 */
	TTWListItem mItem = null;

	/**
	 * Map position that bubbleFitIntoMapFragment centers the camera on before shifting it.
	 */
	GeographicCoord mPosition = null;
	
	/**
	 * Set to eSingle by put, eList by addList and back to eNone by remove.
	 */
	TBubbleType mBubbleType = TBubbleType.eNone;


	public static enum TBubbleType {
		eNone (0),      
		eSingle (1),
		eList (2);

		private final int value;
		private TBubbleType(int _value) {
			value = _value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any value outside 0 to 2 (for example 7) maps to eNone, so this never returns null.
		 */
		public static TBubbleType getEnumValue(int val) {
			TBubbleType retValue = null;
			switch (val) {
			case 0: 
				retValue = TBubbleType.eNone;
				break;
			case 1: 
				retValue = TBubbleType.eSingle;
				break;		
			case 2: 
				retValue = TBubbleType.eList;
				break;			
			default:
				retValue = TBubbleType.eNone;
				break;
			}		
			return retValue;
		}
	}    


	/**
	 * viewId is the layout resource inflated by inflate for each single bubble.
	 */
	public OverlayViewController(final int viewId, final BaseORVMapActivity activity){
		mViewId = viewId;
		mActivity = activity;
		mTailWidth = 0;
	}

	/**
	 * Highlights one item by type. POI and waypoint items use their own mnemonic and differ only
	 * in the boolean flag; trip and trail items use the fixed ids. Other types, such as
	 * ADDRESS_TYPE, add nothing. Any exception is swallowed, so a missing map fragment leaves the
	 * map unchanged.
	 */
	public void addOneMapItem(TTWListItem item){
		try {
			TTWListItem.ItemType markerType = item.GetType();
			MapFragment mapFrag = mActivity.getMapFragment();
			MapController mapController = mapFrag.getMapController(); 	        
			if (markerType == TTWListItem.ItemType.POI_TYPE) {
				mapController.addHighlightPointUserData(item.getPosition(), item.GetWaypointMnemonic(), true, 0);
			} else if (markerType ==  TTWListItem.ItemType.WAYPOINT_TYPE) {
				mapController.addHighlightPointUserData(item.getPosition(), item.GetWaypointMnemonic(), false, 0);
			} else if (markerType ==  TTWListItem.ItemType.TRIP_TYPE) {
				mapController.addHighlightPointUserData(item.getPosition(), TRIP_MNEMONIC_ID, 0);
			} else if (markerType ==  TTWListItem.ItemType.TRIP_TRAIL_TYPE) {
				mapController.addHighlightPointUserData(item.getPosition(), TRAIL_MNEMONIC_ID, 0);
			}	        
		} catch (Exception e) {
            // Do nothing
		}
	}

	public void remove(){
		this.remove(true);
	}
	
	/**
	 * The flag controls only the list adapter contents and the search result. onPreDraw passes
	 * false so it can rebuild the bubble without losing the search result whose track it redraws.
	 */
	public void remove(boolean isSearchResultsToBeCleared){		
		try {            
			MapFragment mapFrag = mActivity.getMapFragment();		

			if(mOverlayView != null){
				mapFrag.removeOverlayView(mOverlayView);
				mOverlayView = null;
				mItem = null;
				mOnClickListener = null;				
				mapFrag.getMapController().clearPersistentUserData();				
			}
			
			// mOverlayList is null when no list is shown; the resulting exception is caught here
			// so the rest of remove still runs.
			try {
				ListView listView = (ListView)mOverlayList.findViewById(R.id.ugds_objects_list_component);
				MapFragment.UGDSObjectsListAdapter listAd = (MapFragment.UGDSObjectsListAdapter)listView.getAdapter();
								
				if(isSearchResultsToBeCleared){					
					listAd.clear();
				}
				
				mapFrag.getMapController().clearPersistentUserData();
			} catch (Exception e) {					
		    // do nothing
			}

			if(mOverlayList != null){
				mapFrag.removeOverlayView(mOverlayList);
				mOverlayList = null;
			}			
						
			// When the flag is false the search result is kept alive for the next put.
			if ((mSearchResult != null) && isSearchResultsToBeCleared)
			{
				mSearchResult.release();
				mSearchResult = null;
			}
			
			// Restores vehicle heading in follow mode, which put and addList switch off while a
			// bubble is shown.
			mActivity.getMapFragment().getMapController().getCamera().setUseVehicleHeadingInFollowMode(true);
            mapFrag.getMapController().forceRedraw();
            
            mBubbleType = TBubbleType.eNone;
		} catch (Exception ex) {
			// do nothing
		}
	}

    /**
     * Drops any marker already placed for this item, by id and by position, before showing the
     * bubble at that point. The returned rect is the new empty one, or null when the put was
     * postponed.
     */
    public GeographicRect put(final TTWListItem info){
    	MapController mapController = mActivity.getMapFragment().getMapController();
    	mapController.getCamera().setUseVehicleHeadingInFollowMode(false);

    	GeographicRect infoRect = new GeographicRect();    	
    	mPosition = info.getPosition();

    	mapController.removeUgdsPointUserData(info.GetID());	         
    	mapController.removePointUserData(info.getPosition());

    	return put(info, infoRect, false);
    }

    public GeographicRect put(final TTWListItem info, GeographicRect rect){
    	return put(info, rect, false);
    }

    /**
     * Keeps searchRes for later release and track redraw; unlike put(info), existing markers for
     * the item stay on the map.
     */
    public GeographicRect put(final TTWListItem info, final SearchResult searchRes) {
		mSearchResult = searchRes;
		MapController mapController = mActivity.getMapFragment().getMapController();
    	mapController.getCamera().setUseVehicleHeadingInFollowMode(false);

    	GeographicRect infoRect = new GeographicRect();
    	mPosition = info.getPosition();

    	return put(info, infoRect, false);
    }

    /**
     * Returns rect unchanged on success and null when the put was postponed to DelayHandler.
     * isDelayed is true only for calls from DelayHandler. Exceptions are swallowed and leave rect
     * as passed.
     */
    public GeographicRect put(final TTWListItem info, GeographicRect rect, boolean isDelayed){
    	try {
    		if (mOverlayView == null) {
    			// If inflation fails, mOverlayView stays null, so the block below is skipped and
    			// only the retry remains.
    			if (!this.inflate()) {
    				mDelayChangeHandler.postAddOverlay(info, rect);
    				rect = null;
    			}
    		}

    		MapFragment mapFrag = mActivity.getMapFragment();
    		MapController mapController = mapFrag.getMapController();
    		if (mOverlayView != null) {

    			if (mapController == null) {
					mDelayChangeHandler.postAddOverlay(info, rect);
					rect = null;
    			} else {					
					// The viewport may not exist yet while the map is starting, so placement waits
					// for the retry.
					if (mapController.getMapViewport() == null) {
						mDelayChangeHandler.postAddOverlay(info, rect);
						rect = null;
					} else {
						// Filled before measuring so the measured size reflects this item's text.
						fill(info);
						// calculate offsets
						mHeightOffset = mOverlayView.getMeasuredHeight();
						mWidthOffset = mOverlayView.getMeasuredWidth();

						// correct position for pointed bubble
						Pair<Float, Float> correct = Pair.create((float)(- mTailWidth / 2), (float)0);

						// The correction shifts the anchor left by half the tail width; for a 40
						// px tail that is -20 px. Before the first onPreDraw both the tail width
						// and mBubbleHeight are 0, so the bubble is placed uncorrected.
						mapFrag.addOverlayView(mOverlayView, info.getPosition(), correct, mBubbleHeight);                  

						mItem = info;

						// calculate Tail Size
						if (mTailWidth == 0) {

							// Registered only while the tail size is unknown. The rebuild in
							// onPreDraw happens after mTailWidth is set, so it doesn't register
							// again.
							ViewTreeObserver observer = mOverlayView.getViewTreeObserver();
							if (observer.isAlive()) {
								observer.addOnPreDrawListener(this);
							}
						}
						
						mBubbleType = TBubbleType.eSingle;
					}
    			}
    		}
    	} catch (Exception ex) {
    		// do nothing
    	}

    	return rect;
    }    
    
	/**
	 * Adds a one-shot pre-draw listener, because the name's line count is only known after layout.
	 * If the name wraps onto more than one line, its text moves to the long-name label, which is
	 * shown instead. The listener removes itself first, so each call runs once.
	 */
	private void selectTextLabelForWaypointName(){
		
		final View infoView = mOverlayView.findViewById(R.id.map_overlay_name);
        ViewTreeObserver observer = infoView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    TextView shortTV = (TextView)mOverlayView.findViewById(R.id.map_overlay_name);
                    ViewTreeObserver observerTmp = shortTV.getViewTreeObserver();
                    observerTmp.removeOnPreDrawListener(this);
                    TextView longTV = (TextView)mOverlayView.findViewById(R.id.map_overlay_long_name);
                    // Layouts without a long-name view keep the short label as it is.
                    if(longTV != null){
                        int lineCount = shortTV.getLineCount();                
                        if(lineCount > 1){            
                            longTV.setText(shortTV.getText());
                            shortTV.setVisibility(View.GONE);
                            longTV.setVisibility(View.VISIBLE);            
                        }else{
                            shortTV.setVisibility(View.VISIBLE);
                            longTV.setVisibility(View.GONE);
                        }
                    }
                    return true;
                }
            });
        }
	}
    
	/**
     * Set info text for map overlay
     * @param info
     */
    public void fill(TTWListItem info){
        // Does nothing when there is no item or no inflated bubble.
        if(info != null && mOverlayView != null){
            TTWListItem.ItemType txt = info.GetType();
            String name = info.getName();
            // Address items with the default name show a localized text instead.
            if( ( TTWListItem.ItemType.ADDRESS_TYPE == txt ) &&  WPTrailTripManager.isDefaultAddressName(name) && (mActivity != null) ){
                name = mActivity.getString(R.string.ID_ADDRESS_1_TEXT);            
            }
            UIUtils.setText(mOverlayView, R.id.map_overlay_name, name);
            
            if( ( TTWListItem.ItemType.WAYPOINT_TYPE == txt ) || (TTWListItem.ItemType.POI_TYPE == txt) ){
            	selectTextLabelForWaypointName();
            }

            // -1 means there is no completed count; for example, 3 shows "3", while -1 hides both
            // the value and its caption.
            if(-1 != info.GetCompletedData()){
                UIUtils.showView(mOverlayView, R.id.map_overlay_complited);
                UIUtils.showView(mOverlayView, R.id.map_overlay_complited_text);
                UIUtils.setText(mOverlayView, R.id.map_overlay_complited, Integer.toString(info.GetCompletedData()));
            }else{
                UIUtils.hideView(mOverlayView, R.id.map_overlay_complited);
                UIUtils.hideView(mOverlayView, R.id.map_overlay_complited_text);
            }

            UIUtils.setText(mOverlayView, R.id.map_overlay_dirt_value, info.GetDirtLengthData());
            UIUtils.setText(mOverlayView, R.id.map_overlay_dirt_units, info.GetDirtLengthUnits());
            UIUtils.setRatingNoEmpty(mOverlayView, R.id.map_overlay_rating_bar, info.GetRating(), true);            
                        
            // Difficulty is passed minus one, so a difficulty of 1 becomes 0.
            UIUtils.setDifficultyImage(mOverlayView, R.id.difficultyImageView, info.getDifficulty()-1);
            ORVImageView imgView = ( ORVImageView )UIUtils.getView(mOverlayView, R.id.map_overlay_result_icon);
			imgView.setImageFromSkin(info.GetWaypointMnemonic(), (TTWListItem.ItemType.POI_TYPE == txt) ? true : false);

        }
    }

    /**
    * Inflate the overlay view with MapFragment layout.
    */
    private boolean inflate(){
    	// Sets the overlay correction coefficients to root view size divided by map view size, for
    	// example 1080 / 540 = 2.0 for the width. It inflates without attaching, because the map
    	// fragment adds the view itself. Returns false on any exception, including a null layout
    	// or a map view of zero size.
    	boolean retValue = false;
    	try {
    		MapFragment mapFrag = mActivity.getMapFragment();
    		ORVAbsoluteLayout overlayLayout = mapFrag.getOverlayLayout();
    		overlayLayout.setCorrectionCoefficients(mActivity.getRootView().getWidth() * 1.0 / mapFrag.getView().getWidth(), 
    				mActivity.getRootView().getHeight() * 1.0 / mapFrag.getView().getHeight() );          
    		if(overlayLayout != null){
    			mOverlayView = LayoutInflater.from(mActivity).inflate(mViewId, overlayLayout, false);

    			if(mOverlayView != null){
    				retValue = true;
    			}else{
    				retValue = false;
    			}
    		}
    	} catch (Exception ex) {
    		// do nothing
    	}
    	return retValue;
    }


    /**
     * Draws a track for each non-null search result, inflates the list popup and gives it the
     * items, start index and click listener through the map fragment. A pre-draw listener then
     * fits the popup into the map, as with the single bubble.
     */
    public void addList(GeographicCoord position, ArrayList<TTWListItem> item, ArrayList<SearchResult> searchResults,
			int searchResultsStart, AdapterView.OnItemClickListener listener){
    	try {
    		MapController mapController = mActivity.getMapFragment().getMapController();
    		mapController.getCamera().setUseVehicleHeadingInFollowMode(false);
    		if( searchResults != null ){
    			int sz = searchResults.size();
    			for(int i=0; i < sz; i++){
    				if((null!=searchResults) && (null!=searchResults.get(i))){
    					mapController.addTripUserData(searchResults.get(i), false, true, true, "TRACK_PUBLIC_SELECTED");    	        	
    				}
    			}
				mapController.forceRedraw();    	        	
    		}
    		MapFragment mapFrag = mActivity.getMapFragment();
    		ORVAbsoluteLayout overlayLayout = mapFrag.getOverlayLayout();
    		overlayLayout.setCorrectionCoefficients(1.0 * mActivity.getRootView().getWidth() / mapFrag.getView().getWidth(), 
    				1.0 * mActivity.getRootView().getHeight() / mapFrag.getView().getHeight());

    		mOverlayList = (ORVMapPopUpMainLayout)LayoutInflater.from(mActivity).inflate(
    				R.layout.view_overlay_map_item_list, overlayLayout, false);

    		mapFrag.addOverlayList((ORVMapPopUpMainLayout)mOverlayList, position, item, searchResults, searchResultsStart, listener);

    		mPosition = position;

    		ViewTreeObserver observer = mOverlayList.getViewTreeObserver();
    		if (observer.isAlive()) {
    			observer.addOnPreDrawListener(this);
    		}
    		
    		mBubbleType = TBubbleType.eList;
    	} catch (Exception ex) {
    		// do nothing
    	}
    }

    /**
     * Returns null when no list is shown or its adapter is not a UGDSObjectsListAdapter; both
     * cases are caught.
     */
    public MapFragment.UGDSObjectsListAdapter getListAdapter(){
    	MapFragment.UGDSObjectsListAdapter listAd = null;
    			
    	try {
    		ListView listView = (ListView)mOverlayList.findViewById(R.id.ugds_objects_list_component);
    		listAd = (MapFragment.UGDSObjectsListAdapter)listView.getAdapter();
    	} catch (Exception ex) {
    		// do nothing
    	}
    	
    	return listAd;
    }

    public void clear(boolean isSearchResultsToBeCleared) {
    	// Pending delayed puts are cancelled first, so a queued retry can't re-add a bubble right
    	// after removal.
    	mDelayChangeHandler.removeCallbacksAndMessages(null);
    	this.remove(isSearchResultsToBeCleared);
    }  
    
    public void clear() {
    	mDelayChangeHandler.removeCallbacksAndMessages(null);
    	this.remove(true);
    } 
    
    /**
     * Returns false, and keeps the previous listener, when no bubble is inflated. The listener is
     * remembered so onPreDraw can attach it again after rebuilding the bubble.
     */
    public boolean setOnClickListener(View.OnClickListener listener) {
    	boolean bResult = false;
    	try {
    		View imageView = mOverlayView.findViewById(R.id.map_overlay_image_view);
    		imageView.setOnClickListener(listener);
    		bResult = true;
    		mOnClickListener = listener;
    	} catch (NullPointerException e) {
    		Log.d(this.toString(), "Can't set OnClickListener. " + e.getMessage());
    	}
    	return bResult;
    }
    
    /**
     * Get instance of SearchResult, associated with this overlay
     * @return SearchResult or null if was not defined
     */
    public SearchResult getSearchResult(){
        return mSearchResult;
    }
    
    /**
     * Get parameters to fit bubble on map fragment: width and height
     * @param v
     * @return pair of Integer objects, first is width, second is height
     */
    private Pair<Integer, Integer> getBubbleFitIntoMapFragmentParams(View v){
        // Computes how far the bubble, anchored at the map center, runs past the right and top
        // edges. Take map 1000×800, bubble 600×300, tail half 20, activity height 1000 and a 10
        // percent top bar. The width is 1000 - (600 + 500 - 20) = -80, then -80 - (1000 - 600) / 2
        // = -280. The height is 400 - 300 - 100 = 0. Non-negative results become 0, so (0, 0)
        // means no shift is needed.
        Pair<Integer, Integer> result;
        if( v == null){
            result = Pair.create(0, 0);
        }else{
            
            // Get width and height of main layout and another useful variables
            MapFragment mapFrag = mActivity.getMapFragment(); 
            int mapWidth = mapFrag.getView().getWidth();
            int mapHeight = mapFrag.getView().getHeight();
            
            int acivityHeight = mActivity.getRootView().getHeight();            
            int tailSemiWidth = ((ORVMapPopUpMainLayout)v).getTailWidth() / 2;
            
            // Check width
            int widthOffset = mapWidth - (v.getWidth() + mapWidth/2 - tailSemiWidth);
            
            // Check height
            // Get standard control panel in percents            
            int standardTopControlPanel = mActivity.getResources().getInteger(
                    R.integer.orv_standard_top_controlbar_height_percent);            
            int heightOffset = (int)(mapHeight/2 - v.getHeight() - acivityHeight * 1.0 * standardTopControlPanel / 100.0);
            
            if(widthOffset >= 0){
                widthOffset = 0;
            }else{                
                widthOffset = widthOffset - (mapWidth - v.getWidth()) / 2;
            }
            if(heightOffset >= 0){
                heightOffset = 0;
            }            
            result = Pair.create(widthOffset, heightOffset);
        }
        
        return result;
    }
    
    /**
     * Move map and bubble to fit it into MapFragment
     * @param v
     * @param offsetWidth
     * @param offsetHeight
     * @param tailSemiWidth
     */
    private void bubbleFitIntoMapFragment(final View v, final int offsetWidth, final int offsetHeight, final int tailSemiWidth){
        // Runs the map changes on a background thread. It centers the camera on mPosition, stores
        // the overlay offset and drags the map by the offsets so the item's point moves with the
        // bubble, then redraws. Only after that does the UI thread show the view. For offsets
        // (-280, -50) with a tail half of 20, the translation becomes (-300, 50).
        if(v != null){
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    // change position of actual center point
                    MapFragment mapFrag = mActivity.getMapFragment();
                    MapController mapController = mapFrag.getMapController();
                    mapController.setPosition(mPosition);
                    // change offset for overlay view move it into correct position
                    mapFrag.updateOffsetForOverlayView(new MapFragment.IntegerPoint(-offsetWidth, offsetHeight));
                    
                    // drag map to return the actual center point into center of View and redraw map to notify bubble about changing offset
                    mapController.startDragManipulation(0, 0);
                    mapController.manipulateDrag(offsetWidth, -offsetHeight);
                    mapController.finishDragManipulation();
                    mapController.forceRedraw();
                    
                    // set new position of view and show it
                    mActivity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            v.setTranslationX(offsetWidth - tailSemiWidth);
                            v.setTranslationY(-offsetHeight);
                            if(mActivity != null){
                                mActivity.showProgressSpinner(false);
                            }
                        }
                    });
                }
            }).start();
            
        }
    }

	@Override
	public boolean onPreDraw() {
		ViewTreeObserver observer;
		if(mOverlayList == null){
			observer = mOverlayView.getViewTreeObserver();
		}else{
			observer = mOverlayList.getViewTreeObserver();
		}
		observer.removeOnPreDrawListener(this);
		MapController mapController = mActivity.getMapFragment().getMapController();

		Pair<Integer, Integer> params = getBubbleFitIntoMapFragmentParams((mOverlayList == null) ? mOverlayView : mOverlayList);        

		if(mOverlayView != null){
			mTailWidth = ((ORVMapPopUpMainLayout)mOverlayView).getTailWidth();
			mBubbleHeight = mOverlayView.getHeight();

			// re-create the single bubble now that tail width and height are known
			TTWListItem item = mItem;
			View.OnClickListener clickListener = mOnClickListener;
			// remove(false) resets mItem and mOnClickListener, which is why both were copied
			// above. It keeps mSearchResult so its track can be drawn again below.
			remove(false);
			// mTailWidth is now set, so this put applies the tail correction and doesn't register
			// a second pre-draw listener.
			put(item, new GeographicRect(), false);
			setOnClickListener(clickListener);
			if(mapController != null){
                mapController.getCamera().setUseVehicleHeadingInFollowMode(false);
                if(mSearchResult != null){
    				mapController.addTripUserData(mSearchResult, false, true, true, "TRACK_PUBLIC_SELECTED");    	        	
                }
			}
			mapController.forceRedraw();
		}

		// A single bubble uses the stored static tail width; the list popup reports its own tail
		// width.
		this.bubbleFitIntoMapFragment(((mOverlayList == null) ? mOverlayView : mOverlayList), params.first, params.second, (mOverlayList == null) ? mTailWidth / 2 : ((ORVMapPopUpMainLayout)mOverlayList).getTailWidth() / 2);

		// Returning true lets the current frame draw.
		return true;
	}
	
	/**
     * get type of displayed data in bubble: single or list
     * @return TBubbleType.eSingle or TBubbleType.eList or TBubbleType.eNone
     */
    public TBubbleType getBubbleType() {
    	// Reflects the last put, addList or remove, not whether a delayed put is still pending.
    	return mBubbleType;
    }
	
}
