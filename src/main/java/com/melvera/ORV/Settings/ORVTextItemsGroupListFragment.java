/*
 * Supplies a generic base list fragment with rows read from a resource array, and answers its
 * per-row questions from settings values passed in the arguments. Each row index maps to a string
 * resource id, and most overrides switch on that id to choose selector labels, radio visibility,
 * check state and which of left, middle or right is selected or enabled. populate reads the array
 * id and the current settings from the arguments before calling the base populate, and the typed
 * array is recycled when it is replaced and on destroy.
 */
package com.melvera.ORV.Settings;

import android.content.res.TypedArray;
import android.os.Bundle;

import com.melvera.ORV.LocaleManager;
import com.melvera.ORV.R;

public class ORVTextItemsGroupListFragment extends BaseORVTextItemsListFragment {
	public final String LOG_TAG = ORVTextItemsGroupListFragment.class.getName();
	/**
	 * Typed array of string resource ids, one per row; it is obtained in populate and released in
	 * populate or onDestroy.
	 */
	private TypedArray mListData = null;
	private int mResId = -1;
	
	//resources values to process in our fragment
	private String mLanguage = null;
	private String mUnits = null;		
	private String mDisplay = null;
	/**
	 * These starting values are overwritten whenever populate finds arguments.
	 */
	private int mMapLayer = 30;
	private int mMapOrientation = 33;
	private boolean mIsNorthUpButton = false;
	private boolean mIsZoomButton = false;
    
	@Override
	protected int selectedItemId(int index) {
		// An entry that is not a resource reference yields ID_SETTINGS_ITEM_RESETS, as do the two
		// lookups below.
		return mListData.getResourceId(index,R.string.ID_SETTINGS_ITEM_RESETS);
	}

	@Override
	protected String getValueByIndex(int index) {
		return getResources().getString(mListData.getResourceId(index,R.string.ID_SETTINGS_ITEM_RESETS));
	}

	@Override
	protected int getIdByIndex(int index) {
		return mListData.getResourceId(index,R.string.ID_SETTINGS_ITEM_RESETS);
	}

	@Override
	protected int getDataListSize(boolean bFull) {
		// The short count excludes hidden rows: with 10 entries and 2 hidden it returns 8, and
		// with no hidden list it returns all 10.
		return bFull ? mListData.length() : mListData.length() - (mHiddenList == null ? 0 : mHiddenList.size());
	}

	@Override
	protected boolean isGroup(int index) {
		// A row is a group header when its id equals the value of any ItemsGroup constant.
		Boolean bIsGroup = false;
		for(ORVTextItemsGroupListActivity.ItemsGroup tmp: ORVTextItemsGroupListActivity.ItemsGroup.values())
		{
			if(tmp.getValue() == mListData.getResourceId(index,R.string.ID_SETTINGS_ITEM_RESETS))
			{
				bIsGroup = true;
				break;
			}
		}
		return bIsGroup;
	}
	
	@Override
	protected boolean isRadioVisible(int index) {
		int resId = getIdByIndex(index);
		// Language, units, map view, map layer and orientation rows get radio selectors instead of
		// a checkbox.
		return resId == R.string.ID_LANGUAGE || 
			   resId == R.string.ID_UNITS || resId == R.string.ID_SETTINGS_MAP_VIEW || resId == R.string.ID_AUTOMATIC_MAP_LAYER_SAVE || resId == R.string.ID_MAP_ORIENTATION;
	}

	@Override
	protected boolean isChecked(int index) {
		boolean z = false;
		int resId = getIdByIndex(index);
		switch(resId)
		{
			case R.string.ID_NORTH_UP_BUTTON: z = mIsNorthUpButton; break;
			case R.string.ID_ZOOM_BUTTON: z = mIsZoomButton; break;
			// The satellite-layer checkbox is checked only when the map layer value is 32, the
			// same value that selects the right-hand layer option.
			case R.string.ID_AUTOMATIC_SATELLITE_LAYER_SAVE: if(mMapLayer == 32) z = true; break;
			default: break;
		}

		return z;
	}
	
	@Override
	protected boolean isCheckable(int index) {
	    int resId = getIdByIndex(index);
	    return resId == R.string.ID_AUTOMATIC_SATELLITE_LAYER_SAVE || resId == R.string.ID_NORTH_UP_BUTTON || resId == R.string.ID_ZOOM_BUTTON;
   }
	@Override
	protected int getSpecialColorId(int index) {
		int resId = getIdByIndex(index);
		Boolean bIsSelectable = isItemSelectable(index);
		// Because && binds tighter than ||, this reads (not selectable and support phone) or
		// navigation default app: the navigation row is always white, the phone row only when not
		// selectable, and any other row gets -1.
		return !bIsSelectable && resId == R.string.ID_SUPPORT_PHONE || resId == R.string.ID_NAVIGATION_DEFAULT_APP ? R.color.theme_white : -1;
	}

	@Override
	protected boolean isMiddleRadioButtonVisible(int index) {
		return getIdByIndex(index) == R.string.ID_AUTOMATIC_MAP_LAYER_SAVE;
	}

	@Override
	protected int getRightSelectorId(int index) {
		int resId = getIdByIndex(index);
		switch(resId)
		{
			case R.string.ID_LANGUAGE: resId = R.string.ID_LANGUAGE_FRENCH; break;
			case R.string.ID_UNITS: resId = R.string.ID_UNITS_KM; break;
			case R.string.ID_MAP_ORIENTATION: resId = R.string.ID_TRACK_UP; break;
			case R.string.ID_AUTOMATIC_MAP_LAYER_SAVE: resId = R.string.ID_MAP_SAVE_BOTH; break;
			// Any row not listed, including the map view row, gets the 3D label on the right and
			// the 2D label on the left.
			default: resId = R.string.ID_MAP_VIEW_3D; break;
		}
		return resId;
	}

	@Override
	protected int getLeftSelectorId(int index) {
		int resId = getIdByIndex(index);
		switch(resId)
		{
			case R.string.ID_LANGUAGE: resId = R.string.ID_LANGUAGE_ENGLISH; break;
			case R.string.ID_UNITS: resId = R.string.ID_UNITS_MILES; break;
			case R.string.ID_MAP_ORIENTATION: resId = R.string.ID_NORTH_UP; break;
			case R.string.ID_AUTOMATIC_MAP_LAYER_SAVE: resId = R.string.ID_MAP_SAVE_MAP; break;
			default: resId = R.string.ID_MAP_VIEW_2D; break;
		}
		return resId;
	}


	@Override
	protected int getMiddleSelectorId(int index) {
		// Only the map layer row shows a middle button, so this one label serves every row that
		// asks.
		return R.string.ID_MAP_SAVE_SATELLITE;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called here so the arguments and resources are read after the activity exists.
		populate();	
	}
	
	@Override
	protected boolean isRightSelection(int index) {
       boolean res = false;
       int id = getIdByIndex(index);

       switch (id) {
                  case R.string.ID_LANGUAGE: if(mLanguage != null && mLanguage.startsWith(LocaleManager.LANGUAGE_FR)) res = true; break;
       case R.string.ID_UNITS: if(mUnits != null && mUnits.startsWith(LocaleManager.UNITS_METRIC)) res = true;break;
       case R.string.ID_SETTINGS_MAP_VIEW: if(mDisplay != null && mDisplay.startsWith("3d")) res = true; break;
       // The orientation row shows the right option as selected either for value 34 or whenever
       // the display starts with "3d", regardless of the stored orientation.
       case R.string.ID_MAP_ORIENTATION: if(mMapOrientation == 34 || (mDisplay != null && mDisplay.startsWith("3d"))) res = true; break;
       case R.string.ID_AUTOMATIC_MAP_LAYER_SAVE: if(mMapLayer == 32) res = true; break;
	default: break;
       }

       return res;
   }
	
	@Override
	protected boolean isRightSelectionEnable(int index) {
        boolean res = true;
        int id = getIdByIndex(index);

        switch (id) {
        // In 3d display both orientation options are disabled, so the forced right selection
        // cannot be changed there.
        case R.string.ID_MAP_ORIENTATION: if(mDisplay != null && mDisplay.startsWith("3d")) res = false; break;
 	default: break;
        }

        return res;
    }
	
	@Override
	protected boolean isLeftSelectionEnable(int index) {
        boolean res = true;
        int id = getIdByIndex(index);

        switch (id) {
        case R.string.ID_MAP_ORIENTATION: if(mDisplay != null && mDisplay.startsWith("3d")) res = false; break;
 	default: break;
        }

        return res;
    }

	@Override
	protected boolean isLeftSelection(int index) {
       boolean res = false;
       int id = getIdByIndex(index);

       switch (id) {
                  case R.string.ID_LANGUAGE: if(mLanguage != null && mLanguage.startsWith(LocaleManager.LANGUAGE_EN)) res = true; break;
       case R.string.ID_UNITS: if(mUnits != null && mUnits.startsWith(LocaleManager.UNITS_IMPERIAL)) res = true;break;
       // Map view shows the left option for displays starting with "2d" or "north_up"; null
       // matches nothing.
       case R.string.ID_SETTINGS_MAP_VIEW: if( (mDisplay != null && mDisplay.startsWith("2d")) || 
    		   									(mDisplay != null && mDisplay.startsWith("north_up"))) 
    	   									res = true; break;
       // Orientation 33 selects left and map layer 30 selects left, so a value outside these pairs
       // leaves neither side selected.
       case R.string.ID_MAP_ORIENTATION: if(mMapOrientation == 33) res = true; break;
       case R.string.ID_AUTOMATIC_MAP_LAYER_SAVE: if(mMapLayer == 30) res = true; break;
	default: break;
       }

       return res;
   }
	
	@Override
	protected boolean isMiddleSelection(int index) {
       boolean res = false;
       int id = getIdByIndex(index);

       switch (id) {
       // Map layer 31 selects the middle option, which together with 30 and 32 covers the three
       // layer states.
       case R.string.ID_AUTOMATIC_MAP_LAYER_SAVE: if(mMapLayer == 31) res = true; break;
	default: break;
       }

       return res;
   }
	
	@Override
	protected boolean hasRightInfo(int index) {
		// Right-side info is shown on every row, but only when the list comes from the support
		// items array.
		return (mResId == R.array.settings_support_items);
	}

	@Override
	public void populate() {
		Bundle args = this.getArguments();
		if(args != null)
		{
			mResId = args.getInt("RESOURCE");
			// The previous typed array is released before a new one is obtained, so repeated
			// populate calls do not leak one.
			if(mListData != null)
				mListData.recycle();
			mListData = getActivity().getResources().obtainTypedArray(mResId);
	
			mLanguage = args.getString("LANGUAGE");
			mUnits = args.getString("UNITS");		
			mDisplay = args.getString("DISPLAY");
			// getInt returns 0 for a missing key, which makes no left, middle or right option
			// selected for layer or orientation.
			mMapLayer = args.getInt("MAP_LAYER");
			mMapOrientation =  args.getInt("MAP_ORIENTATION");
			mIsNorthUpButton = args.getBoolean("NORTH_UP_BUTTON", false);
			mIsZoomButton = args.getBoolean("ZOOM_BUTTON", false);
			
			// The base class is called last, because it reads rows through the overrides above,
			// which depend on these fields.
			super.populate();
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycling and nulling the array keeps the populate path from recycling it a second time.
		if(mListData != null)
		{
			mListData.recycle();
			mListData = null;
		}
	}
}
