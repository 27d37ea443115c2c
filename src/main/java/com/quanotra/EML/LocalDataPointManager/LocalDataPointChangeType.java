/*
 * Outcomes that LocalDataPointProvider.updateList reports: no change, distances updated, list
 * changed, or list error.
 */
package com.quanotra.EML.LocalDataPointManager;

public enum LocalDataPointChangeType {
    LDPCT_NO_CHANGE,
    LDPCT_DISTANCES_UPDATED,
    LDPCT_LIST_CHANGED,
    LDPCT_LIST_ERROR
}
