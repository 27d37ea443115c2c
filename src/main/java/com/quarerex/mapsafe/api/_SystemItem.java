/*
 * Represents an Item flagged as a system item, whose rows are reached through the SystemItems
 * content URI. create inserts a new row through Mapsafe, builds the object from the generated id
 * and attaches an empty address and geometry. load reads an existing row by id and returns null
 * when none exists.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

class _SystemItem extends Item {

    @Override
    protected Uri getContentUri() {
        // Appends the local id as the last path segment; for example, id 7 gives the system items
        // URI ending in /7.
        return ContentUris.withAppendedId(getBaseContentUri(), getLocalId());
    }

    @Override
    protected Uri getBaseContentUri() {
        return _PrivateContract.SystemItems.CONTENT_URI;
    }

    protected _SystemItem(Mapsafe mapsafe, long localId, String sourceId, String name, String description, String objectType, String providerName,
            String providerKey, long createdAtMillis, long updatedAtMillis, String token, long expiresAt) {
        super(mapsafe, localId, sourceId, name, description, objectType, providerName, providerKey, createdAtMillis, updatedAtMillis, token, expiresAt);
        // Set after the super call, so every instance from either constructor carries the system
        // flag.
        system = true;
    }

    protected _SystemItem(Mapsafe mapsafe, long localId, String sourceId, String name, String description, long currentTimeMillis) {
        // Fills the provider and token fields with null and the expiry with 0, and uses one
        // timestamp for both creation and update.
        this(mapsafe, localId, sourceId, name, description, null, null, null, currentTimeMillis, currentTimeMillis, null, 0L);
    }

    protected static _SystemItem create(Mapsafe mapsafe, String name, String description) {
        // The entity id is generated locally, so it is known before the insert and stored as
        // entity_id.
        String sourceID = _Utils.generateUUID();

        // Taken before the insert and used only for the in-memory object; it is not written into
        // the values.
        long currentTimeMillis = System.currentTimeMillis();
        ContentValues values = new ContentValues(3);
        values.put("name", name);
        values.put("description", description);
        values.put("entity_id", sourceID);
        Uri uri = mapsafe.insert(_PrivateContract.SystemItems.CONTENT_URI, values);
        // The new local id is parsed from the last segment of the URI the insert returns.
        long id = ContentUris.parseId(uri);

        _SystemItem item = new _SystemItem(mapsafe, id, sourceID, name, description, currentTimeMillis);
        item.address = new Address(item);
        item.geometry = new Geometry(item);
        return item;
    }

    protected static _SystemItem load(Mapsafe mapsafe, long itemId) {
        Uri contentUriWithId = ContentUris.withAppendedId(_PrivateContract.SystemItems.CONTENT_URI, itemId);
        Cursor c = mapsafe.query(contentUriWithId, ITEM_PROJECTION, null, null, null, null, 0, 0);
        _SystemItem item = null;
        if (c.moveToFirst()) {
            // Column positions follow ITEM_PROJECTION in order: id, source id, name, description,
            // object type, provider name, provider key, created and updated times, token and
            // expiry.
            item = new _SystemItem(mapsafe, c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c
                    .getString(5), c.getString(6), c.getLong(7), c.getLong(8), c.getString(9), c
                    .getLong(10));
        }
        c.close();
        if (item == null) {
            item = null;
        }

        return item;
    }

}
