/*
 * Field keys for row view ids; bindView fills only FIELD_TITLE.
 */
package com.melvera.ORV.Trip;

public enum TurnListAdapterFieldName {
    FIELD_TITLE,
    FIELD_CONTAINER,
    FIELD_DISTANCE_UNITS,
    FIELD_ICON
}
