/*
 * Reasons passed to LocalDataPointObserver.onChanged: a distance-only change or a full change.
 */
package com.quanotra.EML.LocalDataPointManager;

public enum LocalDataPointChangeReason {
    LDPCR_DISTANCE,
    LDPCR_FULL
}
