/*
 * Builds a list of point-of-interest categories. A category search fills mList with one
 * CategoryItem per returned result, each with an icon and a title, kept sorted by title, and three
 * fixed filter entries are inserted at the top before delivery. mList acts as a cache that later
 * starts deliver directly, and only onForceLoad and onReset empty it. Each item owns its
 * SearchResult, which clearList releases.
 */
package com.melvera.ORV.Searching.Loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;

import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.POICategorySearchHelper;
import com.melvera.ORV.Searching.Adapter.CategoryAdapter;
import com.melvera.ORV.Searching.Adapter.CategoryAdapter.CategoryItem;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.Searching.IPOITypeManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategoryLoader extends Loader<List<CategoryItem>> {
    
    private final ArrayList<CategoryItem> mList = new ArrayList<>();
    /**
     * Every path of both callbacks adds the fixed entries and delivers mList, so an error or an
     * empty search still yields those three items.
     */
    private POICategorySearchHelper mPOICategorySearch = new POICategorySearchHelper() {
        @Override
        public void onComplited(float fLatitude, SearchResultList list, int nCount) {
            if((list != null) && (list.getResultCount()>0)) {
                int count = list.getResultCount();
                for(int n=0; n<count; ++n) {
                    SearchResult result = list.getResultItem(n);

                    final List<Integer> typeList = result.getPOITypeIDs();
                    final int nMnemonic = SearchResultUtils.getPOIMenmonicFromTypeIDs(typeList);

                    // skip categories with mnemonic 15613
                    if (nMnemonic == 15613) {
                        result.release();
                        continue;
                    }
                    final Bitmap icon = UIUtils.getWPPOIBitmap(SearchResultUtils.getMnemonic(result), true);

                    String title = null;
                    if(mPOITypeManager != null) {
                        title = mPOITypeManager.getName(typeList);
                    }

                    // A missing or empty name falls back to the number, so a category with
                    // mnemonic 15615 and no name is titled "15615".
                    if (title == null) {
                        title = Integer.toString(nMnemonic);
                    } else if (title.isEmpty()) {
                        title = Integer.toString(nMnemonic);
                    }

                    CategoryItem item = new CategoryItem(nMnemonic, title, icon, result);
                    mList.add(item);
                    // Sorting after each insertion keeps mList ordered at every step, with the
                    // OHV_ATTRACTIONS_CAT_MNEMONIC_ID item first and the rest by title.
                    Collections.sort(mList, new NameComparator(OHV_ATTRACTIONS_CAT_MNEMONIC_ID));
                }

                addCustomCategories(mList);
                deliverResult(mList);
            } else {
                addCustomCategories(mList);
                deliverResult(mList);
            }
        }

        @Override
        public void onError(float fLatitude, SearchResultList list) {
            addCustomCategories(mList);
            deliverResult(mList);
        }
    };
    
    private final IPOITypeManager mPOITypeManager;
        
    public CategoryLoader(Context context, IPOITypeManager POITypeManager) {
        super(context);
        mPOITypeManager = POITypeManager;
        
        mPOICategorySearch.storeList();
    }
    
    @Override
    protected void onStartLoading() {
        // A non-empty list is the result of an earlier load and is delivered without a new search.
        if(!mList.isEmpty()) {
            deliverResult(mList);
        } else {
            if(mPOICategorySearch.connect()) {
                mPOICategorySearch.setOnlineSearch(UIUtils.isNetworkConnected(getContext()));
                // Searches with an empty query at the current location; online mode follows
                // whether the network is connected.
                mPOICategorySearch.search("", UIUtils.getCurrentLoaction(), null);
            } else {
                // If the helper cannot connect, only the fixed entries are delivered.
                addCustomCategories(mList);
                deliverResult(mList);
            }
        }
    }
    
    /**
     * The suppression silences lint's API-level check on deliverCancellation.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onStopLoading() {
        if(mPOICategorySearch.isInProgress()) {
            deliverCancellation();
        }
        mPOICategorySearch.cancelSearch();
    }
    
    @Override
    protected void onForceLoad() {
        // Starts no search itself; the next onStartLoading finds the list empty and connects
        // again.
        clearList();
        mPOICategorySearch.close();
    }
    
    @Override
    protected boolean onCancelLoad() {
        // True only when a running search was cancelled.
        boolean result = false;
        
        if(mPOICategorySearch.isInProgress()) {
            mPOICategorySearch.cancelSearch();
            result = true;
        }
        
        return result;
    }
    
    @Override
    protected void onReset() {
        clearList();
        mPOICategorySearch.close();
    }
    
    /**
     * Each entry goes to index 0, so the last one inserted ends up first, giving trails, tracks,
     * trips, then the searched categories. Their id is a string resource ID and their result is
     * null, so clearList skips them.
     */
    private void addCustomCategories(List<CategoryAdapter.CategoryItem> list) {
            list.add(0, new CategoryItem(R.string.ID_ORV_SEARCH_FILTER_TRIPS, getContext().getString(R.string.ID_ORV_SEARCH_FILTER_TRIPS), UIUtils.getWPPOIBitmap(TRIP_MNEMONIC_ID, false), null));
        	list.add(0, new CategoryItem(R.string.ID_ORV_SEARCH_FILTER_TRACKS, getContext().getString(R.string.ID_ORV_SEARCH_FILTER_TRACKS), UIUtils.getWPPOIBitmap(307, false), null));
        	list.add(0, new CategoryItem(R.string.ID_ORV_SEARCH_FILTER_TRAILS, getContext().getString(R.string.ID_ORV_SEARCH_FILTER_TRAILS), UIUtils.getWPPOIBitmap(TRAIL_MNEMONIC_ID, false), null));
    }

    private void clearList() {
        // Releases the SearchResult each category item holds, then empties the list.
        if(!mList.isEmpty()) {
            for (CategoryItem item : mList) {
                if (item.result != null) {
                    item.result.release();
                }
            }

            mList.clear();
        }
    }
    
    private static class NameComparator implements Comparator<CategoryItem> {
        final int mTopMnemId;

        public NameComparator(int topMnemId) {
            mTopMnemId = topMnemId;
        }

        @Override
        public int compare(CategoryItem obj1, CategoryItem obj2) {
            int result = 0;
            
            // This is false only when both are null, which then compare equal; otherwise a null
            // item sorts after any non-null one.
            if((obj1 != null) || (obj1!=obj2)) {
                if (obj1 == null) {
                    result = 1;
                } else if (obj2 == null) {
                    result = -1;
                } else {
                    // Two top items are equal, and one top item precedes any other; the remaining
                    // titles are compared with the default-locale Collator.
                    if ((obj1.id == obj2.id) && (obj1.id == mTopMnemId)) {
                        result = 0;
                    } else if (obj1.id == mTopMnemId) {
                        result = -1;
                    } else if (obj2.id == mTopMnemId) {
                        result = 1;
                    } else {
                        result = Collator.getInstance().compare(obj1.title, obj2.title);
                    }
                }
            }
            
            return result;
        }
    }
    
    private static final int TRAIL_MNEMONIC_ID = 254;
    private static final int TRIP_MNEMONIC_ID = 255;
    private static final int OHV_ATTRACTIONS_CAT_MNEMONIC_ID = 15615;
}
