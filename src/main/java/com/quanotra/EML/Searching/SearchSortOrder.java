/*
 * Orderings passed to SearchFactory's sequential, alternate, trip and preloaded trip searches.
 */
package com.quanotra.EML.Searching;

public enum SearchSortOrder
{
    SORT_NONE,
    SORT_DISTANCE_FROM_ORIGIN,
    SORT_RANK_THEN_DISTANCE,
    SORT_ID,
    SORT_NAME,
    SORT_TIME_BEGIN,
    SORT_TIME_END,
    SORT_LENGTH,
    SORT_DIFFICULTY,
    SORT_RATING,
    SORT_TYPE
};
