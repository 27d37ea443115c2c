/*
 * Binds journal list items of several types into row views field by field, choosing which subviews
 * show, hide or collapse from the item type and the list mode. The base adapter calls bindView for
 * each mapped field. Map previews that are not loaded yet are queued on the JOB_ID_LOAD_MAP
 * delayed job, keyed by position and item. A MapAndDetailsRealSize listener records the measured
 * size of the map view, and mapDimentionsShouldBeUpdated clears it so the view is measured again.
 * List type and selection mode are shared flags, and changing either calls notifyDataSetChanged so
 * the rows rebind.
 */
package com.melvera.ORV.DelayedLoadList;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.BaseItemCache;
import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.Common.GeographicCoord;

import java.util.Map;

public class MapLoaderListAdapter extends AbsDelayedLoadListAdapter<TTWListItem, MapAndDetails.FieldName> {
	/**
	 * Job identifiers registered with the base adapter in the constructor; bindView feeds map
	 * preview requests into JOB_ID_LOAD_MAP.
	 */
	public static final int JOB_ID_LOAD_MAP = 100;
	public static final int JOB_ID_UPDATE_LIST = 300;
	
	

	public enum ListType {
		LOG_LIST,
		WISH_LIST,		
	}
	
	

	/**
	 * In a wish list, dates are hidden for every type but routes, and the author is shown for
	 * types not handled by an earlier branch.
	 */
	private ListType mListType = ListType.WISH_LIST;
	private boolean mIsSelectionType = false;
	
	
	

	private MapAndDetailsRealSize mMapRealSize = null;
	
	
	
	/**
	 * When false, bindView leaves unloaded maps empty and queues nothing, so the map must be
	 * loaded some other way.
	 */
	private boolean mbAutoAddMapPreviewJob = true;
	private int mMagellanTRXLayoutIndex = 0;
	private int mRatingLayoutIndex = 0;
	
	
	private BaseItemCache<Integer,Bitmap> mPOIBitmaps = new BaseItemCache<Integer,Bitmap>()
	{   
		@Override
		protected Bitmap load( Integer nMnemonic )
		{
			return UIUtils.getWPPOIBitmap(nMnemonic, true);
		}
	};
	
	
	

	/**
	 * Holds the measured size of the map field view; isValid is true only once both width and
	 * height are nonzero, so a measurement of 0 in either dimension counts as not yet known.
	 */
	public class MapAndDetailsRealSize implements RealViewSizeListener
	{
		private int mWidth = 0;
		private int mHeight = 0;
		
		@Override
		public boolean onRealSize(int width, int height) {
			mHeight = height;
			mWidth = width;
			Log.i("Thread", "Real size passed width = " + width + " height = " + height);
			return true;
		}
		
		public synchronized boolean isValid()
		{
			return mHeight != 0 && mWidth != 0;
		}
		
		public synchronized void reset()
		{
			mHeight = mWidth = 0;
		}
		
		public int height()
		{
			return mHeight;
		}
		
		public int width()
		{
			return mWidth;
		}
	}
	

	
	/**
	 * The stored size is cleared before the base listener is re-armed, so isValid reports false
	 * until a new measurement arrives.
	 */
	public void mapDimentionsShouldBeUpdated()
	{
		mMapRealSize.reset();
		resetRealSizeListener();
	}
	
	
	
	
	/**
	 * Both jobs and the map size listener are registered here, before any row is bound.
	 */
	public MapLoaderListAdapter(Context context, int resource, Map<MapAndDetails.FieldName, Integer> mapping) {
		super(context, resource, mapping);
		
		addDelayedLoadJob(JOB_ID_LOAD_MAP);
		addDelayedLoadJob(JOB_ID_UPDATE_LIST);
		
		mMapRealSize = new MapAndDetailsRealSize();
		setRealSizeListener(MapAndDetails.FieldName.FIELD_MAP, mMapRealSize);
	}

	
	
	

	/**
	 * Runs once for each mapped subview of a row: super.bindView first, then the switch overrides
	 * content and visibility by field name and item type.
	 */
	@Override
	protected void bindView(int position, View view, MapAndDetails.FieldName fieldName, TTWListItem tttwItem) {
		super.bindView(position, view, fieldName, tttwItem);

		TTWListItem.ItemType type = tttwItem.GetType();

		switch (fieldName) {
		case FIELD_TYPE:
			switch (type) {
			case TRIP_TYPE:
				((ImageView)view).setImageResource(R.drawable.trip_icon_selector);
				break;

			case ROUTE_TYPE:
				((ImageView)view).setImageResource(R.drawable.route_selector);
				break;

			// Trail, waypoint and address icons are taken from the skin by mnemonic with the flag
			// false, and POI icons with the flag true.
			case TRAIL_TYPE:
				((ORVImageView)view).setImageFromSkin(tttwItem.GetMnemonic(), false);
				break;

			case TRIP_TRAIL_TYPE:
				((ImageView)view).setImageResource(R.drawable.trail_icon_selector);
				break;

			case ADDRESS_TYPE:
			case WAYPOINT_TYPE: {
				ORVImageView poiImage = (ORVImageView)view;
				poiImage.setImageFromSkin(tttwItem.GetMnemonic(), false);
			}
				break;

			case POI_TYPE: {
				ORVImageView poiImage = (ORVImageView)view;
				poiImage.setImageFromSkin(tttwItem.GetMnemonic(), true);
			}
				break;

			default:
				((ImageView)view).setImageResource(R.drawable.trip_icon_selector);
				break;
			}
			break;

		case FIELD_TITLE:
			String name = tttwItem.getName();
			if(name == null) {
				name = "";
			}
			
			
			// Address items with a default name take their title from the author field, or a
			// generic address string when the author is empty.
			if(type == TTWListItem.ItemType.ADDRESS_TYPE &&
					WPTrailTripManager.isDefaultAddressName(tttwItem.getName())){
				if(tttwItem.getAuthor().isEmpty()){//if there is no address then set it to default
					name = view.getContext().getString(R.string.ID_ADDRESS_1_TEXT);
				}else{//set overriding title with the author field
					name = tttwItem.getAuthor();
				}
			}
			
			((TextView) view).setText(name);
			
			break;

		case FIELD_DATE:
			String date = tttwItem.getDate();
			if(date == null) {
				date = "";
			}

			// Example: in a wish list a trail row's date is GONE while a route row's date is
			// shown.
			if (mListType == ListType.WISH_LIST && type != TTWListItem.ItemType.ROUTE_TYPE) {
				view.setVisibility(View.GONE);
			} else {
				((TextView) view).setText(date);
				view.setVisibility(View.VISIBLE);
			}
			break;

		case FIELD_DIFFICULTY:
			// A negative zero-based difficulty means there is none; 0 and above select the
			// drawable level.
			if(tttwItem.getZeroBaseDifficulty() > -1) {
				((ImageView) view).setImageLevel(tttwItem.getZeroBaseDifficulty());
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.GONE);
			}
			break;

		case FIELD_DIRT_LENGTH_DATA:
			// Waypoints and POIs use INVISIBLE rather than GONE, so the space stays reserved in
			// the row.
			if (type == TTWListItem.ItemType.WAYPOINT_TYPE || type == TTWListItem.ItemType.POI_TYPE){
				invis(view);			
			}else{
				setTextOrHideIfNull(view, tttwItem.GetDirtLengthData());
			}
			break;

		case FIELD_DIRT_LENGTH_UNIT:
			if (type == TTWListItem.ItemType.WAYPOINT_TYPE || type == TTWListItem.ItemType.POI_TYPE){
				invis(view);//Hide a Sum of % diff + mi or % diff + km			
			}else{
				setTextOrHideIfNull(view, tttwItem.GetDirtLengthUnits());
			}
			break;

		case FIELD_HASHTAGS_DATA:
			SetParentVisibility(view, false);
			break;
		case FIELD_AUTHOR:
			// The author is shown for addresses with user-defined names, and in wish lists for the
			// remaining types; waypoints, POIs and routes hide it.
			if(type == TTWListItem.ItemType.ADDRESS_TYPE){
				if(!WPTrailTripManager.isDefaultAddressName(tttwItem.getName())){//set field only if the address item has user defined address name
					((TextView) view).setText(tttwItem.getAuthor());
					SetParentVisibility(view, true);
				}else{
					SetParentVisibility(view, false);
				}
			}
                        else if ((type == TTWListItem.ItemType.WAYPOINT_TYPE) || (type == TTWListItem.ItemType.POI_TYPE) || (type == TTWListItem.ItemType.ROUTE_TYPE) ){
                            SetParentVisibility(view, false);
                        }
                        else if(mListType == ListType.WISH_LIST){
				((TextView) view).setText(tttwItem.getAuthor());
				SetParentVisibility(view, true);
			}else{
				SetParentVisibility(view, false);
			}
			break;

		case BLOCK_DIRT_MILES_INFO:
			if (type == TTWListItem.ItemType.WAYPOINT_TYPE || type == TTWListItem.ItemType.POI_TYPE){
				view.setVisibility(View.INVISIBLE);//Hide a Sum of % diff + mi or % diff + km	
			}else{
				view.setVisibility(View.VISIBLE);
			}
			break;

		case FIELD_JOURNAL_LIST_UNIT_HASHING:
			// the hashing block is always hidden
			((View) view.getParent()).setVisibility(View.GONE);
			break;
		case FIELD_JOURNAL_SYNC_STATUS:
			// The sync indicator is visible only for items that are not yet synchronized.
			if (tttwItem.isSynchronized()){
				invis(view);
			}
			else {
				show(view);
			}
			break;
		case FIELD_RATING: {
			if (type == TTWListItem.ItemType.WAYPOINT_TYPE || type == TTWListItem.ItemType.POI_TYPE){
				SetParentVisibility(view, View.INVISIBLE);
				break;
			}
			// A zero rating hides the whole rating container but keeps its space.
			int rating = tttwItem.GetRating();
			UIUtils.setRatingNoEmpty((RatingBar) view, rating);
			SetParentVisibility(view, (rating == 0)? View.INVISIBLE : View.VISIBLE);
		} break;

		case FIELD_RIGHT_LAYOUT:
			// Selection mode swaps the right-side layout for the checkbox; these two fields always
			// get opposite visibilities.
			view.setVisibility(mIsSelectionType ? View.GONE : View.VISIBLE);
			break;
			
		case FIELD_RIGHT_CHECKBOX:
			view.setVisibility(mIsSelectionType ? View.VISIBLE : View.GONE);
			break;
			
		case FIELD_CHECKBOX_VIEW: {
			// The check state comes from mCheckedList; outside selection mode the checkbox is left
			// unchanged.
			if ( mIsSelectionType ) {
				((CheckBox) view).setChecked( mCheckedList.contains(tttwItem) );
			}
			
		} break;

                case FIELD_MAP:
		{
						
			Bitmap map = null;
			// Clearing the tag first keeps a reused view from carrying an earlier item's ID, and
			// binding a null bitmap also clears any old preview.
			view.setTag(null);
			if(!tttwItem.isMapLoaded()) {
				if (mbAutoAddMapPreviewJob) {
					view.setTag(tttwItem.GetID());
					// The item ID is stored as the view's tag
					// before the load is queued, and the image stays empty until the map is
					// loaded.
					addItemIndexToJob(JOB_ID_LOAD_MAP, position, tttwItem);
				}				
			} else {
				map = tttwItem.getMap();
			}

			((ImageView) view).setImageBitmap(map);

		} break;
			
		default:
			break;
		}
	}

	/**
	 * Every position reports the rating layout's index.
	 */
	@Override
	public int getItemViewType(int position) {
		
		return mRatingLayoutIndex;
	}
	
	/**
	 * addLayout returns the index each layout is given; until this is called, getItemViewType
	 * returns 0.
	 */
	public void setLayouts(int nJournalLayout, int nRatingLayout)
	{
		mMagellanTRXLayoutIndex = addLayout(nJournalLayout);
		mRatingLayoutIndex = addLayout(nRatingLayout);
	}

	/**
	 * Null text hides the view with INVISIBLE and leaves its text untouched; a view that is null
	 * or not a TextView is ignored by the catches.
	 */
	private static void setTextOrHideIfNull (View view, String setText) {
		try {
			if (setText != null )
				((TextView)view).setText(setText);

			view.setVisibility ( setText == null?  View.INVISIBLE : View.VISIBLE );				
		} catch (ClassCastException e) {
			// do nothing
		} catch (NullPointerException e) {
			// do nothing
		}
	}

	private static void hide (View view) {
		view.setVisibility ( View.GONE );
	}

	private static void invis ( View view ) {
		view.setVisibility ( View.INVISIBLE );
	}

	private static void show (View view) {
		view.setVisibility ( View.VISIBLE );
	}

	/**
	 * Shows the parent only for list types other than WISH_LIST.
	 */
	private void SetParentVisibility(View view) {
		SetParentVisibility(view, mListType != ListType.WISH_LIST);
	}

	private void SetParentVisibility(View view, boolean val) {
		SetParentVisibility(view, val? View.VISIBLE : View.GONE);
	}

	/**
	 * Changes the parent's visibility, not the view's own; a null parent, or one that is not a
	 * View, is ignored.
	 */
	private void SetParentVisibility(View view, int visibility) {
		ViewParent parent = view.getParent();
		try {
			View parentView = (View)parent;

			parentView.setVisibility(visibility);
		} catch (ClassCastException e) {
			// do nothing
		} catch (NullPointerException e) {
			// do nothing
		}
	}
	
	/**
	 * Scans the whole list for the item nearest gc. A maxDistance of 0 means no limit and starts
	 * from 6.371E06. With a positive limit, only a strictly smaller distance qualifies: for a
	 * limit of 500, an item at 500 gives null and one at 499 is returned. Because the comparison
	 * is strict, ties keep the earlier item. A negative limit matches nothing.
	 */
	public TTWListItem findClosestItem(GeographicCoord gc, double maxDistance)
	{
		double minDistance = maxDistance;
		// no limit given: use the Earth's radius
		if ( maxDistance == 0 ) minDistance = 6.371E06;
		
		int nMinDistanceItemIndex = -1;
		
		int count = mList.size();
		for (int i = 0; i < count; i++)
		{
			final TTWListItem item = mList.get(i);
			final GeographicCoord itemCoord = item.getPosition();
			
			final double itemDistance = UIUtils.calculateDistance(gc, itemCoord);
			
			if ( minDistance > itemDistance )
			{
				minDistance = itemDistance;
				nMinDistanceItemIndex = i;
			}
		}
		
		// The index check covers an empty list and the case where no item beat the starting bound.
		if ( maxDistance > 0 && maxDistance <= minDistance ) return null;
		if ( nMinDistanceItemIndex == -1  ) return null;
		
		return mList.get(nMinDistanceItemIndex);
	}
	
	public MapAndDetailsRealSize getRealSizeHolder()
	{
		return mMapRealSize;
	}

	/**
	 * Rebinds only on an actual change.
	 */
	public void setSelectionMode(boolean value){
		if (mIsSelectionType != value) {
			mIsSelectionType = value;	
			notifyDataSetChanged();				
		}
	}

	public boolean isSelectionMode(){
		return mIsSelectionType;
	}

	public void setListType(ListType val) {
		if (mListType != val) {
			mListType = val;
			notifyDataSetChanged();				
		}
	}

	public ListType getListType() {
		return mListType;
	}

	/**
	 * Read at each bind, so the setting only affects rows bound after it changes.
	 */
	public void addMapPreviewJobAutomatically(boolean enable) {
		mbAutoAddMapPreviewJob = enable;
	}
}
