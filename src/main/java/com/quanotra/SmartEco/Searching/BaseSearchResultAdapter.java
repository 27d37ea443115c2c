/*
 * Binds search results to the views of a list row, one field at a time, and passes any field it
 * does not handle to the superclass. Titles and addresses come from a highlighter that splits each
 * result into a title and a detail line. POI category results instead use the superclass's name
 * and address.
 */
package com.quanotra.SmartEco.Searching;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.MapIconUtil;
import com.quanotra.SmartEco.Util.SearchResultHighlighter;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.Map;

public abstract class BaseSearchResultAdapter extends BaseNameAndAddressAdapter {

    public BaseSearchResultAdapter(Context context, IPOITypeManager poiTypeManager,
                                   IResourceProvider locationIconProvider, int rowLayoutId,
                                   Map<FieldName, Integer> fieldViewIdMap) {
        super(context, poiTypeManager, locationIconProvider, rowLayoutId, fieldViewIdMap);
    }

    /**
     * Resolves the map icon by passing the result to MapIconUtil together with the adapter's POI
     * type manager.
     */
    public MapIconTypeInfo getMapIconType(ISearchResult result) {
        return MapIconUtil.getMapIconType(result, mPoiTypeManager);
    }

    @Override
    protected void bindView(final int position, final View view, final FieldName field,
                            final INameAndAddress item) {
        final ISearchResult searchResult = (ISearchResult) item;
        switch (field) {
            case FIELD_TITLE:
                 searchResult.getName();
                // Trip categories, trips, trails and waypoints show their plain name. Every other
                // type gets the highlighted title from getName, set as a spannable text.
                if (searchResult.getType() == SearchResultType.SEARCH_RESULT_TRIP_CATEGORY || searchResult.getType() == SearchResultType.SEARCH_RESULT_TRIP ||
                        searchResult.getType() == SearchResultType.SEARCH_RESULT_TRAIL || searchResult.getType() == SearchResultType.SEARCH_RESULT_WAYPOINT) {
                    ((TextView)view).setText(searchResult.getName());
                } else {
                    ((TextView) view).setText(getName(searchResult, searchResult.getType()), TextView.BufferType.SPANNABLE);
                }
                break;

            case FIELD_ADDRESS:
                final CharSequence address = getAddress(item);
                // A null or empty address hides the view with GONE, so the row takes no space for
                // a blank line.
                if (address != null && address.length() != 0) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(address, TextView.BufferType.SPANNABLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;

            case FIELD_DISTANCE:
                ((TextView) view).setText(getDistance(searchResult));
                break;

            case FIELD_ICON:
                 final int icon = mLocationIconProvider.getIcon(searchResult.getPOITypeIDs(), searchResult.getType());
                // An icon id of 0 means the provider has no icon for these POI types and this
                // result type. INVISIBLE hides the image but keeps its layout space, unlike the
                // GONE used for the address.
                if (icon != 0) {
                    ((ImageView) view).setImageResource(icon);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                super.bindView(position, view, field, item);
                break;
        }
    }

    @Override
    protected Location getLocation(final Object item) {
        final ISearchResult searchResult = (ISearchResult) item;
        return searchResult.getLocation();
    }

    @Override
    protected CharSequence getName(final Object item,  SearchResultType type) {
        // For any type except POI category, the title is the first half of the highlighter's title
        // and detail pair. Categories defer to the base adapter.
        if (type != SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
            return SearchResultHighlighter.buildHighlightedTitleAndDetail((ISearchResult) item).first;
        } else {
            return super.getName(item, type);
        }
    }

    @Override
    protected CharSequence getAddress(final Object item) {
        final ISearchResult searchResult = (ISearchResult) item;
        // This mirrors getName: the address is the highlighter's second half, the detail line, and
        // POI categories fall back to the base adapter.
        if (searchResult.getType() != SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
            return SearchResultHighlighter.buildHighlightedTitleAndDetail((ISearchResult) item).second;
        } else {
            return super.getAddress(item);
        }
    }

    /**
     * Returns null for POI categories or any negative distance, for example -1, so the distance
     * view shows no text. Zero and positive values are formatted by UnitFormat.
     */
    private static String getDistance(final ISearchResult searchResult) {
        final int distance = searchResult.getDistanceFromOrigin();
        if (searchResult.getType() == SearchResultType.SEARCH_RESULT_POI_CATEGORY || distance < 0) {
            return null;
        } else {
            return UnitFormat.stringForDistance(distance);
        }
    }
}
