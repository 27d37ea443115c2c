package com.quanotra.SmartEco.Searching;

import android.content.Context;

import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Presents an ISearchResultList through an optional filter and sort without copying the results.
 * Display positions are mapped to list indices through mSortFilterMap.
 */
public class SearchResultAdapter extends BaseSearchResultAdapter {
    /**
     * Predicate object which specify whether a ISearchResult object should be included in the
     * adapter.
     */
    public interface SearchResultFilter {
        /**
         * Callback to determine if a ISearchResult object should be included in the adapter.
         *
         * @param searchResult
         *            The ISearchResult object to test.
         * @return true to include the object in the adapter. false to exclude the object from the
         *         adapter.
         */
        boolean include(final ISearchResult searchResult);
    }

    /**
     * Comparator object which compares the order of two ISearchResult objects.
     */
    public interface SearchResultSort extends Comparator<ISearchResult> {
    }

    public interface GoButtonClickListener {
        void onGoButtonClicked(final int position);
    }

    private ISearchResultList mSearchResultList;
    private SearchResultFilter mFilter;
    private SearchResultSort mSorter;
    private int mResultCount;
    /**
     * Maps a display position to a list index. The first mResultCount entries are non-null and
     * excluded entries are null at the end. A null map only occurs when no list is bound or the
     * list is empty.
     */
    private Integer[] mSortFilterMap;

    /**
     * Construct a new adapter.
     *
     * @param context
     *            Context object.
     * @param poiTypeManager
     *            IPOITypeManager object.
     * @param locationIconProvider
     *            IResourceProvider object to get POI icons.
     * @param rowLayoutId
     *            Layout ID to render the row.
     * @param fieldViewIdMap
     *            Map of fields and their corresponding view ID.
     */
    public SearchResultAdapter(final Context context, final IPOITypeManager poiTypeManager,
            final IResourceProvider locationIconProvider, final int rowLayoutId,
            final Map<FieldName, Integer> fieldViewIdMap) {
        super(context, poiTypeManager, locationIconProvider, rowLayoutId, fieldViewIdMap);
    }

    /**
     * Rebuilds the map after any change of list, filter or sorter, and always notifies observers.
     */
    private void buildSortFilterMap() {
        if (mSearchResultList == null) {
            mResultCount = 0;
            mSortFilterMap = null;
            return;
        }

         final int rawCount = mSearchResultList.getResultCount();
        if (rawCount <= 0) {
            mResultCount = 0;
            mSortFilterMap = null;
        } else {
            final Integer[] sortFilterMap = new Integer[rawCount];
             int resultCount = 0;

            if (mFilter != null) {
                for (int i = 0; i < rawCount; ++i) {
                     final ISearchResult searchResult = mSearchResultList.getResultItem(i);
                    try {
                        // Each fetched result is released in the finally block. Only its index is
                        // kept.
                        sortFilterMap[i] = mFilter.include(searchResult) ? i : null;
                        if (sortFilterMap[i] != null) {
                            ++resultCount;
                        }
                    } finally {
                        searchResult.release();
                    }
                }
            } else {
                for (int i = 0; i < rawCount; ++i) {
                    sortFilterMap[i] = i;
                }
                resultCount = rawCount;
            }

            // Excluded (null) entries are sorted to the end
            Arrays.sort(sortFilterMap, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    // Non-null indices follow mSorter, or list order when no sorter is set. For
                    // example, a filtered map [0, null, 2] becomes [0, 2, null].
                    if (lhs == null && rhs == null) {
                        return 0;
                    } else if (rhs == null) {
                        return -1;
                    } else if (lhs == null) {
                        return 1;
                    } else if (mSorter != null) {
                         // The sorter compares the preferred result of each merged entry. Both
                         // results are released right after the compare.
                         final ISearchResult lhSearchResult = getPreferrableResult(lhs);
                         final ISearchResult rhSearchResult = getPreferrableResult(rhs);
                        try {
                            return mSorter.compare(lhSearchResult, rhSearchResult);
                        } finally {
                            lhSearchResult.release();
                            rhSearchResult.release();
                        }
                    } else {
                        // Indices are never negative, so this subtraction cannot overflow.
                        return lhs - rhs;
                    }
                }
            });

            // The count and map are published only after sorting has finished.
            mResultCount = resultCount;
            mSortFilterMap = sortFilterMap;
        }

        notifyDataSetChanged();
    }

    /**
     * Get the sort predicate of the adapter.
     *
     * @return The set SearchResultSort object, null if sort is not specified, or in unsorted mode.
     */
    public SearchResultSort getSorter() {
        return mSorter;
    }

    /**
     * Set the sort predicate object of the adapter. The object is used to compare ISearchResult
     * objects for sorting.
     *
     * @param sorter
     *            SearchResultSort object or null for the adapter to be unsorted.
     */
    public void setSorter(final SearchResultSort sorter) {
        mSorter = sorter;
        buildSortFilterMap();
    }

    /**
     * Get the filter predicate object of the adapter.
     *
     * @return The set SearchResultFilter object, or null if filter is not specified.
     */
    public SearchResultFilter getFilter() {
        return mFilter;
    }

    /**
     * Set the filter predicate object. The object is used to test whether a ISearchResult object
     * should be included in the adapter. Only ISearchResult objects that pass the test will be
     * included in the adapter. To remove a filter, use {@code setFilter(null)}
     *
     * @param filter
     *            SearchResultFilter object to set, or null to remove the filter.
     */
    public void setFilter(final SearchResultFilter filter) {
        mFilter = filter;
        buildSortFilterMap();
    }

    /**
     * Change the ISearchResultList object the adapter is bound to. If the old ISearchResultList
     * is not null, it is released; the new ISearchResultList is set and, if not null, retained.
     *
     * @param searchResultList
     *            the new ISearchResultList to set, or null to unbind.
     */
    public void changeSearchResultList(final ISearchResultList searchResultList) {
        // Passing the same list again skips retain and release, but the map is still rebuilt.
        if (mSearchResultList != searchResultList) {
            if (mSearchResultList != null) {
                // The adapter holds exactly one retain on its bound list. The old list is released
                // before it is replaced.
                mSearchResultList.release();
                mResultCount = 0;
            }

            mSearchResultList = searchResultList;
            if (mSearchResultList != null) {
                mSearchResultList.retain();
            }
        }

        buildSortFilterMap();
    }

    /**
     * Get the ISearchResultList object the SearchResultAdapter is bound to. Note that the retain
     * count of the SearchResultList object will be bumped up on return. The caller has to release
     * it if it's not used anymore.
     *
     * @return The binded ISearchResultList object, or null if not bound to a ISearchResultList
     *         object.
     */
    public ISearchResultList getSearchResultList() {
        // This extra retain belongs to the caller.
        if (mSearchResultList != null) {
            mSearchResultList.retain();
        }
        return mSearchResultList;
    }

    @Override
    public int getCount() {
        return mResultCount;
    }

    @Override
    public ISearchResult getItem(final int position) {
        // Positions at or beyond the count hit null entries and throw.
        if (mSortFilterMap != null && mSortFilterMap[position] == null) {
            throw new IndexOutOfBoundsException();
        }

         final int nonFilteredPosition;
        if (mSortFilterMap != null) {
            nonFilteredPosition = mSortFilterMap[position];
        } else {
            nonFilteredPosition = position;
        }

        // The caller owns the returned result and must release it, as buildSortFilterMap does.
        return getPreferrableResult(nonFilteredPosition);
    }

    /**
     * The position in the underlying ISearchResultList.
     *
     * @param position
     *            The position of the item shown in the list view
     * @return The position in the ISearchResultList
     */
    public int getSearchResultListIndex(final int position) {
        return mSortFilterMap != null ? mSortFilterMap[position] : position;
    }

    /**
     * For a merged entry with several results, it scans from the last result back and returns the
     * first one whose provider name matches. Non-matching results are released along the way.
     * Single-result entries come straight from the list. The merged result is always released.
     */
    private ISearchResult getPreferrableResult(final int index) {
         final IMergedSearchResult mergedResult = mSearchResultList.getMergedResults(index);
        try {
            if (mergedResult.getResultCount() > 1) {
                for (int i = mergedResult.getResultCount() - 1;i >= 0;i--) {
                     final ISearchResult resultItem = mergedResult.getResultItem(i);
                    if (resultItem.getProviderName().equals("Yelp")) {
                        return resultItem;
                    } else {
                        resultItem.release();
                    }
                }

                // If no result matches, it falls back to the second merged result.
                return mergedResult.getResultItem(1);
            } else {
                return mSearchResultList.getResultItem(index);
            }
        } finally {
            mergedResult.release();
        }
    }

    protected IMergedSearchResult getMergedSearchResult(int position) {
        if (mSortFilterMap != null && mSortFilterMap[position] == null) {
            throw new IndexOutOfBoundsException();
        }

         final int nonFilteredPosition = mSortFilterMap == null ? position : mSortFilterMap[position];
        return mSearchResultList.getMergedResults(nonFilteredPosition);
    }

    @Override
    public long getItemId(final int position) {
        if (mSortFilterMap != null && mSortFilterMap[position] == null) {
            throw new IndexOutOfBoundsException();
        }

         final int nonFilteredPosition = mSortFilterMap == null ? position
                : mSortFilterMap[position];
         final ISearchResult item = mSearchResultList.getResultItem(nonFilteredPosition);
        try {
            // The row id is the hash of the result object, which is released immediately after.
            return item.hashCode();
        } finally {
            item.release();
        }
    }
}
