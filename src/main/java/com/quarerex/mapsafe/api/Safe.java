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
 * Public interface to "safe" entities of MapSafe database, which are logical
 * geospatial containers for {@link Item}s.
 * 
 * An instance of this class represents a subset of its parent DB record, along
 * with reference to the database itself. Instances of this object do not
 * automatically reflect changes in the database, but all changes made directly
 * to it apply to the database as well.
 * 
 */
public class Safe extends BaseEntity {
  protected Mapsafe mapsafe;
  protected String name;
  protected String description;

  /**
   * Sub-URI of the safes content URI ending in "search"; the selections built by both search
   * loaders refer to SAFE_ENTITIES._ID against it.
   */
  private static final Uri SEARCH_CONTENT_URI = MapSafeContract.Safes.CONTENT_URI
      .buildUpon().appendPath("search").build();

  /**
   * Loaders read columns by position: 0 _id, 1 entity_id, 2 name, 3 description, 4 created_at, 5
   * updated_at. Reordering this array breaks every getLong/getString call below.
   */
  private static final String[] SAFE_PROJECTION = new String[] {
      "_id",
      "entity_id",
      "name",
      "description",
      "created_at",
      "updated_at" };

  /**
   * Every Safe built here starts writable (readOnly is false). Only the loaders and create call
   * it.
   */
  protected Safe(Mapsafe mapsafe, long localId, String sourceId, String name,
      String description, long createdAt, long updatedAt) {
    this.mapsafe = mapsafe;
    this.localId = localId;
    this.sourceId = sourceId;
    this.name = name;
    this.description = description;
    this.readOnly = false;
    this.updatedAt = updatedAt;
    this.createdAt = createdAt;
  }

  /**
   * Create a new Safe retrieving its data from database.
   * 
   * @param mapsafe
   *          instance of the handle to the MapSafe database
   * @param localId
   *          id of the desired Safe entity
   * @return new instance of Safe or null if nothing was found in the database.
   */
  protected static Safe load(Mapsafe mapsafe, long localId) {
    // Queries .../safes/<localId>. Only the first row is used, and null is returned when no row
    // matches.
    Uri safeUri = ContentUris.withAppendedId(
        MapSafeContract.Safes.CONTENT_URI, localId);
    @SuppressWarnings("deprecation")
    Cursor c = mapsafe.query(safeUri, SAFE_PROJECTION, null, null, null, null,
        0, 0);
    Safe safe = null;
    if (c.moveToFirst()) {
      safe = new Safe(mapsafe, c.getLong(0), c.getString(1), c.getString(2),
          c.getString(3), c.getLong(4), c.getLong(5));
    }
    c.close();
    return safe;
  }

  /**
   * Writes only name and description back. It throws once delete() has succeeded, and returns true
   * only when exactly one row changed.
   */
  protected boolean update() {
    if (deleted) {
      throw new IllegalStateException("Safe was deleted!");
    }
    Uri safeUri = ContentUris.withAppendedId(
        MapSafeContract.Safes.CONTENT_URI, this.getLocalId());
    ContentValues values = new ContentValues(2);
    values.put("name", name);
    values.put("description", description);

    int updateCount = mapsafe.update(safeUri, values, null, null);
    Log.d("MapSafe", "Updated " + updateCount + " safes (id = "
        + this.getLocalId() + ")");
    // Set from the local clock whether or not a row changed. It is never read back from the
    // database.
    updatedAt = System.currentTimeMillis();
    return updateCount == 1;
  }

  /**
   * Delete this Safe from database.
   */
  public boolean delete() {
    Uri safeUri = ContentUris.withAppendedId(
        MapSafeContract.Safes.CONTENT_URI, this.getLocalId());
    int deleteCount = mapsafe.delete(safeUri, null, null);
    Log.d("MapSafe", "Deleted " + deleteCount + " safes (id = "
        + this.getLocalId() + ")");
    // Set only when at least one row was removed. After that, setName and setDescription throw
    // through update().
    deleted = deleted || deleteCount > 0;
    return deleteCount > 0;
  }

  /**
   * Get all Items within this Safe.
   */
  public List<Item> getItems(int limit, int offset) {
    // Items of this safe come from the nested URI .../safes/<localId>/items.
    Uri itemsUri = Uri.withAppendedPath(
        ContentUris.withAppendedId(MapSafeContract.Safes.CONTENT_URI,
            this.getLocalId()), "items");
    return Item.loadConditionList(mapsafe, itemsUri, null, null, null, limit,
        offset);
  }

  /**
   * Get total number of Items within this Safe.
   */
  @SuppressWarnings("deprecation")
  public int getItemsCount() {
    Uri items = Uri.withAppendedPath(ContentUris.withAppendedId(
        MapSafeContract.Safes.CONTENT_URI, this.getLocalId()), "items");

    Cursor c = null;
    try {
      // A count(*) projection gives one row with the total in column 0. An empty cursor yields 0,
      // and the cursor is closed in finally even on the early return.
      c = mapsafe.query(items, new String[] { "count(*)" }, null, null, null,
          null, 0, 0);
      if (c.moveToFirst()) {
        return c.getInt(0); // The count values are in the first column.
      }
      return 0;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Add an Item to this Safe.
   */
  public boolean addItem(Item item) {
    // The link exists only in the path .../safes/<safeId>/items/<itemId>, so no values are sent.
    // Success means the provider returned a URI.
    Uri.Builder builder = MapSafeContract.Safes.CONTENT_URI.buildUpon();
    ContentUris.appendId(builder, this.getLocalId());
    builder.appendPath("items");
    ContentUris.appendId(builder, item.getLocalId());
    return mapsafe.insert(builder.build(), null) != null;
  }

  /**
   * Remove Item from this Safe.
   */
  public boolean removeItem(Item item) {
    // Same path as addItem. Returns true when at least one link row was removed.
    Uri.Builder builder = MapSafeContract.Safes.CONTENT_URI.buildUpon();
    ContentUris.appendId(builder, this.getLocalId());
    builder.appendPath("items");
    ContentUris.appendId(builder, item.getLocalId());
    return mapsafe.delete(builder.build(), null, null) > 0;
  }

  /**
   * Get all tags that are linked to this Safe
   */
  public List<Tag> getTags(int limit, int offset) {
    Uri tagsUri = Uri.withAppendedPath(ContentUris.withAppendedId(
        MapSafeContract.Safes.CONTENT_URI, this.getLocalId()), "tags");
    return Tag.loadConditionList(mapsafe, tagsUri, null, null, null, limit,
        offset);
  }

  /**
   * Get total number of various Tags linked to this Safe.
   */
  @SuppressWarnings("deprecation")
  public int getTagsCount() {
    Uri tagsUri = Uri.withAppendedPath(ContentUris.withAppendedId(
        MapSafeContract.Safes.CONTENT_URI, this.getLocalId()), "tags");
    Cursor c = null;
    try {
      c = mapsafe.query(tagsUri, new String[] { "count(*)" }, null, null, null,
          null, 0, 0);
      if (c.moveToFirst()) {
        return c.getInt(0); // The count values are in the first column.
      }
      return 0;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Add a new Tag to this Safe.
   */
  public boolean addTag(Tag tag) {
    // Link URI .../safes/<safeId>/tags/<tagId>, inserted with no values, as in addItem.
    Uri.Builder builder = MapSafeContract.Safes.CONTENT_URI.buildUpon();
    ContentUris.appendId(builder, this.getLocalId());
    builder.appendPath("tags");
    ContentUris.appendId(builder, tag.getLocalId());
    return mapsafe.insert(builder.build(), null) != null;

  }

  /**
   * Remove a Tag from this Safe.
   */
  public boolean removeTag(Tag tag) {
    Uri.Builder builder = MapSafeContract.Safes.CONTENT_URI.buildUpon();
    ContentUris.appendId(builder, this.getLocalId());
    builder.appendPath("tags");
    ContentUris.appendId(builder, tag.getLocalId());
    return mapsafe.delete(builder.build(), null, null) > 0;
  }

  public String getName() {
    return name;
  }

  /**
   * The field changes before the write. On a deleted safe it is already changed when update()
   * throws, and the boolean result of update() is dropped.
   */
  public void setName(String name) {
    this.name = name;
    update();
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
    update();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact class, so instances of a subclass never equal a Safe. Timestamps and
    // flags are not compared.
    if (obj.getClass() != Safe.class) {
      return false;
    }
    Safe other = (Safe) obj;
    if (localId != other.localId) {
      return false;
    }
    if (!TextUtils.equals(name, other.name)) {
      return false;
    }
    if (!TextUtils.equals(description, other.description)) {
      return false;
    }
    if (!TextUtils.equals(sourceId, other.sourceId)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only localId, so objects that are equal always hash alike. Example: localId 5 gives 5 ^
    // 0 + 31 = 36.
    return (int) (this.getLocalId() ^ (this.getLocalId() >>> 32)) + 31;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Safe [localId=").append(this.getLocalId())
        .append(", sourceId=").append(sourceId).append(", deleted=")
        .append(deleted).append(", name=").append(name)
        .append(", description=").append(description).append(", readOnly=")
        .append(this.isReadOnly()).append(", createdAt=").append(createdAt)
        .append(", updatedAt=").append(updatedAt).append(", tags=[");
    builder.append("] ]");
    return builder.toString();
  }

  /**
   * Load Safes whose ids are returned by the given SQL sub-query.
   */
  protected static List<Safe> loadSearchResults(Mapsafe mapsafe,
      String whereSql, String[] whereArgs, String orderType,
      String orderDir, int limit, int offset) {
    String selection = "";

    if (whereSql != null) {
      // whereSql becomes an IN sub-query over safe ids, and whereArgs bind its placeholders.
      // orderType, followed by orderDir where both are given, is passed on as the sort order.
      selection = "SAFE_ENTITIES._ID IN (" + whereSql + ")";
    }

    return loadConditionList(mapsafe, SEARCH_CONTENT_URI, selection,
        whereArgs, orderType != null && orderDir != null ? orderType + " " + orderDir : orderType,
        limit, offset);
  }

  /**
   * Load ids of Safes returned by the given SQL sub-query.
   */
  protected static List<Long> loadSearchResultIds(Mapsafe mapsafe,
      String whereSql, String[] whereArgs, String orderType,
      String orderDir, int limit, int offset) {

    String selection = "";
    if (whereSql != null) {
      selection = "SAFE_ENTITIES._ID IN (" + whereSql + ")";
    }

    Cursor c = null;
    try {
      c = mapsafe.query(SEARCH_CONTENT_URI,
          new String[] { "_id" }, selection,
          whereArgs, orderType != null && orderDir != null ? orderType + " " + orderDir : orderType,
          null, limit, offset);

      List<Long> ids = new ArrayList<Long>();

      while (c.moveToNext()) {
        ids.add(c.getLong(0));
      }
      // Callers get a read-only list of ids in cursor order.
      return Collections.unmodifiableList(ids);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Query Safes from the given content uri with an SQL 'where' selection.
   * 
   * @return unmodifiable list of matching Safes
   */
  protected static List<Safe> loadConditionList(Mapsafe mapsafe, Uri uri,
      String selection, String[] selectionArgs, String sortOrder, int limit,
      int offset) {
    Cursor c = null;
    try {
      c = mapsafe.query(uri, SAFE_PROJECTION, selection, selectionArgs,
          sortOrder, null, limit, offset);

      List<Safe> safes = new ArrayList<Safe>();

      while (c.moveToNext()) {
        safes.add(new Safe(mapsafe, c.getLong(0), c.getString(1),
            c.getString(2), c.getString(3), c.getLong(4), c.getLong(5)));
      }
      // Read-only list. The cursor is closed in finally even if a row fails to convert.
      return Collections.unmodifiableList(safes);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  protected static int getCount(Mapsafe mapsafe) {
    Cursor c = null;
    int countSafes = 0;
    try {
      c = mapsafe.query(MapSafeContract.Safes.CONTENT_URI,
          new String[] { "count(*)" }, null, null, null, null, 0, 0);
      if (c.moveToFirst()) {
        countSafes = c.getInt(0); // The count values are in the first column.
      }
      return countSafes;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * One query for ids, then one load() per id, so n safes cost n + 1 queries. An entry is null if
   * its row is gone by the time load() runs. The list is modifiable.
   */
  protected static List<Safe> getAll(Mapsafe mapsafe, int limit, int offset) {
    List<Safe> safeList = new ArrayList<Safe>();

    Cursor c = mapsafe.query(MapSafeContract.Safes.CONTENT_URI,
        new String[] { "_id" }, null, null, null,
        null, limit, offset);

    while (c.moveToNext()) {
      safeList.add(load(mapsafe, c.getLong(0)));
    }

    c.close();
    return safeList;
  }

  /**
   * @return the Safe with the given source id or null if none was found
   */
  protected static Safe loadBySourceID(Mapsafe mapsafe, String sourceId) {
    // Matches on entity_id. If several rows share it, only the first one is returned.
    Cursor c = mapsafe.query(MapSafeContract.Safes.CONTENT_URI,
        SAFE_PROJECTION,
        "entity_id=?",
        new String[] { sourceId }, null, null, 0, 0);

    Safe safe = null;

    if (c.moveToFirst()) {
      safe = new Safe(mapsafe, c.getLong(0), c.getString(1), c.getString(2),
          c.getString(3), c.getLong(4), c.getLong(5));
    }

    c.close();

    return safe;
  }

  /**
   * Create a new safe entity.
   * 
   * @param mapsafe
   *          instance of the handle to the MapSafe database
   * @param name
   *          of the safe
   * @param description
   *          of the safe
   * @return new instance of Safe
   */
  protected static Safe create(Mapsafe mapsafe, String name, String description) {
    // entity_id is generated here, not by the database. createdAt comes from the local clock and
    // fills both timestamps without being read back.
    String sourceID = _Utils.generateUUID();
    long createdAt = System.currentTimeMillis();
    ContentValues values = new ContentValues(3);
    values.put("name", name);
    values.put("description", description);
    values.put("entity_id", sourceID);

    Uri uri = mapsafe.insert(MapSafeContract.Safes.CONTENT_URI, values);
    // The local id is the last path segment of the URI returned by insert.
    long id = ContentUris.parseId(uri);
    return new Safe(mapsafe, id, sourceID, name, description, createdAt,
        createdAt);
  }
}
