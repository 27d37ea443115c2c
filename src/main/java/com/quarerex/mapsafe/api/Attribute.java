/*
 * Represents one keyed value attached to an Item and keeps it in step with a row in the attributes
 * table through the mapsafe content calls. create validates a value and inserts a new row under
 * items/{itemId}/attributes, while loadConditionList and getAllByCondition turn query rows into
 * instances. update and delete address the row by both parent id and own local id. The value is
 * always held as a string, and the type decides which columns receive it. The deleted flag, set by
 * delete, makes later updates throw, and the parent Item is either given at construction or loaded
 * on first request.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quarerex.mapsafe.api.base.BaseItemChild;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents attribute of the Item.
 * 
 */
public class Attribute extends BaseItemChild {

	/**
	 * Becomes true once a delete removes a row and then stays true; update checks it before
	 * writing.
	 */
	protected boolean deleted = false;

	/** Attribute type */
	public static enum AttributeType {
		binary, /* Binary data */
		text, /* Plain text */
		number, /* Number */
		timestamp /* Date, timestamp */
	}

	private long localId;
	private String sourceId;
	private String key;
	private String metadata;
	private String value;
	private AttributeType attributeType;
	/**
	 * Kept alongside parentItem so row URIs can be built, and the parent loaded later, when only
	 * the id was read from the database.
	 */
	private long parentItemLocalId;

	/** MapSafe instance */
	protected Mapsafe mapsafe;

	/**
	 * Index order matters: loadConditionList reads _id at 0, id 1, key 2, metadata 3, text_value
	 * 4, type 5, binary_value 6 and entity_local_id 7.
	 */
	private static final String[] ATTR_PROJECTION = {
			"_id",
			"id",
			"key",
			"metadata",
			"text_value",
			"type",
			"binary_value",
			"entity_local_id",
	};

	/**
	 * Used when only the parent's id is known; getParentItem loads the parent later. A null type
	 * makes the switch throw NullPointerException.
	 */
	protected Attribute(Mapsafe mapsafe, long localId, String sourceId, String key, String metadata, String textValue, AttributeType type, String binaryValue, long parentItemLocalId) {
		this.mapsafe = mapsafe;
		this.localId = localId;
		this.sourceId = sourceId;
		this.key = key;
		this.metadata = metadata;
		this.attributeType = type;
		this.parentItemLocalId = parentItemLocalId;

		// Only the binary type takes binaryValue; text, number and timestamp all keep textValue.
		switch (type) {
			case binary:
				this.value = binaryValue;
			break;
			default:
				this.value = textValue;
			break;
		}
	}

	protected Attribute(Mapsafe mapsafe, long localId, String sourceId, String key, String metadata, String textValue, AttributeType type, String binaryValue, Item parentItem) {
		this.mapsafe = mapsafe;
		this.localId = localId;
		this.sourceId = sourceId;
		this.key = key;
		this.metadata = metadata;
		this.attributeType = type;
		this.parentItem = parentItem;
		// parentItem must be non-null here, since its local id is read at once.
		this.parentItemLocalId = parentItem.getLocalId();

		switch (type) {
			case binary:
				this.value = binaryValue;
			break;
			default:
				this.value = textValue;
			break;
		}
	}

	public long getLocalId() {
		return localId;
	}

	protected static int getCount(Mapsafe mapsafe) {
		Cursor cursor = null;
		try {
			// Asks the provider for count(*), so the single result row holds the total; no row
			// gives 0.
			cursor = mapsafe.query(MapSafeContract.Attributes.CONTENT_URI, new String[] { "count(*)" }, null, null, null, null, 0, 0);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return 0;
	}

	protected static Attribute create(Mapsafe mapsafe, Item localItem, String key, String metadata, String value, AttributeType type) {

		// The generated id goes into the id column and becomes the sourceId of the returned
		// object.
		String syncId = _Utils.generateUUID();
		long parentItemLocalId = localItem.getLocalId();

		// Prepare values for the db
		ContentValues values = new ContentValues(4);
		values.put("key", key);
		values.put("metadata", metadata);
		values.put("type", type.name());
		values.put("id", syncId);
		// Invalid input is rejected before any insert: an unparsable timestamp, or a value
		// Double.parseDouble rejects, makes create return null, so callers must check. A valid
		// number is stored as both text_value and number_value, and a timestamp as text_value plus
		// its epoch milliseconds in timestamp_value.
		switch (type) {
			case binary:
				values.put("binary_value", value);
			break;
			case timestamp:
				Date timestamp = MapSafeContract.DateFormats.parseDate(value);
				if (timestamp != null) {
					values.put("text_value", value);
					values.put("timestamp_value", timestamp.getTime());
				} else {
					return null;
				}
			break;
			case number:
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException e) {
					return null;
				}
				values.put("text_value", value);
				values.put("number_value", value);
			break;
			case text:
				values.put("text_value", value);
			break;
		}

		// Insert attribute into DB
		Uri.Builder builder = MapSafeContract.Items.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, parentItemLocalId);
		builder.appendPath("attributes");
		Uri uri = mapsafe.insert(builder.build(), values);

		// return new attribute
		long attributeLocalId = ContentUris.parseId(uri);
		// value fills both the text and binary slots, so the constructor's switch picks it
		// whatever the type.
		return new Attribute(mapsafe, attributeLocalId, syncId, key, metadata, value, type, value, localItem);
	}

	protected boolean update() {
		// Setters assign their field before calling here, so after an exception or a false result
		// the object holds a value the row does not.
		if (this.deleted) {
			throw new IllegalStateException("Attribute was deleted!");
		}

		ContentValues values = new ContentValues(4);
		values.put("key", this.key);
		values.put("metadata", this.metadata);
		values.put("type", this.attributeType.name());

		switch (this.attributeType) {
			case binary:
				values.put("binary_value", this.value);
				// Switching to binary blanks text_value so an earlier text value does not linger
				// in the row.
				values.put("text_value", "");
			break;
			case timestamp:
				Date timestamp = MapSafeContract.DateFormats.parseDate(this.value);
				if (timestamp != null) {
					values.put("text_value", this.value);
					values.put("timestamp_value", timestamp.getTime());
				} else {
					// Invalid timestamp or number values return false without touching the row.
					return false;
				}
			break;
			case number:
				try {
					Double.parseDouble(this.value);
				} catch (NumberFormatException e) {
					return false;
				}
				values.put("text_value", this.value);
				values.put("number_value", this.value);
			break;
			case text:
				values.put("text_value", this.value);
			break;
		}

		Uri.Builder builder = MapSafeContract.Items.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, this.parentItemLocalId);
		builder.appendPath("attributes");
		ContentUris.appendId(builder, this.localId);
		Uri uri = builder.build();

		int updated = mapsafe.update(uri, values, null, null);

		// Any positive count counts as success here, while Address.update needs exactly one row.
		return (updated > 0) ? true : false;
	}

	/**
	 * Delete attribute from the MapSafe.
	 * 
	 * @return true on success, false otherwise
	 */
	public boolean delete() {
		// create URI
		Uri.Builder builder = ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, this.parentItemLocalId).buildUpon();
		builder.appendPath("attributes");
		ContentUris.appendId(builder, this.getLocalId());
		Uri uri = builder.build();

		// delete
		int removed = mapsafe.delete(uri, null, null);
		Log.d("MapSafe", "Deleted " + removed + " attributes (id = " + this.localId + ")");

		// The OR keeps the flag true on a repeated call, even though that call removes nothing and
		// returns false.
		deleted = deleted || removed > 0;

		// delete dereference
		if (deleted && this.parentItem != null && this.parentItem.attributes != null) {
			this.parentItem.attributes.remove(this);
		}

		return removed > 0;
	}

	/**
	 * Get parent Item of this attribute (and load it, if necessary)
	 */
	@Override
	public Item getParentItem() {
		if (this.parentItem == null) {
			// The loaded Item is cached; a null result leaves the field null, so the next call
			// tries again.
			this.parentItem = Item.load(mapsafe, this.parentItemLocalId);
		}
		return this.parentItem;
	}

	// getters/setters
	/**
	 * For MapSafe internal use
	 * 
	 * @hide
	 */
	public String getSourceId() {
		return sourceId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
		this.update();
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
		this.update();
	}

	/**
	 * Get attribute Value (always as string)
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set attribute Value and type
	 */
	public void setValue(String value, AttributeType attributeType) {
		// Value and type change together before the write, so update checks the value against the
		// new type.
		this.value = value;
		this.attributeType = attributeType;
		this.update();
	}

	// equals and hashCode

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit localId into an int by XORing its high and low halves; localId 5 gives
		// 31 + 5 = 36.
		result = prime * result + (int) (localId ^ (localId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing with Attribute.class directly means no subclass instance is ever equal. The
		// type is not compared.
		if (obj.getClass() != Attribute.class)
			return false;
		Attribute other = (Attribute) obj;
		if (localId != other.localId)
			return false;
		if (!TextUtils.equals(value, other.value))
			return false;
		if (!TextUtils.equals(key, other.key))
			return false;
		if (!TextUtils.equals(metadata, other.metadata))
			return false;
		if (!TextUtils.equals(sourceId, other.sourceId))
			return false;
		return true;
	}

	public AttributeType getAttributeType() {
		return this.attributeType;
	}

	/**
	 * Load list of parametrized attributes from the db.
	 * 
	 * @param parentItem
	 *        Parent Item
	 */
	protected static List<Attribute> loadConditionList(Mapsafe mapsafe, final Uri uri, final String selection, final String[] selectionArgs, final String sortOrder, final int limit, final int offset, final Item parentItem) {

		Cursor cursor = null;
		try {
			cursor = mapsafe.query(uri, Attribute.ATTR_PROJECTION, selection, selectionArgs, sortOrder, null, limit, offset);
			List<Attribute> attrs = new ArrayList<Attribute>();
			// An empty result gives an empty list. AttributeType.valueOf throws
			// IllegalArgumentException if the type column holds a name outside the enum.
			while (cursor.moveToNext()) {
				// With a parent given, every attribute shares that Item; otherwise each keeps the
				// parent id from column 7 and loads its parent on demand.
				if (parentItem != null) {
					attrs.add(new Attribute(mapsafe, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), AttributeType.valueOf(cursor.getString(5)), cursor.getString(6), parentItem));
				} else {
					attrs.add(new Attribute(mapsafe, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), AttributeType.valueOf(cursor.getString(5)), cursor.getString(6), cursor.getLong(7)));
				}
			}
			return attrs;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected static List<Attribute> getAllByCondition(Mapsafe mapsafe, final String selection, final String[] selectionArgs, final String sortOrder, final int limit, final int offset) {
		// Queries the attributes table across all items, so the returned attributes carry only
		// their parent id.
		return loadConditionList(mapsafe, MapSafeContract.Attributes.CONTENT_URI, selection, selectionArgs, sortOrder, limit, offset, null);
	}

}
