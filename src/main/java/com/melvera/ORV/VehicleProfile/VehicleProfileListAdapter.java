/*
 * Adapts VehicleItem rows for the vehicle profile screen, binding each mapped field view from its
 * item and keeping an LruCache of vehicle bitmaps keyed by vehicle id. Field binding waits until
 * the first image view is laid out: onPreDraw records its size, rescales cached bitmaps and
 * refreshes the list, after which cache misses are queued through addItemIndexToJob. In edit mode,
 * row clicks toggle items in a selection vector that deleteSelectedItems removes from the
 * database; otherwise a click records the position and opens the details screen, whose result
 * comes back through updateItem or addItem. The active vehicle id is read from default shared
 * preferences to show its label.
 */
package com.melvera.ORV.VehicleProfile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.DelayedLoadList.AbsDelayedLoadListAdapter;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.TwoColourListView;

import java.util.Map;
import java.util.Vector;

/*
 * The list adapter for vehicle profiles list
 */
public class VehicleProfileListAdapter extends AbsDelayedLoadListAdapter<ORVLiveDBManager.VehicleItem, VehicleProfileLoadList.VehicleItemFieldName> implements AdapterView.OnItemClickListener, ViewTreeObserver.OnPreDrawListener
{
	/**
	 * Shared preferences key holding the active vehicle id; an empty value marks no row.
	 */
	public static String ActiveVehiclePreferenceName = "ActiveVehiclePreferenceName";
	
	/**
	 * Bitmaps keyed by vehicle id, sized in kilobytes by sizeOf.
	 */
	private LruCache<String, Bitmap> mBitmapCache = null;
	private Activity mActivity = null;
	private String mActiveVehicleId = "";
	private boolean mIsEditMode = false;
	/**
	 * Items chosen in edit mode; contains and remove match them by VehicleItem equality.
	 */
	private Vector<ORVLiveDBManager.VehicleItem> mSelectedProfiles = new Vector<ORVLiveDBManager.VehicleItem>();
	private VehicleProfileSelectionChangeListener mVehicleProfileSelectionChangeListener = null;
	/**
	 * Records whether the listener was last told the selection is non-empty, so the callback fires
	 * only on a change.
	 */
	private boolean mIsItemsSelected = false;
	// Index of currently selected profile
	private int mSelectedPosition = -1;
	/**
	 * Size of the image view measured in onPreDraw; it stays -1 until then, which holds back field
	 * binding.
	 */
	private int mImageWidth = -1;
	private int mImageHeight = -1;
	/**
	 * First image view bound before the size was known; onPreDraw measures it.
	 */
	ImageView mImageView = null;

	public VehicleProfileListAdapter(Activity activity, int layoutId, Map<VehicleProfileLoadList.VehicleItemFieldName, Integer> fieldMap) 
	{
		super(activity, layoutId, fieldMap);
		try
		{
			// Get max memory available to this VM in kilobytes, exceeding this amount will throw an
		    // OutOfMemory exception.
		    final int memClass = (int) ((Runtime.getRuntime().maxMemory())/1024);
		 
		    // Use 1/10th of the available memory for this memory cache.
		    final int cacheSize = memClass / 10;
		 
		    // With a 64 MB heap, maxMemory/1024 is 65536 KB, so the cache holds about 6553 KB of
		    // bitmaps.
		    mBitmapCache = new LruCache<String, Bitmap>(cacheSize) 
		    {
	            // Integer division rounds down, so a bitmap under 1 KB counts as zero against
	            // capacity.
	            @Override
	            protected int sizeOf(String key, Bitmap bitmap) 
	            {
	                // The cache size will be measured in kilobytes rather than
	                // number of items.
	                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	            }
	        };

	        mActivity = activity;
	        // The active vehicle id is read once here and again after each updateItem or addItem.
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
	        mActiveVehicleId = prefs.getString(ActiveVehiclePreferenceName, "");		
		}
		catch (Exception e) 
		{
		}
	}
	
	@Override
	protected void bindView(int position, View v, VehicleProfileLoadList.VehicleItemFieldName field, ORVLiveDBManager.VehicleItem item) 
	{
		super.bindView(position, v, field, item);
		// Before measurement, only the first FIELD_PATH binding passes, to register the pre-draw
		// listener; with mImageWidth at -1 a FIELD_NAME call is skipped, and once onPreDraw sets
		// it to, say, 120, every field binds on the refresh.
		if (mImageWidth >= 0 || (VehicleProfileLoadList.VehicleItemFieldName.FIELD_PATH == field && mImageView == null))
		{
			try
			{
				switch (field) {
				case FIELD_NAME:
				{
					((TextView)v).setText( item.getName() );
					break;
				}
				case FIELD_PATH:
				{
					ImageView imageView = (ImageView) v;
					// Only the first image view waits, and the listener is added only while its
					// tree observer is alive.
					if (mImageWidth < 0 && mImageHeight < 0)
					{
						// image size is not known yet, wait for the first layout pass
						mImageView = imageView;
						ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
			            if (viewTreeObserver.isAlive()) 
			            {
			                viewTreeObserver.addOnPreDrawListener(this);
						}
						
						break;
					}
					
					// On a cache miss the position is queued for loading and the view gets a null
					// bitmap until the image arrives.
					Bitmap bitmap = getImage(item.getId());
					if(bitmap == null)
					{
						addItemIndexToJob(2, position);
					}
					
					imageView.setImageBitmap(bitmap);
					break;
				}
				case FIELD_MODEL:
				{
					setTextOrHide( (TextView)v, item.getModel() );
					break;
				}
				case FIELD_MAKE:
				{
					setTextOrHide( (TextView)v, item.getMake() );
					break;
				}
				case FIELD_YEAR:
				{
					// The sentinel year is passed as null so the year view is hidden.
					setTextOrHide( (TextView)v, item.getYear() == VehicleProfileActivity.VP_YEAR_DEFAULT_VALUE ? null : Integer.toString(item.getYear()) );
					break;
				}
				case FIELD_CHECKBOX:
				{
					if (mIsEditMode)
					{
						v.setVisibility(View.VISIBLE);
						CheckBox checkBox = (CheckBox)v.findViewById(R.id.vehicleProfileListCheckBoxInternal);
						// Check marks are restored from mSelectedProfiles on every bind because
						// ListView reuses row views.
						checkBox.setChecked(mSelectedProfiles.contains(item));
					}
					else
					{
						v.setVisibility(View.GONE);
					}

					v.setVisibility( (mIsEditMode) ? View.VISIBLE : View.GONE);
					break;
				}
				case FIELD_DIRTY_MILES:
				{
					if (!mIsEditMode)
					{
						// Element 0 is the distance text and element 1 its unit.
						String[] distUnits = UIUtils.getDirtyMilesStrings((float)item.getDirtMiles(), mContext);
	
						TextView tv = (TextView)v.findViewById(R.id.vehicleProfileListUnitDirtLength);
						tv.setText(distUnits[1]); // unit
						tv = (TextView)v.findViewById(R.id.vehicleProfileListDataDirtLength);
						tv.setText(distUnits[0]); // distance value
						v.setVisibility( View.VISIBLE );
					}
					else
					{
						v.setVisibility( View.GONE );
					}
					
					break;
				}
				case FIELD_ACTIVE_VEHICLE_LABEL:
				{
					// Other rows get INVISIBLE rather than GONE, so the label's space is kept; an
					// empty active id marks no row.
					v.setVisibility( (mActiveVehicleId.equals(item.getId()) && ! mActiveVehicleId.isEmpty()) ? View.VISIBLE : View.INVISIBLE);
					break;
				}
			}
		}
			
		catch (Exception e) 
		{
		}
		}
	}
	
	public void setImage(String key, Bitmap image)
	{
		try
		{
			mBitmapCache.put(key, image);
		}
		catch (Exception e) 
		{
		}
		
	}

	public Bitmap getImage(String key)
	{
		return mBitmapCache.get(key);
	}
	
	
	@SuppressWarnings("unused")
	private void setDescriptionComponent(TextView tv, int maskId, String component)
	{
		String description = (String)tv.getText();
		description = description.replace(mContext.getString(maskId), component);
		tv.setText(description);
	}
	
	private void setTextOrHide(TextView tv, String text)
	{
		// Null or empty text removes the view from the layout instead of showing an empty field.
		if (text == null || text.isEmpty())
		{
			tv.setVisibility( View.GONE );
		}
		else
		{
			tv.setVisibility( View.VISIBLE );
			tv.setText(text);
		}
	}

	public void setEditMode(boolean isEditMode, boolean isSelectionToBeRemoved) 
	{
		// Clearing here does not notify the selection listener; the activity reads isItemsSelected
		// to set the delete button.
		if (isSelectionToBeRemoved)
		{
			mSelectedProfiles.clear();
			mIsItemsSelected = false;
		}
		
		mIsEditMode = isEditMode;
		// Rebinding shows or hides check boxes and dirt miles for the new mode.
		notifyDataSetChanged();
	}

	// in edit mode add / remove item from selection, otherwise open vehicle details
	@Override
	public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inID) 
	{
		try
		{
			TwoColourListView listView = (TwoColourListView)inParent;
			// Header rows are subtracted to turn the list position into an adapter index.
			int position = inPosition - listView.getHeaderViewsCount();
			
			ORVLiveDBManager.VehicleItem item = getItem(position);
			if (mIsEditMode) //edit mode
			{
				CheckBox checkBox = (CheckBox)inView.findViewById(R.id.vehicleProfileListCheckBoxInternal);
				// The row's check box, not mSelectedProfiles, decides whether this click selects
				// or deselects.
				if (checkBox.isChecked())
				{
					checkBox.setChecked(false);
					mSelectedProfiles.remove(item);
					// inform listener about empty selection
					if (mSelectedProfiles.isEmpty())
					{
						mIsItemsSelected = false;
						if (mVehicleProfileSelectionChangeListener != null)
						{
							mVehicleProfileSelectionChangeListener.onItemsSelectionChanged(false);
						}
					}
				}
				else
				{
					checkBox.setChecked(true);
					mSelectedProfiles.add(item);
					// inform listener about first selected item
					if (!mIsItemsSelected)
					{
						mIsItemsSelected = true;
						if (mVehicleProfileSelectionChangeListener != null)
						{
							mVehicleProfileSelectionChangeListener.onItemsSelectionChanged(true);
						}
					}
				}
				
				return;
			}

			// Recorded so updateItem knows which row the details screen edited.
			mSelectedPosition = position;
			ORVTextItemsGroupListActivity.openVehicleDetails(
					mActivity,
					item.getId(), 
					item.getName(), 
					item.getModel(), 
					item.getMake(), 
					item.getPath(), 
					item.getYear(),
					(float)item.getDirtMiles()
					);
		}
		catch (Exception e) 
		{
		}

	}
	
	public void setVehicleProfileSelectionChangeListener(VehicleProfileSelectionChangeListener listener)
	{
		mVehicleProfileSelectionChangeListener = listener;
	}
	
	/*
	 * Delete selected items from DB. Individual deletion failures do not lead to complete failure of method;
	 * items that failed to delete are removed from the selection
	 * @return - false in case inner General exception occurred
	 */
	public synchronized boolean deleteSelectedItems(ORVLiveDBManager liveDB)
	{
		// Becomes true once the loop finishes, even if some deletions failed.
		boolean result = false;
		try
		{
			int count = mSelectedProfiles.size();
			// nShift keeps indices into the live vector aligned with the copy: for [A,B,C] where A
			// and C fail, i=0 removes index 0 leaving [B,C], then i=2 removes index 1 leaving [B],
			// the only deleted item.
			int nShift = 0;

			// Iterates over a copy because failed items are removed from mSelectedProfiles during
			// the loop.
			Vector<ORVLiveDBManager.VehicleItem> temp = new Vector<ORVLiveDBManager.VehicleItem>(mSelectedProfiles);
    		for(int i = 0; i < count; ++i)
    		{
    			ORVLiveDBManager.VehicleItem item = temp.get(i);
    			if(!liveDB.deleteVehicleItem(item.getId()))
    			{
    				mSelectedProfiles.remove(i - nShift);
    				nShift++;
    			}
    		}
			
			result = true;
		}
		catch (Exception e) 
		{
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	public synchronized Vector<ORVLiveDBManager.VehicleItem> getDeletedList()
	{
		// Returns the live vector, so after deleteSelectedItems it lists only the items the
		// database deleted.
		return mSelectedProfiles;
	}
	
	public synchronized void clearListSelection()
	{
		mSelectedProfiles.clear();
		mIsItemsSelected = false;
	}
	
	/*
	 * Set new image path to the item at index
	 */
	public void updateImagePath(int index, String path)
	{
		// Mutates the stored item; set puts the same object back at index.
		ORVLiveDBManager.VehicleItem item = mList.get(index);
		item.setPath(path);
		mList.set(index, item);
	}
	
	/*
	 * Method which replaces populated list item with updated one 
	 * The updated item does not carry dirt miles,
	 * so the value previously stored in the list is kept
	 */
	public void updateItem(ORVLiveDBManager.VehicleItem item)
	{
		try 
		{
			// Dirt miles are taken from the row being replaced.
			mList.set(mSelectedPosition, new ORVLiveDBManager.VehicleItem(
					item.getId(),
					item.getName(),
					item.getMake(),
					item.getModel(),
					item.getYear(),
					item.getPath(),
					mList.get(mSelectedPosition).getDirtMiles()
			));
			// Evicts the old bitmap so the row loads its image again when rebound.
			mBitmapCache.remove(item.getId());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Activity)mContext).getBaseContext());
            // Re-read so the active label follows whatever preference value is now stored.
            mActiveVehicleId = prefs.getString(ActiveVehiclePreferenceName, "");
			notifyDataSetChanged();
			// Reset after the refresh so a later result targets a row only after a new click.
			mSelectedPosition = -1;
		} 
		catch (Exception e) 
		{
		}
	}
	
	public void addItem(ORVLiveDBManager.VehicleItem item)
	{
		try 
		{
			mList.add(item);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Activity)mContext).getBaseContext());
            mActiveVehicleId = prefs.getString(ActiveVehiclePreferenceName, "");
			notifyDataSetChanged();
		} 
		catch (Exception e) 
		{
		}
	}
	
	public synchronized boolean isItemsSelected()
	{
		// Derived from the vector size rather than mIsItemsSelected.
		return mSelectedProfiles.size() > 0; 
	}
	
	public Bitmap tuneVehicleImage(int width, int height, Bitmap vehicleImage, boolean isDefaultImage)
	{
		Bitmap retValue = vehicleImage;
		
		// Non-positive sizes or a null bitmap return the input unchanged.
		if(width > 0 && height > 0 && vehicleImage != null)
		{
	        try
	        {
	        	// Default images are stretched to the exact size; other images are centre-cropped
	        	// by extractThumbnail, keeping their aspect ratio.
	        	if(isDefaultImage)
	        	{
					retValue = Bitmap.createScaledBitmap(vehicleImage, width, height, false);
	        	}
	        	else
	        	{
					retValue = ThumbnailUtils.extractThumbnail(vehicleImage, width, height);
	        	}
			}
	        catch (Exception e) 
	        {
				// On failure the unscaled bitmap is returned.
				e.printStackTrace();
			}
		}
		
		return retValue;
	}

    @Override
    public boolean onPreDraw () 
    {
        try
        {
	    	ViewTreeObserver viewTreeObserver = mImageView.getViewTreeObserver();
	        // Removed at once so the measurement runs a single time.
	        viewTreeObserver.removeOnPreDrawListener(this);
	        mImageWidth = mImageView.getWidth();
	        mImageHeight = mImageView.getHeight();
	        int count = mList.size();

	        // rescale already cached images to the measured size
	        for(int i = 0; i < count; ++i)
	        {
	        	ORVLiveDBManager.VehicleItem item = mList.get(i);
	        	Bitmap bitmap = mBitmapCache.get(item.getId());
	        	String imagePath = item.getPath();
				if(bitmap != null)
				{
					// An empty path marks the cached bitmap as the default image, which is
					// stretched rather than cropped.
					bitmap = tuneVehicleImage(mImageWidth, mImageHeight, bitmap, imagePath == null || imagePath.isEmpty());
					mBitmapCache.put(item.getId(), bitmap);
				}
				
	        }
	        
			notifyDataSetChanged();
        }
        catch (Exception e) 
        {
		}
        
        // Returning true lets the current draw go ahead.
        return true;
    }
    
    /**
     * Returns to the unmeasured state: the next FIELD_PATH bind registers a new pre-draw listener,
     * and cached bitmaps scaled for the old size are dropped.
     */
    public void clearSize()
    {
		mImageWidth = -1;
		mImageHeight = -1;
		mImageView = null;
		mBitmapCache.evictAll();
    }

	/**
	 * Implemented by VehicleProfileActivity to enable or disable its delete button.
	 */
	public interface VehicleProfileSelectionChangeListener 
	{
		void onItemsSelectionChanged(boolean isSelected);
	}
}
