/*
 * Adapts search results for a list view: each row gets one of two registered layouts by result
 * type, and binding is changed for provider-icon fields and the main icon field. Provider icons
 * are shown or hidden by whether the merged result lists the matching provider. The icon field
 * shows a skin image for waypoints and unverified trails and otherwise falls back to the base
 * binding. Each result fetched from the base adapter is released in a finally block once read.
 */
package com.melvera.ORV.Search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.melvera.ORV.Util.BaseItemCache;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;

public class WSearchResultAdapter extends SearchResultAdapter {

    /**
     * Both IDs hold values returned by addLayout and serve as view types; they stay 0 until
     * setLayouts runs, so every row reports the same type before that.
     */
    private int mPOILayoutID = 0;
	private int mTripLayoutID = 0;

    /**
     * Bitmap cache keyed by string; a missing key is filled by UIUtils.getWPPOIBitmap with false
     * as its second argument.
     */
    private BaseItemCache<String, Bitmap> mWaypointBitmaps = new BaseItemCache<String, Bitmap>() {

		@Override
		protected Bitmap load(String key) {
			return UIUtils.getWPPOIBitmap(key, false);
		}
		
	};
 
	public WSearchResultAdapter(Context context,
			IPOITypeManager poiTypeManager,
			IResourceProvider locationIconProvider,
			int defaultLayoutId,
			Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldMap) {
		super(context, poiTypeManager, locationIconProvider, defaultLayoutId, fieldMap);
	}
	
	public void setLayouts(int layoutIdPOI, int layoutIdTrip) {
		mPOILayoutID = addLayout(layoutIdPOI);
		mTripLayoutID = addLayout(layoutIdTrip);
	}

	@Override
	protected void bindView(int position, View v, BaseNameAndAddressAdapter.FieldName field,
			INameAndAddress item) {
		// Each of the three provider-icon fields is made VISIBLE only when the merged result's
		// provider list contains its matching name, else GONE, so that an absent icon takes no
		// space.
		if (field == BaseNameAndAddressAdapter.FieldName.FIELD_YELP_PROVIDER_ICON || field == BaseNameAndAddressAdapter.FieldName.FIELD_SQUARES_PROVIDER_ICON || field == BaseNameAndAddressAdapter.FieldName.FIELD_MENUMANIA_PROVIDER_ICON) {
			IMergedSearchResult result = getMergedSearchResult(position);
			try {
				switch(field) {
				case FIELD_YELP_PROVIDER_ICON :
					v.setVisibility(result.getProviders().contains("Yelp") ? View.VISIBLE : View.GONE);
					break;
				case FIELD_SQUARES_PROVIDER_ICON :
					v.setVisibility(result.getProviders().contains("Foursquare") ? View.VISIBLE : View.GONE);
					break;
				case FIELD_MENUMANIA_PROVIDER_ICON :
					v.setVisibility(result.getProviders().contains("MenuMania") ? View.VISIBLE : View.GONE);
					break;
				default:
					break;
				}
			} finally {
				// Releasing in finally drops the merged result's reference even if reading its
				// providers throws.
				result.release();
			}
			
		} else if(field == BaseNameAndAddressAdapter.FieldName.FIELD_ICON){
			ISearchResult result = null;
			IMergedSearchResult msresult = null;
			// The default icon is bound only after the results are released
			boolean useDefaultIcon = false;
			try  {
				msresult = this.getMergedSearchResult(position);
				result = msresult.getResultItem();
				// Waypoints get a skin image chosen by their mnemonic and unverified trails get
				// one fixed skin image; verified trails and every other type set useDefaultIcon.
				if (result.getType() == SearchResultType.SEARCH_RESULT_WAYPOINT) {
					((ORVImageView)v).setImageFromSkin(SearchResultUtils.getMnemonic(result), false);
				} else if (result.getType() == SearchResultType.SEARCH_RESULT_TRAIL) {
					if (!SearchResultUtils.isTrailVerified(result)) {
						((ORVImageView)v).setImageFromSkin(0x133, false);
					} else {
						useDefaultIcon = true;
					}
				} else{
					useDefaultIcon = true;
				}
				
			} finally {
				// The item and the merged result are released separately, item first; the null
				// checks cover a throw before either one was fetched.
				if (result != null) {
					result.release();
				}
				if (msresult != null) {
					msresult.release();
				}
			}
			// The base binding runs only after both references are released, so it never overlaps
			// with them.
			if (useDefaultIcon) {
				super.bindView(position, v, field, item);
			}
		} else {
			super.bindView(position, v, field, item);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// A null item makes getType throw NullPointerException, which is caught and maps to the
		// POI layout; the finally block releases any non-null item on every path.
		ISearchResult itemTmp = getItem(position);
		try {
			if (itemTmp.getType() == SearchResultType.SEARCH_RESULT_TRIP) {
				return mTripLayoutID;
			} else {
				return mPOILayoutID;
			}
		} catch (NullPointerException e) {
			return mPOILayoutID;
		} finally {
			if (itemTmp != null) {
				itemTmp.release();
			}
		}
	}
}
