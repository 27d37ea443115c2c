/*
 * Binds search results with a single row layout, adding one step to the base adapter: each of the
 * three provider-icon fields is shown or hidden according to whether its provider name appears in
 * the row's merged result. All other fields go to the base adapter's bindView unchanged.
 */
package com.melvera.ORV.Search;

import android.content.Context;
import android.view.View;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;

public class SearchResultWithProviderIconAdapter extends SearchResultAdapter {

    /************************************************************************/
    /* Initialisation                                                       */
    /************************************************************************/
    public SearchResultWithProviderIconAdapter(Context context, IPOITypeManager poiTypeManager,
    		IResourceProvider iconResourceProvider, int layoutID, Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldViewMap) {
    	super(context, poiTypeManager, iconResourceProvider, layoutID, fieldViewMap);
    }

    /************************************************************************/
    /* Adapter Members                                                      */
    /************************************************************************/
	@Override
	protected void bindView(int pos, View view, BaseNameAndAddressAdapter.FieldName field, INameAndAddress item){
        // A field outside these three is passed straight to the base adapter; for these three the
        // base binding is skipped entirely.
        if (field == BaseNameAndAddressAdapter.FieldName.FIELD_YELP_PROVIDER_ICON || field == BaseNameAndAddressAdapter.FieldName.FIELD_SQUARES_PROVIDER_ICON || field == BaseNameAndAddressAdapter.FieldName.FIELD_MENUMANIA_PROVIDER_ICON) {
	    	// Make the provider icon visibility depend on the search result
            IMergedSearchResult result = getMergedSearchResult(pos);
            // The merged result from getMergedSearchResult is a counted reference; finally
            // releases it even if getProviders or contains throws.
            try {
            	switch (field) {
            	case FIELD_YELP_PROVIDER_ICON:
            		// GONE rather than INVISIBLE, so an absent provider takes no space and the
            		// remaining icons close up.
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
        	super.bindView(pos, view, field, item);
        }
	}
}
