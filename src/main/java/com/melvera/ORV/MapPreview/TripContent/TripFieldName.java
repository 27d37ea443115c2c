/*
 * Names the fields of a trip content entry: title, type, next, checkbox and distance.
 */
package com.melvera.ORV.MapPreview.TripContent;

public enum TripFieldName
{
	FIELD_TITLE,
	FIELD_TYPE,
	FIELD_NEXT,
	FIELD_CHECKBOX,
	FIELD_DISTANCE;
	
}
