/*
 * Holds an Item's geometry as WKT text and syncs it with the row at items/{itemId}/geometries.
 * load asks the database for AsText(geometry), so the stored value comes back as text. update
 * writes the wkt string to the geometry column, and setWkt writes and then rereads, so the field
 * holds the database's own rendering.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quarerex.mapsafe.api.base.BaseItemChild;

public class Geometry extends BaseItemChild {

    // fields
    protected String wkt = null;

    protected Geometry(Item parentItem) {
	this.parentItem = parentItem;
    }

    protected Geometry(Item parentItem, String wkt) {
	this.parentItem = parentItem;
	this.wkt = wkt;
    }

    protected static Uri getUri(long itemId) {
	Uri.Builder builder = MapSafeContract.Items.CONTENT_URI.buildUpon();
	ContentUris.appendId(builder, itemId);
	builder.appendPath("geometries");
	return builder.build();
    }

    protected static Geometry load(Item parentItem) {
	Uri geomUri = getUri(parentItem.getLocalId());
	Cursor cursor = parentItem.mapsafe.query(geomUri, new String[] { "AsText(geometry)" }, null, null, null, null, 0, 0);
	Geometry geom = null;
	if (cursor.moveToFirst()) {
	    geom = new Geometry(parentItem, cursor.getString(0));
	}
	cursor.close();
	return geom;
    }

    protected boolean update() {
	if (parentItem.isDeleted()) {
	    throw new IllegalStateException("Item was deleted!");
	}
	Uri itemGeomUri = Geometry.getUri(parentItem.getLocalId());

	ContentValues values = new ContentValues(1);
	values.put("geometry", wkt);

	int updated = parentItem.mapsafe.update(itemGeomUri, values, null, null);

	return (updated == 1) ? true : false;
    }

    // getters and setters
    public String getWkt() {
	return wkt;
    }

    /**
     * Reloading after the write replaces the field with what the database returns; with no row the
     * value just set is kept. update's result is ignored, and it throws if the parent was deleted.
     */
    public void setWkt(String wkt) {
	this.wkt = wkt;
	this.update();
	Geometry dbGeom = Geometry.load(this.parentItem);
	if (dbGeom != null) {
	    this.wkt = dbGeom.getWkt();
	}
    }

    // equals and hashCode

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result;
	// With wkt null the hash is 31; otherwise that 31 is replaced by wkt.hashCode() + 31.
	if (wkt != null) {
	    result = wkt.hashCode() + prime;
	}
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	Geometry other = (Geometry) obj;
	// Matching text on different Items is unequal, and both parents must be set.
	if (parentItem.getLocalId() != other.parentItem.getLocalId())
	    return false;

	if (!TextUtils.equals(wkt, other.wkt))
	    return false;
	return true;
    }

}
