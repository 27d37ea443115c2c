/*
 * Binds a list of search results in which trip results and all other results use different row
 * layouts, and shows or hides provider icons in each row. setLayouts registers the two layouts
 * with the base adapter and keeps the view-type ids it gets back. getItemViewType then picks one
 * of those ids for each row from the result's type. bindView handles the three provider-icon
 * fields itself and passes every other field to the base adapter. setLayouts has to run before
 * rows are requested, or both ids are still 0.
 */
package com.melvera.ORV.Search;

import android.content.Context;
import android.view.View;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;

public class SearchResultTripAndPOICatAdapter extends SearchResultAdapter {

    /************************************************************************/
    /* Properties                                                           */
    /************************************************************************/
    private int mPOILayoutID = 0;
    /**
     * View-type ids returned by addLayout, not layout resource ids; both start at 0 until
     * setLayouts assigns them.
     */
    private int mTripLayoutID = 0;

    /************************************************************************/
    /* Initialisation                                                       */
    /************************************************************************/
    public SearchResultTripAndPOICatAdapter(Context context, IPOITypeManager poiTypeManager,
    		IResourceProvider iconResourceProvider, int defaultLayoutID, Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldViewMap) {
    	super(context, poiTypeManager, iconResourceProvider, defaultLayoutID, fieldViewMap);
    }

    /**
     * The first argument becomes the layout for non-trip results and the second the layout for
     * trip results; getItemViewType returns whichever id addLayout handed back for each.
     */
    public void setLayouts(int aPOIlayout, int aTripLayout) {
    	mPOILayoutID = addLayout(aPOIlayout);
    	mTripLayoutID = addLayout(aTripLayout);
    }

    /************************************************************************/
    /* Adapter Members                                                      */
    /************************************************************************/
	@Override
	protected void bindView(int pos, View view, BaseNameAndAddressAdapter.FieldName field, INameAndAddress item){
        // Only the three provider-icon fields are bound here; each icon becomes VISIBLE when its
        // provider name is in the merged result's provider list, and GONE otherwise, so a missing
        // provider leaves no empty gap in the row.
        if (field == BaseNameAndAddressAdapter.FieldName.FIELD_YELP_PROVIDER_ICON || field == BaseNameAndAddressAdapter.FieldName.FIELD_SQUARES_PROVIDER_ICON || field == BaseNameAndAddressAdapter.FieldName.FIELD_MENUMANIA_PROVIDER_ICON) {
	    	// Make the provider icon visibility depend on the search result
            IMergedSearchResult result = getMergedSearchResult(pos);
            // The merged result is a counted reference, so it is released in finally even if
            // reading its providers throws.
            try {
            	switch (field) {
            	case FIELD_YELP_PROVIDER_ICON:
            		view.setVisibility(result.getProviders().contains("Yelp") ? View.VISIBLE : View.GONE);
            		break;
            	case FIELD_SQUARES_PROVIDER_ICON:
            		view.setVisibility(result.getProviders().contains("Foursquare") ? View.VISIBLE : View.GONE);
            		break;
            	case FIELD_MENUMANIA_PROVIDER_ICON:
            		view.setVisibility(result.getProviders().contains("MenuMania") ? View.VISIBLE : View.GONE);
            		break;
            	}
            } finally {
            	result.release();
            }
        } else {
        	// Title, distance, address, icon and any other mapped field keep the base adapter's
        	// binding.
        	super.bindView(pos, view, field, item);
        }
	}

	@Override
	public int getItemViewType(int position) {
		// Any type other than SEARCH_RESULT_TRIP, including POI categories, gets the POI layout.
		ISearchResult aResult = getItem(position);
		try {
			return (aResult.getType() == SearchResultType.SEARCH_RESULT_TRIP) ? mTripLayoutID : mPOILayoutID;
		} catch (NullPointerException e) {
			// If reading the type throws NullPointerException, the row falls back to the POI
			// layout.
			return mPOILayoutID;
		} finally {
			// The result from getItem is a counted reference and is released whichever branch
			// returned.
			aResult.release();
		}
	}
}
