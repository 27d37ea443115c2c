/*
 * Wraps one row of the items table and creates, loads, updates and deletes such rows through the
 * Mapsafe instance's insert, query, update and delete calls. Every static loader maps a cursor row
 * onto the twelve-argument constructor by column position, so the column order of ITEM_PROJECTION
 * is part of the contract. Instance methods reach related safes, tags and attributes through child
 * URIs of the form items/<localId>/<child>. Address, geometry and the attribute list are loaded on
 * first access and then cached in fields. Setters assign the field first and then call update(),
 * which throws once the item is marked deleted.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quarerex.mapsafe.api.base.BaseEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents an Item object.
 */
public class Item extends BaseEntity {
	
	/**
	 * Column order matters: the loaders read index 0 as _ID through index 10 as EXPIRES_AT, so
	 * reordering or inserting a column shifts every constructor argument.
	 */
	protected static final String[] ITEM_PROJECTION = {
		MapSafeContract.Items._ID,
		MapSafeContract.Items.ENTITY_ID,
		MapSafeContract.Items.NAME,
		MapSafeContract.Items.DESCRIPTION,
		MapSafeContract.Items.OBJECT_TYPE,
		MapSafeContract.Items.PROVIDER_NAME,
		MapSafeContract.Items.PROVIDER_KEY,
		MapSafeContract.Items.CREATED_AT,
		MapSafeContract.Items.UPDATED_AT,
		MapSafeContract.Items.TOKEN,
		MapSafeContract.Items.EXPIRES_AT,
	};
	
	/**
	 * Items URI with an extra search segment; the item search loaders query it instead of the
	 * plain items URI.
	 */
	private static final Uri SEARCH_CONTENT_URI = MapSafeContract.Items.CONTENT_URI.buildUpon().appendPath("search").build();
	
	/**
	 * Items URI with an extra aggregateSearch segment, used only by loadAggregateSearchResults.
	 */
	private static final Uri AGGREGATE_SEARCH_CONTENT_URI = MapSafeContract.Items.CONTENT_URI.buildUpon().appendPath("aggregateSearch").build();

	protected String name;

	protected String description;

	protected String objectType;
	
	protected String providerName;
	
	protected String providerKey;
	
	protected boolean system = false;

	/**
	 * A non-empty token makes isPublic() true and enables getPermalink().
	 */
	protected String token          = null;
	
	/**
	 * Held in memory only; update() does not write it to the store.
	 */
	private long expiresAt = 0;

	/**
	 * Null means not loaded yet; getAddress() fills it on first call.
	 */
	protected Address   address    = null;

	/**
	 * Null means not loaded yet; getGeometry() fills it on first call.
	 */
	protected Geometry  geometry   = null;

	/**
	 * Null means the attribute list has not been fetched; getAttributes() fills and then reuses
	 * it.
	 */
	protected List<Attribute> attributes = null;

	// reference to mapsafe instance
	protected Mapsafe mapsafe;

	/**
	 * Row URI of this item, for example local id 42 gives the items content URI with /42 appended.
	 */
	protected Uri getContentUri() {
		return ContentUris.withAppendedId(getBaseContentUri(), getLocalId());
	}

	protected Uri getBaseContentUri() {
		return MapSafeContract.Items.CONTENT_URI;
	}

	/**
	 * Short form for fresh rows: createdAt and updatedAt both take time, and the remaining fields
	 * stay null or 0.
	 */
	protected Item(Mapsafe mapsafe, long localId, String globalId, String name, String description, long time) {
		this(mapsafe, localId, globalId, name, description, null, null, null,  time, time, null, 0);
	}
	
	protected Item(Mapsafe mapsafe, long localId, String globalId, String name, String description, String objectType, String providerName, String providerKey, long createdAt, long updatedAt, String readwirteToken, long expiresAt) {
		
		this.mapsafe     = mapsafe;
		this.sourceId =  globalId;
		this.localId     = localId;
		this.name        = name;
		this.description = description;
		this.objectType  = objectType;
		this.providerName  = providerName;
		this.providerKey  = providerKey;
		this.createdAt   = createdAt;
		this.updatedAt   = updatedAt;
		this.token = readwirteToken;
		this.expiresAt = expiresAt;

	}

	/**
	 * Inserts a row holding only name, description and a freshly generated entity id, then reads
	 * the local id from the URI the insert returns.
	 */
	protected static Item create(Mapsafe mapsafe, String name, String description) {

		String globalId = _Utils.generateUUID();
		long time = System.currentTimeMillis();
		
		ContentValues values = new ContentValues(3);
		
		values.put(MapSafeContract.Items.NAME, name);
		values.put(MapSafeContract.Items.DESCRIPTION, description);
		values.put(MapSafeContract.Items.ENTITY_ID, globalId);

		Uri itemUri = mapsafe.insert(MapSafeContract.Items.CONTENT_URI, values);

		long localId = ContentUris.parseId(itemUri);

		Item item = new Item(mapsafe, localId, globalId, name, description, time);
		
		// New items get empty Address and Geometry objects here, so the lazy getters never query
		// the store for them.
		item.address  = new Address(item);
		item.geometry = new Geometry(item);
		
		return item;
	}
	
	protected static Item load(Mapsafe mapsafe, long localId) {

		Item item = null;
		
		Uri itemUri = ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, localId);
		
		Cursor cursor = mapsafe.query(itemUri, ITEM_PROJECTION, null, null, null, null, 0, 0);

		// With no matching row the item stays null, so callers must handle a null return.
		if (cursor.moveToFirst()) {
			
			item = new Item(mapsafe, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getLong(8), cursor.getString(9), cursor.getLong(10));
		}

        cursor.close();
		
		return item;
	}

	protected static Item loadBySourceID(Mapsafe mapsafe, String globalId) {

		Item item = null;

		// Same eleven columns in the same order as ITEM_PROJECTION, which the positional reads
		// below depend on.
		Cursor cursor = mapsafe.query(
			MapSafeContract.Items.CONTENT_URI,
			new String[]{
				MapSafeContract.Items._ID,
				MapSafeContract.Items.ENTITY_ID,
				MapSafeContract.Items.NAME,
				MapSafeContract.Items.DESCRIPTION,
				MapSafeContract.Items.OBJECT_TYPE,
				MapSafeContract.Items.PROVIDER_NAME,
				MapSafeContract.Items.PROVIDER_KEY,
				MapSafeContract.Items.CREATED_AT,
				MapSafeContract.Items.UPDATED_AT,
				MapSafeContract.Items.TOKEN,
				MapSafeContract.Items.EXPIRES_AT,
			},
			MapSafeContract.Items.ENTITY_ID + "=?",
			new String[] { globalId },
			null, null, 0, 0);

		if (cursor.moveToFirst()) {

			item = new Item(mapsafe, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getLong(8), cursor.getString(9), cursor.getLong(10));
		}

        cursor.close();

		return item;
	}

    protected static List<Item> loadBySourceIDs(Mapsafe mapsafe, List<String> globalIds) {

        StringBuilder filter = new StringBuilder();
        // Builds a filter such as ENTITY_ID in ('a','b'), with the id column qualified by the
        // items table name.
        filter.append(_BaseDatabaseHelper.TableNames.ITEM_ENTITIES).append(".").append(MapSafeContract.Items.ENTITY_ID).append(" in (");
        StringBuilder inValues = new StringBuilder();
        for (String id : globalIds) {
            // quotes are doubled so an id cannot end the SQL string literal
            inValues.append(",'").append(String.valueOf(id).replace("'", "''")).append("'");
        }
        // Drops the comma written before the first id; with an empty list the builder is empty and
        // nothing is removed.
        inValues.delete(0, 1);

        filter.append(inValues);
        filter.append(")");

        return Item.loadConditionList(mapsafe, MapSafeContract.Items.CONTENT_URI, filter.toString(), null, null, 0, 0);
    }

	protected static List<Item> getAll(Mapsafe mapsafe, int limit, int offset) {

		return Item.loadConditionList(mapsafe, MapSafeContract.Items.CONTENT_URI, null, null, null, limit, offset);
	}

	protected static int getCount(Mapsafe mapsafe) {

		Cursor cursor = null;

		try {

			// Counts through the provider with a count(*) projection; a cursor without a row
			// yields 0.
			cursor = mapsafe.query(MapSafeContract.Items.CONTENT_URI, new String[]{"count(*)"}, null, null, null, null, 0, 0);

			if (!cursor.moveToFirst()) {

				return 0;
			}

			return cursor.getInt(0);
		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}
	}

	protected static List<Item> loadSearchResults(Mapsafe mapsafe, String sql, String[] params, String orderBy, String orderByField, int limit, int offset) {

		String filter = "";

		if (sql != null) {

			// The caller's subquery decides which item _IDs match, and params bind the ?
			// placeholders inside it; a null sql leaves the filter as an empty string.
			filter = "ITEM_ENTITIES._ID IN (" + sql + ")";
		}

		return loadConditionList(mapsafe, SEARCH_CONTENT_URI, filter, params, orderBy, limit, offset);
	}

	protected static List<Long> loadSearchResultIds(Mapsafe mapsafe, String sql, String[] params, String orderBy, String orderByField, int limit, int offset) {

		String filter = "";

		if (sql != null) {

			filter = "ITEM_ENTITIES._ID IN (" + sql + ")";
		}

		Cursor cursor = null;

		List<Long> itemIds;

		try {

			cursor =
			mapsafe.query(
				SEARCH_CONTENT_URI,
				new String[] {MapSafeContract.Items._ID},
				filter,
				params,
				orderBy,
				null,
				limit,
				offset);

			itemIds = new ArrayList<Long>();

			// moveToNext starts before the first row, so the loop visits each row once and ends on
			// an empty cursor with an empty list.
			while (cursor.moveToNext()) {

				itemIds.add(cursor.getLong(0));
			}

		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		// Callers get a read-only list; any attempt to modify it throws.
		return Collections.unmodifiableList(itemIds);
	}

	protected static List<AggregateResult> loadAggregateSearchResults(Mapsafe mapsafe, String sql, String[] params, String orderBy, String orderByField, String groupBy , int limit, int offset) {
		
		String filter = "";

		if (sql != null) {

			filter = "ITEM_ENTITIES._ID IN (" + sql + ")";
		}

		Cursor cursor = null;

		List<AggregateResult> result;

		try {

			// No projection is given, so the search endpoint decides the columns; the loop below
			// expects the group key in column 0 and its count in column 1.
			cursor =
			mapsafe.query(
				AGGREGATE_SEARCH_CONTENT_URI,
				null,
				filter,
				params,
				orderBy,
				groupBy,
				limit,
				offset);

			result = new ArrayList<AggregateResult>();

			while (cursor.moveToNext()) {

				String key = cursor.getString(0);
				int count = cursor.getInt(1);
				
				result.add(new AggregateResult(key, count));
			}
		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		return Collections.unmodifiableList(result);
	}
	
	protected static List<Item> loadConditionList(Mapsafe mapsafe, Uri uri, String filter, String[] params, String orderBy, int limit, int offset) {

		Cursor cursor = null;

		List<Item> items;

		try {

			// Both limit and offset go straight to the provider; getAll passes the caller's
			// values, while the other callers pass 0 for both.
			cursor = mapsafe.query(uri, ITEM_PROJECTION, filter, params, orderBy, null, limit, offset);

			items = new ArrayList<Item>();

			while (cursor.moveToNext()) {

				items.add(new Item(mapsafe, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),  cursor.getString(6), cursor.getLong(7), cursor.getLong(8), cursor.getString(9), cursor.getLong(10)));
			}
		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		return Collections.unmodifiableList(items);
	}

	protected boolean update() {

		// Once delete() has removed a row, every setter fails here with IllegalStateException.
		if (deleted) {

			throw new IllegalStateException("Item was deleted!");
		}

		// Only these five columns are written; token, expiresAt and the timestamps are not.
		ContentValues values = new ContentValues(5);

		values.put(MapSafeContract.Items.NAME, name);
		values.put(MapSafeContract.Items.DESCRIPTION, description);
		values.put(MapSafeContract.Items.OBJECT_TYPE, objectType);
		values.put(MapSafeContract.Items.PROVIDER_NAME, providerName);
		values.put(MapSafeContract.Items.PROVIDER_KEY, providerKey);
		
		int count = mapsafe.update(getContentUri(), values, null, null);
		
		// The local timestamp moves even when no row was changed.
		updatedAt = System.currentTimeMillis();
		
		// True only when exactly one row changed; 0 or several rows give false.
		return !(count != 1);
	}

	/**
	 * Deletes this item.
	 * 
	 * @return true if at least one row was deleted
	 */
	public boolean delete() {

		int count = mapsafe.delete(getContentUri(), null, null);

		Log.d("MapSafe", "Deleted " + count + " items (id = " + getLocalId() + ")");

		// The flag only ever goes from false to true, so a later delete that removes nothing does
		// not clear it.
		deleted = deleted || count > 0;
		
		return count > 0;
	}

	/**
	 * Sends messages to specified recepients
	 */
	public void publish(String channel, String[] recepients, String subject, String message) {

		// Passes this item's sourceId, so the message refers to the item by its global id.
		_PublishMessage.create(mapsafe, subject, message, sourceId, null, null, channel, recepients);
	}

	/**
	 * Does nothing.
	 */
	public void makePublic() {
	}

	/**
	 * Returns a list of the attributes of this item that have the given key.
	 * 
	 * @param key
	 * @return 
	 */
	public List<Attribute> findAttributesByKey(String key) {

		List<Attribute> result = new ArrayList<Attribute>();

		// Walks the full cached list; the first call also loads it from the store.
		for(Attribute attr: getAttributes(0, 0)) {

			// TextUtils.equals treats two nulls as equal, so a null key matches attributes whose
			// key is null.
			if(TextUtils.equals(key, attr.getKey())) {

				result.add(attr);
			}
		}

		return result;
	}
	
	/**
	 * Create a new Attribute with the specified values.
	 * 
	 * @param key
	 * @param metadata
	 * @param value
	 * @param type specified type describes a data that is stored using the specified Attribute.AttributeType
	 */
	public Attribute createAttribute(String key, String metadata, String value, Attribute.AttributeType type) {
		
		Attribute attr = Attribute.create(mapsafe, this, key, metadata, value, type);
		
		// add the newly created attribute to the attributes array if it has been loaded
		if (attr != null && attributes != null) {
			// Only when the list is already cached; getAttributes(0, 0) returns a view over the
			// whole list, so adding to it appends to the cached list.
			getAttributes(0, 0).add(attr);
		}
		
		return attr;
	}
	
	/**
	 * Returns a list of Safe objects linked to this item.
	 * @param limit  
	 * @param offset
	 * @return 
	 */
	public List<Safe> getSafes(int limit, int offset) {

		// Child URI items/<localId>/safes; the provider resolves the safes linked to this item.
		Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, getLocalId()), "safes");

		return Safe.loadConditionList(mapsafe, uri, null, null, null, limit, offset);
	}

	/**
	 * Returns number of safes linked to this item
	 * 
	 * @return int
	 */
	public int getSafesCount() {

		Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, getLocalId()), "safes");

		Cursor cursor = null;

		try {

			// Same count(*) approach as getCount, limited to this item's safes.
			cursor = mapsafe.query(uri, new String[]{"count(*)"}, null, null, null, null, 0, 0);

			if (!cursor.moveToFirst()) {

				return 0;
			}

			return cursor.getInt(0);
		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}
	}

	/** 
	 * Returns a view of the list of Attribute objects that belong to this item.
	 * @param limit
	 * @param offset
	 * @return 
	 */
	public List<Attribute> getAttributes(int limit, int offset) {

		// Loaded once per instance; attributes added through other objects are not seen until a
		// new Item is loaded.
		if (attributes == null) {

			attributes = new ArrayList<Attribute>();

			Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, getLocalId()), "attributes");

			// Fetches every attribute (-1, -1) and pages them in memory below.
			attributes = Attribute.loadConditionList(mapsafe, uri, null, null, null, -1, -1, this);
		}

		// apply virtual limit if necessary and avoid iterating over whole inner list
		int size = attributes.size();

		// Out-of-range values are clamped: with 5 attributes, offset 3 and limit 4, offset stays
		// 3, limit stays 4, then 3 + 4 > 5 cuts limit to 2, giving items 3 and 4. An offset of 7
		// falls back to 0.
		if (offset <= 0 || offset >= size) {

			offset = 0;
		}

		if (limit <= 0 || limit > size) {

			limit = size;
		}

		if (limit + offset > size) {

			limit = size - offset;
		}

		// Returns a view backed by the cache; adding to or removing from the cache afterwards
		// invalidates views handed out earlier.
		return attributes.subList(offset, offset + limit);
	}
	/**
	 * Returns number of attributes of this item
	 * 
	 * @return int
	 */
	public int getAttributesCount() {
		return getAttributes(0, 0).size();
	}

	/**
	 * Removes given attribute from this item.
	 * @param attr
	 * @return
	 */
	public boolean deleteAttribute(Attribute attr) {
		
		boolean status = false;
		
		// The cache is changed only after the store delete succeeds; remove() finds the entry
		// through Attribute.equals.
		if(attr.delete()) {

			if (attributes != null) {
				attributes.remove(attr);
			}

			status = true; 
		}
		
		return status;
	}
	
	/**
	 * Returns a list of Tag objects that belong to this item.
	 * @param limit
	 * @param offset
	 * @return 
	 */
	public List<Tag> getTags(int limit, int offset) {
		
		Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, getLocalId()), "tags");
		
		return Tag.loadConditionList(mapsafe, uri, null, null, null, limit, offset);
	}
	
	
	/**
	 * Returns number of tags of this item
	 * 
	 * @return int
	 */
	public int getTagsCount() {

		Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, getLocalId()), "tags");

		Cursor cursor = null;

		try {

			cursor = mapsafe.query(uri, new String[]{"count(*)"}, null, null, null, null, 0, 0);

			if (!cursor.moveToFirst()) {

				return 0;
			}

			return cursor.getInt(0);
		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}
	}
	
	/**
	 * Adds item to tag.
	 * 
	 * Returns true  if item is added successfully, false otherwise 
	 * 
	 * @param tag
	 * @return boolean
	 */
	public boolean addTag(Tag tag) {

		// Builds items/<localId>/tags/<tagId>; the link is stored as a row under that URI.
		Uri.Builder builder = getContentUri().buildUpon();

		builder.appendPath("tags");
		ContentUris.appendId(builder, tag.getLocalId());

		// Insert with no values; success means the provider returned a URI.
		return mapsafe.insert(builder.build(), null) != null;
	}
	
	/**
	 * Removes tag from item.
	 * 
	 * Returns true if item is removed successfully, false otherwise 
	 * 
	 * @param tag
	 * @return boolean
	 */
	public boolean removeTag(Tag tag) {
		
		Uri.Builder builder = getContentUri().buildUpon();
		
		builder.appendPath("tags");
		ContentUris.appendId(builder, tag.getLocalId());
		
		// Deletes the link row for this item and tag; true when at least one row went away.
		return mapsafe.delete(builder.build(), null, null) > 0;
	}

	public String getName() {
		return name;
	}

	/**
	 * The field keeps the new value even when update() returns false or throws.
	 */
	public boolean setName(String name) {
		this.name = name;
		return update();
	}

	public String getDescription() {
		return description;
	}

	public boolean setDescription(String description) {
		this.description = description;
		return update();
	}

	public String getObjectType() {
		return objectType;
	}
	
	public boolean setObjectType(String value) {
		this.objectType = value;
		return update();
	}
	
	public String getProviderName() {
		return providerName;
	}
	
	public boolean setProviderName(String value) {
		this.providerName = value;
		return update();
	}
	
	public String getProviderKey() {
		return providerKey;
	}
	
	public boolean setProviderKey(String value) {
		this.providerKey = value;
		return update();
	}

	/**
	 * Returns Geometry associated with Item
	 * 
	 * @return Geometry geometry
	 */
	public Geometry getGeometry() {
		
		if(geometry == null) {
			
			// Loaded on first call and cached; items built by create() already hold an empty
			// Geometry.
			geometry = Geometry.load(this);
		}
		
		return geometry;
	}
	
	/**
	 * Returns Address associated with Item
	 * 
	 * @return Address address
	 */
	public Address getAddress() {
		
		if ( address == null) {
			
			// Loaded on first call and cached; items built by create() already hold an empty
			// Address.
			address = Address.load(this);
		}
		
		return address;
	}

	public boolean isPublic(){
		return !TextUtils.isEmpty(token);
	}

	public String getPermalink(){
		// Joins the server's base URL, "/item/" and the token; items without a token return null.
		if (isPublic())
			return mapsafe.getServerSettings().getServerType().getMapsafeURL()+"/item/"+token;

		return null;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	/**
	 * Sets the in-memory value only; update() does not persist it.
	 */
	public void setExpiresAt(long expiresAt){
		this.expiresAt = expiresAt;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so an instance of a subclass is never equal to an Item.
		if (obj.getClass() != Item.class)
			return false;
		Item other = (Item) obj;

		if (localId != other.localId)
			return false;
		if (!TextUtils.equals(name, other.name))
			return false;
		if (!TextUtils.equals(description, other.description))
			return false;
		if (!TextUtils.equals(objectType, other.objectType))
			return false;
		if (!TextUtils.equals(providerName, other.providerName))
			return false;
		if (!TextUtils.equals(providerKey, other.providerKey))
			return false;
		if (!TextUtils.equals(sourceId, other.sourceId))
			return false;
		// Comparing calls the lazy getters on both items, so equals may query the store for
		// addresses, geometries and attribute lists.
		if (!getAddress().equals(other.getAddress()))
			return false;
		if (!getGeometry().equals(other.getGeometry()))
			return false;
		if (getAttributes(0, 0) == null) {
			if (other.getAttributes(0, 0) != null)
				return false;
		} else if (!getAttributes(0, 0).equals(other.getAttributes(0, 0)))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Depends only on localId, which equals also requires to match. Example: localId 5 gives
		// 31 * 1 + 5 = 36.
		result = prime * result + (int) (getLocalId() ^ (getLocalId() >>> 32));
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Reads the fields directly, so nothing is loaded; address or geometry that have not been
		// loaded print as null.
		builder.append("BaseItem [localId=").append(getLocalId()).append(", sourceId=")
				.append(sourceId).append(", deleted=").append(deleted)
				.append(", name=").append(name).append(", description=")
				.append(description).append(", objectType=").append(objectType)
				.append(", providerName=").append(providerName)
				.append(", providerKey=").append(providerKey)
				.append(", system=").append(system)
				.append(", isReadOnly=").append(isReadOnly())
				.append(", createdAt=").append(createdAt)
				.append(", updatedAt=").append(updatedAt)
				.append(", geometry=").append(geometry).append(", address=")
				.append(address).append(", attributes=[");
        builder.append("] ]");
		return builder.toString();
	}

}
